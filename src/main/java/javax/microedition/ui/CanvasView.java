/*
 * Shows a GameScreen's offscreen bitmap on an Android surface, scaled from logical to physical
 * pixels by the screen's scaleMatrix, and hands every touch to the screen. The paint field doubles
 * as a flag: it is set only while the surface exists, so draw does nothing before surfaceCreated
 * or after surfaceDestroyed.
 */
package javax.microedition.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import javax.microedition.midlet.MIDlet;

/**
 * 
 * <code>GameScreen</code>的SurfaceHolder视图
 * 
 */
final class CanvasView extends SurfaceView implements SurfaceHolder.Callback {

    private Paint paint = null;
    private GameScreen screen;
    private SurfaceHolder holder = getHolder();

    public CanvasView(GameScreen screen) {
        super(MIDlet.getContext());
        this.screen = screen;
        holder.addCallback(this);
        this.screen.scaleMatrix.setScale(MIDlet.scaleX, MIDlet.scaleY);
    }

    /**
     * 绘制屏幕前判断画布是否可用
     */
    public final void draw() {
        if (paint != null) {
            Canvas canvas = holder.lockCanvas(null);
            // lockCanvas can return null when the surface is not ready, and in that case the frame
            // is skipped.
            if (canvas == null) {
                return;
            }
            // With auto repaint off, the bitmap's last contents are shown unchanged.
            if (GameScreen.autoRepaint) {
                screen.paint(screen.graphics);
            }
            canvas.drawBitmap(screen.graphics.getBitmap(), screen.scaleMatrix, paint);
            holder.unlockCanvasAndPost(canvas);
        }
    }

    /**
     * 将对画布的触碰监视转换为GameScreen的转换点函数
     */
    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        return screen.handleTouch(event);
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        paint = new Paint();
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
        paint = null;
    }
}
