/*
 * Drives the ordering screens under Robolectric on a 360x800 dp screen: the front list of latest
 * orders, the order screen's item-wise tab, the item-wise and scanner lists of order lines, and
 * saving. Helpers open an existing or a new order and wait until its lists are filled and no
 * progress dialog of that screen is up, since requests finish asynchronously and dialogs of
 * earlier screens stay listed. row finds a list row by its UPC among visible item rows, and
 * typeQty and the plus, minus and delete taps each wait for the request and then for the dialog.
 * Each test checks screen state and the exact request lines in the log.
 */
package com.norbelor.second.orders;

import static com.norbelor.second.FromStart.text;
import static com.norbelor.second.StandIn.serveFirst;
import static com.norbelor.second.signin.Alerts.alert;
import static com.norbelor.second.signin.Alerts.alerted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.norbelor.second.DashboardActivity;
import com.norbelor.second.FromStart;
import com.norbelor.second.OrdItemReviewActivity;
import com.norbelor.second.OrdScanerReviewActivity;
import com.norbelor.second.OrderActivity;
import com.norbelor.second.OrderFrontActivity;
import com.norbelor.second.R;
import com.norbelor.second.StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A fixed screen size keeps the number of laid-out list rows the same on every run, and the
 * child-count checks depend on it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class OrdersTest {

    /** Spinners select as on a device: the listener hears of a selection once, after layout. */
    @Before
    public void realSpinnerSelection() {
        // The property has to be set before the activity under test is built, which is why it is
        // set in @Before.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void restoreSpinnerSelection() {
        // Cleared after each test so it does not carry over into other test classes in the same
        // JVM.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    private static OrderFrontActivity front() throws Exception {
        StandIn.use("orders");
        // Every order test starts from the "orders" reply set and opens the dashboard's Order
        // tile.
        return FromStart.tile(FromStart.dashboard(0), "Order");
    }

    /** Opens the order in the front list's first row (Acme Foods, ORD-8) once its count shows. */
    private static OrderActivity existingOrder() throws Exception {
        OrderFrontActivity front = front();
        ListView list = front.findViewById(R.id.listView);
        // Waiting on the child count means the two rows are laid out, not just placed in the
        // adapter.
        StandIn.until(() -> list.getChildCount() == 2);
        list.getChildAt(0).performClick();
        OrderActivity order = FromStart.next(front);
        // tv5 reading 2 while no progress dialog of this screen is up marks that the order's
        // loading requests have finished.
        StandIn.until(() -> text(order, R.id.tv5).equals("2") && !progressShowing(order));
        return order;
    }

    private static OrderActivity newOrder() throws Exception {
        OrderFrontActivity front = front();
        front.findViewById(R.id.addNewPurchases).performClick();
        OrderActivity order = FromStart.next(front);
        Spinner existing = order.findViewById(R.id.existingSpinner);
        // A new order's spinner is loaded once it holds three entries: the new-order entry and two
        // existing orders.
        StandIn.until(() -> existing.getCount() == 3 && !progressShowing(order));
        return order;
    }

    /** Whether a "Please wait..." dialog of this screen is up. */
    private static boolean progressShowing(Activity activity) {
        // ShadowDialog lists every dialog shown so far, including those of other screens, so only
        // a showing ProgressDialog owned by this activity counts.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof ProgressDialog && dialog.isShowing() && owner(dialog.getContext()) == activity)
                return true;
        return false;
    }

    private static Context owner(Context context) {
        // A dialog's context may be a wrapper around the activity; unwrapping stops at the first
        // Activity, or at a base context that is no wrapper, which never equals the activity.
        while (context instanceof ContextWrapper && !(context instanceof Activity))
            context = ((ContextWrapper) context).getBaseContext();
        return context;
    }

    private static void closeAlerts() {
        // Progress dialogs are left alone so that progressShowing still reflects requests in
        // flight.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (!(dialog instanceof ProgressDialog))
                dialog.dismiss();
    }

    /** The list row that shows this UPC. */
    private static View row(ListView list, String upc) {
        // Rows are recycled and one may be a "No Items." row, so a row counts only if both its UPC
        // column and its tl group are visible; the first match is returned, and a missing UPC
        // fails the test.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView upcTV = row.findViewById(R.id.column_one);
            if (upcTV.getVisibility() == View.VISIBLE && row.findViewById(R.id.tl).getVisibility() == View.VISIBLE
                    && upcTV.getText().toString().equals(upc))
                return row;
        }
        throw new AssertionError("no row " + upc);
    }

    private static String qty(ListView list, String upc) {
        return ((EditText) row(list, upc).findViewById(R.id.qtyET)).getText().toString();
    }

    /** Types the quantity into the row of this UPC, presses Done and waits for the reply. */
    private static void typeQty(Activity review, ListView list, String upc, String qty) throws Exception {
        // Done on the field sends the change; the trailing comma in the match pins the whole
        // number, so typing 1 cannot match a logged Qty=11.
        EditText field = row(list, upc).findViewById(R.id.qtyET);
        field.setText(qty);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        StandIn.sent("Qty=" + qty + ",");
        // Then wait for this screen's progress dialog to close, so the list shows the reply.
        StandIn.until(() -> !progressShowing(review));
    }

    /** Switches to the Scanner tab and returns its content once its lists have loaded. */
    private static View scannerTab(OrderActivity order) throws Exception {
        ((FragmentTabHost) order.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        // The tab's views are created after the switch; resetButton appearing shows that the
        // scanner content is in place.
        StandIn.until(() -> order.findViewById(R.id.resetButton) != null);
        View tab = order.findViewById(android.R.id.tabcontent);
        Spinner existing = tab.findViewById(R.id.existingSpinner);
        // Three entries must be loaded, and an existing order must also have ORD-8 selected; a new
        // order has no selection to wait for.
        StandIn.until(() -> existing.getCount() == 3
                && (order.isNewPurchaseItem || "ORD-8".equals(existing.getSelectedItem())));
        return tab;
    }

    @Test
    public void latestOrdersOpenTheTappedOrderWithItsPayeeAndOrderFixed() throws Exception {
        OrderFrontActivity front = front();
        ListView list = front.findViewById(R.id.listView);
        StandIn.until(() -> list.getChildCount() == 2);
        assertEquals("Order", text(front, R.id.layTitle));
        assertEquals("Main Street", text(front, R.id.two));
        assertEquals("Acme Foods", ((TextView) list.getChildAt(0).findViewById(R.id.column_four)).getText().toString());
        // The order date is shown as month/day/year.
        assertEquals("12/15/2026", ((TextView) list.getChildAt(0).findViewById(R.id.column_five)).getText().toString());
        assertEquals("Bay & Co", ((TextView) list.getChildAt(1).findViewById(R.id.column_four)).getText().toString());

        list.getChildAt(0).performClick();
        OrderActivity order = FromStart.next(front);
        StandIn.until(() -> text(order, R.id.tv5).equals("2"));
        Spinner payee = order.findViewById(R.id.payeeSpinner);
        Spinner existing = order.findViewById(R.id.existingSpinner);
        // Opening an existing order sets payee and order from the tapped row and disables both
        // spinners.
        assertFalse(order.isNewPurchaseItem);
        assertEquals("Acme Foods", payee.getSelectedItem());
        assertEquals("ORD-8", existing.getSelectedItem());
        assertFalse(payee.isEnabled());
        assertFalse(existing.isEnabled());
        String log = StandIn.log();
        assertTrue(log, log.contains("POST /Store/GetLatestOrders {SToken=example-token}"));
        // Existing orders are fetched for the tapped order's payee, P2, and its items for order 8.
        assertTrue(log, log.contains("POST /store/GetExistingOrders {SToken=example-token, Payee=P2}"));
        assertTrue(log, log.contains("POST /store/ReviewOrderItems {SToken=example-token, OrderID=8}"));
    }

    @Test
    public void newOrderLooksUpTheUpcAndAddsTheItem() throws Exception {
        OrderActivity order = newOrder();
        Spinner payee = order.findViewById(R.id.payeeSpinner);
        Spinner existing = order.findViewById(R.id.existingSpinner);
        assertTrue(order.isNewPurchaseItem);
        assertEquals(2, payee.getCount());
        assertEquals("Bay & Co", payee.getSelectedItem());
        assertEquals("---New Order---", existing.getItemAtPosition(0));
        assertEquals("ORD-5", existing.getItemAtPosition(1));
        assertEquals("0", text(order, R.id.tv5));

        EditText upc = order.findViewById(R.id.upcET);
        // Moving focus from the UPC field to the quantity field starts the lookup; tv7 reading 6.5
        // shows the reply was applied.
        upc.requestFocus();
        upc.setText("4900000044");
        order.findViewById(R.id.qtyET).requestFocus();
        StandIn.until(() -> text(order, R.id.tv7).equals("6.5"));
        // The ten-digit UPC is padded with a leading zero to eleven digits: 4900000044 becomes
        // 04900000044.
        assertEquals("04900000044", upc.getText().toString());
        // addIV raises the quantity from 1 to 2 before the add, which the logged OrderQty=2
        // confirms.
        order.findViewById(R.id.addIV).performClick();
        order.findViewById(R.id.addButton).performClick();
        alerted("Item added successfully");
        StandIn.until(() -> text(order, R.id.tv5).equals("2") && !progressShowing(order));

        // After the add the new order ORD-9 is selected, the UPC field clears and the quantity
        // goes back to 1.
        assertEquals("ORD-9", existing.getSelectedItem());
        assertEquals("", upc.getText().toString());
        assertEquals("1", text(order, R.id.qtyET));
        String log = StandIn.log();
        assertTrue(log, log.contains("POST /store/getitembyupc {UPC=4900000044, SToken=example-token, IsInv=false}"));
        assertTrue(log, log.contains("POST /store/GetItemAvgOrderQty {SToken=example-token, ItemKey=501}"));
        // The first add is sent with OrderID=-1 and the later ones with 9, the id that came back.
        assertTrue(log, log.contains("POST /store/NewManualOrderItems {SToken=example-token, Payee=P1, OrderID=-1, OrderQty=2, UPC=04900000044}"));
        assertTrue(log, log.contains("POST /store/ReviewOrderItems {SToken=example-token, OrderID=9}"));

        closeAlerts();
        upc.setText("04900000044");
        order.findViewById(R.id.addButton).performClick();
        alerted("Item added successfully");
        // The second add goes to order 9 with quantity 1; the spinner then holds four entries and
        // keeps ORD-9 selected.
        StandIn.until(() -> StandIn.requests("OrderID=9, OrderQty=1, UPC=04900000044") == 1 && !progressShowing(order));
        assertEquals(4, existing.getCount());
        assertEquals("ORD-9", existing.getSelectedItem());
        StandIn.settled();
    }

    @Test
    public void itemWiseChecksItsFieldsAndShowsAFailedReply() throws Exception {
        OrderActivity order = newOrder();
        EditText upc = order.findViewById(R.id.upcET);
        // From here the lookup gets a failing reply: the alert, a cleared UPC field and an empty
        // tv7 follow.
        serveFirst("orders-failed");
        upc.requestFocus();
        upc.setText("123");
        order.findViewById(R.id.qtyET).requestFocus();
        alerted("UPC doesn't exist.");
        StandIn.until(() -> !progressShowing(order));
        assertEquals("", upc.getText().toString());
        assertEquals("", text(order, R.id.tv7));
        closeAlerts();

        order.findViewById(R.id.reviewButton).performClick();
        // With no items in the order, the review button is answered with a toast and no screen
        // opens.
        assertEquals("No item to show.", ShadowToast.getTextOfLatestToast());

        order.findViewById(R.id.addButton).performClick();
        // Adding with empty fields is answered with an alert.
        assertEquals("All fields are compulsary, please provide the details.", alert());
        closeAlerts();

        upc.setText("04900000044");
        ((EditText) order.findViewById(R.id.qtyET)).setText("0");
        order.findViewById(R.id.addButton).performClick();
        // A zero quantity is rejected by a toast, and no progress dialog opens, so no request
        // starts.
        assertEquals("Qty can't be zero.", ShadowToast.getTextOfLatestToast());
        assertFalse(progressShowing(order));

        order.findViewById(R.id.addIV).performClick();
        order.findViewById(R.id.addButton).performClick();
        alerted("Payee is on hold");
        StandIn.until(() -> !progressShowing(order));
        // The failed add keeps the UPC for another try; addIV raised the quantity from 0 to 1, as
        // OrderQty=1 shows.
        assertEquals("04900000044", upc.getText().toString());
        assertTrue(StandIn.log().contains("OrderQty=1, UPC=04900000044"));
    }

    @Test
    public void itemReviewChangesQuantitiesAndDeletesAnOrderItem() throws Exception {
        OrderActivity order = existingOrder();
        order.findViewById(R.id.reviewButton).performClick();
        OrdItemReviewActivity review = FromStart.next(order);
        ListView list = review.findViewById(R.id.list);
        // The item-wise list of order 8 shows four rows.
        StandIn.until(() -> list.getChildCount() == 4);
        assertEquals("Item-wise Order Review", text(review, R.id.layTitle));
        assertEquals("2", qty(list, "04900000044"));
        assertEquals("3", qty(list, "07100000001"));
        assertEquals(View.VISIBLE, row(list, "02840000011").findViewById(R.id.deleteIV).getVisibility());
        assertEquals(View.GONE, row(list, "07100000001").findViewById(R.id.firstRL).getVisibility());

        row(list, "04900000044").findViewById(R.id.addIV).performClick();
        // Rows already in the order send their ID and ItemKey 0, while payee items not yet ordered
        // send ID 0 and their ItemKey, as the log lines below show.
        StandIn.sent("ChangeOrderItemQty");
        StandIn.until(() -> !progressShowing(review));
        row(list, "07100000001").findViewById(R.id.minusIV).performClick();
        StandIn.sent("ItemKey=601");
        StandIn.until(() -> !progressShowing(review));
        row(list, "07100000001").findViewById(R.id.minusIV).performClick();
        // Minus twice from 3 gives 2 and then 1, and the plus below gives 2 again, so "Qty=2,
        // ItemKey=601" is sent twice.
        StandIn.sent("Qty=1, ItemKey=601");
        StandIn.until(() -> !progressShowing(review));
        row(list, "07100000001").findViewById(R.id.addIV).performClick();
        StandIn.until(() -> StandIn.requests("Qty=2, ItemKey=601") == 2 && !progressShowing(review));
        // A typed quantity is sent with Done as well.
        typeQty(review, list, "07100000002", "11");
        assertEquals("3", qty(list, "04900000044"));
        assertEquals("2", qty(list, "07100000001"));

        row(list, "04900000044").findViewById(R.id.deleteIV).performClick();
        // Deleting 04900000044 sends its ID 31 and drops the list to three rows.
        StandIn.until(() -> list.getChildCount() == 3 && !progressShowing(review));
        assertEquals("Chips", ((TextView) row(list, "02840000011").findViewById(R.id.column_two)).getText().toString());
        assertEquals("5", qty(list, "02840000011"));
        assertEquals("2", qty(list, "07100000001"));
        assertEquals("11", qty(list, "07100000002"));
        String log = StandIn.log();
        // The first list request for the order also carries a UPC field.
        assertTrue(log, log.contains("POST /store/ReviewOrderItems {SToken=example-token, OrderID=8, UPC="));
        assertTrue(log, log.contains("POST /store/GetPayeeItems {SToken=example-token, OrderID=8, Payee=P2}"));
        assertTrue(log, log.contains("POST /store/ChangeOrderItemQty {SToken=example-token, OrderID=8, ID=31, Qty=3, ItemKey=0}"));
        assertTrue(log, log.contains("POST /store/ChangeOrderItemQty {SToken=example-token, OrderID=8, ID=0, Qty=2, ItemKey=601}"));
        assertTrue(log, log.contains("POST /store/ChangeOrderItemQty {SToken=example-token, OrderID=8, ID=0, Qty=11, ItemKey=602}"));
        assertTrue(log, log.contains("POST /store/DeleteOrderItem {SToken=example-token, OrderID=8, ID=31}"));

        // replies that are no item list are reported
        StandIn.use("orders-failed");
        row(list, "02840000011").findViewById(R.id.addIV).performClick();
        // With failing replies, both a quantity change and a delete are reported by alert.
        assertEquals("Unable to change the quantity, please try again", alert());
        row(list, "02840000011").findViewById(R.id.deleteIV).performClick();
        assertEquals("Unable to delete the item, please try again", alert());
    }

    @Test
    public void itemReviewRowsAfterANoItemsRowShowTheirOwnItem() throws Exception {
        OrderActivity order = existingOrder();
        order.findViewById(R.id.reviewButton).performClick();
        serveFirst("orders-empty");
        OrdItemReviewActivity review = FromStart.next(order);
        ListView list = review.findViewById(R.id.list);
        StandIn.until(() -> list.getChildCount() == 3);
        View empty = list.getChildAt(0);
        // With the empty item reply, the first row is the "No Items." row with its tl group
        // hidden, followed by payee items.
        assertEquals("No Items.", text(empty, R.id.error));
        assertEquals(View.GONE, empty.findViewById(R.id.tl).getVisibility());
        assertEquals("3", qty(list, "07100000001"));

        // the ListView hands the "No Items." row back for another position when it scrolls
        View reused = list.getAdapter().getView(1, empty, list);
        assertEquals(View.VISIBLE, reused.findViewById(R.id.tl).getVisibility());
        assertEquals(View.VISIBLE, reused.findViewById(R.id.deleteIV).getVisibility());
        assertEquals(View.GONE, reused.findViewById(R.id.error).getVisibility());
        assertEquals("07100000001", text(reused, R.id.column_one));
        assertEquals("3", ((EditText) reused.findViewById(R.id.qtyET)).getText().toString());
    }

    @Test
    public void scannerReviewsTheScannedCodesAndSavesTheOrder() throws Exception {
        OrderActivity order = existingOrder();
        View tab = scannerTab(order);
        FromStart.allowCamera();
        tab.findViewById(R.id.scanIV).performClick();
        // FromStart.allowCamera lets the scan tap start the scanner, whose intent asks for
        // multiple codes.
        assertTrue(shadowOf(order).peekNextStartedActivity().getBooleanExtra("multiple", false));
        FromStart.scan(order, "04900000044\n0999");
        EditText upcs = tab.findViewById(R.id.upcET);
        // The scan result is appended to the field followed by a space and a newline.
        assertEquals("04900000044\n0999 \n", upcs.getText().toString());

        tab.findViewById(R.id.reviewButton).performClick();
        OrdScanerReviewActivity review = FromStart.next(order);
        ListView list = review.findViewById(R.id.list);
        StandIn.until(() -> list.getChildCount() == 4 && !progressShowing(review));
        assertEquals("Scanner Order Review", text(review, R.id.layTitle));
        // The 0999 row's UPC cell has a red background.
        assertEquals(Color.RED, ((ColorDrawable) row(list, "0999").findViewById(R.id.column_one).getBackground()).getColor());
        assertEquals("1", qty(list, "04900000044"));
        assertEquals("3", qty(list, "07100000001"));

        row(list, "04900000044").findViewById(R.id.addIV).performClick();
        // Plus on a scanned row sends ChangeOrderMultiItemQty and raises its quantity from 1 to 2.
        StandIn.sent("ChangeOrderMultiItemQty");
        StandIn.until(() -> !progressShowing(review));
        assertEquals("2", qty(list, "04900000044"));
        typeQty(review, list, "07100000002", "11");
        row(list, "0999").findViewById(R.id.deleteIV).performClick();
        // Deleting the 0999 row sends DeleteScannedOrderItems with its ID 42 and leaves three
        // rows.
        StandIn.until(() -> list.getChildCount() == 3 && !progressShowing(review));
        assertEquals("3", qty(list, "07100000001"));
        assertEquals("11", qty(list, "07100000002"));

        review.findViewById(R.id.saveButton).performClick();
        // Save finishes this screen and shows the "Order saved" toast.
        StandIn.until(review::isFinishing);
        assertEquals("Order saved", ShadowToast.getTextOfLatestToast());
        String log = StandIn.log();
        // The posted UPCs are the field's lines joined with ~: "04900000044\n0999 \n" becomes
        // "04900000044~0999 ", which keeps the trailing space and drops the final newline.
        assertTrue(log, log.contains("POST /store/PostOrderItems {SToken=example-token, OrderID=8, UPC=04900000044~0999 }"));
        assertTrue(log, log.contains("POST /store/GetPayeeItems {SToken=example-token, OrderID=8, Payee=P2}"));
        assertTrue(log, log.contains("POST /store/ChangeOrderMultiItemQty {SToken=example-token, OrderID=8, ID=41, Qty=2, ItemKey=0}"));
        assertTrue(log, log.contains("POST /store/ChangeOrderMultiItemQty {SToken=example-token, OrderID=8, ID=0, Qty=11, ItemKey=602}"));
        assertTrue(log, log.contains("POST /store/DeleteScannedOrderItems {SToken=example-token, ID=42}"));
        assertTrue(log, log.contains("POST /store/SaveOrder {SToken=example-token, OrderID=8, Payee=P2}"));
    }

    @Test
    public void scannerReviewClearsTheRedOfARecycledRow() throws Exception {
        OrderActivity order = existingOrder();
        View tab = scannerTab(order);
        ((EditText) tab.findViewById(R.id.upcET)).setText("04900000044\n0999\n");
        serveFirst("orders-long");
        tab.findViewById(R.id.reviewButton).performClick();
        OrdScanerReviewActivity review = FromStart.next(order);
        ListView list = review.findViewById(R.id.list);
        // A reply of ten rows makes the list longer than the screen, so rows get recycled as it
        // scrolls.
        StandIn.until(() -> list.getAdapter().getCount() == 10 && !progressShowing(review));
        View red = row(list, "0999");
        assertEquals(Color.RED, ((ColorDrawable) red.findViewById(R.id.column_one).getBackground()).getColor());

        // scrolled off the top, the row comes back at the bottom for a payee item
        list.scrollListBy(red.getBottom() + 1);
        // Waiting until the same view is bound to a position after 1 shows that it was reused.
        StandIn.until(() -> list.getPositionForView(red) > 1);
        TextView upc = red.findViewById(R.id.column_one);
        assertTrue(upc.getText().toString(), upc.getText().toString().startsWith("071"));
        // Now bound to a payee item starting with 071, the cell must be transparent again.
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) upc.getBackground()).getColor());
    }

    @Test
    public void scannerReviewWithNoItemsKeepsEachPayeeRowOnItsOwnQuantity() throws Exception {
        OrderActivity order = newOrder();
        View tab = scannerTab(order);
        ((EditText) tab.findViewById(R.id.upcET)).setText("0999\n");
        serveFirst("orders-empty");
        tab.findViewById(R.id.reviewButton).performClick();
        OrdScanerReviewActivity review = FromStart.next(order);
        ListView list = review.findViewById(R.id.list);
        StandIn.until(() -> list.getChildCount() == 3 && !progressShowing(review));
        assertEquals("No Items.", ((TextView) list.getChildAt(0).findViewById(R.id.error)).getText().toString());
        // With no items for a new order, the list is the "No Items." row plus two payee items, and
        // save is hidden.
        assertEquals(View.GONE, review.findViewById(R.id.saveButton).getVisibility());
        assertEquals("3", qty(list, "07100000001"));
        // A payee item with no quantity shows an empty field.
        assertEquals("", qty(list, "07100000002"));

        row(list, "07100000001").findViewById(R.id.addIV).performClick();
        StandIn.sent("ChangeOrderMultiItemQty");
        StandIn.until(() -> !progressShowing(review));
        // Plus raises 07100000001 from 3 to 4 and leaves the other payee row empty.
        assertEquals("4", qty(list, "07100000001"));
        assertEquals("", qty(list, "07100000002"));
        String log = StandIn.log();
        // The new order posts with OrderID=-1 and the single UPC, without its newline.
        assertTrue(log, log.contains("POST /store/PostOrderItems {SToken=example-token, OrderID=-1, UPC=0999}"));
        assertTrue(log, log.contains("POST /store/ChangeOrderMultiItemQty {SToken=example-token, OrderID=-1, ID=0, Qty=4, ItemKey=601}"));
    }

    @Test
    public void aFailedSaveShowsTheMessageAndKeepsTheReview() throws Exception {
        OrderActivity order = existingOrder();
        View tab = scannerTab(order);
        ((EditText) tab.findViewById(R.id.upcET)).setText("04900000044\n");
        serveFirst("orders-failed");
        tab.findViewById(R.id.reviewButton).performClick();
        OrdScanerReviewActivity review = FromStart.next(order);
        ListView list = review.findViewById(R.id.list);
        StandIn.until(() -> list.getChildCount() == 4 && !progressShowing(review));
        review.findViewById(R.id.saveButton).performClick();
        alerted("Order is locked");
        StandIn.until(() -> !progressShowing(review));
        // A failed save shows its alert, and the screen does not finish.
        assertFalse(review.isFinishing());
    }

    @Test
    public void frontListTellsOfNoOrdersAndOfAFailedReply() throws Exception {
        StandIn.use("orders");
        DashboardActivity dashboard = FromStart.dashboard(0);
        serveFirst("orders-empty");
        FromStart.tile(dashboard, "Order");
        // An empty reply to the front list gives the no-data alert.
        StandIn.until(() -> alert().equals("No data found to show."));
        closeAlerts();

        serveFirst("orders-failed");
        OrderFrontActivity front = FromStart.tile(dashboard, "Order");
        StandIn.until(() -> alert().equals("Please check your internet connectivity."));
        // A failed reply gives the connectivity alert and leaves the front list's adapter empty.
        assertEquals(0, ((ListView) front.findViewById(R.id.listView)).getAdapter().getCount());
    }
}
