package ru.zendavex.view;

import android.app.DatePickerDialog;
import android.content.Context;

/**
 * Birthday picker of the registration screen. The screen reads the date from the picker itself
 * (DatePicker.init with its own listener), so the dialog's own listener may be null.
 */
public class BirthdayPickerDialog extends DatePickerDialog {

    public BirthdayPickerDialog(Context context, OnDateSetListener listener, int year, int month, int dayOfMonth) {
        super(context, listener, year, month, dayOfMonth);
    }
}
