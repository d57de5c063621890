/*
 * Shows a dialog with a single text field pre-filled with a name, selecting the part before the
 * last dot so the extension is left out of the edit. While typing, names over 50 characters show
 * an error and disable OK. On OK an optional extension check asks for confirmation, then the
 * finish listener decides: true dismisses the dialog, false restores the original text. Cancelling
 * dismisses, hides the keyboard and notifies the optional cancel listener.
 */
package com.android.midrive.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.android.midrive.R;
import com.android.midrive.activity.BaseActivity;

public class TextInputDialog extends AlertDialog {

    /**
     * Returns true to accept the text and dismiss the dialog, or false to keep it open with the
     * original text restored.
     */
    public interface OnFinishListener {
        boolean onFinish(String text);
    }

    public interface OnCancelListener {
        void onCancel();
    }

    private String mMsg;
    private String mTitle;
    private Context mContext;
    private EditText mNameEdit;
    private View mView;
    private TextInputDialog.OnCancelListener mOnCancelListener;
    private OnFinishListener mListener;
    private String mInputText;
    private boolean mSelectAll = false;
    private boolean mCheckExt = false;
    private boolean mCheckFileNameLength = true;
    private static final int MAX_FILENAME_LENGTH = 50;

    public TextInputDialog(Context context,
                String title,
                String msg,
                String inputText,
                OnFinishListener listener) {
        this(context, title, msg, inputText, false, listener);
    }

    public TextInputDialog(Context context,
                    String title,
                    String msg,
                    String inputText,
                    boolean selectAll,
                    OnFinishListener listener) {
        super(context);
        mTitle = title;
        mMsg = msg;
        mListener = listener;
        mInputText = inputText;
        mContext = context;
        mSelectAll = selectAll;

        // Requests that the soft keyboard be shown whenever this dialog's window has focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    public void setOnCancelListener(TextInputDialog.OnCancelListener listener) {
        mOnCancelListener = listener;
    }

    /**
     * Returns the text given at construction, not what the user typed; mInputText is assigned only
     * in the constructor.
     */
    public String getInputText() {
        return mInputText;
    }

    public void setCheckExt(boolean checkExt) {
        this.mCheckExt = checkExt;
    }

    public void setCheckFileNameLength(boolean check) {
        this.mCheckFileNameLength = check;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The view and both buttons are set before super.onCreate, which is where AlertDialog
        // installs its content.
        mView = getLayoutInflater().inflate(R.layout.textinput_dialog, null);
        setTitle(mTitle);
        setMessage(mMsg);
        setFileName();

        // Active only when length checking is on. The first setFileName call runs before this
        // watcher is attached, so the initial text is not checked until it changes.
        mNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mCheckFileNameLength) {
                    boolean enabled = !isFileNameTooLong(s);

                    if (enabled) {
                        mNameEdit.setError(null);
                    } else {
                        mNameEdit.setError(mContext.getString(R.string.file_name_too_long));
                    }
                    getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enabled);
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        setView(mView);
        // Null click listeners here; the real handlers are attached as View listeners in onShow,
        // which replaces the default handling that would dismiss the dialog on every press.
        setButton(DialogInterface.BUTTON_POSITIVE, mContext.getString(android.R.string.ok), (DialogInterface.OnClickListener)null);
        setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getString(android.R.string.cancel), (DialogInterface.OnClickListener)null);

        setOnShowListener(new DialogInterface.OnShowListener() {

            public void onShow(DialogInterface dialog) {

                // Buttons exist only once the dialog is shown, which is why the click handlers are
                // attached here.
                Button positiveBtn = getButton(DialogInterface.BUTTON_POSITIVE);
                positiveBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final String text = mNameEdit.getText().toString();
                        int oldDot = mInputText.lastIndexOf('.');
                        int newDot = text.lastIndexOf('.');

                        // Prompts only when the original name has an extension after a non-leading
                        // dot and the new text drops it or changes it ignoring case: "a.jpg" to
                        // "a.png" prompts, "a.jpg" to "a.JPG" does not, and ".bashrc" never
                        // prompts.
                        if (mCheckExt && !TextUtils.isEmpty(text) && (oldDot > 0)
                                && (newDot == -1 || 
                                !mInputText.substring(oldDot).equalsIgnoreCase(text.substring(newDot)))) {

                            new AlertDialog.Builder(mContext).setMessage(mContext.getString(R.string.rename_alert))
                                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (mListener.onFinish(text)) {
                                            dismiss();
                                        } else {
                                            setFileName();
                                        }
                                    }
                                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Declining the confirmation restores the original name
                                        // and selection rather than keeping the edited text.
                                        setFileName();
                                    }
                                }).create().show();
                        } else {
                            if (mListener.onFinish(text)) {
                                dismiss();
                            } else {
                                setFileName();
                            }
                            hideInput();
                        }

                    }
                });

                Button negativeBtn = getButton(DialogInterface.BUTTON_NEGATIVE);
                negativeBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancel();
                    }
                });

                // Both the Cancel button (via cancel()) and back-key cancellation reach this
                // listener.
                setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        dismiss();
                        hideInput();
                        if (mOnCancelListener != null) {
                            mOnCancelListener.onCancel();
                        }
                    }
                });
            }
        });
        super.onCreate(savedInstanceState);
    }

    /**
     * Looks up the field again and resets it each time. For "photo.jpg" the selection is 0 to 5,
     * covering "photo"; with selectAll set or no dot the whole text is selected, and a leading dot
     * as in ".bashrc" gives an empty selection at the start.
     */
    private void setFileName() {
        mNameEdit = (EditText)mView.findViewById(R.id.text);
        mNameEdit.setText(mInputText);
        mNameEdit.requestFocus();

        int index = mInputText.lastIndexOf('.');
        if(!mSelectAll && index != -1) {
            Selection.setSelection(mNameEdit.getEditableText(), 0, index);
        } else {
            Selection.selectAll(mNameEdit.getEditableText());
        }
    }

    private void hideInput() {

        // The Handler is bound to the looper of the calling thread, and the hide request runs 100
        // ms later rather than immediately.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hiding happens only when the context is a BaseActivity that currently has a
                // focused view; otherwise nothing is done.
                if (mContext instanceof BaseActivity) {
                    View v = ((BaseActivity)mContext).getCurrentFocus();
                    if (v != null) {
                        imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); 
                    }
                }
            }
        }, 100L);
    }
    
    /**
     * Null counts as not too long; 50 characters passes and 51 fails.
     */
    private boolean isFileNameTooLong(CharSequence fileName) {
        boolean tooLong = false;
        
        if (fileName != null) {
            int length = fileName.length();
            if (length > MAX_FILENAME_LENGTH) {
                tooLong = true;
            }
        }
        
        return tooLong;
    }
}
