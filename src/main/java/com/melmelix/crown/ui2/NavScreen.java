/*
 * Moves focus among a Menu's widgets in four directions: 0 is previous row, 1 next row, 2 previous
 * cell and 3 next cell. The same mapping serves onAction, which widgets such as BoardView call
 * when their cursor reaches an edge, and update, which reads the direction keys directly. A target
 * becomes current only if it exists and is focusable, and the key is released afterwards either
 * way.
 */
package com.melmelix.crown.ui2;

import com.melmelix.crown.net2.ConnectTask;

public class NavScreen extends Menu {
    /**
     * Every instance gets kind 1; the public constructor's byte argument is ignored.
     */
    private NavScreen() {
        this.kind = 1;
    }

    public NavScreen(byte unused) {
        this();
    }

    @Override
    public final void onAction(int action) {
        Widget widget;
        switch (action) {
            case 0:
                widget = this.previousRow();
                if (widget != null && widget.isFocusable()) {
                    setCurrent(widget);
                }

                ConnectTask.releaseKey(0);
                break;
            case 1:
                widget = this.nextRow();
                if (widget != null && widget.isFocusable()) {
                    setCurrent(widget);
                }

                ConnectTask.releaseKey(1);
                break;
            case 2:
                widget = this.previousCell();
                if (widget != null && widget.isFocusable()) {
                    setCurrent(widget);
                }

                ConnectTask.releaseKey(2);
                break;
            case 3:
                widget = this.nextCell();
                if (widget != null && widget.isFocusable()) {
                    setCurrent(widget);
                }

                ConnectTask.releaseKey(3);
                break;
            // Action codes other than 0 to 3 do nothing.
            default:
                break;
        }

    }

    @Override
    public void paint(javax.microedition.ui.Graphics g) {
        // Painting draws only the children.
        super.paintChildren(g);
    }

    @Override
    public void update() {
        // Menu's update runs first; then only the first held direction, checked in the order 0, 1,
        // 2, 3, is handled per update.
        super.update();
        if (ConnectTask.checkKey(0, false)) {
            Widget previousRow = this.previousRow();
            if (previousRow != null && previousRow.isFocusable()) {
                setCurrent(previousRow);
            }
            ConnectTask.releaseKey(0);
        } else if (ConnectTask.checkKey(1, false)) {
            Widget nextRow = this.nextRow();
            if (nextRow != null && nextRow.isFocusable()) {
                setCurrent(nextRow);
            }

            ConnectTask.releaseKey(1);
        } else if (ConnectTask.checkKey(2, false)) {
            Widget previousCell = this.previousCell();
            if (previousCell != null && previousCell.isFocusable()) {
                setCurrent(previousCell);
            }

            ConnectTask.releaseKey(2);
        } else if (ConnectTask.checkKey(3, false)) {
            Widget nextCell = this.nextCell();
            if (nextCell != null && nextCell.isFocusable()) {
                setCurrent(nextCell);
            }

            ConnectTask.releaseKey(3);
        }

    }

    @Override
    public final void paintChildren(javax.microedition.ui.Graphics g) {
        super.paintChildren(g);
    }
}
