package com.norbelor.second;

import static com.norbelor.second.FromStart.text;
import static com.norbelor.second.StandIn.serveFirst;
import static com.norbelor.second.signin.Alerts.alert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class QuickInventoryActivityTest {

    /** Nothing in the app starts this screen: it is started directly after sign-in. */
    private static QuickInventoryActivity open() throws Exception {
        FromStart.dashboard(0);
        // getActivityInfo throws NameNotFoundException when the manifest does not declare the
        // activity, so the test fails here before building a screen that is not registered.
        RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(
                new ComponentName(RuntimeEnvironment.getApplication(), QuickInventoryActivity.class), 0);
        return Robolectric.buildActivity(QuickInventoryActivity.class).setup().get();
    }

    @Test
    public void savesTheScannedItemsJoinedWithTheDate() throws Exception {
        StandIn.use("items");
        FromStart.allowCamera();
        QuickInventoryActivity quick = open();

        quick.findViewById(R.id.scanIV).performClick();
        // The scan holds an empty line between the two codes, and the field then shows them on
        // consecutive lines, so blank lines are dropped.
        FromStart.scan(quick, "01234567890\n\n09876543210");
        assertEquals("01234567890\n09876543210", text(quick, R.id.itemET));
        quick.findViewById(R.id.saveButton).performClick();
        StandIn.until(() -> text(quick, R.id.itemET).isEmpty());

        Calendar c = Calendar.getInstance();
        // Calendar.MONTH counts from 0, hence the +1, and no part is zero-padded, as in the Date
        // the request below must hold.
        String today = (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.DAY_OF_MONTH) + "/" + c.get(Calendar.YEAR);
        assertTrue(StandIn.log().contains("POST /store/Qinventory {SToken=example-token, Date=" + today
                + ", items=01234567890~09876543210}"));
        assertEquals("Quick inventory saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noUpcOrAFailedReplyShowsAnAlertAndOneUpcIsSaved() throws Exception {
        StandIn.use("items");
        QuickInventoryActivity quick = open();
        EditText items = quick.findViewById(R.id.itemET);
        items.setText("\n\n");
        quick.findViewById(R.id.saveButton).performClick();
        assertEquals("Please enter valid UPC", alert());
        // With only blank lines the alert comes before any request, so the log holds no Qinventory
        // call.
        assertFalse(StandIn.log().contains("Qinventory"));

        items.setText("01234567890\n\n");
        quick.findViewById(R.id.saveButton).performClick();
        // Trailing blank lines are dropped as well, so a single UPC goes out with nothing after it
        // in the items field.
        StandIn.sent(", items=01234567890}");
        StandIn.until(() -> text(quick, R.id.itemET).isEmpty());

        serveFirst("items-failed");
        items.setText("01234567890\n999");
        quick.findViewById(R.id.saveButton).performClick();
        StandIn.until(() -> "Unknown UPC 999".equals(alert()));
        // With the failing reply served first, the alert names the rejected code and the typed
        // text stays in the field.
        assertEquals("01234567890\n999", items.getText().toString());
    }
}
