/*
 * GameScreen whose paint draws nothing; subclasses override paint to draw.
 */
package javax.microedition.ui.base;

import javax.microedition.ui.GameScreen;
import javax.microedition.ui.Graphics;

public abstract class BaseWidget extends GameScreen {
	@Override
	protected void paint(Graphics g) {
	}

}
