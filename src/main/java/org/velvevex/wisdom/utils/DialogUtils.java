package org.velvevex.wisdom.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.function.Consumer;

/**
 * Utility class for displaying dialogs and toasts in the application.
 */
public class DialogUtils {

    /**
     * Shows an alert dialog with the specified message and an OK button.
     *
     * @param context The context to use for creating the dialog.
     * @param message The message to display in the dialog.
     */
    public static void showAlertDialog(Context context, String message) {
        DialogUtils.showAlertDialog(context, message, (Runnable) null);
    }

    /**
     * Shows an alert dialog with the specified message, an OK button, and an optional callback.
     *
     * @param context The context to use for creating the dialog.
     * @param message The message to display in the dialog.
     * @param continuation A runnable to execute when the OK button is clicked.
     */
    public static void showAlertDialog(Context context, String message, Runnable continuation) {
        DialogUtils.showAlertDialog(context, message, false, continuation);
    }

    /**
     * Shows an alert dialog with the specified message, optional CANCEL button, and an optional callback.
     *
     * @param context The context to use for creating the dialog.
     * @param message The message to display in the dialog.
     * @param addCancelButton Whether to include a CANCEL button.
     * @param continuation A runnable to execute when the OK button is clicked.
     *
     * NOTE: The method sets the font size for both buttons to 24sp.
     */
    public static void showAlertDialog(Context context, String message, boolean addCancelButton, Runnable continuation) {
        // Create a TextView with custom text size
        TextView textView = new TextView(context);
        textView.setText(message);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);

        // Padding is given in raw pixels, not dp.
        textView.setPadding(48, 32, 48, 32);
        // Adds 1.2 px of extra spacing and also multiplies the line height by 1.2.
        textView.setLineSpacing(1.2f, 1.2f);
        textView.setTextColor(Color.BLACK);

        // Build the dialog with the custom TextView
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(textView);
        // AlertDialog dismisses itself after the OK handler.
        builder.setPositiveButton("OK", (dialog, which) -> {
            if (continuation != null) {
                // A failing continuation is logged with its exception and does not propagate
                // into the dialog's click handling.
                try {
                    continuation.run();
                }
                catch (Exception e) {
                    Debug.error("DIALOG", "Failed to execute ok handler.", e);
                }
            }
        });

        if (addCancelButton) {
            // Cancel only dismisses; the continuation is not run.
            builder.setNegativeButton("CANCEL", (dialog, which) -> dialog.dismiss());
        }
        AlertDialog alertDialog = builder.create();
        // Button sizes are set after show(), since getButton() returns null before the dialog is
        // created.
        alertDialog.show();

        // Set button text size right after showing, overriding system defaults
        Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (positiveButton != null) {
            positiveButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        }

        Button negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (negativeButton != null) {
            negativeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        }
    }



    /**
     * Displays a dialog with a text input field and obtain the input as a string.
     * If the user cancels, a null value is passed through.
     *
     * @param context The context in which the dialog should be shown.
     * @param title The title of the input dialog.
     * @param continuation A consumer to handle the input string. Allows for inline behavior.
     */
    public static void prompt(Context context, String title, Consumer<String> continuation) {
        EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_TEXT);

        new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(input)
                .setPositiveButton("OK", (dialog, which) -> {
                    // OK with an empty field passes "", not null. Null comes only from Cancel.
                    // Dismissing by back or outside touch calls neither button.
                    String userInput = input.getText().toString();
                    continuation.accept(userInput);
                })
                .setNegativeButton("Cancel", (dialog, which) -> continuation.accept(null))
                .show();
    }

    /**
     * Shows a short-duration toast with the specified message.
     *
     * @param context The context to use for creating the toast.
     * @param message The message to display in the toast.
     */
    public static void shortToast(Activity context, String message) {
        // Posting to the UI thread lets this be called from background threads.
        TimingUtils.runInUiThread(() -> Toast.makeText(context, message, Toast.LENGTH_SHORT).show());
    }

    /**
     * Shows a long-duration toast with the specified message.
     *
     * @param context The context to use for creating the toast.
     * @param message The message to display in the toast.
     */
    public static void longToast(Activity context, String message) {
        TimingUtils.runInUiThread(() -> Toast.makeText(context, message, Toast.LENGTH_LONG).show());
    }
}
