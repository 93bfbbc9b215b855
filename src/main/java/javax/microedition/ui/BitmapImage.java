/*
 * Wraps an Android Bitmap that is built from a blank size, encoded bytes, ARGB pixels, or a
 * cropped and transformed region of another image. cropAndRotate maps rot codes 1 to 7 to a
 * horizontal mirror and/or a rotation; any other code leaves the matrix as identity. getGraphics
 * returns a Graphics that draws on the bitmap.
 */
package javax.microedition.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;

public final class BitmapImage {
	
	public final Bitmap bitmap;

	private BitmapImage(Bitmap b) {
		this.bitmap = b;
	}

	public static BitmapImage createBlank(int width, int height) {
		// RGB_565 has no alpha channel; the bitmap starts white.
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		b.eraseColor(Color.WHITE);
		return new BitmapImage(b);
	}

	public static BitmapImage cropAndRotate(BitmapImage srcImg, int x, int y, 
			int newWidth, int newHeight, int rot) {
		Matrix mirrorMatrix = new Matrix();
		// mirrors about the vertical axis
		float[] mirrorY = { -1, 0, 0, 0, 1, 0, 0, 0, 1 };
		mirrorMatrix.setValues(mirrorY);
		Matrix resizeMatrix = new Matrix();
		// Rotations are applied after the mirror; for example, rot 4 mirrors and then rotates by
		// 270 degrees.
		switch (rot) {
		default:
			break;
		case 1:
			resizeMatrix.postConcat(mirrorMatrix);
			resizeMatrix.postRotate(180.0F);
			break;
		case 2:
			resizeMatrix.postConcat(mirrorMatrix);
			break;
		case 3:
			resizeMatrix.postRotate(180.0F);
			break;
		case 4:
			resizeMatrix.postConcat(mirrorMatrix);
			resizeMatrix.postRotate(270.0F);
			break;
		case 5:
			resizeMatrix.postRotate(90.0F);
			break;
		case 6:
			resizeMatrix.postRotate(270.0F);
			break;
		case 7:
			resizeMatrix.postConcat(mirrorMatrix);
			resizeMatrix.postRotate(90.0F);
		}
		// The matrix transforms the region at x, y of size newWidth by newHeight, without
		// filtering.
		return new BitmapImage(Bitmap.createBitmap(srcImg.bitmap, x, y,
				newWidth, newHeight, resizeMatrix, false));
	}

	public static BitmapImage decode(byte[] img, int len) {
		return new BitmapImage(BitmapFactory.decodeByteArray(img, 0, len));
	}

	public static BitmapImage fromPixels(int[] pixel, int w, int h) {
		return new BitmapImage(Bitmap.createBitmap(pixel, w, h, 
				Bitmap.Config.ARGB_8888));
	}

	public final Graphics getGraphics() {
		// Only mutable bitmaps qualify, and each call wipes existing content to white.
		if (!this.bitmap.isMutable())
			throw new IllegalStateException();
		this.bitmap.eraseColor(Color.WHITE);
		return new Graphics(this.bitmap);
	}
}
