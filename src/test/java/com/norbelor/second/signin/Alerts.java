package com.norbelor.second.signin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;

import com.norbelor.second.StandIn;

import org.robolectric.shadows.ShadowAlertDialog;

/** Test helper: what the sign-in screens show in alerts and which screen they started. */
final class Alerts {

    private Alerts() {
    }

    /**
     * Waits for an alert other than a progress dialog and returns "title: message"; forgets it, so
     * that the next call waits for a new one.
     */
    static String next() throws Exception {
        StandIn.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ShadowAlertDialog.reset();
        return shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
    }

    /** The next activity that `from` started, past what the platform answers itself; null if none. */
    static Intent started(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        while (intent != null && intent.getComponent() == null)
            intent = shadowOf(from).getNextStartedActivity();
        return intent;
    }
}
