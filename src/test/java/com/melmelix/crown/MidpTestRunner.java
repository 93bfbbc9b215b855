/*
 * A JUnit runner that builds Robolectric's default instrumentation settings and then changes one
 * rule, so javax.microedition classes load in the sandbox too. Robolectric keeps the settings in
 * private fields, so each is copied out by reflection into a new configuration. That
 * configuration's shouldAcquire also accepts the MIDP package. Every test class here names this
 * runner.
 */
package com.melmelix.crown;

import java.lang.reflect.Field;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's sandbox never loads javax.* classes itself, so the MIDP layer
 * (javax.microedition) would extend the plain, unshadowed android.app.Activity. This runner has
 * the sandbox load the layer too.
 */
public class MidpTestRunner extends RobolectricTestRunner {
    public MidpTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Builds Robolectric's own configuration first, so every other instrumentation rule stays
        // as it is by default.
        InstrumentationConfiguration c = super.createClassLoaderConfig(method);
        return new InstrumentationConfiguration(c.classNameTranslations(), field(c, "interceptedMethods"),
                field(c, "instrumentedPackages"), field(c, "instrumentedClasses"), field(c, "classesToNotAcquire"),
                field(c, "packagesToNotAcquire"), field(c, "classesToNotInstrument"),
                field(c, "packagesToNotInstrument"), field(c, "classesToNotInstrumentRegex")) {
            @Override
            public boolean shouldAcquire(String name) {
                // Claims javax.microedition.* for the sandbox's loader before asking the default
                // rule; every other name is decided as before.
                return name.startsWith("javax.microedition.") || super.shouldAcquire(name);
            }
        };
    }

    /**
     * Reads a private field of the configuration by name. If Robolectric renames one, this throws
     * IllegalStateException when the runner starts, before any test runs.
     */
    @SuppressWarnings("unchecked")
    private static <T> T field(InstrumentationConfiguration c, String name) {
        try {
            Field f = InstrumentationConfiguration.class.getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(c);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
