/*
 * Draws onto a bitmap through one Android Canvas and one shared Paint that holds color, style and
 * text size; each drawing method sets the style it needs before drawing. A screen's Graphics gets
 * a bitmap of the logical screen size, which CanvasView later scales to the display. Anchors are
 * bit sums. setClip and clipRect each restore the previously saved clip before saving and applying
 * a new one, so a new clip replaces the last one rather than narrowing it.
 */
package javax.microedition.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;

import javax.microedition.midlet.MIDlet;

/**
 * 
 * Android绘图类,将绘图调用转到Android的Canvas上.
 * 
 */
public final class Graphics {
    /**
     * Anchor values are sums of bits: 1 horizontal center, 2 vertical center, 4 left, 8 right, 16
     * top and 32 bottom, so left-top is 4 + 16 = 20.
     */
    public static int ANCHOR_LEFT_BOTTOM = 36;
    private static int ANCHOR_LEFT_TOP = 20;
    private static int ANCHOR_HCENTER_TOP = 17;
    private static int ANCHOR_RIGHT_TOP = 24;
    private static int ANCHOR_LEFT_CENTER = 6;
    private static int ANCHOR_CENTER = 3;
    private static int ANCHOR_RIGHT_CENTER = 10;
    private static int ANCHOR_RIGHT_BOTTOM = 40;
    private static int ANCHOR_HCENTER_BOTTOM = 33;
    private TextMetrics font;
    private Paint paint;
    private Bitmap bitmap;
    private Canvas canvas;
    private Matrix matrix = new Matrix();

    public Graphics(Bitmap bitmap) {
        if (bitmap == null) {
            throw new NullPointerException();
        }

        this.bitmap = bitmap;
        // Canvas needs a mutable bitmap; an immutable one makes this constructor throw.
        canvas = new Canvas(this.bitmap);
        font = TextMetrics.getDefault();
        initPaint();
    }

    public Graphics() {
        // The bitmap is sized by MIDlet.getLogicalWidth() x MIDlet.getLogicalHeight() at
        // construction; ARGB_8888 takes 4 bytes per pixel.
        bitmap = Bitmap.createBitmap(MIDlet.getLogicalWidth(), MIDlet.getLogicalHeight(), Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        font = TextMetrics.getDefault();
        initPaint();
    }

    private void initPaint() {
        // Typeface.create falls back to the default family in bold style if the named family is
        // not installed.
        Typeface strType = Typeface.create("宋体", Typeface.BOLD);
        paint = new Paint();
        paint.setColor(0xffff0000);
        paint.setTypeface(strType);
        // The starting size comes from the default TextMetrics, which is 16 px.
        paint.setTextSize(font.getTextSize());
        paint.setAntiAlias(true);
    }

    public final Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * 在给定的左、上、右、下边界内画一个椭圆
     */
    public final void drawEllipse(float x, float y, float width, float height) {
        paint.setStyle(Paint.Style.STROKE);
        // The last two arguments are the right and bottom edges: drawEllipse(10, 10, 30, 20)
        // outlines a 20 by 10 box.
        canvas.drawArc(new RectF(x, y, width, height), 0.0f, 360.0f, false, paint);
    }

    public final void drawRoundRectOutline(float x, float y, float width,
            float height, float arcWidth, float arcHeight) {
        paint.setStyle(Paint.Style.STROKE);
        // Width and height grow by 0.9 before becoming edges: x 5 and width 10 give a right edge
        // of 15.9.
        canvas.drawRoundRect(new RectF(x, y, (float) (width + 0.9) + x, (float) (height + 0.9) + y),
                arcWidth, arcHeight, paint);
    }

    /**
     * 设置当前颜色
     * 
     * @param rgb
     *            红、绿、蓝三种色彩合成的数值,透明度固定为不透明
     */
    public final void setColor(int rgb) {
        // Alpha is forced opaque and the top byte is dropped: 0x80123456 becomes 0xFF123456.
        paint.setColor(0xff000000 | (0xFFFFFF & rgb));
    }

    /**
     * 设置剪辑区域
     */
    public final void setClip(int x, int y, int width, int height) {
        // OR-ing the two values sets the sign bit if either is negative, and then both become
        // zero, giving an empty clip.
        if((width | height) < 0) {
            width = height = 0;
        }

        try {
            // A fresh Canvas reports a save count of 1, so restore can be called with nothing
            // saved; the catch keeps an exception from that restore from ending the call.
            if (canvas.getSaveCount() > 0) {
                canvas.restore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        canvas.save(Canvas.CLIP_SAVE_FLAG);
        canvas.clipRect(x, y, x + width, y + height, Region.Op.INTERSECT);
    }

    public final void drawTriangle(int x1, int y1, int x2, int y2, int x3) {
        Path triangle = new Path();
        triangle.moveTo(x1, y1);
        triangle.lineTo(x2, y2);
        triangle.lineTo(x3, 160);
        triangle.close();

        // The path and the bounds both use the logical screen size, so path coordinates match
        // bitmap pixels one to one; only the paint color is copied, so the triangle is filled.
        ShapeDrawable s = new ShapeDrawable(new PathShape(triangle, MIDlet.getLogicalWidth(), MIDlet.getLogicalHeight()));
        s.setBounds(0, 0, MIDlet.getLogicalWidth(), MIDlet.getLogicalHeight());
        s.getPaint().setColor(paint.getColor());
        s.draw(canvas);
    }

    /**
     * 绘制一个填充过的圆角矩形
     */
    public final void fillRoundRect(int x, int y, int w, int h, int arcW, int arcH) {
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(new RectF(x, y, x + w, y + h), arcW, arcH, paint);
    }

    /**
     * 绘制文本
     * 
     * @param string
     *            绘画数据
     * @param x
     *            横坐标
     * @param y
     *            纵坐标
     * @param anchor
     *            锚点,为0时按20处理
     */
    public final void drawString(String string, float x, float y, int anchor) {
        if (string != null) {
            // Text size is reapplied on every call, so setFont takes effect only at the next
            // drawString.
            paint.setTextSize(font.getTextSize());
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(paint.getColor());
            Paint p = paint;
            if (string != null) {
                anchor = anchor == 0 ? 20 : anchor;

                // Top subtracts the negative ascent, which moves the baseline down: ascent -15 and
                // y 10 give 25. Bottom lifts the text by the descent, and bit 2 leaves y as the
                // baseline.
                if ((anchor & 16) != 0) {
                    y -= p.getFontMetricsInt().ascent;
                } else if ((anchor & 32) != 0) {
                    y -= p.getFontMetricsInt().descent;
                }
                if ((anchor & 1) != 0) {
                    // For a string 40 px wide at x 100, centering gives 80 and right alignment
                    // gives 60.
                    x -= p.measureText(string) / 2;
                } else if ((anchor & 8) != 0) {
                    x -= p.measureText(string);
                }
                canvas.drawText(string, x, y, p);
            }
        }
    }

    public final void setFont(TextMetrics font) {
        if (font == null) {
            this.font = TextMetrics.getDefault();
        } else if (font != this.font) {
            this.font = font;
        }
    }

    public final void drawImage(BitmapImage image, float x, float y, int anchor) {
        if (image != null) {
            // 按锚点调整绘制位置
            switch (anchor) {
                case 4:
                    break;
                case 17:
                    x -= image.bitmap.getWidth() / 2;
                    break;
                case 24:
                    x -= image.bitmap.getWidth();
                    break;
                case 6:
                    y -= image.bitmap.getHeight() / 2;
                    break;
                case 33:
                    x -= image.bitmap.getWidth() / 2;
                    y -= image.bitmap.getHeight();
                    break;
                case 3:
                    x -= image.bitmap.getWidth() / 2;
                    y -= image.bitmap.getHeight() / 2;
                    break;
                case 10:
                    x -= image.bitmap.getWidth();
                    y -= image.bitmap.getHeight() / 2;
                    break;
                case 36:
                    y -= image.bitmap.getHeight();
                    break;
                case 40:
                    x -= image.bitmap.getWidth();
                    y -= image.bitmap.getHeight();
                    break;
            }
            canvas.drawBitmap(image.bitmap, x, y, paint);
        }
    }

    /**
     * 绘制ARGB像素数组
     * 
     * @param rgb
     *            argb数组
     * @param offset
     *            数组元素偏移
     * @param scanlength
     *            每行的数据量
     * @param x
     *            起始横坐标
     * @param y
     *            起始纵坐标
     * @param width
     *            绘制宽度
     * @param height
     *            绘制高度
     */
    public final void drawRGB(int[] rgb, int offset, int scanlength, int x, int y, int width,
            int height) {
        // Canvas needs a stride at least as large as the width, so a shorter scanlength is drawn
        // one row at a time, each row reading width pixels and the next starting scanlength
        // further on.
        if (scanlength < width) {
            for (int i = 0; i < height; i++, offset += scanlength) {
                canvas.drawBitmap(rgb, offset, width, x, y + i, width, 1, true, paint);
            }
        } else {
            // This path starts at index offset.
            canvas.drawBitmap(rgb, offset, scanlength, x, y, width, height, true, paint);
        }
    }

    /**
     * 将画笔设为预设的半透明颜色
     */
    public final void setDefaultColor() {
        paint.setColor(0xC2225577);
    }

    public final void drawLine(float startX, float startY, float endX, float endY) {
        canvas.drawLine(startX, startY, endX, endY, paint);
    }

    public final void fillArc(float x, float y, float width, float height, float startAngle,
            float arcAngle) {
        // Android measures angles in degrees, clockwise from the positive x axis.
        paint.setStyle(Paint.Style.FILL);
        // A pie slice of the ellipse in the rectangle x, y, width, height.
        canvas.drawArc(new RectF(x, y, x + width, y + height), startAngle, arcAngle, true, paint);
    }

    /**
     * Replaces the clip the same way setClip does, using clipRect's default intersect operation.
     */
    public final void clipRect(int x, int y, int width, int height) {
        if ((width | height) < 0) {
            width = height = 0;
        }

        try {
            if (canvas.getSaveCount() > 0) {
                canvas.restore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        canvas.save(Canvas.CLIP_SAVE_FLAG);
        canvas.clipRect(x, y, x + width, y + height);
    }

    public final void drawRect(float x, float y, float width, float height) {
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(x, y, x + width, y + height, paint);
    }

    public final void fillRect(float x, float y, float width, float height) {
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(x, y, x + width, y + height, paint);
    }
}
