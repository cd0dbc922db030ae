/*
 * Stand-in for the outside colour picker preference, which no package registry serves: a small
 * working replacement written for this project. A click opens a dialog with a field for a colour
 * as #AARRGGBB (or #RRGGBB); OK hands the colour to the change listener as an Integer.
 */
package net.margaritov.preference.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;
import android.widget.EditText;

public class ColorPickerPreference extends Preference {

    public ColorPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onClick() {
        final EditText field = new EditText(getContext());
        field.setHint("#AARRGGBB");
        new AlertDialog.Builder(getContext())
                .setTitle(getTitle())
                .setView(field)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            callChangeListener(Integer.valueOf(Color.parseColor(field.getText().toString().trim())));
                        } catch (IllegalArgumentException e) {
                            // not a colour: nothing changes
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
