/*
 * Layout params that add a pixel position, which LayoutGroup uses as the child's top-left corner.
 */
package javax.microedition.ui;

import android.view.ViewGroup;

/**
 * 
 * 横纵坐标参数类
 * 
 */
public final class PositionParams extends ViewGroup.LayoutParams {
	public PositionParams(int width, int height, int x, int y) {
		super(width, height);
		this.x = x;
		this.y = y;
	}

	public int x;
	public int y;
}
