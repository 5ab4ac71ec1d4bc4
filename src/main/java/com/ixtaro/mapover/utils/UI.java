package com.ixtaro.mapover.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.ixtaro.mapover.MapOverApplication;
import com.ixtaro.mapover.R;

/**
 * UI related utility methods.
 */
public class UI {

    private static final String LOG_TAG = "UI";

    /**
     * Utility methods for showing a simple alert dialog with a standard set of buttons (Yes and No) and a single dialog return value
     * @param context The view context
     * @param title A title for the message, or null for no title
     * @param message  The message body for the the dialog
     * @param callback A callback function responding to the result of the dialog popup
     */
    public static void displayYesNoDialog(Context context, String title, String message, final AlertDialogCallback<Boolean> callback) {

        // The builder stays cancelable, so dismissing with back or an outside tap closes the
        // dialog without calling the callback.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        callback.alertDialogCallback(true);
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        callback.alertDialogCallback(false);
                    }
                })
                .show();
    }

    /**
     * Utility method for showing an alert dialog with a Close and an Upgrade button
     * @param context The view context
     * @param title A title for the message
     * @param message  The message body for the the dialog
     */
    public static void displayMessageWithUpgrade(final Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setNeutralButton("Upgrade", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(context.getString(R.string.play_store_link_to_mapover_pro)));
                        context.startActivity(intent);
                    }
                })
                .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                    // Empty handler; clicking the button still dismisses the dialog.
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .show();
    }

    /**
     * Utility methods for showing a simple alert dialog with a Close and an Upgrade button
     * @param context The view context
     * @param title A title for the message
     * @param message  The message body for the the dialog
     * @param callback A callback function responding to the result of the dialog popup
     */
    public static void displayMessageWithUpgrade(final Context context, String title, String message, final AlertDialogCallback<Boolean> callback) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setNeutralButton("Upgrade", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(context.getString(R.string.play_store_link_to_mapover_pro)));
                        context.startActivity(intent);
                        // Upgrade reports true only after the store intent has been started; Close
                        // reports false.
                        callback.alertDialogCallback(true);
                    }
                })
                .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        callback.alertDialogCallback(false);
                    }
                })
                .show();
    }


    /**
     * Utility method for showing an alert dialog with an additional set of message including an
     * embedded exception objects message.
     * @param context The view context
     * @param message  The message body for the the dialog
     * @param e An exception related to the error
     */
    public static void displayErrorMessage(Context context, String message, Exception e, final AlertDialogCallback<Boolean> callback) {
        Log.e(LOG_TAG, message);
        // e must be non-null, because it is dereferenced here and again when the message is built.
        e.printStackTrace();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Example: "Save failed." with exception message "disk full" shows "Save failed. disk
        // full". A null exception message is shown as "null".
        String displayMessage = String.format("%s %s", message, e.getMessage());
        builder.setTitle("Error")
                .setMessage(displayMessage)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The callback runs before the dialog is dismissed.
                        callback.alertDialogCallback(true);
                        dialogInterface.dismiss();
                    }
                })
                .show();
    }

    /**
     * Utility method for showing an alert dialog with an additional set of message including an
     * embedded exception objects message.
     * @param context The view context
     * @param message  The message body for the the dialog
     * @param e An exception related to the error
     */
    public static void displayErrorMessage(Context context, String message, Exception e) {
        Log.e(LOG_TAG, message);
        e.printStackTrace();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        String displayMessage = String.format("%s %s", message, e.getMessage());
        builder.setTitle("Error")
                .setMessage(displayMessage)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                })
                .show();
    }

    public static void displayMessage(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                })
                .show();
    }

    public static void displayMessage(Context context, String title, String message, final AlertDialogCallback<Boolean> callback) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        callback.alertDialogCallback(true);
                    }
                })
                .show();
    }


    public static void displayToast(String message, int duration) {
        // Uses the application context so it can be called without an Activity. Like any Toast, it
        // needs a thread with a Looper, normally the main thread.
        Toast.makeText(MapOverApplication.getAppContext(), message, duration).show();
    }

    public static void displayToast(String message) {
        displayToast(message, Toast.LENGTH_SHORT);
    }

    /**
     * Every caller in this class uses Boolean: true for Yes, Upgrade or OK, and false for No or
     * Close.
     */
    public interface AlertDialogCallback<T> {
        /**
         * Callback for handling an alert dialog result
         * @param result The result of the alert dialog (OK, Yes, No, etc)
         */
        void alertDialogCallback(T result);
    }
}
