package ch.seltaren.android.traveldiary.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;

import java.util.Calendar;

/**
 * Shows a time picker starting at selectedDate. setSelectedDate must be called before the dialog
 * is first created; a fragment that the system re-creates takes it from its saved state.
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
        // Re-created by the system, e.g. on rotation: only the saved state is left, and the
        // activity that set the callback is the new one.
        if (savedInstanceState != null) {
            selectedDate = (Calendar) savedInstanceState.getSerializable("selectedDate");
            timeSetListener = (TimePickerDialog.OnTimeSetListener) getActivity();
        }
        // Use the selected time as the initial values for the picker (24-hour view)
        return new TimePickerDialog(getActivity(), timeSetListener,
                selectedDate.get(Calendar.HOUR_OF_DAY),
                selectedDate.get(Calendar.MINUTE),
                true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("selectedDate", selectedDate);
    }
}
