package com.norbelor.second.pos;

import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.view.View;
import android.widget.ListView;

import com.norbelor.second.StandIn;

import org.robolectric.shadows.ShadowDialog;

/** Test helper: reads what the POS area's screens show. */
final class PosScreens {

    private PosScreens() {
    }

    /** The list's row at the adapter position, laid out as the list shows it. */
    static View row(ListView list, int position) {
        shadowOf(list).populateItems();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Waits until the screens' requests have come back: no progress dialog shows. */
    static void idle() throws Exception {
        StandIn.until(() -> ShadowDialog.getShownDialogs().stream()
                .noneMatch(dialog -> dialog instanceof ProgressDialog && dialog.isShowing()));
    }
}
