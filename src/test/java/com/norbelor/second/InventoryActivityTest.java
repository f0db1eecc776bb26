/*
 * Drives the Inventory screen in a Robolectric run against canned server replies, which
 * StandIn.use selects by name. Each test types or taps as a user would and then checks three
 * things: the request lines recorded in StandIn.log(), the toasts and alerts shown, and the field
 * text. The adjustment tab is open by default, and openCountTab switches to the count tab. The
 * count tab leads to InventoryCountDetailActivity, where the counts are committed with a reason.
 * Helpers wait with StandIn.until whenever a server reply must arrive before the next step.
 */
package com.norbelor.second;

import static com.norbelor.second.FromStart.text;
import static com.norbelor.second.StandIn.serveFirst;
import static com.norbelor.second.signin.Alerts.alert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class InventoryActivityTest {

    /**
     * Builds today's date as month, day and year with no zero padding, to match the Date the app
     * sends; Calendar.MONTH counts from 0, hence the +1.
     */
    private static String today(String separator) {
        Calendar c = Calendar.getInstance();
        return (c.get(Calendar.MONTH) + 1) + separator + c.get(Calendar.DAY_OF_MONTH) + separator + c.get(Calendar.YEAR);
    }

    /** Types a UPC into the open tab and moves on to the quantity, which starts the lookup. */
    private static void typeUpc(Activity screen, String upc) {
        EditText upcET = screen.findViewById(R.id.upcET);
        upcET.requestFocus();
        upcET.setText(upc);
        screen.findViewById(R.id.qtyET).requestFocus();
    }

    /**
     * Tab index 1 is the count tab. viewCount is only found once that tab's content is shown, so
     * waiting for it confirms the switch before the caller types.
     */
    private static InventoryActivity openCountTab() throws Exception {
        InventoryActivity inventory = FromStart.tile(FromStart.dashboard(0), "Inventory");
        ((TabHost) inventory.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        StandIn.until(() -> inventory.findViewById(R.id.viewCount) != null);
        return inventory;
    }

    /**
     * FIND_VIEWS_WITH_TEXT matches any view whose text contains "Commit", ignoring case. The first
     * match is clicked, and get(0) throws if no such view exists.
     */
    private static void commit(Activity detail) {
        ArrayList<View> found = new ArrayList<>();
        detail.getWindow().getDecorView().findViewsWithText(found, "Commit", View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    @Test
    public void adjustmentShowsTheCurrentQtyAndSavesItWithTheLookedUpKey() throws Exception {
        // The UPC is looked up on the Item screen first. The adjustment test then checks
        // ItemKey=902 from its own lookup rather than the Item screen's key.
        StandIn.use("items");
        DashboardActivity dashboard = FromStart.dashboard(0);
        ItemActivity item = FromStart.tile(dashboard, "Item");
        EditText itemUpc = item.findViewById(R.id.upcTV);
        itemUpc.requestFocus();
        itemUpc.setText("01234567890");
        item.findViewById(R.id.descTV).requestFocus();
        StandIn.until(() -> text(item, R.id.descTV).length() > 0);
        item.findViewById(R.id.backIV).performClick();

        InventoryActivity inventory = FromStart.tile(dashboard, "Inventory");
        typeUpc(inventory, "09876543210");
        // qtyTV filling in is the sign that the ItemCurrInv reply has arrived.
        StandIn.until(() -> text(inventory, R.id.qtyTV).length() > 0);
        assertTrue(StandIn.log().contains("POST /store/ItemCurrInv {UPC=09876543210, SToken=example-token}"));
        assertEquals("7", text(inventory, R.id.qtyTV));
        // Three taps send Qty=3 and not 10, so the add button counts the adjustment from an empty
        // field, not from the current quantity of 7.
        for (int i = 0; i < 3; i++)
            inventory.findViewById(R.id.addIV).performClick();
        inventory.findViewById(R.id.saveButton).performClick();
        // The UPC field clearing marks the end of a successful save, so the log and toast can only
        // be checked after this wait.
        StandIn.until(() -> text(inventory, R.id.upcET).isEmpty());

        assertTrue(StandIn.log().contains("POST /store/AdjItemInv {SToken=example-token, UPC=09876543210, Date="
                + today("/") + ", Qty=3, ItemKey=902}"));
        assertEquals("Adjusted", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(inventory, R.id.qtyET));
        assertEquals("", text(inventory, R.id.qtyTV));
    }

    @Test
    public void adjustmentShowsTheServerMessageWhenALookupOrSaveFails() throws Exception {
        StandIn.use("items");
        InventoryActivity inventory = FromStart.tile(FromStart.dashboard(0), "Inventory");
        typeUpc(inventory, "09876543210");
        StandIn.until(() -> text(inventory, R.id.qtyTV).length() > 0);
        // This switches to the items-failed replies only after the first lookup succeeded, so the
        // save and the second lookup meet the failures.
        serveFirst("items-failed");

        inventory.findViewById(R.id.saveButton).performClick();
        StandIn.until(() -> "Date is closed".equals(alert()));
        // A failed save keeps the UPC for another try, while the failed lookup below clears it.
        assertEquals("09876543210", text(inventory, R.id.upcET));

        typeUpc(inventory, "555");
        StandIn.until(() -> "UPC not found".equals(alert()));
        assertEquals("", text(inventory, R.id.upcET));
    }

    @Test
    public void invCountAddsToTheTotalAndTheViewCommitsTheCounts() throws Exception {
        StandIn.use("items");
        InventoryActivity inventory = openCountTab();
        typeUpc(inventory, "01234567890");
        // IsInv=false on the count tab, where the Item screen sends IsInv=true.
        StandIn.sent("getitembyupc {UPC=01234567890, SToken=example-token, IsInv=false}");
        inventory.findViewById(R.id.addIV).performClick();
        inventory.findViewById(R.id.addIV).performClick();
        inventory.findViewById(R.id.saveButton).performClick();
        // Two taps send Qty=2, and qtyTV then shows 5, the total from the reply rather than the 2
        // that was typed.
        StandIn.until(() -> text(inventory, R.id.qtyTV).length() > 0);

        assertTrue(StandIn.log().contains("POST /store/SetItemCount {SToken=example-token, UPC=01234567890, Qty=2}"));
        assertEquals("5", text(inventory, R.id.qtyTV));
        assertEquals("", text(inventory, R.id.upcET));

        inventory.findViewById(R.id.viewCount).performClick();
        InventoryCountDetailActivity detail = FromStart.next(inventory);
        ListView list = detail.findViewById(R.id.list);
        StandIn.until(() -> list.getAdapter() != null);
        assertTrue(StandIn.log().contains("POST /Store/GetAdjustmentReasons {SToken=example-token}"));
        // Both the count list and the reason spinner hold two entries from the canned data.
        assertEquals(2, list.getAdapter().getCount());
        Spinner reasons = detail.findViewById(R.id.reasonSpinner);
        assertEquals(2, reasons.getAdapter().getCount());
        assertEquals("Recount", reasons.getAdapter().getItem(1));

        // Position 1 is "Recount", yet the commit sends ReasonId=3, so the reason id comes from
        // the reply and not from the spinner position.
        reasons.setSelection(1);
        commit(detail);
        StandIn.until(detail::isFinishing);

        // Unlike the adjustment Date, the commit date uses "-" between its parts.
        assertTrue(StandIn.log().contains("POST /Store/CommitInvCount {SToken=example-token, Date=" + today("-")
                + ", ReasonId=3}"));
        assertEquals("Counts committed", ShadowToast.getTextOfLatestToast());
        // A successful commit finishes the detail screen with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
    }

    @Test
    public void invCountChecksTheQtyAndUpcAndShowsFailedReplies() throws Exception {
        StandIn.use("items");
        InventoryActivity inventory = openCountTab();
        EditText qty = inventory.findViewById(R.id.qtyET);
        View save = inventory.findViewById(R.id.saveButton);
        // The checks run in a set order: the quantity must be present, then non-zero, and only
        // then is a UPC required. No SetItemCount request leaves while any check fails.
        save.performClick();
        assertEquals("Invalid quantity count", ShadowToast.getTextOfLatestToast());
        // One minus tap puts a value in the field that is then refused as zero.
        inventory.findViewById(R.id.minusIV).performClick();
        save.performClick();
        assertEquals("Quantity cannot be zero", ShadowToast.getTextOfLatestToast());
        qty.setText("4");
        save.performClick();
        assertEquals("Please enter UPC", ShadowToast.getTextOfLatestToast());
        assertFalse(StandIn.log().contains("SetItemCount"));

        serveFirst("items-failed");
        typeUpc(inventory, "01234567890");
        StandIn.sent("getitembyupc");
        qty.setText("4");
        save.performClick();
        StandIn.until(() -> "Count is locked".equals(alert()));
        // After the "Count is locked" reply, qtyTV stays empty, as no total came back.
        assertEquals("", text(inventory, R.id.qtyTV));

        inventory.findViewById(R.id.viewCount).performClick();
        InventoryCountDetailActivity detail = FromStart.next(inventory);
        ListView list = detail.findViewById(R.id.list);
        StandIn.until(() -> list.getAdapter() != null);
        commit(detail);
        // With nothing to commit, only a toast appears and the detail screen stays open.
        StandIn.until(() -> "Nothing to commit".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(detail.isFinishing());
    }
}
