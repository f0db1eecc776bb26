/*
 * Robolectric tests of the bank register, reconciled balance, log-all and chart-of-accounts
 * screens, each reached from login through the dashboard tile labelled Bank. Store row 0 leads to
 * BankActivity and row 1 to AccountActivity. The tests check the rows drawn by the list adapters
 * and the form fields of the posts recorded in StandIn.log. StandIn.until is used to wait for a
 * condition before asserting on work that finishes in the background.
 */
package com.norbelor.second;

import static com.norbelor.second.FromStart.pickDate;
import static com.norbelor.second.FromStart.table;
import static com.norbelor.second.FromStart.text;
import static com.norbelor.second.signin.Alerts.alert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class BankTest {

    /**
     * Bank and register load first, then the test picks another bank, sets a start date, and
     * switches to the balance tab, checking the post each step sends.
     */
    @Test
    public void registerAndBalanceShowTheRowsOfTheChosenBankAndDates() throws Exception {
        StandIn.use("bank");
        BankActivity bank = FromStart.tile(FromStart.dashboard(0), "Bank");
        ListView list = bank.findViewById(R.id.list);
        // The register loads after the bank list, so the test waits for its two rows. table joins
        // each row's shown texts with " | ".
        StandIn.until(() -> list.getChildCount() == 2);
        assertEquals("Dec 02 2026 | Deposit | 1,500.00\nDec 03 2026 | Check/Acme Foods | -320.25\n", table(list));
        assertEquals("End Balance $2,450.50", text(bank, R.id.updateTV));
        assertTrue(StandIn.log().contains("POST /store/GetBanks {SToken=example-token}"));
        // Only the start and end of the register post are matched, because its date fields depend
        // on today. The first bank's ID, 7, is sent by default.
        assertTrue(StandIn.log().contains("/store/GetBankRegisterAll {SToken=example-token, Edate="));
        assertTrue(StandIn.log().contains("BankID=7}"));

        Spinner banks = bank.findViewById(R.id.bankSpinner);
        assertEquals("Harbor Credit", banks.getAdapter().getItem(1));
        // Choosing the second bank reloads the register with its ID, 8.
        banks.setSelection(1);
        StandIn.sent("BankID=8}");

        // Months are zero-based, so month 10 is November. The post formats the date as "Nov 03
        // 2024" and keeps the chosen bank's ID.
        pickDate(bank.findViewById(R.id.fromDateText), 2024, 10, 3);
        StandIn.sent("Sdate=Nov 03 2024, BankID=8}");

        ((TabHost) bank.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        // The balance tab replaces the list view, so the test waits for a new instance instead of
        // reusing list.
        StandIn.until(() -> bank.findViewById(R.id.list) != list);
        ListView balance = bank.findViewById(R.id.list);
        StandIn.until(() -> balance.getChildCount() == 1);
        assertTrue(StandIn.log().contains("POST /store/GetBankReconciled {SToken=example-token, Edate="));
        assertEquals("Nov 28 2026 | Deposit | 1,180.00\n", table(balance));
        assertEquals("End Balance $1,180.00", text(bank, R.id.updateTV));
    }

    /**
     * Tapping rows toggles their checkboxes. Saving posts the checked keys joined by commas, after
     * which the list reloads and no row stays checked. Saving with nothing checked still posts,
     * with an empty Keys field.
     */
    @Test
    public void logAllSavesTheCheckedKeysOnce() throws Exception {
        StandIn.use("bank");
        BankActivity bank = FromStart.tile(FromStart.dashboard(0), "Bank");
        ((TabHost) bank.findViewById(android.R.id.tabhost)).setCurrentTab(2);
        StandIn.sent("POST /store/GetBankLogAll {SToken=example-token}");
        View saveButton = bank.findViewById(R.id.saveButton);
        StandIn.until(() -> saveButton.isShown());
        ListView list = bank.findViewById(R.id.list);
        StandIn.until(() -> list.getChildCount() == 2);
        assertEquals("Dec 04 2026 | N | 75.00\nDec 05 2026 | N | 1,200.40\n", table(list));

        list.getChildAt(0).findViewById(R.id.checkboxTV).performClick();
        list.getChildAt(1).findViewById(R.id.checkboxTV).performClick();
        assertTrue(list.getChildAt(1).findViewById(R.id.checkboxTV).isSelected());
        saveButton.performClick();
        StandIn.sent("POST /store/SaveBankReconciled {SToken=example-token, Keys=501,502}");
        StandIn.until(() -> list.getChildCount() == 1);
        assertEquals("Dec 06 2026 | N | 40.00\n", table(list));
        assertTrue(!list.getChildAt(0).findViewById(R.id.checkboxTV).isSelected());

        saveButton.performClick();
        StandIn.sent("POST /store/SaveBankReconciled {SToken=example-token, Keys=}");
    }

    /**
     * The account screen first posts for the chart of accounts, then for the first account's data
     * with Page and Count left empty. The page strip holds one cell per page, three here.
     */
    @Test
    public void accountsShowTheChosenAccountPageByPage() throws Exception {
        StandIn.use("bank");
        AccountActivity account = FromStart.tile(FromStart.dashboard(1), "Bank");
        ListView list = account.findViewById(R.id.list);
        StandIn.until(() -> list.getChildCount() == 2);
        assertEquals("12/01/2026 | Deposit | 600.00\n12/02/2026 | Check | -45.10\n", table(list));
        assertEquals("End Balance $980.75", text(account, R.id.updateTV));
        assertEquals("Harbor Road", text(account, R.id.storeTitle));
        assertTrue(StandIn.log().contains("POST /Store/GetCOAList {SToken=example-token}"));
        assertTrue(StandIn.log().contains("Page=, Count=, AccountID=31}"));

        // The strip's first child is the LinearLayout of page cells. Tapping the second cell asks
        // for page 2, with 10 rows per page.
        ViewGroup pages = (ViewGroup) ((ViewGroup) account.findViewById(R.id.horizontalView)).getChildAt(0);
        assertEquals(3, pages.getChildCount());
        assertEquals("3", text(pages.getChildAt(2), R.id.textView));
        pages.getChildAt(1).performClick();
        StandIn.sent("Page=2, Count=10, AccountID=31}");

        ((Spinner) account.findViewById(R.id.bankSpinner)).setSelection(1);
        // A different account resets paging back to empty Page and Count.
        StandIn.sent("Page=, Count=, AccountID=32}");
        pickDate(account.findViewById(R.id.fromDateText), 2024, 10, 3);
        StandIn.sent("FromDate=Nov 03 2024");
    }

    /**
     * Running every AsyncTask inline makes the account list arrive inside onCreate. The executor
     * is restored right after, so later calls run as usual. The test checks that the first account
     * is still selected and queried.
     */
    @Test
    public void accountsOpenWhenTheAccountListComesBackBeforeTheFirstLayout() throws Exception {
        StandIn.use("bank");
        DashboardActivity dashboard = FromStart.dashboard(1);
        // the account list's call runs to its end in onCreate, before the spinner is laid out
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AccountActivity account = FromStart.tile(dashboard, "Bank");
        ShadowPausedAsyncTask.overrideExecutor(null);
        ListView list = account.findViewById(R.id.list);
        StandIn.until(() -> list.getChildCount() == 2);
        assertEquals("Checking", ((Spinner) account.findViewById(R.id.bankSpinner)).getSelectedItem());
        assertTrue(StandIn.log().contains("Page=, Count=, AccountID=31}"));
    }

    /**
     * The failing reply is reported as a connectivity problem and the list stays empty. A date in
     * next year is rejected on the device, as the unchanged log shows.
     */
    @Test
    public void aRefusedAccountReplyAndAFutureDateAreReported() throws Exception {
        StandIn.use("bankfail");
        AccountActivity account = FromStart.tile(FromStart.dashboard(1), "Bank");
        StandIn.until(() -> alert().equals("Please check your internet connectivity."));
        assertEquals(0, ((ListView) account.findViewById(R.id.list)).getChildCount());

        String sent = StandIn.log();
        pickDate(account.findViewById(R.id.fromDateText), Calendar.getInstance().get(Calendar.YEAR) + 1, 0, 5);
        StandIn.until(() -> alert().equals("Please select a valid date"));
        assertEquals(sent, StandIn.log());
    }

    /**
     * An empty result empties both the list adapter and the page strip and shows the noRecord
     * view. A reply without a balance is reported with the connectivity message.
     */
    @Test
    public void anEmptyResultClearsThePagesAndAMissingBalanceIsReported() throws Exception {
        StandIn.use("bank");
        AccountActivity account = FromStart.tile(FromStart.dashboard(1), "Bank");
        ListView list = account.findViewById(R.id.list);
        ViewGroup strip = account.findViewById(R.id.horizontalView);
        StandIn.until(() -> list.getChildCount() == 2 && ((ViewGroup) strip.getChildAt(0)).getChildCount() == 3);

        StandIn.serveFirst("bank-none");
        pickDate(account.findViewById(R.id.fromDateText), 2024, 10, 3);
        StandIn.until(() -> list.getAdapter().getCount() == 0 && ((ViewGroup) strip.getChildAt(0)).getChildCount() == 0);
        assertTrue(account.findViewById(R.id.noRecord).isShown());

        StandIn.serveFirst("bank-nobalance");
        pickDate(account.findViewById(R.id.fromDateText), 2024, 10, 4);
        assertEquals("Please check your internet connectivity.", alert());
    }

    /**
     * When the account list fails, or comes back with no accounts, picking a date sends no
     * GetCOAData query.
     */
    @Test
    public void aFailedOrEmptyAccountListStartsNoQuery() throws Exception {
        StandIn.use("empty");
        AccountActivity account = FromStart.tile(FromStart.dashboard(1), "Bank");
        assertEquals("Unable to load bank accounts, please try again", alert());
        pickDate(account.findViewById(R.id.fromDateText), 2024, 10, 3);

        StandIn.serveFirst("bank-none");
        AccountActivity noAccounts = FromStart.tile(FromStart.dashboard(1), "Bank");
        Spinner accounts = noAccounts.findViewById(R.id.bankSpinner);
        StandIn.until(() -> accounts.getAdapter() != null);
        pickDate(noAccounts.findViewById(R.id.fromDateText), 2024, 10, 3);
        assertTrue(!StandIn.log().contains("GetCOAData"));
    }
}
