/*
 * Checks the documents list screen against canned server replies: opening it from the dashboard,
 * listing one status's files, the page strip built from the reply's count, switching status,
 * downloading a file for the viewer, and the alert shown on a failed list. openDocs is shared with
 * the upload tests, so both start from the same screen. drawFrames advances the main looper and
 * draws between steps, so the strip's scroll runs its course before scroll positions are read.
 */
package com.norbelor.second.docs;

import static com.norbelor.second.FromStart.text;
import static com.norbelor.second.signin.Alerts.alert;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;

import com.norbelor.second.DashboardActivity;
import com.norbelor.second.DocsActivity;
import com.norbelor.second.FromStart;
import com.norbelor.second.PdfViewer;
import com.norbelor.second.R;
import com.norbelor.second.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DocsActivityTest {

    /**
     * The dashboard's documents tile must be visible before it is tapped; FromStart.next then
     * returns the screen that tap started.
     */
    static DocsActivity openDocs() throws Exception {
        DashboardActivity dashboard = FromStart.dashboard(0);
        View ivDocs = dashboard.findViewById(R.id.ivDocs);
        assertEquals(View.VISIBLE, ivDocs.getVisibility());
        ivDocs.performClick();
        return FromStart.next(dashboard);
    }

    /** The screen draws its frames while the scroll runs. */
    private static void drawFrames(View view) throws Exception {
        // The bitmap matches the view's size; a view that is not laid out has width or height 0,
        // and createBitmap would then throw IllegalArgumentException.
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        // Twenty steps of 50 ms give the scroll one second of looper time, with a draw after each
        // step as a device frame would do.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            view.draw(canvas);
        }
    }

    @Test
    public void listsTheFilesOfAStatusAndPagesThroughThem() throws Exception {
        StandIn.use("docs");
        DocsActivity docs = openDocs();
        ListView list = docs.findViewById(R.id.listView);
        // The list loads asynchronously; two rows show that the reply has been applied.
        StandIn.until(() -> list.getAdapter().getCount() == 2);
        Spinner spinner = docs.findViewById(R.id.docSpinner);
        assertEquals(2, spinner.getAdapter().getCount());
        assertEquals("Pending", spinner.getSelectedItem());
        // The first request asks for status 1, page 1, 100 per page.
        assertTrue(StandIn.log().contains("POST /Store/GetDocFiles {SToken=example-token, StatusID=1, Page=1, Count=100}"));
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("March invoice", text(first, R.id.descriptionTV));
        assertEquals("Invoice", text(first, R.id.docTypeTV));
        assertEquals("Pending", text(first, R.id.processStatusTV));
        assertEquals("Ann", text(first, R.id.addedByTV));
        // a code with no label shows as sent
        assertEquals("7", text(list.getAdapter().getView(1, null, list), R.id.processStatusTV));

        // Count 2050 makes 21 pages of 100
        ViewGroup strip = (ViewGroup) ((ViewGroup) docs.findViewById(R.id.horizontalView)).getChildAt(0);
        // 2050 / 100 = 20.5, which rounds up to 21 page buttons.
        assertEquals(21, strip.getChildCount());
        assertTrue(strip.getChildAt(0).isSelected());
        // Tapping the third button requests page 3 and moves the selection off the first button.
        strip.getChildAt(2).performClick();
        StandIn.sent("StatusID=1, Page=3, Count=100");
        assertTrue(strip.getChildAt(2).isSelected());
        assertFalse(strip.getChildAt(0).isSelected());

        View pages = docs.findViewById(R.id.horizontalView);
        docs.findViewById(R.id.rightArrow).performClick();
        drawFrames(docs.getWindow().getDecorView());
        // One tap on the right arrow scrolls the strip by its own visible width.
        assertEquals(pages.getWidth(), pages.getScrollX());
        docs.findViewById(R.id.leftArrow).performClick();
        drawFrames(docs.getWindow().getDecorView());
        // The left arrow scrolls back to the start.
        assertEquals(0, pages.getScrollX());

        // another status starts a fresh strip: Count 1 makes one page
        StandIn.serveFirst("docs-one-page");
        spinner.setSelection(1);
        StandIn.sent("StatusID=2, Page=1, Count=100");
        // The loading dialog closing marks the end of the new status's list request.
        StandIn.until(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, strip.getChildCount());
        assertTrue(strip.getChildAt(0).isSelected());
    }

    @Test
    public void viewDownloadsTheDocumentAndSavesItForTheViewerAndAMissingOneIsReported() throws Exception {
        StandIn.use("docs");
        DocsActivity docs = openDocs();
        ListView list = docs.findViewById(R.id.listView);
        StandIn.until(() -> list.getAdapter().getCount() == 2);
        // The second row's view link opens the PDF viewer, which downloads file 502.
        list.getAdapter().getView(1, null, list).findViewById(R.id.viewDocsTV).performClick();
        PdfViewer viewer = FromStart.next(docs);
        StandIn.until(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(StandIn.log().contains("POST /Store/DownloadDocFile {SToken=example-token, ID=502}"));
        // The download is stored under the files folder in a folder named for the app, and its
        // bytes must equal the served file exactly.
        File saved = new File(viewer.getFilesDir(), viewer.getString(R.string.app_name) + "/File.pdf");
        assertArrayEquals(Files.readAllBytes(new File("src/test/resources/api/docs/Store/DownloadDocFile.pdf").toPath()),
                Files.readAllBytes(saved.toPath()));

        // the server has no file for the document: its error reply is no document to open
        StandIn.use("docs-one-page");
        // With the other reply set, the first row's download gets an error reply, so the viewer
        // shows the toast and finishes.
        list.getAdapter().getView(0, null, list).findViewById(R.id.viewDocsTV).performClick();
        PdfViewer missing = FromStart.next(docs);
        StandIn.until(() -> "Cannot download file. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(missing.isFinishing());
    }

    @Test
    public void aFailedFileListShowsTheConnectivityAlert() throws Exception {
        StandIn.use("docs-failed");
        DocsActivity docs = openDocs();
        // A failed list reply shows the connectivity alert and leaves the list adapter empty.
        StandIn.until(() -> "Please check your internet connectivity.".equals(alert()));
        assertTrue(StandIn.log().contains("POST /Store/GetDocFiles"));
        assertEquals(0, ((ListView) docs.findViewById(R.id.listView)).getAdapter().getCount());
        StandIn.settled();
    }
}
