/*
 * Holds a Paint set to one typeface and pixel size and measures characters and strings with it,
 * truncating widths to whole pixels. Line height comes from the rounded ascent and descent plus 2.
 * getDefault returns one shared 16 px instance, while create makes a new one sized by the logical
 * screen width.
 */
package javax.microedition.ui;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import javax.microedition.midlet.MIDlet;

/**
 * 
 * 字体类.
 * 
 */
public final class TextMetrics {

	private static final TextMetrics defaultInstance = new TextMetrics(null, 16.0F);
	private Paint paint;
	private final float height;

	private Typeface typeface = Typeface.DEFAULT;
	private final int textSize;
	private float[] widths = new float[1];

	private Rect bounds = new Rect();

	/**
	 * 根据创建的字体类型私有标准化其参数
	 * 
	 * @param typeface
	 *            字体类型
	 * @param pixels
	 *            字体大小
	 */
	private TextMetrics(Typeface typeface, float pixels) {
		if (this.typeface != null) {
			this.typeface = typeface;
		}

		paint = new Paint();
		// A null typeface, as the default instance passes, leaves the Paint on the system default.
		paint.setTypeface(typeface);
		paint.setTextSize(pixels);
		paint.setAntiAlias(true);

		float ascent = paint.ascent();
		float descent = paint.descent();
		final int asc = Math.round(ascent);
		final int des = Math.round(descent);

		// With ascent -14.8 and descent 3.9, rounding gives -15 and 4, so height is 19 + 2 = 21;
		// the byte cast wraps differences above 127.
		height = (byte) (des - asc) + 2;
		textSize = (int) pixels;
	}

	/**
	 * @return 返回<code>TextMetrics</code>默认设定的实例<code>defaultInstance</code>
	 * 
	 */
	public static TextMetrics getDefault() {
		return defaultInstance;
	}

	/**
	 * @return 返回一个新创建的<code>TextMetrics</code>实例
	 */
	public static TextMetrics create() {

		// 自动放大
		int pixels = MIDlet.getLogicalWidth() >= 320 ? 17 : 14;
		// The size is 17 px when MIDlet.getLogicalWidth() is at least 320, and 14 px otherwise.
		return new TextMetrics(Typeface.defaultFromStyle(0), pixels);
	}

	public final int charWidth(char ch) {
		paint.getTextWidths(ch + "", widths);
		return (int) widths[0];
	}

	public final int getHeight() {
		return (int) height;
	}

	public final int stringWidth(String str) {
		return (int) paint.measureText(str);
	}

	public final int getTextSize() {
		return textSize;
	}

}
