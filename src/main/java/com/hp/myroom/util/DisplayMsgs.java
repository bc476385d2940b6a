/*
 * Shows user messages as enlarged short toasts and as non-cancelable alert dialogs. The overloads
 * that take resource ids resolve them to strings and delegate to the String versions. The dialog
 * reports the user's choice later through MessageBoxHandler, not as a return value.
 */
package com.hp.myroom.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.hp.myroom.R;

public class DisplayMsgs {

    /**
     * Toast text size, applied in scaled pixels through setTextSize(float).
     */
    private static final int TOAST_TEXTSIZE = 22;
    
    public static void toast(Context ctx, int msgId) 
    {        
        String msg = ctx.getResources().getString(msgId);
        toast(ctx, msg);
    }
    
    public static void toast(Context ctx, String msg)
    {
        Toast t = Toast.makeText(ctx, msg, Toast.LENGTH_SHORT);
        // Relies on the default toast view being a LinearLayout whose first child is the message
        // TextView.
        LinearLayout ll = (LinearLayout)t.getView();
        TextView text = (TextView)ll.getChildAt(0);
        text.setTextSize(TOAST_TEXTSIZE);
        t.show();
    }

    public enum MessageBoxType
    {
        YES_NO,
        OK_CANCEL,
        OK,
    }
    
    /**
     * onResult receives true for the positive button and false for the negative one.
     */
    public interface MessageBoxHandler
    {
        public void onResult(boolean accept);
    }
    
    /**
     * Shows a entirely modal message box (trapping user input)
     * @param ctx   This should be a context from the UI thread
     * @param titleId  This is the resource of the title to display
     * @param msgId They body of the message to display
     * @param mbType This is the message box type
     * @param handler This is the handler to call when the user responds  
     */
    public static void messageBox(Context ctx, 
            int titleId, 
            int msgId, 
            MessageBoxType mbType,
            MessageBoxHandler handler)
    {
        // Some boilerplate 
        String title = ctx.getResources().getString(titleId);
        String msg = ctx.getResources().getString(msgId);
        // Both strings are resolved before any dialog work, so a bad resource id throws before
        // anything is shown.
        messageBox(ctx, title, msg, mbType, handler);
    }
    /**
     * Shows a entirely modal message box (trapping user input)
     * @param ctx   This should be a context from the UI thread
     * @param title  This is the title to display
     * @param message They body of the message to display
     * @param mbType This is the message box type
     * @param handler This is the handler to call when the user responds  
     */
    public static void messageBox(Context ctx, 
            String title, 
            String message, 
            MessageBoxType mbType,
            final MessageBoxHandler handler)
    {
        // Some boilerplate
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(ctx);
        int posResId;
        int negResId;
        // Picks the button label resources. OK has no negative button.
        switch (mbType)
        {
            // A null mbType makes the switch throw before this label is reached. Any other
            // unlisted value falls through to YES_NO.
            default:
            case YES_NO:
                posResId = R.string.yes;
                negResId = R.string.no;
                break;
            case OK_CANCEL:
                posResId = R.string.ok;
                negResId = R.string.cancel;
                break;
            case OK:
                posResId = R.string.ok;
                // -1 is a sentinel that means no negative button. Real resource ids are never
                // negative.
                negResId = -1;
                break;
        }

        // Get the OK button message
        String posBtnMsg = ctx.getResources().getString(posResId);
        // Lots of chaining... set the MB up how we want it...
        dlgBuilder.setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(posBtnMsg, new DialogInterface.OnClickListener() {
                    // The dialog is built non-cancelable, so the back key cannot close it. These
                    // buttons are its only exits, and the handler gets exactly one callback per
                    // dialog.
                    public void onClick(DialogInterface dialog, int id) {
                        // The dialog is dismissed before the handler runs, so a handler that opens
                        // another box does not stack it on this one.
                        dialog.cancel();
                        // A null handler is allowed. The button then only closes the dialog.
                        if (handler != null) {
                            handler.onResult(true);
                        }
                    }
                });

        // Do we have negative behavior for the message box?
        if (negResId >= 0) {
            // Show the negative button
            String negBtnMsg = ctx.getResources().getString(negResId);
            // This button is added only for YES_NO and OK_CANCEL, and it reports false.
            dlgBuilder.setNegativeButton(negBtnMsg, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.cancel();
                    if (handler != null) {
                        handler.onResult(false);
                    }
                }
            });
        }
        
        // Create the dialog
        AlertDialog alertDlg = dlgBuilder.create();
  
        // Finally show the dialog
        alertDlg.show();
    }
}
