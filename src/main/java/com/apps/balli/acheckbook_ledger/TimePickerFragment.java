package com.apps.balli.acheckbook_ledger;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.widget.TimePicker;

/**
 * A time picker that reports the chosen hour and minute to the handler given to its constructor,
 * or, once recreated, to the settings screen's. Its arguments must hold HOUR and MINUTE.
 */
public class TimePickerFragment extends DialogFragment {

    public static final String HOUR = "Hour";
    public static final String MINUTE = "Minute";
    int mHour;
    int mMinute;

    Handler mHandler;

    /**
     * The framework recreates the fragment, after a configuration change, through this
     * constructor; onCreateDialog then takes the handler of the settings screen.
     */
    public TimePickerFragment() {
    }

    public TimePickerFragment(Handler handler) {
        mHandler = handler;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (mHandler == null) {
            mHandler = ((SettingsActivity) getActivity()).settingsFragment.mHandler;
        }

        // Fails with a NullPointerException if no arguments were set.
        Bundle args = getArguments();
        mHour = args.getInt(HOUR);
        mMinute = args.getInt(MINUTE);

        TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker tp, int hour, int min) {
                mHour = hour;
                mMinute = min;

                Bundle data = new Bundle();
                data.putInt(HOUR, mHour);
                data.putInt(MINUTE, mMinute);

                // The result travels only in the Bundle, under the HOUR and MINUTE keys. The what
                // field stays 0.
                Message message = new Message();
                message.setData(data);

                mHandler.sendMessage(message);
            }
        };

        return new TimePickerDialog(getActivity(), mTimeSetListener, mHour, mMinute, DateFormat.is24HourFormat(getActivity()));
    }
}
