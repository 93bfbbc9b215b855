/*
 * Android button that carries a command id and shows its label, while keeping the unmodified text
 * for toString.
 */
package javax.microedition.ui;

import android.view.View;
import android.widget.Button;

import javax.microedition.midlet.MIDlet;

public final class CommandButton extends Button implements ViewProvider {

    private int commandId;
    private int index;
    private String label;
    private String text;

    public CommandButton(String label, int id) {
        this(label, label, id);
    }

    private CommandButton(String label, String text, int id) {
        super(MIDlet.getContext());

        commandId = id;
        // Nothing in this class changes index, so getIndex returns 0.
        index = 0;
        // Even-length labels longer than two characters are split over two lines: "SAVE" becomes
        // "SA\nVE", while "OK" and "Start" stay as they are.
        this.label = label.length() > 2 && label.length() % 2 == 0 ? label
                .substring(0, label.length() / 2) + "\n"
                + label.substring(label.length() / 2) : label;
        this.text = text;
        setText(this.label);
    }

    /**
     * 获得一个动作按钮
     */
    @Override
    public final View getView() {
        return this;
    }

    public final int getCommandId() {
        return commandId;
    }

    public final int getIndex() {
        return index;
    }

    @Override
    public final String toString() {
        return text;
    }
}
