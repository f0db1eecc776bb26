/*
 * Robolectric tests for the fuel inventory and fuel price screens, reached either from a dashboard
 * tile or from a POS Closing row, checking the requests StandIn logs, the rows and texts shown,
 * and the alerts or toasts on refusals. Each test first calls StandIn.use to choose its setup,
 * then opens a screen. It waits for replies with idle or StandIn.until before reading views, then
 * acts by clicking views. fillAndSave and fuelPrice hold the opening steps the tests share, and
 * the static GALLONS order ties each edit field to the request field its value lands in.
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

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norbelor.second.FromStart;
import com.norbelor.second.FuelInvActivity;
import com.norbelor.second.FuelInvEditActivity;
import com.norbelor.second.FuelPriceActivity;
import com.norbelor.second.FuelPriceEditActivity;
import com.norbelor.second.POSActivity;
import com.norbelor.second.R;
import com.norbelor.second.StandIn;

import org.achartengine.model.CategorySeries;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PosFuelTest {

    /**
     * The order matters because fillAndSave writes i + 1 into GALLONS[i]: regStickGallons gets 1
     * and appears as RegularGallons=1, regGallonsDelivered gets 2 as RegularGallonsDel=2, and so
     * on up to dieselGallonsDelivered with 8 as DieselGallonsDel=8.
     */
    private static final int[] GALLONS = {R.id.regStickGallons, R.id.regGallonsDelivered, R.id.plusStickGallons,
            R.id.plusGallonsDelivered, R.id.superStickGallons, R.id.superGallonsDelivered, R.id.dieselStickGallons,
            R.id.dieselGallonsDelivered};

    /**
     * Opens the edit screen through the inventory's send button and fills only the first filled
     * fields, leaving the rest empty, then presses save. A count of 7 leaves just
     * dieselGallonsDelivered blank, which the refusal test relies on; a count above 8 runs past
     * GALLONS and throws.
     */
    private static FuelInvEditActivity fillAndSave(FuelInvActivity inv, int filled) throws Exception {
        inv.findViewById(R.id.sendButton).performClick();
        FuelInvEditActivity edit = FromStart.next(inv);
        for (int i = 0; i < filled; i++)
            ((EditText) edit.findViewById(GALLONS[i])).setText("" + (i + 1));
        edit.findViewById(R.id.saveButton).performClick();
        return edit;
    }

    /**
     * Waits until no progress dialog shows, so callers can read the price list as soon as this
     * returns.
     */
    private static FuelPriceActivity fuelPrice() throws Exception {
        FuelPriceActivity price = FromStart.tile(FromStart.dashboard(0), "Fuel Price");
        idle();
        return price;
    }

    @Test
    public void fuelInventoryShowsTanksTotalAndPieAndSavesOpeningGallons() throws Exception {
        StandIn.use("pos");
        FuelInvActivity inv = FromStart.tile(FromStart.dashboard(0), "Fuel Inventory");
        ListView list = inv.findViewById(R.id.listView);
        idle();
        // The dashboard's own store is StoreId=11, unlike the POS row used in the next test.
        assertTrue(StandIn.log().contains("POST /store/FuelSnapShotV2 {SToken=example-token, StoreId=11}"));
        // The total row sits at position 2, so with these replies two rows come before it.
        assertEquals(List.of("Regular", "1,200.50", "5,000.00"), texts(row(list, 0)));
        assertEquals(List.of("Total", "1,500.50", "6,500.25"), texts(row(list, 2)));
        // The pie series is read by reflection from the activity's mSeries field. Its category
        // text shows the raw figure, as in 1500.25, without the grouping comma the list uses.
        CategorySeries pie = ReflectionHelpers.getField(inv, "mSeries");
        assertEquals(2, pie.getItemCount());
        assertEquals("Diesel (1500.25)", pie.getCategory(1));

        // All eight fields are filled, so validation passes and the save request goes out.
        fillAndSave(inv, 8);
        StandIn.sent("POST /store/EditOpenGallonsV2 {SToken=example-token, StoreId=11, RegularGallons=1, "
                + "RegularGallonsDel=2, PlusGallons=3, PlusGallonsDel=4, SuperGallons=5, SuperGallonsDel=6, "
                + "DieselGallons=7, DieselGallonsDel=8}");
        StandIn.until(() -> "Success".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void anEditOpenedFromAnotherStoresPosRowSavesAndGoesBackForThatStore() throws Exception {
        StandIn.use("pos");
        POSActivity pos = FromStart.tile(FromStart.dashboard(0), "POS Closing");
        ListView list = pos.findViewById(R.id.pos_listview);
        idle();
        row(list, 1).findViewById(R.id.fuel_inv).performClick();
        FuelInvActivity inv = FromStart.next(pos);
        StandIn.sent("POST /store/FuelSnapShotV2 {SToken=example-token, StoreId=12}");
        FuelInvEditActivity edit = fillAndSave(inv, 8);
        // Only the start of the request is given, which is enough to pin StoreId=12 on the save.
        StandIn.sent("POST /store/EditOpenGallonsV2 {SToken=example-token, StoreId=12, RegularGallons=1");
        StandIn.until(() -> "Success".equals(ShadowToast.getTextOfLatestToast()));

        // Going back from the edit opens a fresh inventory screen, not the dashboard.
        edit.findViewById(R.id.backIV).performClick();
        FuelInvActivity back = FromStart.next(edit);
        idle();
        String[] log = StandIn.log().split("\n");
        // The last logged request reloads store 12's snapshot, which shows the back step kept the
        // store that the row chose.
        assertEquals("POST /store/FuelSnapShotV2 {SToken=example-token, StoreId=12}", log[log.length - 1]);
        back.findViewById(R.id.sendButton).performClick();
        // The edit opened from the reopened inventory still shows row 1's store name, so the store
        // rides along through both screens.
        assertEquals("Harbor Road", ((TextView) FromStart.next(back).findViewById(R.id.two)).getText().toString());
    }

    @Test
    public void fuelInventoryReportsAFailedReplyAnEmptyFieldAndARefusedSave() throws Exception {
        // The posfail setup makes the snapshot fail and the save get refused, as the alerts below
        // expect.
        StandIn.use("posfail");
        FuelInvActivity inv = FromStart.tile(FromStart.dashboard(0), "Fuel Inventory");
        // The snapshot request is still made, and its failure only shows as an alert.
        StandIn.sent("/store/FuelSnapShotV2");
        StandIn.until(() -> "Please try again. Server error.".equals(alert()));

        // With 7 fields filled the last one stays empty, so the check stops the save before any
        // request.
        FuelInvEditActivity edit = fillAndSave(inv, 7);
        assertEquals("All fields are compulsary, please provide the details.", alert());
        ((EditText) edit.findViewById(R.id.dieselGallonsDelivered)).setText("8");
        edit.findViewById(R.id.saveButton).performClick();
        StandIn.until(() -> "Tank locked".equals(alert()));
        // Splitting on the path gives one more piece than its occurrences: one save in the log
        // gives 2 pieces, and 2 - 1 = 1. So the first save, with the empty field, sent nothing.
        assertEquals(1, StandIn.log().split("EditOpenGallonsV2").length - 1);
    }

    @Test
    public void fuelPriceListsSendsWithUpdateAllAndAnEditShowsTheNewPriceInItsRow() throws Exception {
        StandIn.use("pos");
        FuelPriceActivity price = fuelPrice();
        ListView list = price.findViewById(R.id.list);
        // The first load asks for the price review with allUpdate=False.
        assertTrue(StandIn.log().contains("POST /store/FuelPricesReviewV2 {SToken=example-token, allUpdate=False, StoreId=11}"));
        // Each price row is a run of label/value texts: fuel type, current cash and credit, new
        // cash and credit, and last modified.
        assertEquals(List.of("Fuel Type", "Diesel", "Current Price (Cash / Credit)", "$4.09", "$4.19",
                "New Price (Cash / Credit)", "$4.19", "$4.29", "Last Modified", "12/15/2026 05:45 PM"), texts(row(list, 1)));

        // Clicking the checkbox text turns allUpdate on, and the send request then carries
        // allUpdate=true in lower case.
        price.findViewById(R.id.checkboxTV).performClick();
        price.findViewById(R.id.sendButton).performClick();
        StandIn.sent("POST /store/SendFuelPricesToPOSV2 {SToken=example-token, allUpdate=true, StoreId=11}");
        StandIn.until(() -> "Prices sent to POS".equals(alert()));

        row(list, 0).findViewById(R.id.editIV).performClick();
        FuelPriceEditActivity edit = FromStart.next(price);
        assertEquals("Regular", text(edit, R.id.fuelType));
        assertEquals("$3.09", text(edit, R.id.currentPrice));
        ((EditText) edit.findViewById(R.id.newPrice)).setText("3.25");
        edit.findViewById(R.id.saveButton).performClick();
        StandIn.until(edit::isFinishing);
        // A single-row update carries the row's ID and the entered Price, with allUpdate=False
        // even after the checkbox click above.
        assertTrue(StandIn.log().contains("POST /store/UpdateFuelPriceV2 {SToken=example-token, ID=1, Price=3.25, allUpdate=False, StoreId=11}"));
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // The edit's result intent is handed back to the price screen by hand, as onActivityResult
        // would receive it, so the list can show the new price.
        shadowOf(price).receiveResult(edit.getIntent(), Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        List<String> regular = texts(row(list, 0));
        // Positions 6 and 7 are the new cash and credit values, per the row layout checked above.
        assertEquals(List.of("$3.25", "$3.29"), regular.subList(6, 8));
    }

    @Test
    public void fuelPriceEditNeedsAPriceAndStaysOpenOnARefusal() throws Exception {
        // Under posfail, both the send and the single-price update are refused.
        StandIn.use("posfail");
        FuelPriceActivity price = fuelPrice();
        price.findViewById(R.id.sendButton).performClick();
        StandIn.until(() -> "POS offline".equals(alert()));

        row(price.findViewById(R.id.list), 0).findViewById(R.id.editIV).performClick();
        FuelPriceEditActivity edit = FromStart.next(price);
        // Both price fields are empty, so save only alerts and sends nothing, as the next assert
        // checks.
        edit.findViewById(R.id.saveButton).performClick();
        assertEquals("Please enter new cash price or new credit price to update", alert());
        assertFalse(StandIn.log().contains("UpdateFuelPriceV2"));
        ((EditText) edit.findViewById(R.id.newCrPrice)).setText("3.35");
        edit.findViewById(R.id.saveButton).performClick();
        StandIn.until(() -> "Price rejected".equals(alert()));
        assertTrue(StandIn.log().contains("ID=1, NewCredit=3.35, allUpdate=False, StoreId=11}"));
        // After a refusal the edit screen stays open, so the user can try again.
        assertFalse(edit.isFinishing());
    }
}
