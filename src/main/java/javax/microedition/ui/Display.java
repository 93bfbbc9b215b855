/*
 * Swaps the Activity's content view to a provider's view, posting the change to the UI thread
 * because Android only allows view changes there; getView is called when the posted task runs.
 */
package javax.microedition.ui;

import javax.microedition.midlet.MIDlet;

/**
 * Shows one ViewProvider at a time as the Activity's content.
 */
public final class Display {
    private static final Display display = new Display();

    private Display() {
    }

    public static Display getDisplay() {
        return display;
    }

    /** A null provider is ignored. */
    public static void setCurrent(final ViewProvider v) {
        if (v == null) {
            return;
        }
        MIDlet.getActivity().runOnUiThread(() -> MIDlet.getActivity().setContentView(v.getView()));
    }
}
