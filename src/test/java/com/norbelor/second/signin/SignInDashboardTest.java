/*
 * Tests the dashboard that follows login and store choice: its tile grid, the docs icon, an error
 * reply and logout. Each test first calls StandIn.use("signin"), then reaches a dashboard either
 * through open, which stops as soon as the dashboard starts, or through FromStart.dashboard(0),
 * which the tests treat as a dashboard with its full menu. Tapping a tile is checked through the
 * intent it queues and through the static DashboardActivity.sectionName it sets. The helpers
 * labels and withText read the screen by walking its views rather than through activity fields.
 */
package com.norbelor.second.signin;

import static com.norbelor.second.FromStart.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.GridLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.norbelor.second.AccountActivity;
import com.norbelor.second.BankActivity;
import com.norbelor.second.ClockInOutActivity;
import com.norbelor.second.DailySalesActivity;
import com.norbelor.second.DashboardActivity;
import com.norbelor.second.DocsActivity;
import com.norbelor.second.FinancialActivity;
import com.norbelor.second.FromStart;
import com.norbelor.second.FuelInvActivity;
import com.norbelor.second.FuelPriceActivity;
import com.norbelor.second.GroupsActivity;
import com.norbelor.second.InventoryActivity;
import com.norbelor.second.ItemActivity;
import com.norbelor.second.LoginActivity;
import com.norbelor.second.LotteryActivity;
import com.norbelor.second.OrderFrontActivity;
import com.norbelor.second.POSActivity;
import com.norbelor.second.PurchaseActivity;
import com.norbelor.second.R;
import com.norbelor.second.SelectStoreActivity;
import com.norbelor.second.SendPOSActivity;
import com.norbelor.second.StandIn;
import com.norbelor.second.TransactionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The dashboard. */
@RunWith(RobolectricTestRunner.class)
public class SignInDashboardTest {

    /** Logs in and taps the store at `row`, returning the dashboard before its menu has come. */
    private static DashboardActivity open(int row) throws Exception {
        // setup() takes the login screen through create, start and resume, so its views are ready
        // before the credentials are typed in.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        FromStart.logIn(login, "owner", "secret");
        SelectStoreActivity stores = FromStart.awaitNext(login);
        ListView list = stores.findViewById(R.id.listView);
        // Waits until the row exists, since clicking a missing row would fail; for example row 3
        // needs at least four stores in the list.
        StandIn.until(() -> list.getAdapter().getCount() > row);
        shadowOf(list).performItemClick(row);
        // Returns without waiting for the grid, so each caller decides what the menu should be:
        // tilesFollowTheServersMenuInOrder waits for tiles, while anErrorObjectShowsItsMessage
        // expects none.
        return FromStart.awaitNext(stores);
    }

    /**
     * Reads tile titles in grid child order; each child must hold a TextView with id
     * grid_item_title, or the cast or the call on it fails.
     */
    private static List<String> labels(DashboardActivity dashboard) {
        GridLayout grid = dashboard.findViewById(R.id.gridLayout);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++)
            labels.add(((TextView) grid.getChildAt(i).findViewById(R.id.grid_item_title)).getText().toString());
        return labels;
    }

    /**
     * Depth-first search in child order that returns the first TextView, buttons included, whose
     * whole text equals `text`; null when nothing matches.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void tilesFollowTheServersMenuInOrder() throws Exception {
        StandIn.use("signin");
        // Store row 1 gets a three-tile menu, which keeps the order check short.
        DashboardActivity dashboard = open(1);
        GridLayout grid = dashboard.findViewById(R.id.gridLayout);
        // The menu arrives after the dashboard opens, so the grid is polled until its first tile
        // appears.
        StandIn.until(() -> grid.getChildCount() > 0);
        assertEquals(Arrays.asList("Groups", "Sales", "Accounts"), labels(dashboard));
        assertEquals("Dashboard", text(dashboard, R.id.layTitle));

        View docs = dashboard.findViewById(R.id.ivDocs);
        // The docs icon stays visible for this store, but tapping it shows a permission alert
        // instead of starting a screen.
        assertEquals(View.VISIBLE, docs.getVisibility());
        docs.performClick();
        assertEquals("Error: You don't have permission", Alerts.next());

        // Child 2 is the "Accounts" tile from the order asserted above.
        grid.getChildAt(2).performClick();
        // getNextStartedActivity removes the intent from the queue, so every later read sees only
        // newer starts.
        Intent bank = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(AccountActivity.class.getName(), bank.getComponent().getClassName());
        assertEquals("Accounts", DashboardActivity.sectionName);
    }

    @Test
    public void everyTileOpensItsScreen() throws Exception {
        StandIn.use("signin");
        DashboardActivity dashboard = FromStart.dashboard(0);
        // Target screens in grid order. POSActivity appears twice, at index 10 ("POS Live") and
        // index 11 ("POS Closing"); only the isPosLive extra tells the two apart.
        Class<?>[] screens = {DailySalesActivity.class, BankActivity.class, LotteryActivity.class,
                ClockInOutActivity.class, FinancialActivity.class, ItemActivity.class, InventoryActivity.class,
                OrderFrontActivity.class, PurchaseActivity.class, SendPOSActivity.class, POSActivity.class,
                POSActivity.class, FuelInvActivity.class, FuelPriceActivity.class, TransactionActivity.class,
                GroupsActivity.class};
        List<String> labels = labels(dashboard);
        // Sixteen labels match the sixteen entries in screens, so every tile is tapped once.
        assertEquals(16, labels.size());
        GridLayout grid = dashboard.findViewById(R.id.gridLayout);
        for (int i = 0; i < screens.length; i++) {
            grid.getChildAt(i).performClick();
            Intent intent = shadowOf(dashboard).getNextStartedActivity();
            // The label is the assertion message, so a failure names the tile that opened the
            // wrong screen.
            assertEquals(labels.get(i), screens[i].getName(), intent.getComponent().getClassName());
            assertEquals(labels.get(i), DashboardActivity.sectionName);
            // True only for the "POS Live" tile and false for every other tile, "POS Closing"
            // included.
            assertEquals(labels.get(i).equals("POS Live"), intent.getBooleanExtra("isPosLive", false));
            if (labels.get(i).equals("Item"))
                assertTrue(intent.getBooleanExtra("hasInventoryPermission", false));
        }
        assertEquals("POS Closing", labels.get(11));

        // Store row 0 has docs permission, so the same icon that raised an alert for row 1 starts
        // DocsActivity here.
        dashboard.findViewById(R.id.ivDocs).performClick();
        assertEquals(DocsActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anErrorObjectShowsItsMessage() throws Exception {
        StandIn.use("signin");
        // Store row 3's dashboard reply carries an error object instead of a menu.
        DashboardActivity dashboard = open(3);
        // The alert title comes from the app and the message from the error object, as Alerts.next
        // joins them with ": ".
        assertEquals("365CStore: Menu is being updated", Alerts.next());
        assertTrue(StandIn.log().contains("POST /old/store/dashboardV2 {SToken=example-token}"));
        // After the error the grid stays empty; no tile is built.
        assertEquals(0, ((GridLayout) dashboard.findViewById(R.id.gridLayout)).getChildCount());
    }

    @Test
    public void logoutGoesBackToTheLoginScreen() throws Exception {
        StandIn.use("signin");
        DashboardActivity dashboard = FromStart.dashboard(0);
        // The Logout control is found by its text anywhere under the decor view.
        withText(dashboard.getWindow().getDecorView(), "Logout").performClick();
        LoginActivity login = FromStart.next(dashboard);
        // Logout both finishes the dashboard and starts a login screen that is still live.
        assertTrue(dashboard.isFinishing());
        assertFalse(login.isFinishing());
    }
}
