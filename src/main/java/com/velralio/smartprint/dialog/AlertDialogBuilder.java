/*
 * Collects settings for a platform alert dialog through setters, then builds and shows the dialog
 * in one showDialog call. The constructor fixes the dialog kind and the button set. buildDialog
 * inflates the kind's layout if it has one, puts the message either into that layout or onto the
 * plain dialog, applies input types to fields in the layout and wires up the buttons. Each button
 * handler passes the caller's listener a map of field values read at click time, then dismisses
 * the dialog. Settings stay in the instance, so each showDialog call builds a fresh dialog from
 * them.
 */
package com.velralio.smartprint.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.velralio.smartprint.R;

/**
 * AlertDialogBuilderクラス
 *
 * ・ ダイアログを表示する。
 */
public class AlertDialogBuilder {

    /**
     * AlertDialog生成に必要な情報
     */
    private Context mContext = null;
    /**
     * Resource IDs for the title, message, icon and button labels. INVALID_VALUE (-1) means unset,
     * and buildDialog and setButtonListener skip any field left at it.
     */
    private int mTitle = INVALID_VALUE;
    private int mMessage = INVALID_VALUE;
    private int mIcon = INVALID_VALUE;
    private int mPositiveButtonText = INVALID_VALUE;
    private int mNeutralButtonText = INVALID_VALUE;
    private int mNegativeButtonText = INVALID_VALUE;
    /**
     * These defaults apply when the constructor gets null for the matching argument.
     */
    private BUTTON_TYPE mButtonType = BUTTON_TYPE.POSITIVE_ONLY;
    private DIALOG_TYPE mDialogType = DIALOG_TYPE.ALERT;
    /**
     * Both flags are false by default, so neither the back key nor a touch outside can dismiss the
     * dialog until the allow methods are called.
     */
    private boolean mAllowBackKeyCancel = false;
    private boolean mAllowTouchOutsideAreaCancel = false;
    private ButtonClickListener mPositiveButtonListener = null;
    private ButtonClickListener mNeutralButtonListener = null;
    private ButtonClickListener mNegativeButtonListener = null;
    /**
     * Maps a view ID inside the custom layout to the input type buildDialog applies to it. The
     * constructor creates it, so setInputType never meets null.
     */
    private SparseArray<Integer> mInputType = null;
    /**
     * Only buildDialog sets this, from the dialog kind's layout, so it stays null for ALERT.
     * Button clicks read field values from it.
     */
    private View mCustomView = null;
    private boolean mIsShowSoftKeyboard = false;
    /**
     * Text message. The two setMessage overloads keep it and mMessage from both being set.
     */
    private String mStringMessage = null;

    /**
     * 定数
     */
    private static final int INVALID_VALUE = -1;

    /**
     * ボタン種別
     */
    public static enum BUTTON_TYPE {
        /**
         * Which buttons setButtonListener may add: POSITIVE_ONLY allows only positive,
         * POSITIVE_AND_NEGATIVE adds negative, and ALL adds neutral as well.
         */
        POSITIVE_ONLY,
        POSITIVE_AND_NEGATIVE,
        ALL
    }

    /**
     * ダイアログ種別
     */
    public enum DIALOG_TYPE {
        /**
         * ALERT has no layout, so its message goes on the dialog itself. INPUT_TEXT inflates
         * dialog_input_text and writes the message into the TextView with ID message.
         */
        ALERT(INVALID_VALUE, INVALID_VALUE),
        INPUT_TEXT(R.layout.dialog_input_text, R.id.message);

        private int mLayout = INVALID_VALUE;
        private int mMessageLayout = INVALID_VALUE;

        private DIALOG_TYPE(int layout, int messageLayout){
            mLayout = layout;
            mMessageLayout = messageLayout;
        }

        public int getLayout() {
            return mLayout;
        }

        public int getMessageLayout() {
            return mMessageLayout;
        }
    }

    /**
     * ボタンクリック時のリスナ
     */
    public static interface ButtonClickListener {
        /**
         * idValueMap maps view IDs to entered strings. For INPUT_TEXT it holds the password
         * field's text; for ALERT it is empty.
         */
        public void onClick(DialogInterface dialog, int which, SparseArray<Object> idValueMap);
    }

    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param type ダイアログタイプ
     * @param buttonType ボタンタイプ
     */
    public AlertDialogBuilder(Context context, DIALOG_TYPE type, BUTTON_TYPE buttonType) {
        this.mContext = context;
        // Null arguments keep the ALERT and POSITIVE_ONLY defaults.
        if (type != null) {
            this.mDialogType = type;
        }
        if (buttonType != null) {
            this.mButtonType = buttonType;
        }
        this.mInputType = new SparseArray<Integer>();
    }

    public void setTitle(int title) {
        this.mTitle = title;
    }

    /**
     * Clearing the text message makes this resource message the only one buildDialog shows.
     */
    public void setMessage(int message) {
        this.mMessage = message;

        // 文字列にNULL設定
        this.mStringMessage = null;
    }

    /**
     * The last setMessage call wins, since each overload resets the other.
     */
    public void setMessage(String message) {
        this.mStringMessage = message;

        // 文字列リソースIDは無効値
        this.mMessage = INVALID_VALUE;
    }

    public void setIcon(int icon) {
        this.mIcon = icon;
    }

    /**
     * A label is kept only if its ID resolves to a string. An ID that makes getString throw
     * Resources.NotFoundException, such as -1, leaves the earlier value, so passing -1 for neutral
     * keeps that button hidden.
     */
    public void setButtonText(int positive, int neutral, int negative) {
        if (getResouceString(positive) != null) {
            this.mPositiveButtonText = positive;
        }
        if (getResouceString(neutral) != null) {
            this.mNeutralButtonText = neutral;
        }
        if (getResouceString(negative) != null) {
            this.mNegativeButtonText = negative;
        }
    }

    public void allowBackKeyCancel() {
        this.mAllowBackKeyCancel = true;
    }

    public void allowTouchOutsideAreaCancel() {
        this.mAllowTouchOutsideAreaCancel = true;
    }

    public void setPositiveButtonListener(ButtonClickListener litener) {
        this.mPositiveButtonListener = litener;
    }

    public void setNeutralButtonListener(ButtonClickListener litener) {
        this.mNeutralButtonListener = litener;
    }

    public void setNegativeButtonListener(ButtonClickListener litener) {
        this.mNegativeButtonListener = litener;
    }

    /**
     * A second call with the same id replaces the earlier type.
     */
    public void setInputType(int id, int type) {
        this.mInputType.put(id, type);
    }

    public void setIsShowSoftKeyboard(boolean isShowSoftKeyboard) {
        this.mIsShowSoftKeyboard = isShowSoftKeyboard;
    }

    /**
     * Returns null without building when there is no context. Otherwise it returns the dialog
     * already shown, with both cancel flags applied before show.
     */
    public AlertDialog showDialog() {
        AlertDialog ret = null;

        if (this.mContext == null) {
            ret = null;
        }
        else {
            ret = buildDialog();
            if (ret == null) {
                ret = null;
            }
            else {
                ret.setCanceledOnTouchOutside(this.mAllowTouchOutsideAreaCancel);
                ret.setCancelable(this.mAllowBackKeyCancel);
                ret.show();
            }
        }

        return ret;
    }

    /**
     * Turns a missing resource into null, so setButtonText can use the result as a validity test.
     */
    private String getResouceString(int text) {
        String ret = null;
        try {
            ret = mContext.getString(text);
        } catch (Resources.NotFoundException e) {
            ret = null;
        }

        return ret;
    }

    private AlertDialog buildDialog() {
        AlertDialog ret = null;

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        EditText input = null;

        // Inflates a new view on every build, but only for kinds that define a layout.
        if (mDialogType.getLayout() != INVALID_VALUE) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mCustomView = inflater.inflate(mDialogType.getLayout(), null);
        }

        if (mTitle != INVALID_VALUE) {
            builder.setTitle(mTitle);
        }
        if (mMessage != INVALID_VALUE) {
            // With a layout, the message goes into its TextView. If that ID is not found, the
            // message is dropped rather than shown on the dialog.
            if (mDialogType.getMessageLayout() != INVALID_VALUE) {
                TextView message = (TextView) mCustomView.findViewById(mDialogType.getMessageLayout());

                if (message != null) {
                    message.setText(mMessage);
                }
            } else {
                builder.setMessage(mMessage);
            }
        }
        if (mStringMessage != null) {
            if (mDialogType.getMessageLayout() != INVALID_VALUE) {
                TextView message = (TextView) mCustomView.findViewById(mDialogType.getMessageLayout());

                if (message != null) {
                    message.setText(mStringMessage);
                }
            } else {
                builder.setMessage(mStringMessage);
            }
        }

        if (mIcon != INVALID_VALUE) {
            builder.setIcon(mIcon);
        }
        // After the loop, input holds the lookup for the highest registered ID, since SparseArray
        // iterates keys in ascending order. That field, or null, is the one later given the soft
        // keyboard.
        if (mInputType != null && mInputType.size() > 0) {
            for(int i = 0; i < mInputType.size(); i++) {
                int id = mInputType.keyAt(i);
                input = (EditText) mCustomView.findViewById(id);
                if (input != null) {
                    input.setInputType(mInputType.get(id));
                }
            }
        }

        if (mCustomView != null) {
            builder.setView(mCustomView);
        }

        // Buttons must be on the builder before create(), which turns its settings into the
        // dialog.
        setButtonListener(builder);

        ret = builder.create();
        // The keyboard request waits for an OnShowListener because the dialog is not yet visible
        // here.
        if (mIsShowSoftKeyboard) {
            showSoftKeyboard(ret, input);
        }

        return ret;
    }

    /**
     * Built at click time, so the map holds what the user has typed by then.
     */
    private SparseArray<Object> createIdValueMap(){

        SparseArray<Object> result = new SparseArray<Object>();

        switch (mDialogType) {
            case INPUT_TEXT:
                result.put(R.id.password, getStringFromEditText(R.id.password));
                break;
            case ALERT:
                //break through
            default:
                break;
        }

        return result;
    }

    /**
     * Returns null when there is no custom view or no EditText with that ID, so a value in the map
     * may be null.
     */
    private String getStringFromEditText(int id) {
        String ret = null;

        if(mCustomView != null){
            EditText input = (EditText) mCustomView.findViewById(id);
            if (input != null){
                ret = input.getText().toString();
            }
        }

        return ret;
    }

    /**
     * Each handler calls the caller's listener, if any, and then dismisses, so the dialog closes
     * after every button press.
     */
    private void setButtonListener(AlertDialog.Builder builder) {
        if (mPositiveButtonText != INVALID_VALUE) {
            builder.setPositiveButton(mPositiveButtonText,
                    new android.content.DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (mPositiveButtonListener != null) {
                                mPositiveButtonListener.onClick(dialog, which, createIdValueMap());
                            }
                            dialog.dismiss();
                        }
                    });
        }
        // Neutral appears only for ALL, and negative for POSITIVE_AND_NEGATIVE and ALL. Each also
        // needs a label from setButtonText.
        if (mNeutralButtonText != INVALID_VALUE && mButtonType == BUTTON_TYPE.ALL) {
            builder.setNeutralButton(mNeutralButtonText,
                    new android.content.DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (mNeutralButtonListener != null) {
                                mNeutralButtonListener.onClick(dialog, which, createIdValueMap());
                            }
                            dialog.dismiss();
                        }
                    });
        }
        if (mNegativeButtonText != INVALID_VALUE && mButtonType != BUTTON_TYPE.POSITIVE_ONLY) {
            builder.setNegativeButton(mNegativeButtonText,
                    new android.content.DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (mNegativeButtonListener != null) {
                                mNegativeButtonListener.onClick(dialog, which, createIdValueMap());
                            }
                            dialog.dismiss();
                        }
                    });
        }
    }

    /**
     * Runs when the dialog shows. editText may be null when no registered input field was found.
     */
    private void showSoftKeyboard(AlertDialog dialog, final EditText editText) {
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                InputMethodManager mgr = (InputMethodManager) mContext
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.showSoftInput(editText, 0);
            }
        });
    }
}
