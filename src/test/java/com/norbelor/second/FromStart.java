package com.norbelor.second;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.GridLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;

/**
 * Test helper: drives the app from its start as a user would (LoginActivity → store list →
 * dashboard → tile), building each activity that the previous one started.
 */
public final class FromStart {

    private FromStart() {
    }

    /** The activity that `from` started last, created, started and resumed. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // skips what the platform answers itself, such as a permission request
        while (intent != null && intent.getComponent() == null)
            intent = shadowOf(from).getNextStartedActivity();
        if (intent == null)
            throw new AssertionError(from.getClass().getSimpleName() + " started nothing");
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        StandIn.until(() -> true);
        return activity;
    }

    /** Waits until `from` has started an activity, then builds it. */
    public static <T extends Activity> T awaitNext(Activity from) throws Exception {
        StandIn.until(() -> {
            Intent intent = shadowOf(from).peekNextStartedActivity();
            if (intent != null && intent.getComponent() == null)
                shadowOf(from).getNextStartedActivity();
            return intent != null && intent.getComponent() != null;
        });
        return next(from);
    }

    /** Types the credentials into the login screen and taps Login. */
    public static void logIn(LoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.usernameET)).setText(user);
        ((EditText) login.findViewById(R.id.pwdET)).setText(password);
        login.findViewById(R.id.loginTV).performClick();
    }

    /** Logs in, picks the store at `row` of the store list, and returns the loaded dashboard. */
    public static DashboardActivity dashboard(int row) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        logIn(login, "owner", "secret");
        SelectStoreActivity stores = awaitNext(login);
        ListView list = stores.findViewById(R.id.listView);
        StandIn.until(() -> list.getAdapter() != null && list.getAdapter().getCount() > row);
        shadowOf(list).performItemClick(row);
        DashboardActivity dashboard = awaitNext(stores);
        GridLayout grid = dashboard.findViewById(R.id.gridLayout);
        StandIn.until(() -> grid.getChildCount() > 0);
        return dashboard;
    }

    /** Taps the dashboard tile with this label and returns the screen it opens. */
    public static <T extends Activity> T tile(DashboardActivity dashboard, String label) throws Exception {
        GridLayout grid = dashboard.findViewById(R.id.gridLayout);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View tile = grid.getChildAt(i);
            if (((TextView) tile.findViewById(R.id.grid_item_title)).getText().toString().equals(label)) {
                tile.performClick();
                return next(dashboard);
            }
        }
        throw new AssertionError("no tile " + label);
    }
}
