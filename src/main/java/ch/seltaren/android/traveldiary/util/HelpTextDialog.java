/*
 * Shows a one-button help dialog unless the user earlier ticked its skip checkbox. That choice is
 * stored as a boolean in a named private SharedPreferences file. The constructor opens the
 * preferences once, show() reads the flag, and the Ok handler writes it back.
 */
package ch.seltaren.android.traveldiary.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import ch.seltaren.android.traveldiary.R;

/**
 * Shows a dialog to provide the user with help information.
 */
public class HelpTextDialog {

    private Context context;

    private String preferenceKey;

    private String title;
    private String text;

    private SharedPreferences settings;

    public HelpTextDialog(Context context, String preferenceStore, String preferenceKey, String title, String text) {
        this.context = context;

        this.preferenceKey = preferenceKey;

        this.title = title;
        this.text = text;

        settings = context.getSharedPreferences(preferenceStore, Context.MODE_PRIVATE);
    }

    public void show() {
        // A missing key reads as false, so the dialog appears the first time.
        Boolean dontShowAgain = settings.getBoolean(preferenceKey, false);

        if (!dontShowAgain) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.context);

            LayoutInflater li = LayoutInflater.from(this.context);
            // The dialog_help layout must contain a CheckBox with id skip, which the Ok handler
            // reads.
            View promptView = li.inflate(R.layout.dialog_help, null);

            alertDialogBuilder.setView(promptView);

            final CheckBox chkDontShowAgain = (CheckBox) promptView.findViewById(R.id.skip);

            alertDialogBuilder.setTitle(title);
            alertDialogBuilder.setMessage(text);

            // The dialog is not cancelable, so Back and outside touches cannot dismiss it and Ok
            // is the only way out. Ok always stores the checkbox state, so leaving the box
            // unticked keeps the dialog appearing on later calls.
            alertDialogBuilder
                    .setCancelable(false)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putBoolean(preferenceKey, chkDontShowAgain.isChecked());
                            // commit writes the preference synchronously on the calling thread.
                            editor.commit();
                        }
                    });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }
}
