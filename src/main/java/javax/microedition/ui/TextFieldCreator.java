/*
 * Builds an InputField's EditText from its hint and content and picks the input type from the
 * mode; InputField runs it on the UI thread and waits for it to finish.
 */
package javax.microedition.ui;

import android.text.InputType;
import android.widget.EditText;

import javax.microedition.midlet.MIDlet;

final class TextFieldCreator implements Runnable {

    private InputField owner;
    private final int inputMode;

    TextFieldCreator(InputField inputField, int mode) {
        owner = inputField;
        inputMode = mode;
    }

    @Override
    public final void run() {
        // The loop body runs exactly once.
        for (boolean mark = true; mark; mark = false) {
            owner.editText = new EditText(MIDlet.getContext());
            owner.editText.setHint(owner.hint);
            owner.editText.setText(owner.content);
            // Same mapping as EditField: 1 numeric, 3 masked text, anything else plain text.
            if (inputMode == 1) {
                owner.editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            } else if (inputMode == 3) {
                owner.editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            } else {
                owner.editText.setInputType(InputType.TYPE_CLASS_TEXT);
            }
        }
    }
}
