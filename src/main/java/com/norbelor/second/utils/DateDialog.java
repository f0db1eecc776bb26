/*
 * Opens a date picker preset to today and writes the chosen date into the given TextView,
 * formatted with the caller's pattern. A date after the current moment is rejected with an alert,
 * and the TextView is left unchanged.
 */
package com.norbelor.second.utils;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DateDialog {

    /**
     * Static fields shared by all calls; each call resets them to today before the dialog opens.
     */
    private static Calendar c;
    private static int year;
    private static int month;
    private static int day;

    public static void createDatePicker(final TextView dateTV, final Context context, final String dateFormat) {
        c = Calendar.getInstance();
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        day = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog.OnDateSetListener pickerListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int selectedYear,
                                  int selectedMonth, int selectedDay) {
                year = selectedYear;
                month = selectedMonth;
                day = selectedDay;

                // Show selected date
                SimpleDateFormat dateFormatSimple = new SimpleDateFormat(dateFormat, Locale.getDefault());
                Calendar currentDate = Calendar.getInstance();
                // set changes only year, month and day, so the time of day stays the instant at
                // which the user picked.
                currentDate.set(selectedYear, selectedMonth, selectedDay);

                // Get current date
                c = Calendar.getInstance();

                if(!currentDate.after(c)){
                    dateTV.setText(dateFormatSimple.format(currentDate.getTime()));
                }else {
                    MyAlertDialog.simpleMessageAlert(context, "Error", "Please select a valid date");
                }
            }

        };

        DatePickerDialog datePickerDialog = new DatePickerDialog(context, pickerListener, year, month,day);
        datePickerDialog.show();
    }
}
