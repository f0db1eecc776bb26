/*
 * Robolectric tests for the Send To POS list and its item edit screen: the rows and item count
 * shown, sending and removing items, and saving an item's retail price, department and tax.
 * sendToPos opens the tile and waits for replies. edit then opens row 0's editor and waits until
 * its tax spinner has an adapter, so both spinners are usable before a test picks entries. Under
 * the posfail setup the same steps meet refusals and unchosen spinner entries.
 */
package com.norbelor.second.pos;

import static com.norbelor.second.FromStart.text;
import static com.norbelor.second.FromStart.texts;
import static com.norbelor.second.pos.PosScreens.idle;
import static com.norbelor.second.pos.PosScreens.row;
import static com.norbelor.second.signin.Alerts.alert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.norbelor.second.FromStart;
import com.norbelor.second.R;
import com.norbelor.second.SendPOSActivity;
import com.norbelor.second.SendPOSEditActivity;
import com.norbelor.second.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PosSendTest {

    private static SendPOSActivity sendToPos() throws Exception {
        SendPOSActivity send = FromStart.tile(FromStart.dashboard(0), "Send To POS");
        idle();
        return send;
    }

    /**
     * The tax spinner gets its adapter only after the tax levels reply, so waiting on it means the
     * selections the tests make will exist.
     */
    private static SendPOSEditActivity edit(SendPOSActivity send) throws Exception {
        row(send.findViewById(R.id.list), 0).findViewById(R.id.editIV).performClick();
        SendPOSEditActivity edit = FromStart.next(send);
        Spinner tax = edit.findViewById(R.id.taxSpinner);
        StandIn.until(() -> tax.getAdapter() != null);
        return edit;
    }

    @Test
    public void sendToPosListsSendsAndRemovesItems() throws Exception {
        StandIn.use("pos");
        SendPOSActivity send = sendToPos();
        ListView list = send.findViewById(R.id.list);
        // With these replies the list holds two items, and the message states that count.
        assertEquals("Showing 2 items only", text(send, R.id.updateMsg));
        // The margin is taken on retail: (2.00 - 1.50) / 2.00 = 25.00%.
        assertEquals(List.of("UPC:", "012345", "Desc:", "Cola 12oz", "Dept:", "Drinks", "Tax:", "7.50", "Cost:", "1.50",
                "Retail:", "2.00", "Margin:", "25.00%"), texts(row(list, 0)));
        // Row 1 has an empty description and retail, yet its margin shows 0.00%. subList(2, 14)
        // skips the UPC pair.
        assertEquals(List.of("Desc:", "", "Dept:", "Snacks", "Tax:", "0.00", "Cost:", "0.80", "Retail:", "", "Margin:",
                "0.00%"), texts(row(list, 1)).subList(2, 14));

        send.findViewById(R.id.sendButton).performClick();
        // Sending everything carries only the token, with no item list.
        StandIn.sent("POST /store/SendItemsToPOS {SToken=example-token}");
        idle();
        // The list was fetched twice, once on opening and again after the send.
        assertEquals(2, StandIn.requests("/store/GetSendToPOS "));

        row(list, 0).findViewById(R.id.deleteIV).performClick();
        // Removing an item sends that row's key, K1, as items.
        StandIn.sent("POST /store/RemoveSendToPOS {SToken=example-token, items=K1}");
        idle();
        assertEquals("Item removed", ShadowToast.getTextOfLatestToast());
        // After removal the count drops to 1, and the former second item moves up to position 0.
        assertEquals("Showing 1 items only", text(send, R.id.updateMsg));
        assertEquals("067890", texts(row(list, 0)).get(1));
    }

    @Test
    public void anEditPicksTheItemsDepartmentAndTaxAndSavesIt() throws Exception {
        StandIn.use("pos");
        SendPOSEditActivity edit = edit(sendToPos());
        // The department list is requested before the tax levels.
        assertTrue(StandIn.log().contains("POST /store/gettaxdepts {SToken=example-token}\n"
                + "POST /store/getitemtaxlevels {SToken=example-token}"));
        assertEquals("UPC: 012345", text(edit, R.id.two));
        // Both spinners start on the item's own department and tax rate.
        assertEquals("Drinks", ((Spinner) edit.findViewById(R.id.deptSpinner)).getSelectedItem());
        assertEquals("State 7.5%", ((Spinner) edit.findViewById(R.id.taxSpinner)).getSelectedItem());
        ((EditText) edit.findViewById(R.id.retailsET)).setText("2.49");
        edit.findViewById(R.id.saveButton).performClick();
        StandIn.until(edit::isFinishing);
        // TaxDept=2 and TaxRate=2 come from the preselected spinner entries, and UnitRetail is the
        // entered 2.49.
        assertTrue(StandIn.log().contains("POST /store/EditItemAtSendToPOS {SToken=example-token, ItemKey=K1, "
                + "UnitRetail=2.49, TaxDept=2, TaxRate=2}"));
        assertEquals("Item updated", ShadowToast.getTextOfLatestToast());
        // After a successful save, the edit starts the Send To POS list again.
        assertEquals(SendPOSActivity.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusalsAndUnchosenListsShowAlerts() throws Exception {
        StandIn.use("posfail");
        SendPOSActivity send = sendToPos();
        send.findViewById(R.id.sendButton).performClick();
        // The refused send does not fetch the list again: only the opening request appears, and
        // the posfail list holds one item.
        StandIn.until(() -> "POS offline".equals(alert()));
        assertEquals(1, StandIn.requests("/store/GetSendToPOS "));
        assertEquals(1, ((ListView) send.findViewById(R.id.list)).getAdapter().getCount());

        SendPOSEditActivity edit = edit(send);
        ((Spinner) edit.findViewById(R.id.deptSpinner)).setSelection(0);
        edit.findViewById(R.id.saveButton).performClick();
        assertEquals("Please select department", alert());
        ((Spinner) edit.findViewById(R.id.deptSpinner)).setSelection(2);
        ((Spinner) edit.findViewById(R.id.taxSpinner)).setSelection(0);
        // Entry 0 of the tax spinner is likewise unchosen, and neither refused save sends a
        // request.
        edit.findViewById(R.id.saveButton).performClick();
        assertEquals("Please select tax", alert());
        assertFalse(StandIn.log().contains("EditItemAtSendToPOS"));
        ((Spinner) edit.findViewById(R.id.taxSpinner)).setSelection(1);
        edit.findViewById(R.id.saveButton).performClick();
        StandIn.until(() -> "Item locked".equals(alert()));
        // Department entry 2 goes out as TaxDept=3 and tax entry 1 as TaxRate=1. The untouched
        // retail keeps the item's 2.00.
        assertTrue(StandIn.log().contains("ItemKey=K1, UnitRetail=2.00, TaxDept=3, TaxRate=1}"));
        // A refused save leaves the edit open.
        assertFalse(edit.isFinishing());
    }
}
