package com.norbelor.second;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.widget.GridLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dm.zbar.android.scanner.ZBarScannerActivity;
import com.norbelor.second.signin.Alerts;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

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
        Intent intent = Alerts.started(from);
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

    /** A device with a rear camera, and the app may use it. */
    public static void allowCamera() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /** Types the codes into the scanner stand-in that `from` started, taps OK and hands its result back. */
    public static void scan(Activity from, String codes) throws Exception {
        ZBarScannerActivity scanner = next(from);
        ViewGroup screen = (ViewGroup) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) screen.getChildAt(1)).setText(codes);
        ((ViewGroup) screen.getChildAt(2)).getChildAt(1).performClick();
        shadowOf(from).receiveResult(scanner.getIntent(), shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    }

    /** Taps the date field and picks the date in the dialog it opens. */
    public static void pickDate(View field, int year, int month, int day) {
        field.performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The spinner's selected item, or null if it has none. */
    public static String selected(Activity activity, int id) {
        Object item = ((Spinner) activity.findViewById(id)).getSelectedItem();
        return item == null ? null : item.toString();
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The texts of the visible text views under `view`, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }

    /** Every row of the list as its adapter draws it, one "a | b" line per row (shown texts only). */
    public static String table(ListView list) {
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            List<String> texts = texts(list.getAdapter().getView(i, null, list));
            texts.removeIf(String::isEmpty);
            shown.append(String.join(" | ", texts)).append('\n');
        }
        return shown.toString();
    }
}
