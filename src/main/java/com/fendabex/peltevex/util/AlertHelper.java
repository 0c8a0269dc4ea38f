/*
 * Creates AlertDialog.Builder objects with a title, a message and buttons but does not show them;
 * callers still call create or show. The shorter overloads delegate to the six-argument one,
 * filling in a no-op listener or leaving out the negative button. The text-field variant adds an
 * EditText and passes the entered text to the caller through a StringBuffer.
 */
package com.fendabex.peltevex.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

public class AlertHelper {

    public static AlertDialog.Builder newAlertDialog(Context context, String title, String message, String positiveText) {
        // An empty listener, so pressing the positive button only dismisses the dialog.
        return newAlertDialog(context, title, message, positiveText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
    }

    public static AlertDialog.Builder newAlertDialog(Context context, String title, String message, String positiveText, DialogInterface.OnClickListener positiveClickListener) {
        // A null negative text means only the positive button is added.
        return newAlertDialog(context, title, message, positiveText, null, positiveClickListener);
    }

    public static AlertDialog.Builder newAlertDialog(Context a_context, String title, String message, String positiveText, String negativeText, DialogInterface.OnClickListener clickListener) {
        // Create the builder with the title, message, button texts
        // and a shared OnClickListener
        AlertDialog.Builder bldrAlert = new AlertDialog.Builder(a_context);
        // Both buttons share one listener, and its int argument tells which button was pressed.
        bldrAlert.setPositiveButton(positiveText, clickListener);

        if (negativeText != null) {
            bldrAlert.setNegativeButton(negativeText, clickListener);
        }

        bldrAlert.setTitle(title);
        bldrAlert.setMessage(message);

        return bldrAlert;
    }

    public static AlertDialog.Builder newTextFieldAlertDialog(Context a_context, String title, String message, String positiveText, String negativeText, final StringBuffer textResult,
            final DialogInterface.OnClickListener listener) {

        AlertDialog.Builder bldrAlert = new AlertDialog.Builder(a_context);
        final EditText input = new EditText(a_context);
        bldrAlert.setView(input);

        bldrAlert.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The text is appended before the listener runs, so the listener can read what was
                // entered from the buffer.
                textResult.append(input.getText().toString());
                listener.onClick(dialogInterface, i);
            }
        });

        if (negativeText != null) {
            // Cancelling only dismisses the dialog: the buffer is left untouched and the caller's
            // listener is not called.
            bldrAlert.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });
        }

        bldrAlert.setTitle(title);
        bldrAlert.setMessage(message);

        return bldrAlert;
    }
}
