// Stand-in for flavienlaurent's datetimepicker (com.fourmob.datetimepicker, not served by any
// registry): a support DialogFragment showing Android's own date picker dialog; OK reports the
// date (month zero-based) to the OnDateSetListener.
package com.fourmob.datetimepicker.date;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

public class DatePickerDialog extends DialogFragment {

    public interface OnDateSetListener {
        void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth);
    }

    private static final String KEY_YEAR = "year";
    private static final String KEY_MONTH = "month";
    private static final String KEY_DAY = "day";

    private OnDateSetListener listener;
    private boolean vibrate = true;
    private boolean closeOnSingleTapDay;

    public DatePickerDialog() {
    }

    public static DatePickerDialog newInstance(OnDateSetListener listener, int year, int month, int day) {
        DatePickerDialog dialog = new DatePickerDialog();
        Bundle args = new Bundle();
        args.putInt(KEY_YEAR, year);
        args.putInt(KEY_MONTH, month);
        args.putInt(KEY_DAY, day);
        dialog.setArguments(args);
        dialog.listener = listener;
        return dialog;
    }

    /** Kept for the API; the platform picker gives no haptic feedback of its own. */
    public void setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
    }

    /** When true, picking a day reports the date and closes at once (no OK needed). */
    public void setCloseOnSingleTapDay(boolean closeOnSingleTapDay) {
        this.closeOnSingleTapDay = closeOnSingleTapDay;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        final android.app.DatePickerDialog dialog = new android.app.DatePickerDialog(requireContext(),
                (view, year, month, dayOfMonth) -> report(year, month, dayOfMonth),
                args.getInt(KEY_YEAR), args.getInt(KEY_MONTH), args.getInt(KEY_DAY));
        if (closeOnSingleTapDay) {
            dialog.getDatePicker().setOnDateChangedListener((view, year, month, dayOfMonth) -> {
                report(year, month, dayOfMonth);
                dismissAllowingStateLoss();
            });
        }
        return dialog;
    }

    private void report(int year, int month, int dayOfMonth) {
        if (listener != null) {
            listener.onDateSet(this, year, month, dayOfMonth);
        }
    }
}
