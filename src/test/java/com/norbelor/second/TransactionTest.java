/*
 * Tests the transaction list reached by the Transaction tile on dashboard(0), and the receipt
 * screen a row opens, against the "clock" data. transactions waits for three rows and populates
 * the list's child views so rows can be read by index. color reads the first ForegroundColorSpan
 * of a field's text and gives 0 for plain text. The first test walks the rows, the page buttons
 * and a receipt. The second swaps in failing and empty replies after the list has loaded.
 */
package com.norbelor.second;

import static com.norbelor.second.FromStart.text;
import static com.norbelor.second.StandIn.serveFirst;
import static com.norbelor.second.signin.Alerts.alerted;
import static com.norbelor.second.signin.Alerts.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class TransactionTest {

    private static int color(View row, int id) {
        CharSequence text = ((TextView) row.findViewById(id)).getText();
        // Plain text has no spans, so 0 stands for no color; a span whose color is 0 would read
        // the same.
        if (!(text instanceof Spanned))
            return 0;
        ForegroundColorSpan[] spans = ((Spanned) text).getSpans(0, text.length(), ForegroundColorSpan.class);
        // Only the first span counts.
        return spans.length == 0 ? 0 : spans[0].getForegroundColor();
    }

    private static TransactionActivity transactions() throws Exception {
        TransactionActivity transactions = FromStart.tile(FromStart.dashboard(0), "Transaction");
        ListView list = transactions.findViewById(R.id.listView);
        StandIn.until(() -> list.getAdapter().getCount() == 3);
        shadowOf(list).populateItems();
        return transactions;
    }

    @Test
    public void listsTheDaysTransactionsPageByPageAndOpensAReceipt() throws Exception {
        StandIn.use("clock");
        TransactionActivity transactions = transactions();
        // MM pads the month to two digits, while d leaves a single-digit day as one digit.
        String today = new SimpleDateFormat("MM/d/yyyy").format(new Date());
        // The first load sends Page and Count empty.
        StandIn.sent("POST /store/GetTransactionsV2 {SToken=example-token, Sdate=" + today + ", Edate=" + today
                + ", Page=, Count=, StoreId=11}");
        assertEquals("Main Street", text(transactions, R.id.storeTitle));
        ListView list = transactions.findViewById(R.id.listView);
        View sale = list.getChildAt(0), refund = list.getChildAt(1), noSale = list.getChildAt(2);
        assertEquals("$1,234.50", text(sale, R.id.amount));
        assertEquals("Ann", text(sale, R.id.cashier));
        assertEquals(0, color(sale, R.id.transType));
        assertEquals("Refund", text(refund, R.id.transType));
        // The refund's type text carries a color span and the sale's carries none; the no-sale row
        // has the same color value as the refund.
        assertEquals(0xFFEC0002, color(refund, R.id.transType));
        assertEquals("", text(refund, R.id.cashier));
        assertEquals(0xFFEC0002, color(noSale, R.id.transType));
        // A no-sale row shows no arrow, and clicking it below opens nothing.
        assertEquals(View.GONE, noSale.findViewById(R.id.arrowRight).getVisibility());

        // The page buttons sit in the first child of the horizontal view, one per page.
        ViewGroup pages = (ViewGroup) ((ViewGroup) transactions.findViewById(R.id.horizontalView)).getChildAt(0);
        assertEquals(3, pages.getChildCount());
        assertEquals("3", text(pages.getChildAt(2), R.id.textView));
        assertTrue(pages.getChildAt(0).isSelected());
        pages.getChildAt(1).performClick();
        // The second button asks for page 2 with a Count of 10.
        StandIn.sent("Page=2, Count=10, StoreId=11}");
        StandIn.until(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(pages.getChildAt(1).isSelected());
        assertFalse(pages.getChildAt(0).isSelected());

        shadowOf(list).performItemClick(2);
        // started gives null after the no-sale row's click, so no next screen opened.
        assertNull(started(transactions));
        shadowOf(list).performItemClick(0);
        TranDetailsActivity details = FromStart.next(transactions);
        // The sale row's TranID 9001 goes into the details request.
        StandIn.sent("POST /store/GetTransactionDetailsV2 {SToken=example-token, TranID=9001, StoreId=11}");
        ListView receipt = details.findViewById(R.id.listView);
        // Ten rows: 2 items, a price row, a cashier row and 6 summary rows, 2 + 1 + 1 + 6.
        StandIn.until(() -> receipt.getAdapter().getCount() == 10);
        shadowOf(receipt).populateItems();
        View screen = details.getWindow().getDecorView();
        assertEquals("Main Street\n1 Main St\nSpringfield, IL, 62701\n12/17/2026 09:10", text(screen, R.id.desc));
        assertEquals("Ann", text(screen, R.id.cashierName));
        assertEquals("Chips", text(receipt.getChildAt(0), R.id.value4));
        assertEquals(0, color(receipt.getChildAt(0), R.id.value4));
        assertEquals("Soda", text(receipt.getChildAt(1), R.id.value4));
        // The second item, unlike the first, carries a color span.
        assertTrue(color(receipt.getChildAt(1), R.id.value4) != 0);
        assertEquals("Price:", text(receipt.getChildAt(2), R.id.title3));
        assertEquals("4.00", text(receipt.getChildAt(2), R.id.value3));
        // The price row hides its fourth table row.
        assertEquals(View.GONE, receipt.getChildAt(2).findViewById(R.id.tableRow4).getVisibility());
        assertEquals("CashierID:", text(receipt.getChildAt(3), R.id.title1));
        String[] summary = {"Discount 1.00", "SubTotal 10.00", "Tax 0.80", "Total 9.80", "Cash 5.00", "Credit 4.80"};
        for (int i = 0; i < summary.length; i++) {
            // Summary rows start at index 4, after the two items, the price row and the cashier
            // row.
            View row = receipt.getChildAt(4 + i);
            assertEquals(View.VISIBLE, row.findViewById(R.id.summaryTL).getVisibility());
            assertEquals(summary[i], text(row, R.id.key_text_view) + " " + text(row, R.id.value_text_view));
        }
    }

    @Test
    public void failedRepliesForTheReceiptOrANewRangeShowAnErrorAndAnEmptyRangeNoRows() throws Exception {
        StandIn.use("clock");
        TransactionActivity transactions = transactions();
        // The failing data is swapped in after the list has loaded, so only later calls fail.
        StandIn.use("clock-fail");
        shadowOf((ListView) transactions.findViewById(R.id.listView)).performItemClick(1);
        TranDetailsActivity details = FromStart.next(transactions);
        // Row 1, the refund, sends its own TranID 9002.
        StandIn.sent("POST /store/GetTransactionDetailsV2 {SToken=example-token, TranID=9002, StoreId=11}");
        alerted("Please check your internet connectivity.");
        assertEquals(0, ((ListView) details.findViewById(R.id.listView)).getAdapter().getCount());
        // The alert is closed with its positive button before the date is changed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        FromStart.pickDate(transactions.findViewById(R.id.fromDateText), 2025, Calendar.JANUARY, 5);
        // Calendar.JANUARY with day 5 goes out as Sdate=01/05/2025.
        StandIn.sent("Sdate=01/05/2025");
        alerted("Please check your internet connectivity.");

        // The empty reply is put in front of the failing one, so the next range gets it instead of
        // the failure.
        serveFirst("clock-empty");
        FromStart.pickDate(transactions.findViewById(R.id.fromDateText), 2025, Calendar.JANUARY, 6);
        StandIn.sent("Sdate=01/06/2025");
        alerted("No data found to show.");
        // No child rows remain on the list after the empty reply.
        assertEquals(0, ((ListView) transactions.findViewById(R.id.listView)).getChildCount());
    }
}
