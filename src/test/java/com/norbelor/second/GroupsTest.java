/*
 * Robolectric tests of the groups screen, whose two tabs list price groups and promo groups, and
 * of the details screen that lists, adds and deletes a group's items. Details are opened by
 * tapping a row. back feeds the details' result to the groups activity so its item counts update.
 * The width and height qualifiers fix the screen size for the layouts.
 */
package com.norbelor.second;

import static com.norbelor.second.FromStart.allowCamera;
import static com.norbelor.second.FromStart.scan;
import static com.norbelor.second.FromStart.text;
import static com.norbelor.second.LotteryTest.list;
import static com.norbelor.second.LotteryTest.shown;
import static com.norbelor.second.signin.Alerts.alert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class GroupsTest {

    /**
     * Logs in with the named reply set and opens the Groups tile of the first store.
     */
    private static GroupsActivity groups(String data) throws Exception {
        StandIn.use(data);
        return FromStart.tile(FromStart.dashboard(0), "Groups");
    }

    /** Taps the group in row `row` and returns its details once its items are listed. */
    private static GroupDetailsActivity open(GroupsActivity groups, int row) throws Exception {
        list(groups).getChildAt(row).performClick();
        GroupDetailsActivity details = FromStart.next(groups);
        shown(details, 2);
        return details;
    }

    /** Goes back from the details and hands their result to the groups list. */
    private static void back(GroupsActivity groups, GroupDetailsActivity details) {
        // Robolectric does not pass results between activities by itself, so the result set by the
        // back tap is handed to the groups activity by hand.
        details.findViewById(R.id.backIV).performClick();
        shadowOf(groups).receiveResult(details.getIntent(), shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
    }

    /**
     * Both tabs ask for 500 groups from page 1. The search ignores case, so "CHIP" keeps "Chips
     * Deal", and cancel restores both rows. A new promo group's name is trimmed before posting,
     * and the group appears first with count 0 while the dialog closes.
     */
    @Test
    public void listsSearchesAndCreatesGroups() throws Exception {
        GroupsActivity groups = groups("groups");
        ListView list = shown(groups, 2);
        assertTrue(StandIn.log().contains("POST /store/GetPriceGroups {SToken=example-token, Count=500, Page=1}"));
        assertEquals("Price Group", text(groups, R.id.column_four));
        assertEquals("Soda 2 for 3", text(list.getChildAt(0), R.id.column_four));
        assertEquals("5", text(list.getChildAt(0), R.id.column_five));

        ((EditText) groups.findViewById(R.id.searchET)).setText("CHIP");
        list = shown(groups, 1);
        assertEquals("Chips Deal", text(list.getChildAt(0), R.id.column_four));
        groups.findViewById(R.id.cancelFilterTV).performClick();
        shown(groups, 2);

        ((TabHost) groups.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        list = shown(groups, 2);
        StandIn.sent("POST /store/GetItemGroups {SToken=example-token, Count=500, Page=1}");
        assertEquals("Candy Promo", text(list.getChildAt(0), R.id.column_four));
        assertEquals("Promo Group", text(groups, R.id.column_four));
        groups.findViewById(R.id.createNewGroupTV).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Create new promo group", ((TextView) dialog.findViewById(R.id.inTV)).getText().toString());
        ((EditText) dialog.findViewById(R.id.inET)).setText(" Gum Promo ");
        dialog.findViewById(R.id.saveBtn).performClick();
        list = shown(groups, 3);
        assertTrue(StandIn.log().contains("POST /store/AddNewItemGroup {SToken=example-token, GrpName=Gum Promo}"));
        assertEquals("Gum Promo", text(list.getChildAt(0), R.id.column_four));
        assertEquals("0", text(list.getChildAt(0), R.id.column_five));
        assertTrue(!dialog.isShowing());
    }

    /**
     * A typed UPC is first looked up with getitembyupc, and the item key from that reply, 502, is
     * then added to group 7. The new row appears at the top, and a scanned code is added the same
     * way. Deleting the top row posts its key, and back shows the group's count as 3.
     */
    @Test
    public void itemWiseTabAddsATypedAndAScannedItemAndDeletesOne() throws Exception {
        GroupsActivity groups = groups("groups");
        shown(groups, 2);
        GroupDetailsActivity details = open(groups, 0);
        assertEquals("Soda 2 for 3", text(details, R.id.layTitle));
        assertTrue(StandIn.log().contains("POST /store/GetItemsInPriceGroups {SToken=example-token, Count=500, Page=1, GrpId=7}"));
        ListView items = shown(details, 2);
        assertEquals("Root Beer 20oz\n07800000012", text(items.getChildAt(0), R.id.column_six));
        assertEquals("1.89", text(items.getChildAt(0), R.id.column_seven));

        ((EditText) details.findViewById(R.id.upcET)).setText("01200000013");
        details.findViewById(R.id.addButton).performClick();
        assertEquals("Item added successfully", alert());
        assertTrue(StandIn.log().contains("POST /store/getitembyupc {UPC=01200000013, SToken=example-token, IsInv=false}\n"
                + "POST /store/AddItemInPriceGroup {SToken=example-token, ItemKey=502, GrpId=7}"));
        items = shown(details, 3);
        assertEquals("Lemon Soda 20oz\n01200000013", text(items.getChildAt(0), R.id.column_six));

        allowCamera();
        details.findViewById(R.id.scanIV).performClick();
        scan(details, "04900000044");
        assertEquals("Item added successfully", alert());
        assertTrue(StandIn.log().contains("POST /store/getitembyupc {UPC=04900000044, SToken=example-token, IsInv=false}"));
        items = shown(details, 4);

        items.getChildAt(0).findViewById(R.id.deleteDetailIV).performClick();
        StandIn.sent("POST /store/DeleteItemInPriceGroup {SToken=example-token, ItemKey=502, GrpId=7}");
        shown(details, 3);

        back(groups, details);
        assertEquals("3", text(shown(groups, 2).getChildAt(0), R.id.column_five));
    }

    /**
     * On the promo tab the scanner is asked for multiple codes. The scanned UPCs are saved in one
     * post joined by "~". The list then reloads with the added rows shaded gray_shade_2, and the
     * UPC field is cleared.
     */
    @Test
    public void scannerTabAddsManyScannedItems() throws Exception {
        GroupsActivity groups = groups("groups");
        ((TabHost) groups.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        shown(groups, 2);
        GroupDetailsActivity details = open(groups, 1);
        assertTrue(StandIn.log().contains("POST /store/GetItemsInItemGroups {SToken=example-token, Count=500, Page=1, GrpId=22}"));
        ((TabHost) details.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        shown(details, 2);

        allowCamera();
        details.findViewById(R.id.scanIV).performClick();
        assertTrue(shadowOf(details).peekNextStartedActivity().getBooleanExtra("multiple", false));
        scan(details, "04900000044");
        details.findViewById(R.id.scanIV).performClick();
        scan(details, "01200000013");
        details.findViewById(R.id.saveButton).performClick();
        StandIn.sent("POST /store/AddMultiItemsInItemGroup {SToken=example-token, UPC=04900000044~01200000013, GrpId=22}");
        StandIn.sent("POST /store/GetItemsInItemGroups {SToken=example-token, Count=500, Page=1, GrpId=22}");
        int added = details.getResources().getColor(R.color.gray_shade_2);
        StandIn.until(() -> ((ColorDrawable) list(details).getChildAt(1).getBackground()).getColor() == added);
        assertEquals("Cola 20oz\n04900000044", text(list(details).getChildAt(1), R.id.column_six));
        assertEquals("", ((EditText) details.findViewById(R.id.upcET)).getText().toString());

        back(groups, details);
        assertEquals("2", text(shown(groups, 2).getChildAt(1), R.id.column_five));
    }

    /**
     * With the filter on, the count returned from the details goes to that group, Chips Deal,
     * which ends with 2. It does not go to whichever group held row 0 in the full list, so
     * clearing the search still shows Soda at 5.
     */
    @Test
    public void aFilteredGroupGetsItsOwnCountBack() throws Exception {
        GroupsActivity groups = groups("groups");
        shown(groups, 2);
        ((EditText) groups.findViewById(R.id.searchET)).setText("chip");
        shown(groups, 1);
        GroupDetailsActivity details = open(groups, 0);
        assertEquals("Chips Deal", text(details, R.id.layTitle));
        back(groups, details);
        ListView list = shown(groups, 1);
        assertEquals("Chips Deal", text(list.getChildAt(0), R.id.column_four));
        assertEquals("2", text(list.getChildAt(0), R.id.column_five));
        ((EditText) groups.findViewById(R.id.searchET)).setText("");
        assertEquals("5", text(shown(groups, 2).getChildAt(0), R.id.column_five));
    }

    /**
     * With refused replies, each delete shows the server's message on both tabs of the details and
     * leaves the group count at 2. The promo group's delete still posts key 501 for group 21.
     */
    @Test
    public void aRefusedDeleteShowsTheServersMessageOnBothTabs() throws Exception {
        GroupsActivity groups = groups("groups-refused");
        shown(groups, 2);
        GroupDetailsActivity details = open(groups, 0);
        shown(details, 2).getChildAt(0).findViewById(R.id.deleteDetailIV).performClick();
        assertEquals("Item is in an open promotion", alert());
        ((TabHost) details.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        shown(details, 2).getChildAt(0).findViewById(R.id.deleteDetailIV).performClick();
        assertEquals("Item is in an open promotion", alert());
        back(groups, details);
        assertEquals("2", text(shown(groups, 2).getChildAt(0), R.id.column_five));

        ((TabHost) groups.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        shown(groups, 2);
        details = open(groups, 0);
        shown(details, 2).getChildAt(1).findViewById(R.id.deleteDetailIV).performClick();
        assertEquals("Item is locked by the POS", alert());
        ((TabHost) details.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        shown(details, 2).getChildAt(1).findViewById(R.id.deleteDetailIV).performClick();
        assertEquals("Item is locked by the POS", alert());
        assertTrue(StandIn.log().contains("POST /store/DeleteItemInItemGroup {SToken=example-token, ItemKey=501, GrpId=21}"));
    }

    /**
     * A blank name is refused with a toast before posting. A duplicate name is refused by the
     * server, and the dialog stays open. In the details, an empty UPC and a UPC the lookup cannot
     * find are both refused, and neither posts an add.
     */
    @Test
    public void aBlankNameAnEmptyOrUnknownUpcAndARefusedCreateAreReported() throws Exception {
        GroupsActivity groups = groups("groups-refused");
        shown(groups, 2);
        groups.findViewById(R.id.createNewGroupTV).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.inET)).setText("  ");
        dialog.findViewById(R.id.saveBtn).performClick();
        assertEquals("Field cannot be left blank please enter a valid name.", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.inET)).setText("Soda 2 for 3");
        dialog.findViewById(R.id.saveBtn).performClick();
        assertEquals("Group name already exists", alert());
        assertTrue(dialog.isShowing());
        dialog.dismiss();

        GroupDetailsActivity details = open(groups, 1);
        details.findViewById(R.id.addButton).performClick();
        assertEquals("All fields are compulsary, please provide the details.", alert());
        ((EditText) details.findViewById(R.id.upcET)).setText("99999999999");
        details.findViewById(R.id.addButton).performClick();
        assertEquals("UPC doesn't exist.", alert());
        shown(details, 2);
        assertTrue(!StandIn.log().contains("AddItemIn"));
    }
}
