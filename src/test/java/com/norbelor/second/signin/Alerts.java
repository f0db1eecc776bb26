package com.norbelor.second.signin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;

import com.norbelor.second.StandIn;

import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/** Test helper: what the screens show in alerts and which screen they started. */
public final class Alerts {

    /** The alerts that dialog() has returned. */
    private static final Set<Dialog> read = Collections.newSetFromMap(new WeakHashMap<>());

    private Alerts() {
    }

    /**
     * The newest alert on screen with a message (no progress dialog or picker), past those that
     * dialog() returned if `unread`; null if none.
     */
    private static AlertDialog shown(boolean unread) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog dialog = dialogs.get(i);
            if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()
                    && shadowOf((AlertDialog) dialog).getMessage() != null && !(unread && read.contains(dialog)))
                return (AlertDialog) dialog;
        }
        return null;
    }

    /** Waits for an alert that no earlier call returned and returns it, so that the next call waits for a new one. */
    public static AlertDialog dialog() {
        try {
            StandIn.until(() -> shown(true) != null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        AlertDialog dialog = shown(true);
        read.add(dialog);
        return dialog;
    }

    /** Waits for a new alert and returns "title: message". */
    static String next() {
        AlertDialog dialog = dialog();
        return shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
    }

    /** Waits for a new alert and returns its message. */
    public static String alert() {
        return shadowOf(dialog()).getMessage().toString();
    }

    /** Waits until the newest alert on screen shows the message. */
    public static void alerted(String message) throws Exception {
        StandIn.until(() -> shown(false) != null && message.equals(shadowOf(shown(false)).getMessage().toString()));
    }

    /** The next activity that `from` started, past what the platform answers itself; null if none. */
    public static Intent started(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        while (intent != null && intent.getComponent() == null)
            intent = shadowOf(from).getNextStartedActivity();
        return intent;
    }
}
