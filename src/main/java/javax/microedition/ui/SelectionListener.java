/*
 * Callback that receives the CommandButton clicked in a MenuLayout.
 */
package javax.microedition.ui;

public abstract interface SelectionListener {
	public abstract void onItemSelected(CommandButton button);
}
