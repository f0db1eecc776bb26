/*
 * Robolectric tests of the purchases flow: a store's Purchase tile, the paged list of purchases,
 * the item-wise and multi-item entry tabs, the review screens and the line editor. Replies are
 * awaited with StandIn.until until views and spinner adapters fill. Each test then matches exact
 * request strings against StandIn's log. A new purchase is saved with SaveNewPurchase before its
 * first item is posted, and that save's reply supplies the RowId used afterwards. An existing
 * purchase posts items straight under its own RowId.
 */
package com.norbelor.second.purchases;

import static com.norbelor.second.FromStart.allowCamera;
import static com.norbelor.second.FromStart.scan;
import static com.norbelor.second.FromStart.selected;
import static com.norbelor.second.FromStart.text;
import static com.norbelor.second.StandIn.serveFirst;
import static com.norbelor.second.signin.Alerts.alert;
import static com.norbelor.second.signin.Alerts.dialog;
import static com.norbelor.second.signin.Alerts.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.norbelor.second.CreateAndUploadDocActivity;
import com.norbelor.second.FromStart;
import com.norbelor.second.PurItemReviewActivity;
import com.norbelor.second.PurMultiReviewActivity;
import com.norbelor.second.PurReviewEditActivity;
import com.norbelor.second.PurchaseActivity;
import com.norbelor.second.PurchaseDocsActivity;
import com.norbelor.second.PurchaseOldActivity;
import com.norbelor.second.R;
import com.norbelor.second.StandIn;
import com.norbelor.second.fragments.FragmentPurchaseItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {

    /** Opens the Purchase tile of the store at `row` and waits for the un-retailed list. */
    private static PurchaseActivity openPurchases(int row) throws Exception {
        // FromStart.tile opens the tile named Purchase on the dashboard of the store at row.
        // Waiting for a first child means page 1 is on screen, so callers can tap rows right away.
        PurchaseActivity purchases = FromStart.tile(FromStart.dashboard(row), "Purchase");
        ListView list = purchases.findViewById(R.id.listView);
        StandIn.until(() -> list.getChildCount() > 0);
        return purchases;
    }

    /** Waits until the Item-wise tab has its payees, summary and departments. */
    private static FragmentPurchaseItem itemTab(PurchaseOldActivity purchase) throws Exception {
        // fragItem is static and can still point at a fragment from an earlier screen, so the wait
        // also requires that its activity is this one. The other three checks cover payees, the
        // scanned summary and departments.
        StandIn.until(() -> FragmentPurchaseItem.fragItem.getActivity() == purchase
                && FragmentPurchaseItem.fragItem.payeeSpinner.getAdapter() != null
                && FragmentPurchaseItem.fragItem.scannedTV.getText().length() > 0
                && FragmentPurchaseItem.fragItem.departmentSpinner.getAdapter().getCount() > 0);
        return FragmentPurchaseItem.fragItem;
    }

    /**
     * The click starts the entry screen, and FromStart.next returns it as a PurchaseOldActivity. A
     * screen opened this way carries no extras.
     */
    private static PurchaseOldActivity addNew(PurchaseActivity purchases) throws Exception {
        purchases.findViewById(R.id.addNewPurchases).performClick();
        return FromStart.next(purchases);
    }

    /** Taps the row of the list whose first column shows the text. */
    private static void tapRow(Activity activity, String text) throws Exception {
        // Only rows already laid out as children are searched. The click goes to the otherLL view
        // inside the matching row. If no row matches, an AssertionError names the missing text.
        ListView list = activity.findViewById(R.id.listView);
        for (int i = 0; i < list.getChildCount(); i++)
            if (text(list.getChildAt(i), R.id.column_four).equals(text)) {
                list.getChildAt(i).findViewById(R.id.otherLL).performClick();
                return;
            }
        throw new AssertionError("no row " + text);
    }

    /**
     * Chooses the check type and the bank at `bank` once the banks have come (without animation, as
     * Robolectric's setSelection(int) would tell the listener twice).
     */
    private static void payByCheck(Activity activity, int bank, String checkNo) throws Exception {
        ((Spinner) activity.findViewById(R.id.typeSpinner)).setSelection(2, false);
        // Choosing type index 2 is what brings the bank spinner to life. Waiting for exactly two
        // banks keeps setSelection(bank) from landing on an empty or half-filled adapter.
        Spinner banks = activity.findViewById(R.id.bankSpinner);
        StandIn.until(() -> banks.getAdapter() != null && banks.getAdapter().getCount() == 2);
        banks.setSelection(bank);
        ((EditText) activity.findViewById(R.id.checkNumET)).setText(checkNo);
    }

    /** Types a UPC in the Item-wise tab and moves on, which looks it up. */
    private static void typeUpc(FragmentPurchaseItem item, String upc) throws Exception {
        // The lookup runs on the focus change from upcET to descET, so the text must be set before
        // focus moves. The wait ends once the getitembyupc reply has filled the description.
        item.upcET.requestFocus();
        item.upcET.setText(upc);
        item.descET.requestFocus();
        StandIn.until(() -> item.descET.getText().length() > 0);
    }

    /** The list rows' texts, one string a row. */
    private static String rows(Activity activity) throws Exception {
        ListView list = activity.findViewById(R.id.list);
        // The wait holds until every adapter item has a child view, so the loop reads every line
        // and not only those laid out so far.
        StandIn.until(() -> list.getChildCount() == list.getAdapter().getCount());
        StringBuilder rows = new StringBuilder();
        // Each line joins UPC, description, qty and extended case cost with " | " and ends with a
        // newline, so a whole list compares as one string.
        for (int i = 0; i < list.getChildCount(); i++)
            rows.append(text(list.getChildAt(i), R.id.upcTV)).append(" | ").append(text(list.getChildAt(i), R.id.descTV))
                    .append(" | ").append(text(list.getChildAt(i), R.id.qtyTV)).append(" | ")
                    .append(text(list.getChildAt(i), R.id.extdCaseCostTV)).append("\n");
        return rows.toString();
    }

    /**
     * The edit icon of the child at row starts PurReviewEditActivity for that line; editor() then
     * picks it up.
     */
    private static void editRow(Activity activity, int row) {
        ((ListView) activity.findViewById(R.id.list)).getChildAt(row).findViewById(R.id.editIV).performClick();
    }

    /** Opens the line editor that `review` started, with its departments loaded. */
    private static PurReviewEditActivity editor(Activity review) throws Exception {
        PurReviewEditActivity edit = FromStart.next(review);
        Spinner departments = edit.findViewById(R.id.departmentSpinner);
        // Returning only once the department spinner has an adapter lets callers read its
        // selection and press buttons at once.
        StandIn.until(() -> departments.getAdapter() != null);
        return edit;
    }

    private static String today() {
        // Month and day are zero-padded here, the form SaveNewPurchase sends as its Date.
        return new SimpleDateFormat("MM/dd/yyyy").format(new Date());
    }

    private static void assertSent(String request) throws Exception {
        // The whole log is the failure message, so a mismatch prints every request. The check is a
        // substring match, so two requests joined by a newline can be asserted in order.
        assertTrue(StandIn.log(), StandIn.log().contains(request));
    }

    @Test
    public void theTileListsUnretailedPagesAndPurchasesAndOpensThem() throws Exception {
        StandIn.use("purchases");
        PurchaseActivity purchases = openPurchases(0);
        // The list asks for page 1 with 10 rows per page.
        assertSent("POST /Store/GetUnRetailPurchases {SToken=example-token, Page=1, Count=10}");
        assertEquals("Acme Foods", text(((ListView) purchases.findViewById(R.id.listView)).getChildAt(0), R.id.column_four));
        assertEquals("Dec 2", text(((ListView) purchases.findViewById(R.id.listView)).getChildAt(1), R.id.column_five));
        // The page cells sit in the first child of horizontalView. Two cells, with the first one
        // selected, show two pages with page 1 current.
        ViewGroup pages = (ViewGroup) ((ViewGroup) purchases.findViewById(R.id.horizontalView)).getChildAt(0);
        assertEquals(2, pages.getChildCount());
        assertTrue(pages.getChildAt(0).isSelected());

        pages.getChildAt(1).performClick();
        // Clicking cell 1 must send the page-2 request. until with an always-true condition then
        // gives the reply its turn before the cells are checked.
        StandIn.sent("Page=2, Count=10");
        StandIn.until(() -> true);
        assertEquals(2, pages.getChildCount());
        assertTrue(pages.getChildAt(1).isSelected());
        assertFalse(pages.getChildAt(0).isSelected());

        tapRow(purchases, "Best Dairy");
        PurchaseOldActivity existing = FromStart.next(purchases);
        FragmentPurchaseItem item = itemTab(existing);
        // The bank is chosen only after the detail reply and the bank list have both come in, so
        // the wait covers both before selections are read.
        StandIn.until(() -> item.bankSpinner.getAdapter() != null && item.bankSpinner.getSelectedItemPosition() == 1);
        // Opening a row sends that purchase's TxnType, RowId, PayeeId and Date as its keys. The
        // same four keys recur in the item, change and delete requests of the other tests.
        assertSent("POST /store/GetExistingPurchaseDetailItemsAndSummary {SToken=example-token,"
                + " TxnType=1, RowId=502, PayeeId=8, Date=12/02/2026}");
        assertEquals("Best Dairy", selected(existing, R.id.payeeSpinner));
        assertEquals("Check", selected(existing, R.id.typeSpinner));
        assertEquals("City Bank", selected(existing, R.id.bankSpinner));
        assertEquals("1042", text(existing, R.id.checkNumET));
        // An existing purchase's payee cannot be changed.
        assertFalse(item.payeeSpinner.isEnabled());
        // Summary views put the value and its label on two lines.
        assertEquals("1\nScanned", text(existing, R.id.scannedTV));
        assertEquals("$40.00\nTotal Cost", text(existing, R.id.totalCostTV));

        // back on the list, page 1 is loaded again and only its cell is selected
        existing.onBackPressed();
        // The list screen is paused and resumed by hand, which triggers a reload. The page-1 count
        // of 2 counts the first load and this one, and only cell 0 ends up selected.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(purchases);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(purchases);
        StandIn.until(() -> pages.getChildAt(0).isSelected());
        assertEquals(2, StandIn.requests("Page=1, Count=10"));
        assertEquals(2, pages.getChildCount());
        assertFalse(pages.getChildAt(1).isSelected());

        FragmentTabHost tabs = purchases.findViewById(android.R.id.tabhost);
        // Tab 1 is the last-purchases list, which sends GetLastPurchases and replaces listView.
        // The wait checks the new list's first row so it is not confused with the old one.
        tabs.setCurrentTab(1);
        StandIn.sent("POST /Store/GetLastPurchases {SToken=example-token}");
        StandIn.until(() -> {
            ListView list = purchases.findViewById(R.id.listView);
            return list != null && list.getChildCount() > 0 && text(list.getChildAt(0), R.id.column_four).equals("Best Dairy");
        });
        // The bottomRL view is hidden on this tab.
        assertEquals(View.GONE, purchases.findViewById(R.id.bottomRL).getVisibility());
        tapRow(purchases, "Acme Foods");
        // A row of this tab starts a screen with the row as JSON in the JsonObject extra. Acme
        // Foods has RowId 402 here, while its un-retailed entry has 501.
        assertEquals("402", new JSONObject(started(purchases).getStringExtra("JsonObject")).getString("RowId"));

        PurchaseOldActivity fresh = addNew(purchases);
        assertNull(fresh.getIntent().getExtras());
        // A screen opened with no extras is in new-purchase mode, which makes its first Add save
        // the purchase header before posting the item.
        assertTrue(fresh.isNewPurchaseItem);
        StandIn.settled();
    }

    @Test
    public void aListReplyWithoutItemsShowsAnErrorAndAnEmptyOneSaysSo() throws Exception {
        StandIn.use("purchases");
        // serveFirst puts purchases-failed ahead of the normal replies. The list reply fails and
        // shows the connectivity alert, and the last-purchases tab then answers with no rows.
        serveFirst("purchases-failed");
        PurchaseActivity purchases = FromStart.tile(FromStart.dashboard(0), "Purchase");
        assertEquals("Please check your internet connectivity.", alert());
        ((FragmentTabHost) purchases.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        assertEquals("No data found to show.", alert());
    }

    @Test
    public void aNewItemWisePurchaseIsSavedFirstThenEachItemAndReviewed() throws Exception {
        StandIn.use("purchases");
        PurchaseOldActivity purchase = addNew(openPurchases(1));
        FragmentPurchaseItem item = itemTab(purchase);
        // The new purchase of store row 1 opens with a summary of 2 scanned lines, 3 units and
        // $44.00.
        assertEquals("2\nScanned", text(purchase, R.id.scannedTV));
        assertEquals("3\nQty", text(purchase, R.id.qtyTV));
        assertEquals("$44.00\nTotal Cost", text(purchase, R.id.totalCostTV));
        item.payeeSpinner.setSelection(1);
        // Payee 1 and bank 1 come out as Payee=8 and Bank=4 in SaveNewPurchase, and Check=1043 is
        // the typed check number.
        payByCheck(purchase, 1, "1043");
        assertEquals(View.VISIBLE, purchase.findViewById(R.id.optionalBank).getVisibility());

        typeUpc(item, "01234567890");
        assertSent("POST /store/getitembyupc {UPC=01234567890, SToken=example-token, IsInv=false}");
        assertEquals("Corn Chips", item.descET.getText().toString());
        assertEquals("Grocery", selected(purchase, R.id.departmentSpinner));
        assertSent("POST /store/gettaxdepts {SToken=example-token}");
        // The figures fit qty × (case cost − case discount): 1 × (24 − 4) = 20.00, and after addIV
        // raises qty to 2, 40.00. The margin fits (unit retail − cost per unit) / unit retail = (3
        // − 20/10) / 3 = 33.33%.
        assertEquals("20.00", item.extdCaseCostTV.getText().toString());
        assertEquals("33.33", item.marginTV.getText().toString());
        purchase.findViewById(R.id.addIV).performClick();
        assertEquals("40.00", item.extdCaseCostTV.getText().toString());

        // Add on a new purchase sends SaveNewPurchase first and then posts the item under RowId
        // 601 from that save. The cleared UPC shows the post has been handled.
        item.addButton.performClick();
        StandIn.sent("PostExistingPurchaseNewItemV2");
        StandIn.until(() -> item.upcET.getText().length() == 0);
        assertSent("POST /store/SaveNewPurchase {SToken=example-token, TranType=22, Payee=8,"
                + " Date=" + today() + ", Check=1043, Bank=4}\nPOST /store/PostExistingPurchaseNewItemV2 {SToken=example-token,"
                + " ItemKey=901, UPC=01234567890, Desc=Corn Chips, QTY=2, TaxDepart=2, UnitsPerCase=10, CaseDiscount=4,"
                + " CaseCost=24, UnitRetail=3, TxnType=22, RowId=601, PayeeId=8, Date=12/17/2026}");
        // The summary gains one line, 2 units and $40.00: $44.00 + $40.00 = $84.00.
        assertEquals("3\nScanned", text(purchase, R.id.scannedTV));
        assertEquals("5\nQty", text(purchase, R.id.qtyTV));
        assertEquals("$84.00\nTotal Cost", text(purchase, R.id.totalCostTV));
        // After the first post, qty resets to 1, payee and type lock, and isNewPurchaseItem is
        // false, so later Adds skip SaveNewPurchase.
        assertEquals("1", item.qtyET.getText().toString());
        assertFalse(item.payeeSpinner.isEnabled());
        assertFalse(item.typeSpinner.isEnabled());
        assertFalse(purchase.isNewPurchaseItem);

        item.reviewButton.performClick();
        PurItemReviewActivity review = FromStart.next(purchase);
        // The review fetches the purchase by the keys from the save. The wait for 40.00 in the
        // note marks that reply as shown.
        StandIn.until(() -> text(review, R.id.noteTV).contains("40.00"));
        assertSent("POST /store/GetExistingPurchaseDetailItemsAndSummary {SToken=example-token,"
                + " TxnType=22, RowId=601, PayeeId=8, Date=12/17/2026}");
        assertEquals("UPC: 01234567890 | Desc: Corn Chips | Qty: 2 | Extd Case Cost: 40.00\n", rows(review));
        assertEquals("Total Extd Case Cost: 40.00", text(review, R.id.noteTV));
    }

    @Test
    public void aScannedItemGoesStraightIntoAnExistingPurchaseAndARefusedOneStaysWithTheReason() throws Exception {
        StandIn.use("purchases");
        allowCamera();
        PurchaseActivity purchases = openPurchases(0);
        tapRow(purchases, "Acme Foods");
        PurchaseOldActivity purchase = FromStart.next(purchases);
        FragmentPurchaseItem item = itemTab(purchase);
        // Acme Foods is paid in cash, so its item post has no Check or Bank fields.
        assertEquals("Cash", selected(purchase, R.id.typeSpinner));
        purchase.findViewById(R.id.scanIV).performClick();
        // The scanned code goes into the UPC field and is looked up like a typed one. The wait for
        // the description covers the getitembyupc reply.
        scan(purchase, "01234567890");
        StandIn.until(() -> item.descET.getText().length() > 0);
        item.addButton.performClick();
        StandIn.until(() -> item.upcET.getText().length() == 0);
        assertSent("POST /store/getitembyupc {UPC=01234567890, SToken=example-token, IsInv=false}\n"
                + "POST /store/PostExistingPurchaseNewItemV2 {SToken=example-token, ItemKey=901, UPC=01234567890,"
                + " Desc=Corn Chips, QTY=1, TaxDepart=2, UnitsPerCase=10, CaseDiscount=4, CaseCost=24, UnitRetail=3,"
                + " TxnType=19, RowId=501, PayeeId=7, Date=12/01/2026}");
        // An existing purchase posts straight under RowId 501 with TxnType 19; no header is saved.
        assertFalse(StandIn.log().contains("SaveNewPurchase"));
        assertEquals("$84.00\nTotal Cost", text(purchase, R.id.totalCostTV));

        // With the failing set first, the post is refused with its reason. The UPC and description
        // stay filled and the total stays $84.00.
        serveFirst("purchases-failed");
        typeUpc(item, "01234567890");
        item.addButton.performClick();
        assertEquals("Purchase is already posted", alert());
        assertEquals("01234567890", item.upcET.getText().toString());
        assertEquals("Corn Chips", item.descET.getText().toString());
        assertEquals("$84.00\nTotal Cost", text(purchase, R.id.totalCostTV));
    }

    @Test
    public void addChecksTheFieldsInOrderAndAFailedSaveSaysWhy() throws Exception {
        StandIn.use("purchases");
        PurchaseActivity purchases = openPurchases(0);
        serveFirst("purchases-failed");
        PurchaseOldActivity purchase = addNew(purchases);
        FragmentPurchaseItem item = itemTab(purchase);
        // Qty 0 is typed so the qty check still fails once the field has text.
        item.qtyET.setText("0");
        // Each pass fills one more field with 1 before clicking Add. The first pass fills nothing
        // and gets the UPC alert; the last fills unit retail and gets the department alert. So the
        // fields are checked in this order, and each click stops at the first that fails.
        EditText[] filled = {null, item.upcET, item.qtyET, item.unitPerCaseET, item.caseCostET, item.caseDiscountET, item.unitRetailET};
        String[] alerts = {"Please enter valid UPC", "Please enter valid Qty", "Please enter valid Units/Case",
                "Please enter valid Case Cost", "Please enter valid Case Discount", "Please enter valid Units Retail",
                "Please select department"};
        for (int i = 0; i < alerts.length; i++) {
            if (filled[i] != null)
                filled[i].setText("1");
            item.addButton.performClick();
            assertEquals(alerts[i], alert());
        }
        assertFalse(StandIn.log().contains("SaveNewPurchase"));

        // With a department the fields pass, and the failing set refuses SaveNewPurchase as on
        // hold. No item is posted, and the screen stays in new-purchase mode with the payee still
        // editable.
        item.departmentSpinner.setSelection(1);
        item.addButton.performClick();
        assertEquals("Payee is on hold", alert());
        assertSent("POST /store/SaveNewPurchase {SToken=example-token, TranType=19, Payee=7, Date=" + today() + "}");
        assertFalse(StandIn.log().contains("PurchaseNewItem"));
        assertTrue(purchase.isNewPurchaseItem);
        assertTrue(item.payeeSpinner.isEnabled());
    }

    @Test
    public void anExistingLineIsChangedAndTheReviewOpensTheDocumentScreens() throws Exception {
        StandIn.use("purchases");
        PurchaseActivity purchases = openPurchases(0);
        tapRow(purchases, "Acme Foods");
        PurchaseOldActivity purchase = FromStart.next(purchases);
        itemTab(purchase).reviewButton.performClick();
        PurItemReviewActivity review = FromStart.next(purchase);
        StandIn.until(() -> ((ListView) review.findViewById(R.id.list)).getAdapter().getCount() == 1);
        // The review of a saved purchase labels its save button Scan & Upload.
        assertEquals("Scan & Upload", text(review, R.id.saveButton));

        editRow(review, 0);
        PurReviewEditActivity edit = editor(review);
        assertEquals("UPC: 01234567890", text(edit, R.id.upcTV));
        assertEquals("Grocery", selected(edit, R.id.departmentSpinner));
        assertEquals("40.00", text(edit, R.id.extdCaseCostTV));
        // addIV raises qty from 2 to 3: 3 × (24 − 4) = 60.00.
        edit.findViewById(R.id.addIV).performClick();
        assertEquals("60.00", text(edit, R.id.extdCaseCostTV));
        ((EditText) edit.findViewById(R.id.caseCostET)).setText("");
        edit.findViewById(R.id.saveButton).performClick();
        assertEquals("Please enter valid Case Cost", alert());
        ((EditText) edit.findViewById(R.id.caseCostET)).setText("24");
        edit.findViewById(R.id.saveButton).performClick();
        StandIn.until(edit::isFinishing);
        assertSent("POST /store/ChangeExistingPurchaseItemQtyV2 {SToken=example-token, ID=81, value=3,"
                + " isTBX=true, ItemDesc=Corn Chips, CaseCost=24, UnitRetail=3.00, CaseDiscount=4, UnitsPerCase=10,"
                + " TaxDepart=2, TxnType=19, RowId=501, PayeeId=7, Date=12/01/2026}");
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertEquals("Success", ShadowToast.getTextOfLatestToast());

        editRow(review, 0);
        // Reopening the editor and pressing its cancel button deletes the line with
        // DeletePurchaseItems under the same keys.
        PurReviewEditActivity delete = editor(review);
        delete.findViewById(R.id.cancelButton).performClick();
        StandIn.until(delete::isFinishing);
        assertSent("POST /store/DeletePurchaseItems {SToken=example-token, ID=81, TxnType=19,"
                + " RowId=501, PayeeId=7, Date=12/01/2026}");

        // Both saveButton and ivDocs pass the RowId 501 as the Purchase extra. closeButton goes
        // back to PurchaseActivity with FLAG_ACTIVITY_CLEAR_TOP, which clears the screens above
        // it.
        review.findViewById(R.id.saveButton).performClick();
        Intent upload = started(review);
        assertEquals(CreateAndUploadDocActivity.class.getName(), upload.getComponent().getClassName());
        assertEquals("501", upload.getStringExtra("Purchase"));
        review.findViewById(R.id.ivDocs).performClick();
        Intent docs = started(review);
        assertEquals(PurchaseDocsActivity.class.getName(), docs.getComponent().getClassName());
        assertEquals("501", docs.getStringExtra("Purchase"));
        review.findViewById(R.id.closeButton).performClick();
        Intent close = started(review);
        assertEquals(PurchaseActivity.class.getName(), close.getComponent().getClassName());
        assertTrue((close.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void theReviewOfANewPurchaseChangesAndDeletesItsPendingLines() throws Exception {
        StandIn.use("purchases");
        PurchaseOldActivity purchase = addNew(openPurchases(0));
        itemTab(purchase).reviewButton.performClick();
        PurItemReviewActivity review = FromStart.next(purchase);
        // The two pending lines total 40.00 + 4.00 = 44.00, the figure the wait looks for in the
        // note.
        StandIn.until(() -> text(review, R.id.noteTV).contains("44.00"));
        assertEquals("UPC: 01234567890 | Desc: Corn Chips | Qty: 2 | Extd Case Cost: 40.00\n"
                + "UPC: 09876543210 | Desc: Lager 6pk | Qty: 1 | Extd Case Cost: 4.00\n", rows(review));

        editRow(review, 1);
        PurReviewEditActivity edit = editor(review);
        assertEquals("Beer", selected(edit, R.id.departmentSpinner));
        ((EditText) edit.findViewById(R.id.descET)).setText("Lager 12pk");
        edit.findViewById(R.id.saveButton).performClick();
        StandIn.until(edit::isFinishing);
        // A line of an unsaved purchase is changed with ChangePurchaseItemQtyV2, by ID alone,
        // without TxnType, RowId, PayeeId or Date.
        assertSent("POST /store/ChangePurchaseItemQtyV2 {SToken=example-token, ID=72, value=1,"
                + " isTBX=true, ItemDesc=Lager 12pk, CaseCost=4.00, UnitRetail=2.00, CaseDiscount=0, UnitsPerCase=4, TaxDepart=1}");

        editRow(review, 1);
        PurReviewEditActivity delete = editor(review);
        delete.findViewById(R.id.cancelButton).performClick();
        // Cancel in the editor deletes a pending line with DeletePurchaseReviewItems, by ID alone.
        StandIn.sent("POST /store/DeletePurchaseReviewItems {SToken=example-token, ID=72}");

        review.findViewById(R.id.saveButton).performClick();
        review.findViewById(R.id.ivDocs).performClick();
        // With no saved purchase, neither saveButton nor ivDocs starts a screen.
        assertNull(started(review));
        StandIn.settled();
    }

    @Test
    public void scannedMultiItemsOfANewPurchaseArePostedAndReviewed() throws Exception {
        StandIn.use("purchases");
        allowCamera();
        PurchaseOldActivity purchase = addNew(openPurchases(0));
        FragmentTabHost tabs = purchase.findViewById(android.R.id.tabhost);
        // Tab 1 is the multi-item tab. The wait covers both its item field and its payee list.
        tabs.setCurrentTab(1);
        StandIn.until(() -> purchase.findViewById(R.id.itemET) != null
                && ((Spinner) purchase.findViewById(R.id.payeeSpinner)).getAdapter() != null);
        // Review with no scanned items sends no SaveNewPurchase.
        purchase.findViewById(R.id.reviewButton).performClick();
        assertFalse(StandIn.log().contains("SaveNewPurchase"));

        payByCheck(purchase, 0, "77");
        EditText items = purchase.findViewById(R.id.itemET);
        items.setText("01234567890");
        purchase.findViewById(R.id.scanIV).performClick();
        // The two scanned codes follow the typed one in itemET, and scanIV1 fills returnItemET.
        // They are sent as UPC joined with ~ and as RUPC once the header has been saved.
        scan(purchase, "05555555555\n06666666666");
        purchase.findViewById(R.id.scanIV1).performClick();
        scan(purchase, "09876543210");
        assertEquals("09876543210\n", text(purchase, R.id.returnItemET));

        purchase.findViewById(R.id.reviewButton).performClick();
        PurMultiReviewActivity review = FromStart.awaitNext(purchase);
        assertSent("POST /store/SaveNewPurchase {SToken=example-token, TranType=1, Payee=7,"
                + " Date=" + today() + ", Check=77, Bank=3}\nPOST /store/PostExistingPurchaseMultiItems {SToken=example-token,"
                + " RUPC=09876543210, UPC=01234567890~05555555555~06666666666, TxnType=22, RowId=601, PayeeId=8,"
                + " Date=12/17/2026}");
        // itemET is cleared after the post. The returned item shows up in the review as qty -1 and
        // -4.00.
        assertEquals("", items.getText().toString());
        assertEquals("UPC: 01234567890 | Desc: Corn Chips | Qty: 2 | Extd Case Cost: 40.00\n"
                + "UPC: 09876543210 | Desc: Lager 6pk | Qty: -1 | Extd Case Cost: -4.00\n", rows(review));
        assertEquals("Scan & Upload", text(review, R.id.saveButton));

        editRow(review, 0);
        // The editor's Intent is peeked before editor() takes it, so its result can be handed back
        // with receiveResult. That hand-back makes the review redraw the first row as qty 3 and
        // 60.00.
        Intent editing = shadowOf(review).peekNextStartedActivity();
        PurReviewEditActivity edit = editor(review);
        edit.findViewById(R.id.addIV).performClick();
        edit.findViewById(R.id.saveButton).performClick();
        StandIn.until(edit::isFinishing);
        assertSent("POST /store/ChangeExistingPurchaseItemQtyV2 {SToken=example-token, ID=91, value=3,");
        shadowOf(review).receiveResult(editing, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertTrue(rows(review).startsWith("UPC: 01234567890 | Desc: Corn Chips | Qty: 3 | Extd Case Cost: 60.00\n"));

        review.findViewById(R.id.saveButton).performClick();
        Intent upload = started(review);
        assertEquals(CreateAndUploadDocActivity.class.getName(), upload.getComponent().getClassName());
        assertEquals("601", upload.getStringExtra("Purchase"));
        review.findViewById(R.id.ivDocs).performClick();
        Intent docs = started(review);
        assertEquals(PurchaseDocsActivity.class.getName(), docs.getComponent().getClassName());
        assertEquals("601", docs.getStringExtra("Purchase"));
    }

    @Test
    public void backFromANewPurchaseWithScannedItemsAsksWhetherToReview() throws Exception {
        StandIn.use("purchases");
        PurchaseActivity purchases = openPurchases(0);
        PurchaseOldActivity purchase = addNew(purchases);
        itemTab(purchase);
        // Back on a new purchase with lines asks whether to save. Yes starts the item review and
        // keeps this screen open; no, pressed on the next back, finishes it.
        purchase.findViewById(R.id.backIV).performClick();
        AlertDialog ask = dialog();
        assertEquals("Scanned item is not saved. Do you want to save?", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandIn.until(() -> true);
        assertEquals(PurItemReviewActivity.class.getName(), started(purchase).getComponent().getClassName());
        assertFalse(purchase.isFinishing());

        purchase.onBackPressed();
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        StandIn.until(() -> true);
        assertTrue(purchase.isFinishing());

        tapRow(purchases, "Acme Foods");
        PurchaseOldActivity existing = FromStart.next(purchases);
        itemTab(existing);
        // Back on an existing purchase finishes it without asking.
        existing.onBackPressed();
        assertTrue(existing.isFinishing());
    }
}
