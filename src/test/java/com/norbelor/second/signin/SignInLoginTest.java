/*
 * Tests the login screen: a good login, a refused login, empty fields, remember me and the two
 * policy links. Each test builds a fresh LoginActivity with start and types into it through
 * FromStart.logIn. Requests are checked through StandIn.log(), messages through Alerts and toasts,
 * and started screens through FromStart. Saved login details carry over between starts within one
 * test, which the remember-me test relies on.
 */
package com.norbelor.second.signin;

import static com.norbelor.second.FromStart.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import com.norbelor.second.FromStart;
import com.norbelor.second.LoginActivity;
import com.norbelor.second.R;
import com.norbelor.second.SelectStoreActivity;
import com.norbelor.second.StandIn;
import com.norbelor.second.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Logging in, remember me, the privacy and terms links. */
@RunWith(RobolectricTestRunner.class)
public class SignInLoginTest {

    /**
     * A new screen on every call, so each start shows whatever login details are saved at that
     * moment.
     */
    private static LoginActivity start() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @Test
    public void logsInWithAToastAndOpensTheStoreList() throws Exception {
        StandIn.use("signin");
        LoginActivity login = start();
        FromStart.logIn(login, "owner", "secret");
        assertTrue(FromStart.awaitNext(login) instanceof SelectStoreActivity);
        assertEquals("Welcome back", ShadowToast.getTextOfLatestToast());
        // With remember me unselected the request carries BRem=0, alongside AppType=7.
        assertTrue(StandIn.log().contains("POST /login/login {UName=owner, UPwd=secret, AppType=7, BRem=0}"));
        StandIn.sent("POST /login/GetStoresV2 {SToken=example-token}");
        StandIn.settled();
    }

    @Test
    public void aRefusedLoginAndAnEmptyFieldShowAnAlert() throws Exception {
        StandIn.use("signin-refused");
        LoginActivity login = start();
        FromStart.logIn(login, "owner", "wrong");
        // Alerts.next returns "title: message", so "Error" is the alert title.
        assertEquals("Error: Wrong user name or password", Alerts.next());
        assertTrue(StandIn.log().contains("POST /login/login {UName=owner, UPwd=wrong, AppType=7, BRem=0}"));
        // Alerts.started skips intents with no component, so null means the refused login opened
        // no screen.
        assertNull(Alerts.started(login));

        // Calling use again comes before the empty-field attempts, so the final empty-log check
        // covers only those attempts.
        StandIn.use("signin-refused");
        // An empty password, then an empty username, each give the same alert without sending
        // anything.
        FromStart.logIn(login, "owner", "");
        assertEquals("Error: All fields are compulsary, please provide the details.", Alerts.next());
        FromStart.logIn(login, "", "secret");
        assertEquals("Error: All fields are compulsary, please provide the details.", Alerts.next());
        assertEquals("", StandIn.log());
    }

    @Test
    public void rememberMeFillsInTheNextStartOnlyWhenSelected() throws Exception {
        StandIn.use("signin");
        LoginActivity login = start();
        // Tapping the checkbox selects it, and the login request then carries BRem=1.
        login.findViewById(R.id.checkboxTV).performClick();
        FromStart.logIn(login, "owner", "secret");
        FromStart.awaitNext(login);
        assertTrue(StandIn.log().contains("BRem=1"));

        // A new start fills both fields from the saved details and shows the checkbox already
        // selected.
        LoginActivity again = start();
        assertEquals("owner", text(again, R.id.usernameET));
        assertEquals("secret", text(again, R.id.pwdET));
        assertTrue(again.findViewById(R.id.checkboxTV).isSelected());

        // Tapping again deselects it, and logging in as "clerk" unselected leaves a third start
        // empty and unselected.
        again.findViewById(R.id.checkboxTV).performClick();
        FromStart.logIn(again, "clerk", "pass");
        FromStart.awaitNext(again);
        LoginActivity third = start();
        assertEquals("", text(third, R.id.usernameET));
        assertEquals("", text(third, R.id.pwdET));
        assertFalse(third.findViewById(R.id.checkboxTV).isSelected());
        StandIn.settled();
    }

    @Test
    public void thePolicyLinksOpenTheirPages() throws Exception {
        StandIn.use("signin");
        LoginActivity login = start();
        TextView policy = login.findViewById(R.id.textViewPolicy);
        Spanned text = (Spanned) policy.getText();
        assertEquals("By signing in you agree to our Privacy Policy and Terms and Conditions.", text.toString());
        // Each pair holds the link text as it appears in the sentence and the URL its page should
        // load.
        String[][] links = {
                {"Privacy Policy", "https://company.example/privacy/"},
                {"Terms and Conditions", "https://company.example/terms-and-conditions/"}};
        for (String[] link : links) {
            // The link starts where its text first appears, and only spans covering that first
            // character are fetched.
            int start = text.toString().indexOf(link[0]);
            ClickableSpan[] spans = text.getSpans(start, start + 1, ClickableSpan.class);
            assertEquals(1, spans.length);
            // The span must end right after the link text; for example "Privacy Policy" has 14
            // characters, so the span ends 14 past its start.
            assertEquals(start + link[0].length(), text.getSpanEnd(spans[0]));
            // Calling onClick with the TextView acts as a tap on the link.
            spans[0].onClick(policy);
            WebViewActivity page = FromStart.next(login);
            assertEquals(link[0], text(page, R.id.layTitle));
            // The WebView shadow records the last URL that was loaded, which must be the link's
            // page.
            assertEquals(link[1], shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
        }
    }
}
