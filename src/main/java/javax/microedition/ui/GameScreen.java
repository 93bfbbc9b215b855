/*
 * Base class for game screens. The constructor builds a layout holding a CanvasView at id 0 and a
 * hidden EditField at id 1, plus a Graphics bitmap of the logical screen size. Subclasses draw
 * into that bitmap in paint, and repaint asks the canvas to copy it to the surface, calling paint
 * first while autoRepaint is on. The container, canvas and text field are static, so the static
 * methods act on whichever screen was constructed last.
 */
package javax.microedition.ui;

import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;

import javax.microedition.midlet.MIDlet;

/**
 * 
 * 游戏画布基类,包含绘图视图和文本输入框.
 * 
 */
public abstract class GameScreen implements ViewProvider {

    static boolean autoRepaint = true;
    private static LayoutGroup container;
    private static CanvasView canvas;
    private static EditField textField;
    Graphics graphics;
    Matrix scaleMatrix = new Matrix();
    private int offsetX = 0;
    private int offsetY = 0;

    public GameScreen() {
        container = new LayoutGroup();
        canvas = new CanvasView(this);
        canvas.setId(0);
        container.addView(canvas);
        textField = new EditField();
        textField.setId(1);
        textField.setTextSize(15);
        textField.setBackgroundColor(0);
        // Marked GONE so LayoutGroup neither measures nor places it until it is shown.
        textField.setVisibility(View.INVISIBLE);
        textField.setVisibility(View.GONE);
        container.addView(textField);
        graphics = new Graphics();
    }

    public static void setAutoRepaint(boolean autoRepaint) {
        GameScreen.autoRepaint = autoRepaint;
    }

    public static int getScreenWidth() {
        return MIDlet.getLogicalWidth();
    }

    public static int getScreenHeight() {
        return MIDlet.getLogicalHeight();
    }

    public static boolean isContainerShown() {
        return container.isShown();
    }

    public static void repaint() {
        canvas.draw();
    }

    /**
     * 获取文本编辑域
     */
    public static EditField getTextField() {
        return textField;
    }

    /**
     * 获得包含画布的容器视图
     */
    @Override
    public final View getView() {
        return container;
    }

    /**
     * 由子类实现的绘制方法
     * 
     */
    protected abstract void paint(Graphics g);

    protected void onPointerPressed(int x, int y) {
    }

    protected void onPointerReleased(int x, int y) {
    }

    /** 处理触屏事件 */
    public final boolean handleTouch(MotionEvent event) {
        // getAction keeps the pointer-index bits, so only single-pointer down and up match; moves
        // and extra pointers are ignored.
        int action = event.getAction();

        // 获取触碰点的坐标
        int x = (int) (event.getX() / MIDlet.scaleX);
        // Touches are mapped back to logical pixels: with scaleY 2, a touch at y 300 is reported
        // as 150.
        int y = (int) (event.getY() / MIDlet.scaleY);

        // 分情况进行触屏事件处理
        if (action == MotionEvent.ACTION_DOWN) {
            onPointerPressed(x, y);
        } else if (action == MotionEvent.ACTION_UP) {
            onPointerReleased(x, y);
        }
        return true;
    }
}
