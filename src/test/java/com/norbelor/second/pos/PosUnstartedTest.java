/*
 * Robolectric tests that sign in to the dashboard, then build the cash-register, fuel-sales and
 * grocery screens directly. They check the request each screen logs and the rows, totals and chart
 * series it shows. Each test first picks a reply set by name with StandIn.use. Then start() signs
 * in, builds the screen and lets queued work run, so the assertions read what the replies filled
 * in. The POS live test builds its screen without signing in and checks only its title and its
 * back button.
 */
package com.norbelor.second.pos;

import static com.norbelor.second.FromStart.text;
import static com.norbelor.second.FromStart.texts;
import static com.norbelor.second.pos.PosScreens.idle;
import static com.norbelor.second.pos.PosScreens.row;
import static com.norbelor.second.signin.Alerts.alert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.norbelor.second.CashRegActivity;
import com.norbelor.second.DashboardActivity;
import com.norbelor.second.FromStart;
import com.norbelor.second.FuelSalesActivity;
import com.norbelor.second.POSLiveActivity;
import com.norbelor.second.R;
import com.norbelor.second.StandIn;
import com.norbelor.second.fragments.GroceryActivity;

import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.List;

/** The screens that nothing in the app starts, started directly after signing in. */
@RunWith(RobolectricTestRunner.class)
public class PosUnstartedTest {

    /**
     * FromStart.dashboard(0) runs before the build, so the screen comes up after sign-in even
     * though its Intent is empty; the logged requests then carry SToken=example-token. idle()
     * after setup lets the screen's request and reply be handled before the caller reads any view.
     */
    private static <T extends Activity> T start(Class<T> screen) throws Exception {
        FromStart.dashboard(0);
        T activity = Robolectric.buildActivity(screen, new Intent()).setup().get();
        idle();
        return activity;
    }

    /**
     * Calendar months are zero-based, so 1 is added: month index 2 gives 3. No field is
     * zero-padded, which is the form these screens send as SDate and EDate.
     */
    private static String today() {
        Calendar c = Calendar.getInstance();
        return (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.DATE) + "/" + c.get(Calendar.YEAR);
    }

    @Test
    public void cashRegisterListsCashiersWithTotalsAndBars() throws Exception {
        StandIn.use("pos");
        CashRegActivity cash = start(CashRegActivity.class);
        // Both ends of the range are today, so the screen asks for the current day only, and the
        // assertion is a substring match on the whole log.
        assertTrue(StandIn.log().contains("POST /store/GetCashRegister {SToken=example-token, SDate=" + today()
                + ", EDate=" + today() + "}"));
        assertEquals("Main Street", text(cash, R.id.storeTitle));
        ListView list = cash.findViewById(R.id.list1);
        // Row 0 is not checked here. Row 2 has a blank first column, and its amount 1,244.75 is
        // also the first Y value of the bar series at index 1.
        assertEquals(List.of("Bob", "1", "$1,234.25", "$0.00", "15"), texts(row(list, 1)));
        assertEquals(List.of("", "3", "$1,244.75", "$3.00", "55"), texts(row(list, 2)));
        // The bar dataset is held in a private field, so ReflectionHelpers reads it by the name
        // dataSet. Renaming that field breaks this test.
        XYMultipleSeriesDataset bars = ReflectionHelpers.getField(cash, "dataSet");
        assertEquals(3, bars.getSeriesCount());
        assertEquals("Void", bars.getSeriesAt(1).getTitle());
        assertEquals(1244.75, bars.getSeriesAt(1).getY(0), 0.001);
    }

    @Test
    public void fuelSalesListsGradesWithPricePerGallonTotalsAndPie() throws Exception {
        StandIn.use("pos");
        FuelSalesActivity fuel = start(FuelSalesActivity.class);
        assertTrue(StandIn.log().contains("POST /store/GetFuelSales {SToken=example-token, SDate=" + today()
                + ", EDate=" + today() + "}"));
        ListView list = fuel.findViewById(R.id.listView);
        // The last column is total over gallons: 310.00 / 100.00 = 3.10 and 4,000.00 / 1,000.00 =
        // 4.00.
        assertEquals(List.of("Regular", "100.00", "$310.00", "$3.10"), texts(row(list, 0)));
        assertEquals(List.of("Diesel", "1,000.00", "$4,000.00", "$4.00"), texts(row(list, 1)));
        // the list hands a row back for another position as it scrolls
        View recycled = list.getAdapter().getView(2, row(list, 0), list);
        // Position 2 is the totals line: 100.00 + 1,000.00 = 1,100.00 gallons and $310.00 +
        // $4,000.00 = $4,310.00, with the name and price columns blank even in row 0's reused
        // view.
        assertEquals(List.of("", "1,100.00", "$4,310.00", ""), texts(recycled));
        // Reusing the totals view for a grade row must leave it with no background.
        assertNull(list.getAdapter().getView(1, recycled, list).getBackground());
        // The pie series is also read by reflection. Its labels show gallons as a plain double
        // (1000.0), unlike the list's formatted 1,000.00.
        CategorySeries pie = ReflectionHelpers.getField(fuel, "mSeries");
        assertEquals(2, pie.getItemCount());
        assertEquals("Diesel (1000.0)", pie.getCategory(1));
    }

    @Test
    public void fuelSalesReportsAFailedReply() throws Exception {
        StandIn.use("posfail");
        start(FuelSalesActivity.class);
        // With the failing reply set, the screen shows the connectivity alert.
        assertEquals("Please check your internet connectivity.", alert());
    }

    @Test
    public void grocerySalesNetsRefundsOffWithTotals() throws Exception {
        StandIn.use("pos");
        GroceryActivity grocery = start(GroceryActivity.class);
        assertTrue(StandIn.log().contains("POST /store/GetGrocerySales {SToken=example-token, SDate=" + today()
                + ", EDate=" + today() + "}"));
        ListView list = grocery.findViewById(R.id.list1);
        // Sales less refunds: $120.50 − $20.25 = $100.25. Row 2 is the sum line, $1,120.50 −
        // $20.25 = $1,100.25.
        assertEquals(List.of("Snacks", "$120.50", "$20.25", "$100.25"), texts(row(list, 0)));
        assertEquals(List.of("", "$1,120.50", "$20.25", "$1,100.25"), texts(row(list, 2)));
    }

    @Test
    public void posLiveShowsItsHeaderAndGoesBackToTheDashboard() throws Exception {
        StandIn.use("pos");
        // Built without start(), so no sign-in runs first and no idle() follows the setup.
        POSLiveActivity live = Robolectric.buildActivity(POSLiveActivity.class, new Intent()).setup().get();
        assertEquals("POS Live Sales", text(live, R.id.layTitle));
        live.findViewById(R.id.backIV).performClick();
        // The back icon both starts DashboardActivity and finishes this screen, so the started
        // Intent and isFinishing are each checked.
        assertEquals(DashboardActivity.class.getName(), shadowOf(live).getNextStartedActivity().getComponent().getClassName());
        assertTrue(live.isFinishing());
    }
}
