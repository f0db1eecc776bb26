/*
 * Checks the documents of one purchase: listing them by the purchase's id, viewing and deleting a
 * file, scanning and uploading a PDF tied to the purchase, and the failed delete and failed list
 * cases. openPurchaseDocs signs in and then builds the screen directly with the "Purchase" extra
 * set to 77, which the list and upload requests are expected to carry as ReferId. Uploads go
 * through the same Camera helper that the general upload screen uses.
 */
package com.norbelor.second.docs;

import static com.norbelor.second.FromStart.text;
import static com.norbelor.second.signin.Alerts.alert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.itextpdf.text.pdf.PdfReader;
import com.norbelor.second.CreateAndUploadDocActivity;
import com.norbelor.second.DashboardActivity;
import com.norbelor.second.FromStart;
import com.norbelor.second.PurchaseDocsActivity;
import com.norbelor.second.R;
import com.norbelor.second.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PurchaseDocsActivityTest {

    /** Signs in and opens the documents of purchase 77 the way the purchase review screen does. */
    private static ActivityController<PurchaseDocsActivity> openPurchaseDocs() throws Exception {
        // FromStart.dashboard(0) is called for the sign-in; its activity serves only as the
        // intent's context.
        DashboardActivity dashboard = FromStart.dashboard(0);
        Intent intent = new Intent(dashboard, PurchaseDocsActivity.class);
        intent.putExtra("Purchase", "77");
        // setup() runs create, start and resume, so the list request is already under way when the
        // controller is returned.
        return Robolectric.buildActivity(PurchaseDocsActivity.class, intent).setup();
    }

    @Test
    public void listsViewsAndDeletesThePurchaseDocs() throws Exception {
        StandIn.use("docs");
        PurchaseDocsActivity docs = openPurchaseDocs().get();
        ListView list = docs.findViewById(R.id.list);
        StandIn.until(() -> list.getAdapter().getCount() == 2);
        // The purchase id from the extra is sent as ReferId.
        assertTrue(StandIn.log().contains("POST /Store/GetPurchaseDocFiles {SToken=example-token, ReferId=77}"));
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Delivery note", text(first, R.id.descriptionTV));
        assertEquals("Processed", text(first, R.id.processStatusTV));
        View second = list.getAdapter().getView(1, null, list);
        assertEquals("Deleted", text(second, R.id.processStatusTV));
        assertEquals(View.VISIBLE, first.findViewById(R.id.deleteDocsTV).getVisibility());

        second.findViewById(R.id.viewDocsTV).performClick();
        // Viewing opens the next screen, whose download asks for the second row's id, 602.
        FromStart.next(docs);
        StandIn.sent("POST /Store/DownloadDocFile {SToken=example-token, ID=602}");

        first.findViewById(R.id.deleteDocsTV).performClick();
        // Deleting sends the first row's id, 601.
        StandIn.sent("POST /Store/DeleteDocFile {SToken=example-token, ID=601}");
        // a deleted file makes the list load again
        StandIn.until(() -> StandIn.requests("GetPurchaseDocFiles") == 2);
        StandIn.settled();
    }

    @Test
    public void scanAndUploadSendsThePdfToThePurchase() throws Exception {
        StandIn.use("docs");
        ActivityController<PurchaseDocsActivity> controller = openPurchaseDocs();
        PurchaseDocsActivity docs = controller.get();
        StandIn.sent("GetPurchaseDocFiles");
        TextView scanAndUpload = docs.findViewById(R.id.saveButton);
        assertEquals("Scan & Upload", scanAndUpload.getText().toString());
        scanAndUpload.performClick();
        CreateAndUploadDocActivity upload = FromStart.next(docs);
        // Opened from a purchase, the type row is hidden and, as the log check below confirms, no
        // type list is fetched.
        assertEquals(View.GONE, upload.findViewById(R.id.docTypeRL).getVisibility());
        Camera.grant(upload);
        Camera.scan(upload, 300, Color.RED);
        upload.findViewById(R.id.upload).performClick();
        StandIn.until(() -> "Upload successful.".equals(ShadowToast.getTextOfLatestToast()));
        String log = StandIn.log();
        assertFalse(log.contains("GetDocsTypes"));
        // The upload goes to SavePurchaseDoc with FileType=2 and an empty FileDesc, since no
        // description was typed.
        assertTrue(log.contains("POST /Store/SavePurchaseDoc multipart\n  part SToken=example-token\n  part FileType=2\n"
                + "  part FileDesc=\n  part FileName=upload\n  part files filename=upload.pdf"));
        // ReferId=77 is checked apart from the fixed run of parts, so its place among them is not
        // pinned.
        assertTrue(log.contains("  part ReferId=77"));
        // One scanned photo makes a one-page PDF; the +6 again skips "saved=".
        assertEquals(1, new PdfReader(log.substring(log.indexOf("saved=") + 6, log.indexOf('\n', log.indexOf("saved="))))
                .getNumberOfPages());

        // the purchase's list loads again when it shows again
        controller.pause().resume();
        // A count of 2 means the first load plus the one on resume.
        StandIn.until(() -> StandIn.requests("GetPurchaseDocFiles") == 2);
        StandIn.settled();
    }

    @Test
    public void aFailedDeleteKeepsTheList() throws Exception {
        StandIn.use("docs-failed");
        PurchaseDocsActivity docs = openPurchaseDocs().get();
        ListView list = docs.findViewById(R.id.list);
        // The failing reply set lists a single file.
        StandIn.until(() -> list.getAdapter().getCount() == 1);
        list.getAdapter().getView(0, null, list).findViewById(R.id.deleteDocsTV).performClick();
        StandIn.sent("DeleteDocFile");
        StandIn.until(() -> !ShadowDialog.getLatestDialog().isShowing());
        // After the failed delete, no second list request goes out and the row stays.
        assertEquals(1, StandIn.requests("GetPurchaseDocFiles"));
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void aFailedListReplyShowsTheConnectivityAlert() throws Exception {
        StandIn.use("empty");
        // With the "empty" set, the list request gets no usable reply, and the connectivity alert
        // appears.
        openPurchaseDocs();
        StandIn.until(() -> "Please check your internet connectivity.".equals(alert()));
    }
}
