/*
 * Text box that enforces a maximum length and a character set chosen by the input mode. When its
 * onTextChanged runs as a TextWatcher, it first trims the text to maxLength. Then, for modes 1, 2
 * and 3, it restores the last accepted text and cursor if any character is not allowed.
 * setLayoutBounds and clearText place it inside a LayoutGroup through scaled PositionParams.
 */
package javax.microedition.ui;

import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import javax.microedition.midlet.MIDlet;

/**
 * 
 * 编辑区域类
 * 
 */
public final class EditField extends EditText implements TextWatcher {

    private CharSequence previousText = "";
    private int inputMode;
    private int maxLength;
    private int cursorPosition;

    public EditField() {
        this("", "");
    }

    private EditField(String hint, String text) {
        super(MIDlet.getContext());
        // The default limit is 1024 characters.
        maxLength = 1 << 10;
        inputMode = 0;
        setHint(hint);
        setText(text);
        setInputType(InputType.TYPE_CLASS_TEXT);
    }

    @Override
    public final void setSelection(int selectionIndex) {
        Editable text = getText();
        setTextKeepState(text.toString());
        Selection.setSelection(getText(), selectionIndex);
    }

    public final void clearText() {
        setHint("");
        setText("");
        // Moves the field to a tiny off-screen box and marks it GONE, which LayoutGroup skips in
        // both measure and layout.
        setLayoutBounds(-10, -10, 5, 5);
        setVisibility(View.INVISIBLE);
        setVisibility(View.GONE);
    }

    public final void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public final void setLayoutBounds(int x, int y, int width, int height) {
        // Logical coordinates are scaled and truncated: with scaleX 1.5, an x of 101 becomes 151.
        x = (int) (x * MIDlet.scaleX);
        y = (int) (y * MIDlet.scaleY);
        width = (int) (width * MIDlet.scaleX);
        height = (int) (height * MIDlet.scaleY);
        setLayoutParams(new PositionParams(width, height, x, y));
    }

    @Override
    public final void afterTextChanged(Editable editable) {
    }

    /**
     * Mode 1 gives a numeric keyboard and mode 3 a masked text one; mode 2 and all others use
     * plain text, though mode 2 is still filtered in onTextChanged.
     */
    public final void setInputMode(int inputMode) {
        this.inputMode = inputMode;
        if (inputMode == 1) {
            setInputType(InputType.TYPE_CLASS_NUMBER);
        } else if (inputMode == 3) {
            setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else {
            setInputType(InputType.TYPE_CLASS_TEXT);
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        Editable text = getText();
        if (text.length() > maxLength) {
            // The cursor is clamped so it stays within the trimmed text.
            int selectionIndex = Selection.getSelectionEnd(text);
            setTextKeepState(text.toString().substring(0, maxLength));
            text = getText();
            if (selectionIndex > text.length()) {
                selectionIndex = text.length();
            }
            Selection.setSelection(text, selectionIndex);
        }

        boolean flag = false;

        if (1 == inputMode) {
            char[] chars = text.toString().toCharArray();
            boolean mark = true;
            for (int i = 0; i < chars.length; i++) {
                // Character.isDigit also accepts non-ASCII digits, and empty text passes.
                if (!Character.isDigit(chars[i])) {
                    mark = false;
                    break;
                }
            }
            flag = !mark;
        } else if (3 == inputMode || 2 == inputMode) {
            boolean isNormal = true;

            char[] chars = text.toString().toCharArray();
            for (int i = 0; i < chars.length; i++) {
                // Only ASCII letters and digits pass: "ab1" is kept, while "a b" is rejected
                // because of the space.
                if (!((chars[i] >= '0' && chars[i] <= '9')
                        || (chars[i] >= 'A' && chars[i] <= 'Z') || (chars[i] >= 'a' && chars[i] <= 'z'))) {
                    isNormal = false;
                    break;
                }
            }

            flag = !isNormal;
        }

        if (flag) {
            setTextKeepState(previousText);
            Selection.setSelection(getText(), cursorPosition);
        }
        // Recorded after any revert, so the next rejection returns to this state.
        previousText = getText().toString();
        cursorPosition = Selection.getSelectionEnd(getText());
    }
}
