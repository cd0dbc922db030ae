package ch.seltaren.android.traveldiary.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;

import java.util.Calendar;

/**
 * Shows a time picker starting at selectedDate. setSelectedDate must be called before the dialog
 * is created, since onCreateDialog reads it directly.
 */
public class TimePickerDialogFragment extends DialogFragment {

    private TimePickerDialog.OnTimeSetListener timeSetListener;
    private Calendar selectedDate;

    public void setCallback(TimePickerDialog.OnTimeSetListener callback) {
        timeSetListener = callback;
    }

    public void setSelectedDate(Calendar selectedDate) {
        this.selectedDate = selectedDate;
    }

    /**
     * HOUR_OF_DAY gives 0–23, which matches the 24-hour view flag passed below.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the selected time as the initial values for the picker (24-hour view)
        return new TimePickerDialog(getActivity(), timeSetListener,
                selectedDate.get(Calendar.HOUR_OF_DAY),
                selectedDate.get(Calendar.MINUTE),
                true);
    }
}
