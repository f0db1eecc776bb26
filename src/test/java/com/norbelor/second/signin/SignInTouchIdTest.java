/*
 * Tests Touch ID: registering a fingerprint after login, logging in with it, clearing it, and
 * turning it on from the drawer. The fingerprint sensor, keyguard and permission are driven
 * through Robolectric shadows, and device sets all four conditions that registration needs.
 * Successful logins are counted in the request log, so a fingerprint login is seen as another
 * login request with the saved details. Alerts and toasts show each step's outcome, and the
 * visibility of fingerprintTR shows whether a fingerprint login is on offer.
 */
package com.norbelor.second.signin;

import static com.norbelor.second.FromStart.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.hardware.fingerprint.FingerprintManager;
import android.view.View;

import com.norbelor.second.DashboardActivity;
import com.norbelor.second.FingerPrintConfirmationActivity;
import com.norbelor.second.FromStart;
import com.norbelor.second.LoginActivity;
import com.norbelor.second.R;
import com.norbelor.second.SelectStoreActivity;
import com.norbelor.second.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

/** Touch ID: registering, logging in with it, clearing it, and the drawer's entry. */
@RunWith(RobolectricTestRunner.class)
public class SignInTouchIdTest {

    private static LoginActivity start() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * Shadow of the application's FingerprintManager, through which the tests set hardware and
     * enrolment and trigger success or failure.
     */
    private static ShadowFingerprintManager sensor() {
        return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
    }

    /** A device with a sensor, an enrolled finger, a secure lock screen and the permission granted. */
    private static void device() {
        Application app = RuntimeEnvironment.getApplication();
        sensor().setIsHardwareDetected(true);
        sensor().setDefaultFingerprints(1);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
    }

    private static FingerPrintConfirmationActivity confirmation() throws Exception {
        LoginActivity login = start();
        // Selecting touchIdCheckTV before login makes the login lead to
        // FingerPrintConfirmationActivity instead of the store list.
        login.findViewById(R.id.touchIdCheckTV).performClick();
        FromStart.logIn(login, "owner", "secret");
        return FromStart.awaitNext(login);
    }

    private static int logins() throws Exception {
        // Counts login requests with the saved details; split with limit -1 keeps trailing empty
        // pieces, so n matches give n + 1 pieces, and for example two requests give 3 - 1 = 2.
        return StandIn.log().split("POST /login/login \\{UName=owner, UPwd=secret,", -1).length - 1;
    }

    @Test
    public void yesRegistersTheFingerAndTheLoginScreenThenLogsInWithIt() throws Exception {
        StandIn.use("signin");
        device();
        FingerPrintConfirmationActivity confirm = confirmation();
        assertEquals("Welcome back", ShadowToast.getTextOfLatestToast());
        confirm.findViewById(R.id.yesTV).performClick();
        // Yes with a ready device asks for a touch, and a successful touch registers it with a
        // toast.
        assertEquals("Register Fingerprint: Touch sensor to register.", Alerts.next());
        sensor().authenticationSucceeds();
        assertEquals("Fingerprint Authentication succeeded.", ShadowToast.getTextOfLatestToast());
        // Skip then goes on to the store list and finishes the confirmation screen.
        confirm.findViewById(R.id.skipTV).performClick();
        assertTrue(FromStart.next(confirm) instanceof SelectStoreActivity);
        assertTrue(confirm.isFinishing());

        LoginActivity login = start();
        // After registration a new login screen offers the fingerprint row and prompts at once,
        // with the username still empty.
        assertEquals(View.VISIBLE, login.findViewById(R.id.fingerprintTR).getVisibility());
        assertEquals("365CStore: Login with Touch ID.", Alerts.next());
        assertEquals("", text(login, R.id.usernameET));
        sensor().authenticationSucceeds();
        assertTrue(FromStart.awaitNext(login) instanceof SelectStoreActivity);
        // The fingerprint login sends a second login request with the saved details.
        assertEquals(2, logins());

        login = start();
        // The fingerprint view starts the prompt again, which gives a third login.
        login.findViewById(R.id.fingerprint).performClick();
        sensor().authenticationSucceeds();
        FromStart.awaitNext(login);
        assertEquals(3, logins());
        StandIn.settled();
    }

    @Test
    public void yesChecksTheDeviceFirstAndAFailedTouchRegistersNothing() throws Exception {
        StandIn.use("signin");
        // No device call here, so the first tap on yes finds no sensor.
        FingerPrintConfirmationActivity confirm = confirmation();
        View yes = confirm.findViewById(R.id.yesTV);
        // Each tap reports the first unmet condition; each fix moves the next tap on to the next
        // check.
        yes.performClick();
        assertEquals("Error: Your Device does not have a Fingerprint Sensor", Alerts.next());
        sensor().setIsHardwareDetected(true);
        yes.performClick();
        assertEquals("Error: Fingerprint authentication permission not enabled", Alerts.next());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        yes.performClick();
        assertEquals("Error: Register at least one fingerprint in Settings", Alerts.next());
        sensor().setDefaultFingerprints(1);
        yes.performClick();
        assertEquals("Error: Lock screen security not enabled in Settings", Alerts.next());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        yes.performClick();
        assertEquals("Register Fingerprint: Touch sensor to register.", Alerts.next());

        // A failed touch shows a toast and saves nothing, so a new login screen keeps the
        // fingerprint row hidden.
        sensor().authenticationFails();
        assertEquals("Fingerprint Authentication failed.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, start().findViewById(R.id.fingerprintTR).getVisibility());
    }

    @Test
    public void theDrawerEnablesTouchIdAndClearForgetsIt() throws Exception {
        StandIn.use("signin");
        device();
        DashboardActivity dashboard = FromStart.dashboard(0);
        dashboard.findViewById(R.id.logoutIV).performClick();
        // The drawer's Touch ID entry asks for a touch first; success shows the same toast as
        // registration.
        dashboard.findViewById(R.id.touchId).performClick();
        assertEquals("365CStore: Authentication is needed to enable Touch ID.", Alerts.next());
        sensor().authenticationSucceeds();
        assertEquals("Fingerprint Authentication succeeded.", ShadowToast.getTextOfLatestToast());

        dashboard.findViewById(R.id.logoutTV).performClick();
        LoginActivity login = FromStart.next(dashboard);
        assertEquals(View.VISIBLE, login.findViewById(R.id.fingerprintTR).getVisibility());
        // Clear hides the fingerprint row and tells the user to register again.
        login.findViewById(R.id.clear).performClick();
        assertEquals(View.GONE, login.findViewById(R.id.fingerprintTR).getVisibility());
        assertEquals("Register Touch ID again to use fingerprint login", ShadowToast.getTextOfLatestToast());
        // Clears the recorded dialogs so the null check below sees only what the next start shows.
        ShadowAlertDialog.reset();
        assertEquals(View.GONE, start().findViewById(R.id.fingerprintTR).getVisibility());
        // No alert means the new login screen no longer prompts for Touch ID.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
