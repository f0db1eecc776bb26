/*
 * Tests the clock-in/out time sheet reached through the Clock In/Out tile on dashboard(0) with the
 * "clock" data folder. sheet opens the first employee's sheet and waits for its rows and its
 * loading dialog. editDialog opens the first row's edit dialog, and pick drives the date and time
 * dialogs that a date field opens. The tests swap data folders mid-test with use and serveFirst,
 * so an update or reload gets a different reply. They then check the request log, toasts, alerts
 * and rows.
 */
package com.norbelor.second;

import static com.norbelor.second.FromStart.text;
import static com.norbelor.second.signin.Alerts.alerted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TimeSheetTest {

    /** Opens Ann Lee's time sheet from the Clock In/Out tile and waits for its two rows. */
    private static ListView sheet() throws Exception {
        ClockInOutActivity clock = FromStart.tile(FromStart.dashboard(0), "Clock In/Out");
        ListView employees = clock.findViewById(R.id.list);
        StandIn.until(() -> employees.getAdapter().getCount() == 2);
        // Robolectric gives the ListView child views only after populateItems, so getChildAt(0)
        // has a row to click.
        shadowOf(employees).populateItems();
        employees.getChildAt(0).performClick();
        ClockInOutTimeSheetActivity sheet = FromStart.next(clock);
        ListView list = sheet.findViewById(R.id.list);
        StandIn.until(() -> list.getAdapter().getCount() == 2);
        // The rows are in once two show; the latest dialog closing marks the end of the load.
        StandIn.until(() -> !ShadowDialog.getLatestDialog().isShowing());
        // Runs posted work that falls due within the next 100 ms of looper time.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return list;
    }

    /** Taps the field and picks the date and time in the picker's two dialogs. */
    private static void pick(TextView field, int day, int hour, int minute) throws Exception {
        field.performClick();
        StandIn.until(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.DECEMBER is 11, the zero-based month the dialog takes.
        date.updateDate(2026, Calendar.DECEMBER, day);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.until(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A condition that always holds runs the main looper once, so the field shows the chosen
        // time before the caller reads it.
        StandIn.until(() -> true);
    }

    private static Dialog editDialog(ListView list) {
        list.getChildAt(0).findViewById(R.id.soldIV).performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void showsTheRowsWithTheTotalAndUpdatesARowsTimes() throws Exception {
        StandIn.use("clock");
        ListView list = sheet();
        Calendar first = Calendar.getInstance();
        // StartDate is the first of the current month and EndDate is today, both as "MMM dd yyyy"
        // in the default locale.
        first.set(Calendar.DAY_OF_MONTH, 1);
        SimpleDateFormat format = new SimpleDateFormat("MMM dd yyyy", Locale.getDefault());
        StandIn.sent("POST /Store/GetTimeSheetV2 {SToken=example-token, PayeeId=31, StartDate="
                + format.format(first.getTime()) + ", EndDate=" + format.format(Calendar.getInstance().getTime()) + "}");
        assertEquals("Ann Lee", ((TextView) list.getRootView().findViewById(R.id.two)).getText().toString());
        View row = list.getChildAt(0), last = list.getChildAt(1);
        assertEquals("12/01/2026 08:00:00 AM", text(row, R.id.column_one));
        assertEquals("8.50", text(row, R.id.column_three));
        // The total row shows only under the last row.
        assertEquals(View.GONE, row.findViewById(R.id.lastIndexTR).getVisibility());
        assertEquals(View.VISIBLE, last.findViewById(R.id.lastIndexTR).getVisibility());
        assertEquals("12:45", text(last, R.id.empTotal));
        // The total must fit inside its row and not run past the right edge.
        assertTrue(last.findViewById(R.id.empTotal).getRight() <= last.findViewById(R.id.lastIndexTR).getWidth());

        Dialog dialog = editDialog(list);
        TextView start = dialog.findViewById(R.id.fromDateText), end = dialog.findViewById(R.id.toDateText);
        // Before any pick, the start field shows the row's current start as its hint.
        assertEquals("12/01/2026 08:00:00 AM", start.getHint().toString());
        pick(start, 1, 7, 45);
        pick(end, 1, 16, 0);
        // The dialog writes 12-hour times, so 16:00 becomes 04:00:00 PM.
        assertEquals("12/01/2026 07:45:00 AM", start.getText().toString());
        assertEquals("12/01/2026 04:00:00 PM", end.getText().toString());
        // The updated folder is put in front before the click, so the reload that follows the
        // update gets the new times.
        StandIn.serveFirst("clock-updated");
        dialog.findViewById(R.id.updateTV).performClick();
        StandIn.sent("POST /Store/UpdateTimeSheet {SToken=example-token, TimeSheetID=701, "
                + "StartTime=12/01/2026 07:45:00 AM, EndTime=12/01/2026 04:00:00 PM}");
        StandIn.until(() -> "Time updated successfully.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(dialog.isShowing());
        // the list and the total are reloaded with the new times
        StandIn.until(() -> "12:30".equals(text(list.getAdapter().getView(1, null, list), R.id.empTotal)));
        assertEquals("8.25", text(list.getAdapter().getView(0, null, list), R.id.column_three));
    }

    @Test
    public void bothTimesAreNeededAndTheEndMayNotComeBeforeTheStart() throws Exception {
        StandIn.use("clock");
        Dialog dialog = editDialog(sheet());
        TextView start = dialog.findViewById(R.id.fromDateText), end = dialog.findViewById(R.id.toDateText);
        dialog.findViewById(R.id.updateTV).performClick();
        // With both fields empty the update is refused with a toast.
        assertEquals("All fields are mandatory", ShadowToast.getTextOfLatestToast());
        pick(end, 1, 16, 0);
        // Picking an end on its own raises this alert and clears the end field.
        alerted("End date should not be before start date.");
        assertEquals("", end.getText().toString());
        pick(start, 2, 9, 0);
        pick(end, 1, 16, 0);
        // An end on day 1 before a start on day 2 is cleared too, so the click below still finds
        // an empty field and sends nothing.
        assertEquals("", end.getText().toString());
        dialog.findViewById(R.id.updateTV).performClick();
        assertFalse(StandIn.log().contains("UpdateTimeSheet"));
    }

    @Test
    public void aFailedUpdateOrReloadKeepsWhatIsShownAndARangeWithoutEditPermissionHidesEditing() throws Exception {
        StandIn.use("clock");
        ListView list = sheet();
        Dialog dialog = editDialog(list);
        pick(dialog.findViewById(R.id.fromDateText), 2, 9, 0);
        // Equal start and end pass the check, as the request below shows.
        pick(dialog.findViewById(R.id.toDateText), 2, 9, 0);
        // use switches to a failing reply and clears the request log, so sent() below sees only
        // this update.
        StandIn.use("clock-fail");
        dialog.findViewById(R.id.updateTV).performClick();
        StandIn.sent("StartTime=12/02/2026 09:00:00 AM, EndTime=12/02/2026 09:00:00 AM}");
        // On failure the dialog stays open with the picked times, and Cancel closes it.
        alerted("Time sheet is locked");
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.cancelTV).performClick();
        assertFalse(dialog.isShowing());

        FromStart.pickDate(list.getRootView().findViewById(R.id.fromDateText), 2025, Calendar.JANUARY, 5);
        // Calendar.JANUARY is 0, and the new StartDate goes out as Jan 05 2025.
        StandIn.sent("PayeeId=31, StartDate=Jan 05 2025");
        StandIn.until(() -> list.getAdapter().getCount() == 1);
        StandIn.until(() -> {
            // Idling inside the condition lets layout run between checks, since the child views
            // change only after it.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            // This range's single row hides the edit icon, so it cannot be edited, and its total
            // reads 3:06.
            return list.getChildCount() == 1
                    && list.getChildAt(0).findViewById(R.id.soldIV).getVisibility() == View.GONE
                    && "3:06".equals(((TextView) list.getChildAt(0).findViewById(R.id.empTotal)).getText().toString());
        });

        // a reply whose rows have no pay hours fails and leaves the shown row
        StandIn.serveFirst("clock-nopay");
        FromStart.pickDate(list.getRootView().findViewById(R.id.fromDateText), 2025, Calendar.JANUARY, 6);
        StandIn.sent("PayeeId=31, StartDate=Jan 06 2025");
        // Once the loading dialog closes, the reply without pay hours has left the earlier row in
        // place.
        StandIn.until(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, list.getAdapter().getCount());
    }
}
