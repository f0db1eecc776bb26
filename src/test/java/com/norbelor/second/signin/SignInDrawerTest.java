/*
 * Tests the navigation drawer on the dashboard: opening it from the menu button, switching store
 * from its list and logging out from it. The drawer slides by animation, so frames draws the
 * screen while the main looper's clock moves forward; drawer state is checked only after that.
 * Store switches are checked through the request log that StandIn.log() returns, through the store
 * name in view two and through the first tile title.
 */
package com.norbelor.second.signin;

import static com.norbelor.second.FromStart.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.GridLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norbelor.second.DashboardActivity;
import com.norbelor.second.FromStart;
import com.norbelor.second.LoginActivity;
import com.norbelor.second.R;
import com.norbelor.second.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The drawer: opening it, switching store, logging out. */
@RunWith(RobolectricTestRunner.class)
public class SignInDrawerTest {

    /** Draws the screen's frames for a second, as the device does while the drawer slides. */
    private static void frames(DashboardActivity dashboard) {
        // Bitmap.createBitmap rejects a zero width or height, so the decor view must already be
        // laid out.
        View screen = dashboard.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // Twenty passes of 50 ms each cover 1000 ms, drawing a frame before each step of the
        // clock.
        for (int i = 0; i < 20; i++) {
            screen.draw(new Canvas(bitmap));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /**
     * Title of the tile at grid position `row`.
     */
    private static String title(DashboardActivity dashboard, int row) {
        GridLayout grid = dashboard.findViewById(R.id.gridLayout);
        return ((TextView) grid.getChildAt(row).findViewById(R.id.grid_item_title)).getText().toString();
    }

    @Test
    public void theMenuButtonOpensTheDrawerWhereAStoreRowSwitchesTheDashboard() throws Exception {
        StandIn.use("signin");
        DashboardActivity dashboard = FromStart.dashboard(0);
        DrawerLayout drawer = dashboard.findViewById(R.id.drawer_layout);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // The logoutIV view is the menu button that opens the drawer.
        dashboard.findViewById(R.id.logoutIV).performClick();
        frames(dashboard);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        ListView stores = dashboard.findViewById(R.id.listMenu);
        // The drawer lists the same four stores as the store picker.
        assertEquals(4, stores.getAdapter().getCount());

        // Row 2 is refused; the alert appears and view two keeps the first store's name "Main
        // Street #101".
        shadowOf(stores).performItemClick(2);
        assertEquals("Error: Store is closed", Alerts.next());
        assertEquals("Main Street #101", text(dashboard, R.id.two));

        shadowOf(stores).performItemClick(1);
        // The switch ends when the new menu replaces the tiles, so the first title is polled until
        // it reads "Groups".
        StandIn.until(() -> title(dashboard, 0).equals("Groups"));
        // Row 1 sends StoreId 12 with CCode C2 and then asks for that store's dashboard.
        assertTrue(StandIn.log().contains("POST /harbor/store/ChangeV2 {SToken=example-token, StoreId=12, CCode=C2}"));
        assertTrue(StandIn.log().contains("POST /harbor/store/dashboardV2 {SToken=example-token}"));
        assertEquals("Harbor Road #102", text(dashboard, R.id.two));
        // After a successful switch the drawer closes, which again takes animation frames to
        // finish.
        frames(dashboard);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void logoutInTheDrawerGoesBackToTheLoginScreen() throws Exception {
        StandIn.use("signin");
        DashboardActivity dashboard = FromStart.dashboard(0);
        dashboard.findViewById(R.id.logoutIV).performClick();
        dashboard.findViewById(R.id.logoutTV).performClick();
        // peekNextStartedActivity leaves the intent queued, so FromStart.next can still start the
        // login screen from it.
        Intent intent = shadowOf(dashboard).peekNextStartedActivity();
        // The mask checks only that CLEAR_TOP is set; other flags may be present as well.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        LoginActivity login = FromStart.next(dashboard);
        assertTrue(dashboard.isFinishing());
        // Remember me is never selected in this test, so the new login screen starts with an empty
        // username.
        assertEquals("", text(login, R.id.usernameET));
    }
}
