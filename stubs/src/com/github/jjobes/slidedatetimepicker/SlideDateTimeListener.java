/*
 * Stand-in for the SlideDateTimePicker library: receives the date and time picked, or the
 * cancel.
 */
package com.github.jjobes.slidedatetimepicker;

import java.util.Date;

public abstract class SlideDateTimeListener {

    public abstract void onDateTimeSet(Date date);

    /** Called when the picking is cancelled; does nothing unless overridden. */
    public void onDateTimeCancel() {
    }
}
