package it.fenletec.gea5.common;

import android.app.Activity;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class UIHelper {

    /**
     * Gives the focus to the field and opens the soft keyboard on it.
     */
    public static void focusAndKeyboard(Activity activity, EditText editText) {
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Puts the cursor after the last character of the field.
     */
    public static void editTextMoveCursorToEnd(EditText editText) {
        editText.setSelection(editText.getText().length());
    }
}
