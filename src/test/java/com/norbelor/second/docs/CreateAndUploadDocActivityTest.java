/*
 * Drives the scan-and-upload screen under Robolectric: it opens the screen from the documents
 * list, grants permissions and feeds photos through Camera, then checks the thumbnail strip, the
 * preview's delete, the multipart upload request and the PDF that the upload wrote. openUpload
 * waits until the type spinner holds its two types before any test touches it. imageWidth reads
 * page images back from the PDF whose path the log records after "saved=". The second test covers
 * the refusal to upload with no page, and a failed upload that keeps the scanned page.
 */
package com.norbelor.second.docs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStream;
import com.norbelor.second.CreateAndUploadDocActivity;
import com.norbelor.second.DocsActivity;
import com.norbelor.second.FromStart;
import com.norbelor.second.ImagePreviewActivity;
import com.norbelor.second.R;
import com.norbelor.second.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CreateAndUploadDocActivityTest {

    private static CreateAndUploadDocActivity openUpload(DocsActivity docs) throws Exception {
        docs.findViewById(R.id.scanAndUploadTV).performClick();
        CreateAndUploadDocActivity upload = FromStart.next(docs);
        Spinner types = upload.findViewById(R.id.docTypeSpinner);
        // The spinner's adapter is filled asynchronously, so the helper waits until it exists and
        // holds exactly two types; reading the selection earlier could see a null adapter.
        StandIn.until(() -> types.getAdapter() != null && types.getAdapter().getCount() == 2);
        return upload;
    }

    /** Width of the image on the page of the PDF that the stand-in kept. */
    private static int imageWidth(PdfReader pdf, int page) {
        PdfDictionary images = pdf.getPageN(page).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT);
        // The first XObject key of the page's resources is taken as its image; a page with no
        // XObject makes iterator().next() throw NoSuchElementException.
        PdfStream image = (PdfStream) PdfReader.getPdfObject(images.get(images.getKeys().iterator().next()));
        // The image's Width entry is compared by the test with the widths passed to Camera.scan,
        // which tells which photo became which page.
        return image.getAsNumber(PdfName.WIDTH).intValue();
    }

    @Test
    public void scansPreviewsDeletesAndUploadsOnePdf() throws Exception {
        StandIn.use("docs");
        DocsActivity docs = DocsActivityTest.openDocs();
        CreateAndUploadDocActivity upload = openUpload(docs);
        // Before any choice the selected type must be Invoice.
        assertEquals("Invoice", ((Spinner) upload.findViewById(R.id.docTypeSpinner)).getSelectedItem());

        // the first tap asks for the camera permission
        upload.findViewById(R.id.scanIV).performClick();
        // Without the permission, the first tap starts the system permission request instead of
        // the camera; getNextStartedActivity also takes that intent off the queue.
        Intent ask = shadowOf(upload).getNextStartedActivity();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", ask.getAction());
        // Granting after the refused first tap means the tap inside scan goes straight to the
        // camera intent.
        Camera.grant(upload);
        // Two photos of different widths, 300 and 400, let the PDF show later which page survived
        // the delete.
        Camera.scan(upload, 300, Color.RED);
        Camera.scan(upload, 400, Color.BLUE);
        LinearLayout thumbs = upload.findViewById(R.id.thumbLL);
        assertEquals(2, thumbs.getChildCount());
        ImageView thumb = thumbs.getChildAt(0).findViewById(R.id.image);
        // The thumbnail image loads asynchronously, so the test waits for a drawable instead of
        // asserting at once.
        Camera.until(() -> thumb.getDrawable() != null);

        thumb.performClick();
        // peek leaves the intent queued for FromStart.next, and the kept copy is used later to
        // deliver the preview's result.
        Intent toPreview = shadowOf(upload).peekNextStartedActivity();
        ImagePreviewActivity preview = FromStart.next(upload);
        ViewPager pager = preview.findViewById(R.id.pager);
        TabLayout tabs = preview.findViewById(R.id.tabLayout);
        assertEquals(2, tabs.getTabCount());
        // Both pages must be laid out and the first image loaded before the delete, which acts on
        // the page shown, position 0.
        Camera.until(() -> pager.getChildCount() == 2 && ((ImageView) pager.getChildAt(0)).getDrawable() != null);
        // deletes the page shown, the first
        preview.findViewById(R.id.ivDocs).performClick();
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals(1, tabs.getTabCount());
        preview.findViewById(R.id.backIV).performClick();
        assertTrue(preview.isFinishing());
        // a finished screen's window leaves the display, as on a device
        preview.getWindowManager().removeViewImmediate(preview.getWindow().getDecorView());
        // The result is RESULT_CANCELED with no data, yet one thumbnail is expected, so the page
        // count must not depend on a returned intent.
        shadowOf(upload).receiveResult(toPreview, Activity.RESULT_CANCELED, null);
        assertEquals(1, thumbs.getChildCount());

        // A third page, 500 wide, so the PDF should hold the 400 page, then the 500 page, in scan
        // order.
        Camera.scan(upload, 500, Color.GREEN);
        ((EditText) upload.findViewById(R.id.docDescET)).setText("Fuel bills");
        upload.findViewById(R.id.upload).performClick();
        // StandIn.until polls until the success toast appears, which marks that the reply has been
        // handled.
        StandIn.until(() -> "Upload successful.".equals(ShadowToast.getTextOfLatestToast()));
        String log = StandIn.log();
        // The parts must appear in this order; FileType=4 is what the default Invoice selection
        // sends, and FileDesc carries the typed text.
        assertTrue(log.contains("POST /Store/SaveStoreFiles multipart\n  part SToken=example-token\n  part FileType=4\n"
                + "  part FileDesc=Fuel bills\n  part FileName=upload\n  part files filename=upload.pdf"));
        // The PDF path is cut from the log between "saved=" and the end of that line; the +6 skips
        // the six characters of "saved=".
        PdfReader pdf = new PdfReader(log.substring(log.indexOf("saved=") + 6, log.indexOf('\n', log.indexOf("saved="))));
        assertEquals(2, pdf.getNumberOfPages());
        // Page 1 is the 400-wide photo because the 300-wide one was deleted; page 2 is the third
        // scan.
        assertEquals(400, imageWidth(pdf, 1));
        assertEquals(500, imageWidth(pdf, 2));
        // A successful upload empties both the thumbnail strip and the description field.
        assertEquals(0, thumbs.getChildCount());
        assertEquals("", ((EditText) upload.findViewById(R.id.docDescET)).getText().toString());

        // the list behind reloads its statuses when it shows again
        Spinner statuses = docs.findViewById(R.id.docSpinner);
        // The current adapter is kept so that a replacement can be detected by identity.
        SpinnerAdapter shown = statuses.getAdapter();
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(docs);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(docs);
        // Pausing and resuming the list screen must give its status spinner a new adapter object,
        // which shows the statuses were loaded again.
        StandIn.until(() -> statuses.getAdapter() != shown);
        StandIn.settled();
    }

    @Test
    public void uploadNeedsAPageAndKeepsItWhenTheServerFails() throws Exception {
        StandIn.use("docs-failed");
        CreateAndUploadDocActivity upload = openUpload(DocsActivityTest.openDocs());
        Camera.grant(upload);
        Camera.scan(upload, 300, Color.RED);
        LinearLayout thumbs = upload.findViewById(R.id.thumbLL);
        // the thumbnail's cross takes the page out
        thumbs.getChildAt(0).findViewById(R.id.cross).performClick();
        // Removing the only page leaves no thumbnails.
        assertEquals(0, thumbs.getChildCount());
        upload.findViewById(R.id.upload).performClick();
        // With no page, the upload is refused with a toast, and the log must hold no
        // SaveStoreFiles request.
        assertEquals("Please scan document.", ShadowToast.getTextOfLatestToast());
        assertFalse(StandIn.log().contains("SaveStoreFiles"));

        Camera.scan(upload, 300, Color.RED);
        ((Spinner) upload.findViewById(R.id.docTypeSpinner)).setSelection(1);
        // With the second type selected, the request carries FileType=5 instead of 4.
        upload.findViewById(R.id.upload).performClick();
        StandIn.until(() -> "Upload failed.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(StandIn.log().contains("part FileType=5"));
        // After the failed upload the scanned page stays in the strip, so it can be sent again.
        assertEquals(1, thumbs.getChildCount());
    }
}
