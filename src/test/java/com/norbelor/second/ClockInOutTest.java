/*
 * Robolectric tests of the clock in/out screen. They cover its employee list, the reload that
 * repeats every 15 seconds, and the code dialog that posts an in or out time. loads counts how
 * often the list request appears in the log, so reloads can be asserted exactly. row waits for two
 * employees and makes the ListView build its child views so rows can be tapped.
 */
package com.norbelor.second;

import static com.norbelor.second.FromStart.text;
import static com.norbelor.second.signin.Alerts.alerted;
import static com.norbelor.second.signin.Alerts.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class ClockInOutTest {

    private static final String LIST = "POST /Store/GetEmployeesListforClockInOut {SToken=example-token}";

    private static int loads() {
        try {
            // Splitting with limit -1 keeps trailing empty pieces, so the number of pieces minus
            // one equals the number of occurrences. For example, a log "x LIST y LIST" splits into
            // three pieces, giving 2.
            return StandIn.log().split(Pattern.quote(LIST), -1).length - 1;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static View row(ClockInOutActivity clock, int i) throws Exception {
        ListView list = clock.findViewById(R.id.list);
        StandIn.until(() -> list.getAdapter().getCount() == 2);
        // Robolectric lays out no list children on its own, so populateItems creates them for
        // getChildAt to return.
        shadowOf(list).populateItems();
        return list.getChildAt(i);
    }

    /**
     * Opens the row's code dialog, types the code and taps save. The dialog is returned so callers
     * can check whether it stayed open.
     */
    private static Dialog codeDialog(View row, String code) {
        row.findViewById(R.id.inOutBtn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.inET)).setText(code);
        dialog.findViewById(R.id.saveBtn).performClick();
        return dialog;
    }

    /**
     * Row 0 has no in time, so its detail is hidden. Row 1 shows its in time and hides its arrow.
     * Tapping a row starts nothing and reloads nothing.
     */
    @Test
    public void listsTheEmployeesWithTheClockReloadsEvery15sAndClocksIn() throws Exception {
        StandIn.use("clock");
        ClockInOutActivity clock = FromStart.tile(FromStart.dashboard(0), "Clock In/Out");
        View ann = row(clock, 0);
        View bob = row(clock, 1);
        assertEquals("Clock In/Out", text(clock, R.id.layTitle));
        assertTrue(text(clock, R.id.timeSecTV).matches("\\d\\d"));
        assertEquals("Ann Lee", text(ann, R.id.nameTV));
        assertEquals(View.GONE, ann.findViewById(R.id.detailTV).getVisibility());
        assertEquals("In Time\n08:05 AM", text(bob, R.id.detailTV));
        assertEquals(View.INVISIBLE, bob.findViewById(R.id.rightArrow).getVisibility());
        bob.performClick();
        assertNull(started(clock));
        assertEquals(1, loads());

        // Each 15-second advance of the main looper triggers exactly one reload, taking the count
        // from 1 to 2 to 3.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        StandIn.until(() -> loads() == 2);
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        StandIn.until(() -> loads() == 3);

        // The code is trimmed before sending, so " 1234 " goes out as 1234 with row 0's UserId 31.
        // Success closes the dialog, shows a toast and reloads the list once more.
        Dialog dialog = codeDialog(row(clock, 0), " 1234 ");
        StandIn.sent("POST /Store/RegisterInTime {SToken=example-token, EmpCode=1234, UserId=31}");
        StandIn.until(() -> "Ann Lee clocked in".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(dialog.isShowing());
        StandIn.until(() -> loads() == 4);
        StandIn.settled();
    }

    /**
     * A blank code is refused with a toast before any post. A refused clock-out shows the server's
     * message, keeps the dialog open and causes no reload.
     */
    @Test
    public void aBlankCodeIsRefusedAndAFailedClockOutShowsTheServersMessage() throws Exception {
        StandIn.use("clock");
        ClockInOutActivity clock = FromStart.tile(FromStart.dashboard(0), "Clock In/Out");
        Dialog dialog = codeDialog(row(clock, 1), "  ");
        assertFalse(StandIn.log().contains("RegisterOutTime"));
        assertEquals("Field cannot be left blank please enter a valid name.", ShadowToast.getTextOfLatestToast());

        ((EditText) dialog.findViewById(R.id.inET)).setText("9");
        dialog.findViewById(R.id.saveBtn).performClick();
        StandIn.sent("POST /Store/RegisterOutTime {SToken=example-token, EmpCode=9, UserId=32}");
        alerted("Wrong employee code");
        assertTrue(dialog.isShowing());
        assertEquals(1, loads());
    }
}
