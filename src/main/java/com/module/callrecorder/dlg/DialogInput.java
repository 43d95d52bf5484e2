/*
 * Shows an AlertDialog holding one text field and passes the entered text, with the pressed
 * button, to an InputCallback. newInstance stores every setting in the arguments Bundle, and
 * onCreateDialog reads them back to build the dialog. The callback is held only in a field, not in
 * the Bundle, so a recreated fragment has none until setInputCallback is called again. The
 * positive button stays disabled while the field is empty: onResume sets its first state and the
 * TextWatcher updates it on each edit. A tap on either button hides the soft keyboard before the
 * callback runs.
 */
package com.module.callrecorder.dlg;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.module.callrecorder.R;

public class DialogInput extends DialogFragment implements DialogInterface.OnClickListener, TextWatcher {
    private InputCallback listener;
    private EditText inputField;

    public interface InputCallback {
        void onInput(DialogInterface dialog, int which, String value);
    }

    public void setInputCallback(InputCallback cb) {
        this.listener = cb;
    }

    /**
     * A 0 for the title, hint, input type or either button id means that part is left unset in
     * onCreateDialog. initText must not be null, because onCreateDialog calls length() on it.
     */
    public static DialogInput newInstance(int titleResId, String initText,
                                          int hintResId, int inputType,
                                          int positiveResId, int negativeResId, boolean selectAll) {
        DialogInput f = new DialogInput();
        Bundle b = new Bundle();
        b.putInt("BUNDLE_TITLE_RES_ID", titleResId);
        b.putString("BUNDLE_INPUT_INIT_TEXT", initText);
        b.putInt("BUNDLE_INPUT_HINT_TEXT", hintResId);
        b.putInt("BUNDLE_INPUT_TYPE", inputType);
        b.putInt("BUNDLE_POSITIVE_BUTTON_RES_ID", positiveResId);
        b.putInt("BUNDLE_NEGATIVE_BUTTON_RES_ID", negativeResId);
        b.putBoolean("BUNDLE_SELECTION", selectAll);
        f.setArguments(b);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(getContext(), R.style.AppTheme_Dialog);
        Bundle b = getArguments();
        int titleResId = b.getInt("BUNDLE_TITLE_RES_ID");
        // newInstance never writes this key, so it reads the default 0 and no message is set.
        int contentMsgResId = b.getInt("BUNDLE_MESSAGE_RES_ID", 0);
        int positiveResId = b.getInt("BUNDLE_POSITIVE_BUTTON_RES_ID", 0);
        int negativeResId = b.getInt("BUNDLE_NEGATIVE_BUTTON_RES_ID", 0);
        String inputText = b.getString("BUNDLE_INPUT_INIT_TEXT");
        int hintResId = b.getInt("BUNDLE_INPUT_HINT_TEXT", 0);
        int inputType = b.getInt("BUNDLE_INPUT_TYPE", 0);
        final boolean selectAll = b.getBoolean("BUNDLE_SELECTION", false);

        View inputView = LayoutInflater.from(getContext()).inflate(R.layout.dlg_input, null, false);
        inputField = inputView.findViewById(R.id.edittext);
        inputField.setText(inputText);
        // Puts the cursor at the end first; with selectAll, the delayed task below replaces this
        // with a full selection.
        inputField.setSelection(inputText.length());
        if (hintResId != 0) {
            inputField.setHint(hintResId);
        }
        if (inputType != 0) {
            inputField.setInputType(inputType);
        }
        // IME_FLAG_NO_EXTRACT_UI keeps the keyboard from switching to full-screen editing, for
        // example in landscape, so the dialog stays in view.
        inputField.setImeOptions(inputField.getImeOptions()|EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        inputField.requestFocus();
        // The 300 ms delay lets the dialog show and attach its window before the keyboard is
        // requested. The isAdded check skips the task if the fragment was removed in the meantime,
        // when getActivity would give no activity.
        inputField.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isAdded())
                    return;
                // Select the whole text if asked and bring up the soft keyboard once the dialog is shown.
                if (selectAll) {
                    inputField.setSelection(0, inputField.getText().length());
                }

                InputMethodManager imm = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);

                imm.showSoftInput(inputField, 0);
            }
        }, 300);
        // The watcher is added after setText, so the initial text fires no change event; onResume
        // sets the first button state instead.
        inputField.addTextChangedListener(this);

        builder.setView(inputView);

        if (titleResId != 0)
            builder.setTitle(titleResId);
        if (contentMsgResId != 0)
            builder.setMessage(contentMsgResId);
        if (positiveResId != 0)
            builder.setPositiveButton(positiveResId, this);
        if (negativeResId != 0)
            builder.setNegativeButton(negativeResId, this);

        return builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The dialog's buttons exist only once it is shown, so the first enabled state is set here
        // and not in onCreateDialog.
        updateOkButtonState();
    }

    /**
     * The positive button is enabled only when the text has at least one character. For example,
     * deleting the last character of "a" disables it. The null checks skip the update before the
     * dialog exists or when no positive button was requested.
     */
    private void updateOkButtonState() {
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            Button button= dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (button != null)
                button.setEnabled(inputField.getText().length() > 0);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The keyboard is hidden for either button, so it does not stay open after the dialog
        // closes.
        InputMethodManager imm = (InputMethodManager) inputField.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(inputField.getWindowToken(), 0);

        if (listener != null) {
            String inputStr = inputField != null ? inputField.getText().toString() : null;
            // which is DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE, so the callback can
            // tell confirm from cancel. The text is passed for both.
            listener.onInput(dialog, which, inputStr);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        updateOkButtonState();
    }
    @Override
    public void afterTextChanged(Editable s) {}

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Removing the watcher stops later text changes from touching the buttons of a dismissed
        // dialog.
        inputField.removeTextChangedListener(this);
    }
}
