/*
 * Bridges the Android Activity lifecycle to the MIDP start and destroy calls and publishes the
 * logical screen size and the scale through statics. onCreate fixes the logical size from the
 * display metrics before startApp runs, so the getters and scale fields are valid from the game's
 * first call. onDestroy calls destroyApp before Android tears the Activity down.
 */
package javax.microedition.midlet;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;

/**
 * MIDP application on an Android Activity. The game draws on a logical canvas LOGICAL_WIDTH
 * wide whose height follows the screen's aspect ratio; the views scale it onto the surface.
 */
public abstract class MIDlet extends Activity {
    private static final int LOGICAL_WIDTH = 320;
    private static Activity activity;
    /** Context for the app-private files. */
    public static Context context;
    /** Surface size divided by logical size. */
    public static float scaleX;
    public static float scaleY;
    private static int logicalWidth;
    private static int logicalHeight;

    public static Activity getActivity() {
        return activity;
    }

    /**
     * Returns the same object as the context field, since onCreate sets both to this.
     */
    public static Context getContext() {
        return activity;
    }

    public static int getLogicalWidth() {
        return logicalWidth;
    }

    public static int getLogicalHeight() {
        return logicalHeight;
    }

    protected abstract void startApp();

    protected abstract void destroyApp();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        context = this;
        // The view may not be laid out yet, so the surface size comes from the display.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        logicalWidth = LOGICAL_WIDTH;
        // Height keeps the screen's aspect ratio using integer division: a 1080 by 1920 display
        // gives 1920 * 320 / 1080 = 568, so scaleX is 3.375 and scaleY about 3.380, the truncation
        // making scaleY slightly larger.
        logicalHeight = metrics.heightPixels * LOGICAL_WIDTH / metrics.widthPixels;
        scaleX = metrics.widthPixels / (float) logicalWidth;
        scaleY = metrics.heightPixels / (float) logicalHeight;
        // onCreate runs on the UI thread.
        startApp();
    }

    @Override
    protected void onDestroy() {
        destroyApp();
        super.onDestroy();
    }
}
