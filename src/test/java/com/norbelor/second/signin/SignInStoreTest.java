/*
 * Tests the store picker that follows login: its list, a successful change of store and a change
 * the server refuses. storeList logs in and waits for all four stores, and tap picks a row and
 * waits until the dashboard shows tiles. The later test checks that after a refused change,
 * tapping another store records that store's name and id and marks its row in the drawer.
 */
package com.norbelor.second.signin;

import static com.norbelor.second.FromStart.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.GridLayout;
import android.widget.ListView;

import com.norbelor.second.DashboardActivity;
import com.norbelor.second.FromStart;
import com.norbelor.second.LoginActivity;
import com.norbelor.second.Menufragment;
import com.norbelor.second.R;
import com.norbelor.second.SelectStoreActivity;
import com.norbelor.second.StandIn;
import com.norbelor.second.TransactionActivity;
import com.norbelor.second.utils.DataSingleton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Picking a store. */
@RunWith(RobolectricTestRunner.class)
public class SignInStoreTest {

    /**
     * Waits for exactly four rows, the count every test here expects before it taps.
     */
    private static SelectStoreActivity storeList() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        FromStart.logIn(login, "owner", "secret");
        SelectStoreActivity stores = FromStart.awaitNext(login);
        ListView list = stores.findViewById(R.id.listView);
        StandIn.until(() -> list.getAdapter().getCount() == 4);
        return stores;
    }

    /**
     * The grid fills only after the menu arrives, so this waits for at least one tile before
     * returning.
     */
    private static DashboardActivity tap(SelectStoreActivity stores, int row) throws Exception {
        shadowOf((ListView) stores.findViewById(R.id.listView)).performItemClick(row);
        DashboardActivity dashboard = FromStart.awaitNext(stores);
        GridLayout grid = dashboard.findViewById(R.id.gridLayout);
        StandIn.until(() -> grid.getChildCount() > 0);
        return dashboard;
    }

    @Test
    public void aTappedStoreIsChangedToAndItsDashboardOpens() throws Exception {
        StandIn.use("signin");
        SelectStoreActivity stores = storeList();
        ListView list = stores.findViewById(R.id.listView);
        assertEquals("Select Store", text(stores, R.id.layTitle));
        // Adapter items are display strings that join a name and a number, such as "Main Street
        // #101".
        assertEquals("Main Street #101", list.getAdapter().getItem(0));
        assertEquals("Old Mill #104", list.getAdapter().getItem(3));

        DashboardActivity dashboard = tap(stores, 1);
        // Row 1 is StoreId 12; the change request comes before the dashboard request to the same
        // store's path.
        assertTrue(StandIn.log().contains("POST /harbor/store/ChangeV2 {SToken=example-token, StoreId=12, CCode=C2}"));
        assertTrue(StandIn.log().contains("POST /harbor/store/dashboardV2 {SToken=example-token}"));
        assertEquals("Harbor Road #102", text(dashboard, R.id.two));
        // Picking a store finishes the picker.
        assertTrue(stores.isFinishing());
    }

    @Test
    public void afterAFailedChangeTheNextStoreIsKeptByItsName() throws Exception {
        StandIn.use("signin");
        SelectStoreActivity stores = storeList();
        // Row 2 is StoreId 13, and the server refuses it.
        shadowOf((ListView) stores.findViewById(R.id.listView)).performItemClick(2);
        StandIn.sent("POST /closed/store/ChangeV2 {SToken=example-token, StoreId=13, CCode=C1}");
        // Here the refusal is a toast, while the drawer shows the same message as an alert.
        StandIn.until(() -> "Store is closed".equals(ShadowToast.getTextOfLatestToast()));
        // The refused change opens no screen, so the picker stays in place for the next tap.
        assertNull(Alerts.started(stores));

        DashboardActivity dashboard = tap(stores, 0);
        // The session keeps the name part only, "Main Street", and not the list text "Main Street
        // #101".
        assertEquals("Main Street", DataSingleton.getSessionData(dashboard).getSelectedStore());
        Menufragment drawer = (Menufragment) dashboard.getSupportFragmentManager().findFragmentById(R.id.drawer);
        // The drawer's adapter and list are read directly; getView with a null convertView builds
        // a fresh row for store 0 to check its selected state.
        assertTrue(drawer.adapter.getView(0, null, drawer.list).findViewById(R.id.nameTV).isSelected());

        GridLayout grid = dashboard.findViewById(R.id.gridLayout);
        // Child 14 is the transaction tile, as in the dashboard's full menu.
        grid.getChildAt(14).performClick();
        Intent transaction = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(TransactionActivity.class.getName(), transaction.getComponent().getClassName());
        // Store row 0 is id 11, the store tapped after the failure, not the refused 13.
        assertEquals(11, transaction.getIntExtra("storeId", -1));
        assertEquals("Main Street", transaction.getStringExtra("storeName"));
    }
}
