package ch.seltaren.android.traveldiary.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import java.util.Calendar;

/**
 * Shows a date picker starting at selectedDate. setSelectedDate must be called before the dialog
 * is first created; a fragment that the system re-creates takes it from its saved state.
 */
public class DatePickerDialogFragment extends DialogFragment {

    private  DatePickerDialog.OnDateSetListener dateSetListener;
    private Calendar selectedDate;

    public void setCallback(DatePickerDialog.OnDateSetListener callback) {
        dateSetListener = callback;
    }

    public void setSelectedDate(Calendar selectedDate) {
        this.selectedDate = selectedDate;
    }

    /**
     * Calendar.MONTH is zero-based, which is the form DatePickerDialog expects.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Create a new instance of DatePickerDialog and return it
        // Re-created by the system, e.g. on rotation: only the saved state is left, and the
        // activity that set the callback is the new one.
        if (savedInstanceState != null) {
            selectedDate = (Calendar) savedInstanceState.getSerializable("selectedDate");
            dateSetListener = (DatePickerDialog.OnDateSetListener) getActivity();
        }
        return new DatePickerDialog(getActivity(), dateSetListener,
                selectedDate.get(Calendar.YEAR),
                selectedDate.get(Calendar.MONTH),
                selectedDate.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("selectedDate", selectedDate);
    }
}
