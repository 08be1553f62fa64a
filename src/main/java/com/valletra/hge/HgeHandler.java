/*
 * Turns engine requests posted as Messages into dialogs, on the looper of the thread that built
 * the handler. handleMessage picks the dialog by msg.what. msg.obj must hold the matching
 * DialogMessage or EditBoxMessage, because each show method casts it without a check. Only the
 * edit-box dialog reports back: pressing OK passes the typed text to HgeHelper.
 */
package com.valletra.hge;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.widget.EditText;

import java.lang.ref.WeakReference;

/**
 * Shows the engine's dialogs on the UI thread: message 1 is an alert with OK, message 2 an
 * edit-text dialog whose text goes back to the engine on OK.
 */
public class HgeHandler extends Handler {

    // ===========================================================
    // Constants
    // ===========================================================

    public final static int HANDLER_SHOW_DIALOG = 1;
    public final static int HANDLER_SHOW_EDITBOX_DIALOG = 2;

    // ===========================================================
    // Fields
    // ===========================================================

    private final WeakReference<HgeActivity> mActivity;

    // ===========================================================
    // Constructors
    // ===========================================================

    public HgeHandler(final HgeActivity activity) {
        // The activity is held weakly, so messages still waiting in the queue do not keep it
        // reachable.
        this.mActivity = new WeakReference<HgeActivity>(activity);
    }

    // ===========================================================
    // Methods for/from SuperClass/Interfaces
    // ===========================================================

    @Override
    public void handleMessage(final Message msg) {
        // Any other what value falls through and is ignored.
        switch (msg.what) {
        case HgeHandler.HANDLER_SHOW_DIALOG:
            this.showDialog(msg);
            break;
        case HgeHandler.HANDLER_SHOW_EDITBOX_DIALOG:
            this.showEditBoxDialog(msg);
            break;
        }
    }

    // ===========================================================
    // Methods
    // ===========================================================

    private void showDialog(final Message msg) {
        final HgeActivity theActivity = this.mActivity.get();
        final DialogMessage dialogMessage = (DialogMessage) msg.obj;
        new AlertDialog.Builder(theActivity)
                .setTitle(dialogMessage.title)
                .setMessage(dialogMessage.message)
                .setPositiveButton(android.R.string.ok, null)
                .create()
                .show();
    }

    private void showEditBoxDialog(final Message msg) {
        final HgeActivity theActivity = this.mActivity.get();
        final EditBoxMessage editBoxMessage = (EditBoxMessage) msg.obj;

        final EditText input = new EditText(theActivity);
        // A maxLength of 0 or less installs no filter. With maxLength 7, the LengthFilter keeps at
        // most seven characters.
        if (editBoxMessage.maxLength > 0) {
            input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(editBoxMessage.maxLength) });
        }
        // The text is set after the filter is installed, so the filter cuts it too. Content
        // "Kätchen und mehr" with maxLength 7 starts as "Kätchen".
        input.setText(editBoxMessage.content);

        new AlertDialog.Builder(theActivity)
                .setTitle(editBoxMessage.title)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Only the OK button reports, so closing the dialog any other way sends no
                        // result to the engine.
                        HgeHelper.setEditTextDialogResult(input.getText().toString());
                    }
                })
                .create()
                .show();
    }

    // ===========================================================
    // Inner and Anonymous Classes
    // ===========================================================

    public static class DialogMessage {
        public final String title;
        public final String message;

        public DialogMessage(final String title, final String message) {
            this.title = title;
            this.message = message;
        }
    }

    /**
     * Carries an edit-box request. Of its fields, showEditBoxDialog reads title, content and
     * maxLength.
     */
    public static class EditBoxMessage {
        public final String title;
        public final String content;
        public final int inputMode;
        public final int inputFlag;
        public final int returnType;
        /**
         * Zero or negative means no length limit.
         */
        public final int maxLength;

        public EditBoxMessage(final String title, final String content, final int inputMode, final int inputFlag, final int returnType, final int maxLength) {
            this.title = title;
            this.content = content;
            this.inputMode = inputMode;
            this.inputFlag = inputFlag;
            this.returnType = returnType;
            this.maxLength = maxLength;
        }
    }
}
