/*
 * Opens a date picker preset to today and writes the chosen date into a TextView as
 * month-day-year. Dates later than the moment the dialog opened are refused with an error alert.
 * The static fields hold the last picked date, but each call resets them to today.
 */
package com.norbelor.second.utils;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;
import android.widget.TextView;

import java.util.Calendar;

public class PosDateDialog {
private static int year;
private static int month;
private static int day;

public static void createDatePicker(final TextView dateTV,final Context context)
{
	final Calendar c = Calendar.getInstance();
	year = c.get(Calendar.YEAR);
    month = c.get(Calendar.MONTH);
    day = c.get(Calendar.DAY_OF_MONTH);
    
	DatePickerDialog.OnDateSetListener mDateSetListener =
        new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker D, int PYear,
            	int PMonth, int PDay) {
                year = PYear;
                month = PMonth;
                day = PDay;
                // The clone keeps the time of day of c, so picking today gives an equal instant
                // that is not after c and is accepted, while tomorrow is rejected.
                Calendar cc=(Calendar) c.clone();
                cc.set(PYear, PMonth, PDay);
            // dates in the future are rejected
            if(!cc.after(c))
            {
            	// Calendar months are zero-based, hence month+1; nothing is zero-padded, so PMonth
            	// 0 and PDay 5 print as "1-5-" followed by the year.
            	dateTV.setText(""+(month+1)+"-"+day+"-"+year+"");
            }
            else
            {
            	MyAlertDialog.simpleMessageAlert(context, "Error", "Please select a valid date");
            }
            }
    };
    DatePickerDialog dpd=new DatePickerDialog(context, mDateSetListener, year, month, day);
   dpd.show();
}

}
