/*
 * Tests the MIDP layer as the game uses it: the record store and where anchors put drawn text and
 * images. Records are checked on a bare MIDlet, and a second save must replace the first. Drawing
 * tests render into fresh bitmaps and find the ink's bounding box with ink(). checkInk then holds
 * each edge to its expected value with up to 5 pixels of slack inward.
 */
package com.melmelix.crown;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.melmelix.crown.model.ScriptVm;

import javax.microedition.midlet.MIDlet;
import javax.microedition.ui.BitmapImage;
import javax.microedition.ui.Graphics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** The MIDP layer as the game calls it: records kept across close and reopen, drawing anchors. */
@RunWith(MidpTestRunner.class)
public class MidpLayerTest {
    /** A MIDlet that starts no game: the record store needs only the Activity's files. */
    public static class Host extends MIDlet {
        @Override
        protected void startApp() {
        }

        @Override
        protected void destroyApp() {
        }
    }

    @Test
    public void recordKeptAcrossCloseAndReopen() {
        // The record store needs a running Activity for its files; Host starts none of the game.
        Robolectric.setupActivity(Host.class);
        // Each test gets a fresh sandbox, so the record does not exist before the first save.
        assertNull(ScriptVm.loadRecord("SETTING"));
        ScriptVm.saveRecord("SETTING", new byte[] { 1, 0, 1 });
        assertArrayEquals(new byte[] { 1, 0, 1 }, ScriptVm.loadRecord("SETTING"));
        // A second save replaces record 1.
        ScriptVm.saveRecord("SETTING", new byte[] { 0, 1, 1 });
        assertArrayEquals(new byte[] { 0, 1, 1 }, ScriptVm.loadRecord("SETTING"));
    }

    /**
     * Anchors are MIDP Graphics constants: 20 is TOP|LEFT, 24 TOP|RIGHT, 36 BOTTOM|LEFT, 40
     * BOTTOM|RIGHT, 17 TOP|HCENTER.
     */
    @Test
    public void anchorsPlaceTextAndImages() {
        // Each case: anchor, x, y, and the edges the ink keeps to: left, top, right, bottom (-1: no
        // check). The ink lies inside them, at most 5 pixels off (a glyph's bearing, ascent or
        // descent).
        int[][] text = { { 20, 10, 10, 10, 10, -1, -1 }, { 24, 100, 10, -1, -1, 100, -1 },
                { 36, 10, 60, 10, -1, -1, 60 }, { 40, 100, 60, -1, -1, 100, 60 } };
        for (int[] c : text) {
            Bitmap b = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
            Graphics g = new Graphics(b);
            g.setColor(0xffffff);
            // Draws in white (0xffffff) on the transparent bitmap, so only the drawn glyphs count
            // toward ink's alpha test.
            g.drawString("HgH", c[1], c[2], c[0]);
            checkInk(b, c);
        }
        Bitmap b = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        new Graphics(b).drawString("HgH", 60, 10, 17);
        int[] ink = ink(b);
        // With TOP|HCENTER at x 60, the midpoint of the ink's left and right must lie within 2
        // pixels of 60.
        assertEquals("hcenter", 60, (ink[0] + ink[2]) / 2.0, 2);
        // Image anchors at (30, 20) on a 10 by 10 image: TOP|LEFT must cover 30 to 39 and 20 to
        // 29; TOP|RIGHT shifts left to 20 to 29. Both checks pass only if the blank image leaves
        // opaque pixels.
        int[][] image = { { 20, 30, 20, 30, 20, 39, 29 }, { 24, 30, 20, 20, 20, 29, 29 } };
        for (int[] c : image) {
            b = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
            new Graphics(b).drawImage(BitmapImage.createBlank(10, 10), c[1], c[2], c[0]);
            checkInk(b, c);
        }
    }

    /**
     * Left and top may sit up to 5 pixels past their edge to the right or below; right and bottom
     * up to 5 before theirs. For example, an expected right of 100 passes for ink ending at 95 to
     * 100. An expected edge of -1 skips that side.
     */
    private static void checkInk(Bitmap b, int[] c) {
        int[] ink = ink(b);
        for (int i = 0; i < 4; i++) {
            int off = i < 2 ? ink[i] - c[3 + i] : c[3 + i] - ink[i];
            assertTrue("anchor " + c[0] + " edge " + i + ": " + ink[i], c[3 + i] < 0 || off >= 0 && off <= 5);
        }
    }

    /** Left, top, right, bottom of the drawn pixels. */
    private static int[] ink(Bitmap b) {
        // Starts at width, height, -1, -1, so a bitmap with no ink gives left greater than right
        // and fails every checked edge.
        int[] r = { b.getWidth(), b.getHeight(), -1, -1 };
        for (int x = 0; x < b.getWidth(); x++) {
            for (int y = 0; y < b.getHeight(); y++) {
                // Only pixels with alpha above 128 count, which leaves out faint antialiased
                // edges.
                if (Color.alpha(b.getPixel(x, y)) > 128) {
                    r[0] = Math.min(r[0], x);
                    r[1] = Math.min(r[1], y);
                    r[2] = Math.max(r[2], x);
                    r[3] = Math.max(r[3], y);
                }
            }
        }
        return r;
    }
}
