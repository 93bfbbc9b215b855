package javax.microedition.ui;

import android.view.View;

/**
 * This declares the same method as Viewable, but the two are unrelated types.
 */
public interface ViewProvider {

	/**
	 * 获得一个视图
	 * 
	 * @return 视图
	 */
	public View getView();
}
