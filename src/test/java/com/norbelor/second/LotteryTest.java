/*
 * Drives the Lottery screen and the three screens its tabs open in a Robolectric run against
 * canned replies. Tab 0 opens Confirm and tab 1 opens Activate, both
 * LotteryConfirmActivateActivity. Tab 2 opens LotterySalesActivity. Each tab's fragment shows the
 * recent dates, and tapping one opens that date's screen. There, a typed or scanned ticket number
 * is sent, and after a success the screen's list is requested again. The helpers wait on row
 * counts and request lines, because every list fills only when its reply arrives.
 */
package com.norbelor.second;

import static com.norbelor.second.FromStart.allowCamera;
import static com.norbelor.second.FromStart.scan;
import static com.norbelor.second.FromStart.text;
import static com.norbelor.second.signin.Alerts.alert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;

import com.norbelor.second.fragments.LotteryConfirmActivateActivity;
import com.norbelor.second.fragments.LotterySalesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LotteryTest {

    private static LotteryActivity lottery() throws Exception {
        // The "lottery" data set gives each tab two dates.
        return lottery("lottery");
    }

    private static LotteryActivity lottery(String data) throws Exception {
        StandIn.use(data);
        return FromStart.tile(FromStart.dashboard(0), "Lottery");
    }

    private static ListView rows(Activity activity, int count) throws Exception {
        ListView list = activity.findViewById(R.id.list);
        // getChildCount counts laid-out rows, so the wait ends only once the reply's rows are on
        // screen.
        StandIn.until(() -> list.getChildCount() == count);
        return list;
    }

    /** The list of the fragment in `activity`'s current tab, if it is shown. */
    static ListView list(FragmentActivity activity) {
        // The tab's fragment is found by a tag equal to the current tab's tag. It is null until
        // that fragment is attached and has built its view, which is why callers poll for a
        // non-null result.
        TabHost tabs = activity.findViewById(android.R.id.tabhost);
        Fragment shown = activity.getSupportFragmentManager().findFragmentByTag(tabs.getCurrentTabTag());
        return shown == null || shown.getView() == null ? null : (ListView) shown.getView().findViewById(R.id.list);
    }

    /** Waits until the current tab's list shows `count` rows and returns it. */
    static ListView shown(FragmentActivity activity, int count) throws Exception {
        StandIn.until(() -> list(activity) != null && list(activity).getChildCount() == count);
        return list(activity);
    }

    /** Switches to the tab `tab` and returns its list once its dates are shown. */
    private static ListView tab(LotteryActivity lottery, int tab) throws Exception {
        ((TabHost) lottery.findViewById(android.R.id.tabhost)).setCurrentTab(tab);
        return shown(lottery, 2);
    }

    /** Taps the first date on the tab `tab` and returns the screen it opens. */
    private static <T extends Activity> T date(LotteryActivity lottery, int tab) throws Exception {
        ListView dates = tab(lottery, tab);
        // The date text sits in column_four, and tapping it opens the screen for that tab's
        // action.
        dates.getChildAt(0).findViewById(R.id.column_four).performClick();
        return FromStart.next(lottery);
    }

    @Test
    public void salesTabListsTheDatesAndOpensANewDay() throws Exception {
        LotteryActivity lottery = lottery();
        // Opening the screen asks for the last dates with IsLockCheck=true before any tab is
        // switched.
        StandIn.sent("POST /Store/GetLotteryLast5Dates {SToken=example-token, IsLockCheck=true}");
        ListView dates = tab(lottery, 2);
        assertEquals("Wednesday, December 16, 2026", text(dates.getChildAt(0), R.id.column_four));
        assertEquals("Tuesday, December 15, 2026", text(dates.getChildAt(1), R.id.column_four));

        lottery.findViewById(R.id.openNewDayTV).performClick();
        StandIn.until(() -> "New day opened".equals(ShadowToast.getTextOfLatestToast()));
        // The log shows the new day request immediately followed by a fresh request for the dates.
        assertTrue(StandIn.log().contains("POST /store/OpenNewDay {SToken=example-token}\n"
                + "POST /Store/GetLotteryLast5Dates {SToken=example-token, IsLockCheck=true}"));
    }

    @Test
    public void confirmsATypedTicket() throws Exception {
        LotteryConfirmActivateActivity confirm = date(lottery(), 0);
        assertEquals("Confirm", text(confirm, R.id.layTitle));
        assertEquals("Wednesday, December 16, 2026", text(confirm, R.id.selectedDateTV));
        ListView games = rows(confirm, 2);
        assertTrue(StandIn.log().contains("POST /store/GetConfirmLotteries {SToken=example-token, Sdate=12/16/2026}"));
        assertEquals("101\nLucky 7", text(games.getChildAt(0), R.id.column_four));
        assertEquals("0107\nActive", text(games.getChildAt(1), R.id.column_five));

        EditText ticket = confirm.findViewById(R.id.lotteryET);
        ticket.setText("1010042");
        // Calling onEditorAction with the field's own IME option acts as the keyboard's action
        // key, which submits the ticket.
        ticket.onEditorAction(ticket.getImeOptions());
        StandIn.until(() -> "Game confirmed".equals(ShadowToast.getTextOfLatestToast()));
        // A success is followed at once by reloading the confirm list for the same date.
        assertTrue(StandIn.log().contains("POST /store/ConfirmNewGame {SToken=example-token, Sdate=12/16/2026, GameNo=1010042}\n"
                + "POST /store/GetConfirmLotteries {SToken=example-token, Sdate=12/16/2026}"));
    }

    @Test
    public void activatesAScannedTicket() throws Exception {
        LotteryConfirmActivateActivity activate = date(lottery(), 1);
        assertEquals("Activate", text(activate, R.id.layTitle));
        rows(activate, 2);
        StandIn.sent("POST /store/GetActivatedGames {SToken=example-token, Sdate=12/16/2026}");

        allowCamera();
        activate.findViewById(R.id.scanIV).performClick();
        scan(activate, "2050107");
        StandIn.until(() -> "Game activated".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(StandIn.log().contains("POST /store/ActivateGame {SToken=example-token, Sdate=12/16/2026, GameNo=2050107}\n"
                + "POST /store/GetActivatedGames {SToken=example-token, Sdate=12/16/2026}"));
    }

    @Test
    public void salesScreenSellsAndMarksGamesSoldOut() throws Exception {
        LotterySalesActivity sales = date(lottery(), 2);
        ListView games = rows(sales, 2);
        // The two requests use the parameter names SDate and Sdate as they are sent.
        StandIn.sent("POST /Store/GetLotteryGameStats {SToken=example-token, SDate=12/16/2026}");
        StandIn.sent("POST /store/GetLotterySales {SToken=example-token, Sdate=12/16/2026}");
        View screen = sales.getWindow().getDecorView();
        assertEquals("Sales", text(screen, R.id.layTitle));
        // The totals are shown as value and label joined by a newline.
        assertEquals("2\nEnter", text(screen, R.id.gamesEnteredTV));
        assertEquals("15\n# Sold", text(screen, R.id.ticketSoldTV));
        assertEquals("$45\n$ Sold", text(screen, R.id.ticketValueTV));
        assertEquals("101\nLucky 7", text(games.getChildAt(0), R.id.column_one_lottery));
        assertEquals("12", text(games.getChildAt(0), R.id.column_three_lottery));
        assertEquals("Un-Sold", text(games.getChildAt(0), R.id.sold_lotteryTV));
        assertEquals("Sold", text(games.getChildAt(1), R.id.sold_lotteryTV));

        EditText ticket = sales.findViewById(R.id.lotteryET);
        ticket.setText("1010042013");
        ticket.onEditorAction(ticket.getImeOptions());
        StandIn.until(() -> "Sale saved".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(StandIn.log().contains("POST /store/SaleLottery {SToken=example-token, Sdate=12/16/2026, GameNo=1010042013}\n"
                + "POST /store/GetLotterySales {SToken=example-token, Sdate=12/16/2026}"));

        // The row's label shows its current state, and a tap sends the opposite mark with that
        // row's game ID (31 or 32). Marking sold out also reloads sales and stats.
        games.getChildAt(0).findViewById(R.id.sold_lotteryTV).performClick();
        StandIn.sent("POST /Store/MarkGameSoldOut {SToken=example-token, ID=31, Sdate=12/16/2026}\n"
                + "POST /store/GetLotterySales {SToken=example-token, Sdate=12/16/2026}\n"
                + "POST /Store/GetLotteryGameStats");
        games.getChildAt(1).findViewById(R.id.sold_lotteryTV).performClick();
        StandIn.sent("POST /Store/MarkGameUnSoldOut {SToken=example-token, ID=32, Sdate=12/16/2026}");
        StandIn.settled();
    }

    @Test
    public void aDateAfterDaysWithSkippedGamesOffersTheLastOfThem() throws Exception {
        // With this data the first tab shows three dates. Tapping the latest brings up an offer
        // for the earlier date where games were skipped.
        LotteryActivity lottery = lottery("lottery-refused");
        shown(lottery, 3).getChildAt(0).findViewById(R.id.column_four).performClick();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("End No for 2 games have been skipped on 12/14/2026. Please enter End No for all those that are missing.",
                shadowOf(offer).getMessage().toString());
        // Accepting the offer opens Sales for the skipped date, not the date that was tapped.
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        LotterySalesActivity sales = FromStart.awaitNext(lottery);
        assertEquals("Monday, December 14, 2026", text(sales, R.id.selectedDateTV));
        StandIn.sent("POST /Store/GetLotteryGameStats {SToken=example-token, SDate=12/14/2026}");
        StandIn.settled();
    }

    @Test
    public void aRefusedOrEmptyTicketIsNotTaken() throws Exception {
        LotteryActivity lottery = lottery();
        LotteryConfirmActivateActivity confirm = date(lottery, 0);
        rows(confirm, 2);
        // The data is switched only after the rows loaded, so only the ticket replies are refused.
        StandIn.use("lottery-refused");
        EditText ticket = confirm.findViewById(R.id.lotteryET);
        // Pressing the action key with an empty field sends nothing; the log assertion below shows
        // a single request.
        ticket.onEditorAction(ticket.getImeOptions());
        ticket.requestFocus();
        ticket.setText("1010042");
        ticket.onEditorAction(ticket.getImeOptions());
        assertEquals("Pack 0042 is already confirmed", alert());
        // A refused ticket clears the field. The log check shows no list reload follows it, and
        // shows that StandIn.use starts a fresh log.
        assertEquals("", ticket.getText().toString());
        assertEquals("POST /store/ConfirmNewGame {SToken=example-token, Sdate=12/16/2026, GameNo=1010042}\n", StandIn.log());

        StandIn.use("lottery");
        LotterySalesActivity sales = date(lottery, 2);
        rows(sales, 2);
        StandIn.use("lottery-refused");
        ticket = sales.findViewById(R.id.lotteryET);
        // The sales screen takes a longer ticket number than confirm does, and a refusal there is
        // likewise shown as the server's alert.
        ticket.setText("1010042099");
        ticket.onEditorAction(ticket.getImeOptions());
        assertEquals("Ticket is past the end of the pack", alert());
        assertEquals("POST /store/SaleLottery {SToken=example-token, Sdate=12/16/2026, GameNo=1010042099}\n", StandIn.log());
    }
}
