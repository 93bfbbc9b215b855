package javax.microedition.ui;

import android.view.View;

/**
 * This declares the same method as ViewProvider, but the two are unrelated types.
 */
public interface Viewable {

	/**
	 * 获得一个视图
	 * 
	 * @return 视图
	 */
	public View getView();
}
