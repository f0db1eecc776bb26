/*
 * Drives the Item screen in a Robolectric run against canned replies that StandIn.use picks by
 * name. Opening the screen fetches GetItemLookupLists to fill seven spinners. Typing a UPC and
 * moving focus away fetches the item and fills the form. Save and print-and-save send saveitem
 * with every form field and then clear the form. The tests also cover the order of field
 * validation, the repeat-previous-values toggle, and how failed replies are shown.
 */
package com.norbelor.second;

import static com.norbelor.second.FromStart.allowCamera;
import static com.norbelor.second.FromStart.scan;
import static com.norbelor.second.FromStart.selected;
import static com.norbelor.second.FromStart.text;
import static com.norbelor.second.StandIn.serveFirst;
import static com.norbelor.second.signin.Alerts.alert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ItemActivityTest {

    /** Opens the Item tile and waits for the lookup lists. */
    private static ItemActivity openItem() throws Exception {
        // The tax spinner gets its adapter only when the lookup lists reply arrives, so waiting on
        // it means every spinner is filled.
        ItemActivity item = FromStart.tile(FromStart.dashboard(0), "Item");
        Spinner departments = item.findViewById(R.id.taxSpinner);
        StandIn.until(() -> departments.getAdapter() != null);
        return item;
    }

    /** Types a UPC and moves on to the description, which starts the lookup. */
    private static void typeUpc(ItemActivity item, String upc) throws Exception {
        EditText upcET = item.findViewById(R.id.upcTV);
        upcET.requestFocus();
        upcET.setText(upc);
        // Moving focus off the UPC field is what starts the lookup. StandIn.sent matches only the
        // start of the request, so other parameters may follow.
        item.findViewById(R.id.descTV).requestFocus();
        StandIn.sent("getitembyupc {UPC=" + upc);
        StandIn.until(() -> text(item, R.id.descTV).length() > 0);
    }

    @Test
    public void aTypedUpcFillsTheFormFromTheListsAndSaves() throws Exception {
        StandIn.use("items");
        ItemActivity item = openItem();
        assertTrue(StandIn.log().contains("POST /store/GetItemLookupLists {SToken=example-token}"));
        // With the "items" data, each of these seven spinners holds two entries.
        int[] spinners = {R.id.taxSpinner, R.id.groupSpinner, R.id.catSpinner, R.id.itemTaxRateSpinner,
                R.id.linkedItemSpinner, R.id.itemSizeSpinner, R.id.ageSpinner};
        for (int id : spinners)
            assertEquals(2, ((Spinner) item.findViewById(id)).getAdapter().getCount());

        typeUpc(item, "01234567890");

        assertTrue(StandIn.log().contains("getitembyupc {UPC=01234567890, SToken=example-token, IsInv=true}"));
        assertEquals("Corn Chips", text(item, R.id.descTV));
        assertEquals("12", text(item, R.id.currQtyTV));
        assertEquals("2.0", text(item, R.id.unitCostTV));
        // The numbers fit unit cost = (case cost − case discount) / units per case and margin =
        // (retail − unit cost) / retail. For example, (24 − 4) / 10 = 2.0 and (3 − 2) / 3 =
        // 33.33%.
        assertEquals("33.33", text(item, R.id.marginTV));
        assertEquals("Tobacco", selected(item, R.id.taxSpinner));
        assertEquals("Full 8%", selected(item, R.id.itemTaxRateSpinner));
        assertEquals("Snacks", selected(item, R.id.groupSpinner));
        assertEquals("Candy", selected(item, R.id.catSpinner));
        assertEquals("Deposit", selected(item, R.id.linkedItemSpinner));
        assertEquals("Pack", selected(item, R.id.itemSizeSpinner));
        assertEquals("21+", selected(item, R.id.ageSpinner));
        assertEquals("205", text(item, R.id.nascCodeET));

        ((EditText) item.findViewById(R.id.caseCostTV)).setText("34");
        // With case cost 34, the unit cost is (34 − 4) / 10 = 3.0, which equals the retail of 3,
        // so the margin is 0.00.
        assertEquals("3.0", text(item, R.id.unitCostTV));
        assertEquals("0.00", text(item, R.id.marginTV));
        ((EditText) item.findViewById(R.id.caseDiscTV)).setText("");
        // An empty discount counts as zero: 34 / 10 = 3.4, and (3 − 3.4) / 3 gives −13.33%. Both
        // values are recomputed as the fields change, with no save needed.
        assertEquals("3.4", text(item, R.id.unitCostTV));
        assertEquals("-13.33", text(item, R.id.marginTV));
        ((EditText) item.findViewById(R.id.caseDiscTV)).setText("4");
        // Two taps make CurrQty=2 in the request, although the form showed 12 before.
        item.findViewById(R.id.addIV).performClick();
        item.findViewById(R.id.addIV).performClick();
        item.findViewById(R.id.saveButton).performClick();
        StandIn.until(() -> text(item, R.id.upcTV).isEmpty());

        assertTrue(StandIn.log().contains("POST /store/saveitem {SToken=example-token, ItemKey=901, UPC=01234567890,"
                + " CurrQty=2, CaseDiscount=4, Desc=Corn Chips, UnitsPerCase=10, UnitRetail=3, CaseCost=34, NacsCode=205,"
                + " ScaleTypeID=1, ItemWeight=, WeightTypeID=, MinInv=-1, MaxInv=40, IsFoodStamp=false, LinkedItem=51,"
                + " EnumSizeID=3, TaxDepart=2, ProductGroup=31, TaxRateID=8, ProductCategory=42, MinAge=21}"));
        // A plain save leaves IsPrint out entirely, while print-and-save sends IsPrint=true.
        assertFalse(StandIn.log().contains("IsPrint"));
        assertEquals("Item saved", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(item, R.id.descTV));
        assertEquals("", text(item, R.id.caseCostTV));
        // After a save, the form clears and the tax spinner returns to "Grocery".
        assertEquals("Grocery", selected(item, R.id.taxSpinner));
    }

    @Test
    public void aScannedUpcIsLookedUpAndSaveAndPrintAsksForPrint() throws Exception {
        StandIn.use("items");
        allowCamera();
        ItemActivity item = openItem();

        item.findViewById(R.id.scanIV).performClick();
        // allowCamera has to come before the scan tap so the scanner can open. The scanned code
        // then goes through the same lookup as a typed one.
        scan(item, "01234567890");
        StandIn.until(() -> text(item, R.id.descTV).length() > 0);
        assertEquals("Corn Chips", text(item, R.id.descTV));
        item.findViewById(R.id.printAndSaveButton).performClick();
        StandIn.until(() -> text(item, R.id.upcTV).isEmpty());

        assertTrue(StandIn.log().contains("getitembyupc {UPC=01234567890, SToken=example-token, IsInv=true}"));
        assertTrue(StandIn.log().contains("WeightTypeID=, IsPrint=true, MinInv=-1"));
    }

    @Test
    public void repeatPreviousValuesKeepsPricingAndDepartmentForTheNextItem() throws Exception {
        StandIn.use("items");
        ItemActivity item = openItem();
        typeUpc(item, "01234567890");
        // The toggle marks itself selected, and the next save then keeps case cost and tax
        // department in place of a full clear.
        item.findViewById(R.id.repeatPreviousValues).performClick();
        assertTrue(item.findViewById(R.id.repeatPreviousValues).isSelected());
        item.findViewById(R.id.saveButton).performClick();
        StandIn.until(() -> text(item, R.id.upcTV).isEmpty());
        assertEquals("24", text(item, R.id.caseCostTV));
        assertEquals("Tobacco", selected(item, R.id.taxSpinner));

        // The cola data comes first, so the second lookup returns a different item.
        serveFirst("items-cola");
        typeUpc(item, "09876543210");

        assertEquals("Cola", text(item, R.id.descTV));
        // The form has fields the cola reply leaves empty, such as current quantity and linked
        // item. Pricing, units per case, department and category carry over from the previous
        // item.
        assertEquals("", text(item, R.id.currQtyTV));
        assertEquals("", selected(item, R.id.linkedItemSpinner));
        assertEquals("24", text(item, R.id.caseCostTV));
        assertEquals("10", text(item, R.id.unitPerCaseTV));
        assertEquals("Tobacco", selected(item, R.id.taxSpinner));
        assertEquals("Candy", selected(item, R.id.catSpinner));

        item.findViewById(R.id.repeatPreviousValues).performClick();
        assertFalse(item.findViewById(R.id.repeatPreviousValues).isSelected());
    }

    @Test
    public void saveChecksTheFieldsInOrderAndSendsNothingUntilTheyHold() throws Exception {
        StandIn.use("items");
        ItemActivity item = openItem();
        ((Spinner) item.findViewById(R.id.itemSaleTypeSpinner)).setSelection(2);
        // Entry 0 means nothing is filled in the first round. Each later round fills one more
        // field with "1" and expects the next alert, which pins down the order in which save
        // checks the fields.
        int[] filled = {0, R.id.upcTV, R.id.descTV, R.id.unitPerCaseTV, R.id.unitRetailTV, R.id.itemWeightET};
        String[] alerts = {"Please enter valid UPC", "Please enter valid Desc", "Please enter valid Units/Case",
                "Please enter valid Units Retail", "Please enter valid Item Weight", "Please select a valid Item Weight Type"};
        for (int i = 0; i < filled.length; i++) {
            if (filled[i] != 0)
                ((EditText) item.findViewById(filled[i])).setText("1");
            item.findViewById(R.id.saveButton).performClick();
            assertEquals(alerts[i], alert());
        }
        assertFalse(StandIn.log().contains("saveitem"));

        ((Spinner) item.findViewById(R.id.itemWeightTypeSpinner)).setSelection(1);
        item.findViewById(R.id.saveButton).performClick();
        StandIn.sent("saveitem");
        assertTrue(StandIn.log().contains("ScaleTypeID=2, ItemWeight=1, WeightTypeID=1,"));
        StandIn.settled();
    }

    @Test
    public void aFailedSaveShowsTheServerMessageAndKeepsTheForm() throws Exception {
        StandIn.use("items");
        ItemActivity item = openItem();
        typeUpc(item, "01234567890");
        serveFirst("items-failed");

        item.findViewById(R.id.saveButton).performClick();
        // A refused save shows the server's message as an alert and keeps every field.
        StandIn.until(() -> "UPC is in use".equals(alert()));

        assertEquals("Corn Chips", text(item, R.id.descTV));
        assertEquals("24", text(item, R.id.caseCostTV));
    }

    @Test
    public void aFailedListsReplyShowsAnErrorAndLeavesTheSpinnersEmpty() throws Exception {
        StandIn.use("items-nolists");
        ItemActivity item = FromStart.tile(FromStart.dashboard(0), "Item");
        StandIn.until(() -> "Some error occurred, please try again.".equals(alert()));

        // With no lists in the reply, an alert appears and the spinners are left with no adapter.
        assertEquals(null, ((Spinner) item.findViewById(R.id.taxSpinner)).getAdapter());
    }
}
