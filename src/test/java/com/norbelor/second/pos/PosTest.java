/*
 * Robolectric tests for the POS Live and POS Closing store lists and the detail screen they open.
 * They cover the dates each request carries, the sections each detail shows, reloading on a new
 * from-date, the per-row links, and a recycled row picking up its new store's links. pos opens a
 * tile and waits until either a list adapter is set or the no-data toast appears, so the failure
 * test can use it too. detail opens a row's detail and waits for its sections, and section then
 * finds a section's table by its title. yesterday builds the default closing dates in the formats
 * the requests use.
 */
package com.norbelor.second.pos;

import static com.norbelor.second.FromStart.text;
import static com.norbelor.second.FromStart.texts;
import static com.norbelor.second.pos.PosScreens.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.norbelor.second.FromStart;
import com.norbelor.second.FuelPriceActivity;
import com.norbelor.second.POSActivity;
import com.norbelor.second.POSDetail;
import com.norbelor.second.R;
import com.norbelor.second.StandIn;
import com.norbelor.second.TransactionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PosTest {

    /**
     * The request path is checked before waiting: /store/poslive for POS Live, /store/POSClosing
     * for any other tile.
     */
    private static POSActivity pos(String tile) throws Exception {
        POSActivity pos = FromStart.tile(FromStart.dashboard(0), tile);
        StandIn.sent(tile.equals("POS Live") ? "/store/poslive" : "/store/POSClosing");
        StandIn.until(() -> "Server Error !! No Data !!".equals(ShadowToast.getTextOfLatestToast())
                || ((ListView) pos.findViewById(R.id.pos_listview)).getAdapter() != null);
        return pos;
    }

    private static POSDetail detail(POSActivity pos, View row) throws Exception {
        row.findViewById(R.id.showDetail).performClick();
        POSDetail detail = FromStart.next(pos);
        // The detail's sections are added after its reply, so an empty container means the data
        // has not arrived yet.
        StandIn.until(() -> ((ViewGroup) detail.findViewById(R.id.pos_container)).getChildCount() > 0);
        return detail;
    }

    /** The table of the detail's section with this title. */
    private static TableLayout section(POSDetail detail, String title) {
        // Children without a title view are skipped, and an unmatched title returns null.
        ViewGroup container = detail.findViewById(R.id.pos_container);
        for (int i = 0; i < container.getChildCount(); i++) {
            TextView titleTV = container.getChildAt(i).findViewById(R.id.title);
            if (titleTV != null && titleTV.getText().toString().equals(title))
                return container.getChildAt(i).findViewById(R.id.tableView);
        }
        return null;
    }

    /**
     * The result uses the device's default time zone and locale. Callers need both MM-dd-yyyy for
     * list requests and MMM dd yyyy for closing details.
     */
    private static String yesterday(String pattern) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        return new SimpleDateFormat(pattern).format(calendar.getTime());
    }

    @Test
    public void posLiveListsTodaysStoresAndOpensALiveDetail() throws Exception {
        StandIn.use("pos");
        POSActivity pos = pos("POS Live");
        String today = new SimpleDateFormat("MM-dd-yyyy").format(new Date());
        // POS Live sends only today's date, with no range or store.
        assertTrue(StandIn.log().contains("POST /store/poslive {SToken=example-token, Date=" + today + "}"));
        // The live list hides the date picker.
        assertEquals(View.GONE, pos.findViewById(R.id.date_picker_pos).getVisibility());
        ListView list = pos.findViewById(R.id.pos_listview);
        // position 0 is the live list's spacer header
        List<String> main = texts(row(list, 1));
        assertTrue(main.toString(), main.containsAll(List.of("Main Street", "$1,234.50", "560.25", "42", "3",
                "$12.50", "$3.25", "$7.00", "Fuel Price", "Transactions", "Fuel Inventory")));
        List<String> harbor = texts(row(list, 2));
        // Row 2 has its own figures but no Fuel Price link.
        assertTrue(harbor.containsAll(List.of("Harbor Road", "$99.00", "$1.50")));
        assertFalse(harbor.contains("Fuel Price"));

        POSDetail detail = detail(pos, row(list, 1));
        // A live detail asks for today to today for StoreId=11, the store of list row 1.
        assertTrue(StandIn.log().contains("POST /store/GetPOSLiveDetails {SToken=example-token, FromDate=" + today
                + ", ToDate=" + today + ", StoreId=11}"));
        assertEquals("POS Live Sales", text(detail, R.id.layTitle));
        assertEquals("Main Street", text(detail, R.id.storeName));
        List<String> shown = texts(detail.findViewById(R.id.pos_container));
        assertTrue(shown.toString(), shown.containsAll(List.of("Grocery", "Snacks", "$150.00", "Tobacco", "$250.00",
                "Regular", "150.00", "$510.00", "Void", "Line Void", "Refund", "No Sale", "Safe Drops", "Paid Out",
                "Paid In")));
        // The live detail shows no Tenders or Sales Tax sections.
        assertFalse(shown.contains("Tenders"));
        assertFalse(shown.contains("Sales Tax"));
    }

    @Test
    public void posClosingListsTheRangeAndOpensTheRowStoresClosingDetail() throws Exception {
        StandIn.use("pos");
        POSActivity pos = pos("POS Closing");
        String from = yesterday("MM-dd-yyyy");
        // By default POS Closing covers yesterday to yesterday.
        assertTrue(StandIn.log().contains("POST /store/POSClosing {SToken=example-token, FromDate=" + from
                + ", ToDate=" + from + "}"));
        ListView list = pos.findViewById(R.id.pos_listview);
        // Unlike the live list, the closing list has no spacer, so its first store is at position
        // 0.
        assertTrue(texts(row(list, 0)).containsAll(List.of("Main Street", "$800.00", "300.50", "30")));

        POSDetail detail = detail(pos, row(list, 1));
        // The closing detail request uses the MMM dd yyyy form, not the list's MM-dd-yyyy.
        String shownDate = yesterday("MMM dd yyyy");
        assertTrue(StandIn.log().contains("POST /store/GetPOSClosingDetails {SToken=example-token, FromDate="
                + shownDate + ", ToDate=" + shownDate + ", StoreId=12}"));
        assertEquals("POS Closing Sales", text(detail, R.id.layTitle));
        // safe drops sorted by time within the cashier, with the cashier's subtotal and the total
        assertEquals(List.of("Cashier", "Time", "Amount", "Ann", "08:00", "$100.00", "Ann", "13:00", "$200.00", "Sub Total", "", "$300.00",
                "Total", "", "$300.00"), texts(section(detail, "Safe Drops")));
        TableLayout tenders = section(detail, "Tenders");
        // subList(2, 6) skips the header pair to reach the tender rows.
        assertEquals(List.of("Cash", "$400.00", "Credit", "$120.50"), texts(tenders).subList(2, 6));
        View footer = tenders.getChildAt(tenders.getChildCount() - 1);
        assertEquals("Total", text(footer, R.id.text1));
        // The footer sums the tenders: 400.00 + 120.50 = 520.50.
        assertEquals("$520.50", text(footer, R.id.text2));
        assertEquals(List.of("", "Amount", "Tax", "$12.34"), texts(section(detail, "Sales Tax")));
    }

    @Test
    public void aNewFromDateReloadsTheRange() throws Exception {
        StandIn.use("pos");
        POSActivity pos = pos("POS Closing");
        ((TextView) pos.findViewById(R.id.fromDateText)).setText("Dec 01 2026");
        StandIn.sent("FromDate=12-01-2026, ToDate=" + yesterday("MM-dd-yyyy"));
        StandIn.settled();
    }

    @Test
    public void aRowsLinksOpenTheirScreensForThatStore() throws Exception {
        StandIn.use("pos");
        POSActivity pos = pos("POS Closing");
        ListView list = pos.findViewById(R.id.pos_listview);
        // Row 0's store has no fuel price link at all, so the view is absent rather than just
        // disabled.
        assertNull(row(list, 0).findViewById(R.id.fuel_price));

        row(list, 1).findViewById(R.id.transaction).performClick();
        Intent transaction = shadowOf(pos).getNextStartedActivity();
        assertEquals(TransactionActivity.class.getName(), transaction.getComponent().getClassName());
        // The transaction screen receives the row's store id, 12, and its name as extras.
        assertEquals(12, transaction.getIntExtra("storeId", 0));
        assertEquals("Harbor Road", transaction.getStringExtra("storeName"));

        row(list, 1).findViewById(R.id.fuel_price).performClick();
        FuelPriceActivity price = FromStart.next(pos);
        // The price screen opened from the row asks for StoreId=12, not the dashboard's 11.
        StandIn.sent("POST /store/FuelPricesReviewV2 {SToken=example-token, allUpdate=False, StoreId=12}");
        assertEquals("Harbor Road", text(price, R.id.storeTitle));
        StandIn.settled();
    }

    @Test
    public void aRecycledRowTakesItsLinksFromItsOwnStore() throws Exception {
        StandIn.use("pos");
        POSActivity pos = pos("POS Closing");
        ListView list = pos.findViewById(R.id.pos_listview);
        // At least two rows must be laid out before child 1 can be kept.
        StandIn.until(() -> list.getChildCount() > 1);
        // The first visible position is 0 here, so child 1 is the row for position 1.
        View harbor = list.getChildAt(1);
        // pages down the list as laid out on the screen, which reuses rows that have left it
        while (list.getLastVisiblePosition() < 3)
            list.scrollListBy(list.getHeight() - 1);
        View cove = list.getChildAt(3 - list.getFirstVisiblePosition());
        // The same view object now shows position 3, so its links must come from its new store.
        assertSame(harbor, cove);
        assertEquals("Cove Lane", text(cove, R.id.store_name));
        assertEquals(List.of(false, true, false), List.of(cove.findViewById(R.id.fuel_price).isEnabled(),
                cove.findViewById(R.id.transaction).isEnabled(), cove.findViewById(R.id.fuel_inv).isEnabled()));
        cove.findViewById(R.id.fuel_price).performClick();
        cove.findViewById(R.id.fuel_inv).performClick();
        // Disabled links start nothing when clicked.
        assertNull(shadowOf(pos).getNextStartedActivity());
        cove.findViewById(R.id.transaction).performClick();
        // The transaction link uses the new store's id, 14, not the 12 the view held before.
        assertEquals(14, shadowOf(pos).getNextStartedActivity().getIntExtra("storeId", 0));
    }

    @Test
    public void aFailedReplyShowsTheNoDataToast() throws Exception {
        StandIn.use("posfail");
        POSActivity pos = pos("POS Closing");
        // On failure the toast shows and no adapter is ever set.
        assertEquals("Server Error !! No Data !!", ShadowToast.getTextOfLatestToast());
        assertNull(((ListView) pos.findViewById(R.id.pos_listview)).getAdapter());
    }
}
