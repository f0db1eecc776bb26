package com.norbelor.second;

import static com.norbelor.second.FromStart.table;
import static com.norbelor.second.FromStart.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.norbelor.second.signin.Alerts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

    /**
     * Taps the tile and opens the screen; its background calls wait until it is on screen, as
     * replies over a network come after the first frame, and from then on each call runs through
     * in one piece, so two loads of one list don't interleave.
     */
    private static <T extends Activity> T open(DashboardActivity dashboard, String label) throws Exception {
        List<Runnable> held = new ArrayList<>();
        // held::add queues every AsyncTask started while the tile opens the screen instead of
        // running it.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        T screen = FromStart.tile(dashboard, label);
        // Switched before the held tasks run, so any task they start runs at once on this thread
        // rather than going into a list that is no longer read.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        held.forEach(Runnable::run);
        return screen;
    }

    /** Switches to the tab and returns its list once it shows rows. */
    static ListView tab(Activity screen, int index) throws Exception {
        ListView before = screen.findViewById(R.id.list);
        ((TabHost) screen.findViewById(android.R.id.tabhost)).setCurrentTab(index);
        // A tab change puts a different ListView under the same id, so the loop waits for a new
        // object; a tab that kept the same view would end in StandIn's 15 s timeout.
        StandIn.until(() -> screen.findViewById(R.id.list) != before);
        return rows(screen);
    }

    static ListView rows(Activity screen) throws Exception {
        ListView list = screen.findViewById(R.id.list);
        // Waits for at least one row. A report that loads none ends in the 15 s timeout, so the
        // empty cases below read the adapter directly instead.
        StandIn.until(() -> list.getAdapter().getCount() > 0);
        return list;
    }

    @Test
    public void financialShowsProfitLossAndBalanceSheetOfAnOldStore() throws Exception {
        StandIn.use("reports");
        FinancialActivity financial = open(FromStart.dashboard(0), "Financial");
        String profitLoss = table(rows(financial));
        // Only the start of the request is checked, since SDate comes from the current date.
        assertTrue(StandIn.log().contains("POST /store/GetPLReport {SToken=example-token, SDate="));
        assertTrue(profitLoss.startsWith("INCOME\nGrocery Sales\nTaxable Sales | $1,200.50\nNon Taxable Sales | $800.00\n"
                + "Over / Short | $-12.25\nTotal Daily Sales | $1,988.25\n"));
        assertTrue(profitLoss.contains("\n% Sales vs Purchases | 48.25%\nGross Profit | $950.00\n"));
        assertTrue(profitLoss.contains("\nNet Profit & Loss | $640.75\n"));
        assertTrue(profitLoss.endsWith("\nDiesel Gallons Sold | 120.00\nRegular 2 | 55.50\nDiesel 1 | 30.00\n"
                + "Total Gallons Sold | 615.75\n"));

        ListView list = financial.findViewById(R.id.list);
        // Child views exist only after layout. The row at index 2 is Taxable Sales, after the
        // INCOME and Grocery Sales headers.
        StandIn.until(() -> list.getChildCount() > 2);
        View taxable = list.getChildAt(2);
        // The amount's right edge must lie inside its row, so a long figure is not pushed off the
        // screen.
        assertTrue(taxable.findViewById(R.id.costTV).getRight() <= taxable.getWidth());

        // Months count from 0, so 10 picks November, which the next request shows as Nov 03 2024.
        FromStart.pickDate(financial.findViewById(R.id.fromDateText), 2024, 10, 3);
        // EDate is left unchecked; only the new SDate is looked for.
        StandIn.sent("/store/GetPLReport {SToken=example-token, SDate=Nov 03 2024, EDate=");

        // Tab index 1 holds the balance sheet and sends its own request.
        String balance = table(tab(financial, 1));
        assertTrue(StandIn.log().contains("POST /store/GetBalSheet {SToken=example-token, SDate="));
        assertTrue(balance.startsWith("ASSETS\nBank & Cash\nBank Balance | $5,000.00\nCash/Checks | $250.50\n"));
        assertTrue(balance.contains("\nGrocery Inventory | $6,749.50\n"));
        assertTrue(balance.contains("\nTotal Assets | $12,000.00\nLIABILITIES\n"));
        assertTrue(balance.endsWith("\nTotal Liabilities | $4,500.00\nTotalAssets - TotalLiabilities | $7,500.00\n"));
    }

    @Test
    public void financialOfANewStoreGroupsTheAccounts() throws Exception {
        StandIn.use("reports");
        FinancialActivity financial = open(FromStart.dashboard(1), "Financial");
        assertEquals("REVENUE\nIncome\nSales\nFuel Sales | $3,000.00\nGrocery Sales | $5,000.00\nTotal Income | $8,000.00\n"
                + "Cost of Goods Sold\nEnd-Inventory | $1,200.00\nBeg-Inventory | $1,000.00\nPurchases\n"
                + "Grocery Purchases | $4,000.00\nTotal Cost of Goods Sold | $3,800.00\nGross Profit | $4,200.00\n"
                + "Other Income\nFees\nATM Fees | $150.00\nTotal Other Income | $150.00\nOPERATING EXPENSES\n"
                + "Expenses\nOccupancy\nElectric | $300.00\nRent | $1,000.00\nTotal Expenses | $1,300.00\n"
                + "Net Income | $3,050.00\n", table(rows(financial)));
        // dashboard(1) reaches a different endpoint family, with a capitalised Store path.
        assertTrue(StandIn.log().contains("POST /Store/getcoaplreportv2 {SToken=example-token, SDate="));

        assertEquals("ASSETS\nCurrent Assets\nBank\nChecking | $6,000.00\nInventory\nGrocery Inventory | $2,500.50\n"
                + "Total Assets | $8,500.50\nLIABILITIES\nCurrent Liabilities\nPayables\nVendors | $1,800.00\n"
                + "Equity\nOwner\nOwner Equity | $700.00\nTotal Liabilities | $2,500.00\n"
                + "Total Assets - Total Liabilities | $6,000.50\n", table(tab(financial, 1)));
        // For this store the balance sheet sends the picked day as 11-03-2024, and the closing
        // brace shows no EDate follows it.
        FromStart.pickDate(financial.findViewById(R.id.fromDateText), 2024, 10, 3);
        StandIn.sent("POST /Store/GetCOABalanceSheet {SToken=example-token, SDate=11-03-2024}");
    }

    @Test
    public void dailySalesOfAnOldStore() throws Exception {
        StandIn.use("reports");
        DailySalesActivity sales = open(FromStart.dashboard(0), "Daily Sales");
        assertEquals("Daily Sales | $1,500.00 | $32,000.50 | -4.50\nDeli Sales | $300.00 | $6,100.00 | 1.25\n"
                + "Total | $1,800.00 | $38,100.50 | -3.25\nFuel Gallons | 820.4 | 17650.2\n"
                + "Lottery | $210.00 | $4,400.00\n", table(rows(sales)));
        // This tab's date field sends the picked day with its weekday.
        FromStart.pickDate(sales.findViewById(R.id.dateText), 2024, 10, 3);
        StandIn.sent("POST /store/GetSaleReview {SToken=example-token, Date=Sun, Nov 03 2024}");

        String daily = table(tab(sales, 1));
        assertTrue(daily.startsWith("Sales\nTaxable Sales | $1,200.00\nNon Taxable Sales | $650.75\n"
                + "Total Grocery Sales | $1,850.75\nSales Tax | $250.00\n"));
        assertTrue(daily.endsWith("\nTotal Revenue | $2,090.25\nOver/Short | $-10.50\n"));
        TextView salesTV = sales.findViewById(R.id.salesTV);
        TextView ovShTV = sales.findViewById(R.id.ovShTV);
        // The summary fields above the tabs hold the amount and its label on two lines.
        assertEquals("$2,100.75\nSales", salesTV.getText().toString());
        assertEquals("$-10.50\nOvSh", ovShTV.getText().toString());
        int red = sales.getResources().getColor(R.color.red_text);
        // A negative over/short of -10.50 turns the OvSh text red_text, while the sales figure
        // keeps a different color.
        assertEquals(red, ovShTV.getCurrentTextColor());
        assertTrue(salesTV.getCurrentTextColor() != red);

        ListView monthly = tab(sales, 2);
        assertEquals("12-01-2026 | 1,500.00 | 300.00 | 820.40\n12-02-2026 | 1,620.50 | 280.00 | 790.00\n"
                + "Total | 3,120.50 | 580.00 | 1,610.40\n", table(monthly));
        // getView builds the row at index 2, the Total row, straight from the adapter, so its
        // background can be read without waiting for layout.
        View total = monthly.getAdapter().getView(2, null, monthly);
        assertEquals(sales.getResources().getColor(R.color.gray_shade_11), ((ColorDrawable) total.getBackground()).getColor());
        // The monthly tab's picker sends only the month and year.
        FromStart.pickDate(sales.findViewById(R.id.datePickers), 2024, 10, 3);
        StandIn.sent("POST /store/GetMonthlySale {SToken=example-token, Date=Nov 2024}");
    }

    @Test
    public void dailySalesOfANewStore() throws Exception {
        StandIn.use("reports");
        DailySalesActivity sales = open(FromStart.dashboard(1), "Daily Sales");
        assertEquals("Daily Sales | $980.00 | $21,000.00 | 2.50\nDeli Sales | $120.00 | $2,600.00 | 0.00\n"
                + "Total | $1,100.00 | $23,600.00 | 2.50\nFuel Gallons | 640 | 13200\n"
                + "Lottery | $75.00 | $1,900.00\n", table(rows(sales)));
        // The log, not the rows, shows that this store used the COA summary endpoint.
        assertTrue(StandIn.log().contains("POST /Store/GetCOADailySaleSummary {SToken=example-token, Date="));

        assertEquals("Sales\nSales | $1,400.00\nSales Tax | $95.50\nTotal Sales | $1,495.50\nRevenue\n"
                + "Credit Cards | $620.00\nCash Deposit | $900.00\nTotal Revenue | $1,520.00\nOver/Short | $24.50\n",
                table(tab(sales, 1)));
        assertEquals("$24.50\nOvSh", text(sales, R.id.ovShTV));
        assertTrue(StandIn.log().contains("POST /Store/GetCOADailySale {SToken=example-token, Date="));

        assertEquals("12-01-2026 | 980.00 | 120.00 | 640.00\n12-02-2026 | 1,010.00 | 95.50 | 655.25\n"
                + "Total | 1,990.00 | 215.50 | 1,295.25\n", table(tab(sales, 2)));
        assertTrue(StandIn.log().contains("POST /Store/GetCOAMonthlySale {SToken=example-token, Date="));
    }

    @Test
    public void aRefusedReportShowsNoRows() throws Exception {
        StandIn.use("empty");
        FinancialActivity financial = open(FromStart.dashboard(1), "Financial");
        // The "empty" data answers the report so that the screen shows no rows. rows() is not used
        // here, since it would wait for rows that never come.
        StandIn.sent("POST /Store/getcoaplreportv2");
        assertEquals(0, ((ListView) financial.findViewById(R.id.list)).getAdapter().getCount());

        DailySalesActivity sales = open(FromStart.dashboard(0), "Daily Sales");
        // The tab switch is done by hand because tab() would wait for rows that never come.
        ListView before = sales.findViewById(R.id.list);
        ((TabHost) sales.findViewById(android.R.id.tabhost)).setCurrentTab(2);
        StandIn.sent("POST /store/GetMonthlySale");
        StandIn.until(() -> sales.findViewById(R.id.list) != before);
        assertEquals(0, ((ListView) sales.findViewById(R.id.list)).getAdapter().getCount());
        // The monthly tab's empty load also raises this alert.
        Alerts.alerted("Unable to load data, please try again");
    }
}
