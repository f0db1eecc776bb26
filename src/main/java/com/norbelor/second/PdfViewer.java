/*
 * Downloads one document by id and shows it in a PDFView. onCreate starts DownloadFile, which
 * posts the session token and the static docID to the DownloadDocFile endpoint. An OK reply's body
 * is copied into File.pdf in an app-named folder in internal storage, and success or failure goes
 * to onPostExecute. On success the saved file is loaded and fit to width; on failure a toast is
 * shown and the screen backs out. docID must be set before this activity starts, because only the
 * task reads it.
 */
package com.norbelor.second;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.norbelor.second.utils.DataSingleton;
import com.norbelor.second.utils.ServerResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class PdfViewer extends AppCompatActivity implements View.OnClickListener {

    private PDFView pdfView;
    private DataSingleton dataSingleton;
    private ProgressDialog progDialog;
    /**
     * Static so the launching screen can set it before starting this activity. The download
     * request reads it once.
     */
    public static String docID;
    private ImageView backIV;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_viewer);
        dataSingleton = DataSingleton.getSessionData(PdfViewer.this);


        ((TextView) findViewById(R.id.layTitle)).setText("Doc");
        pdfView = (PDFView) findViewById(R.id.pdfView);
        backIV = (ImageView) findViewById(R.id.backIV);
        backIV.setVisibility(View.VISIBLE);
        backIV.setOnClickListener(PdfViewer.this);


        new DownloadFile().execute();
    }

    class DownloadFile extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (progDialog != null && progDialog.isShowing()) {
                progDialog.dismiss();
            }
            progDialog = new ProgressDialog(PdfViewer.this);
            progDialog.setTitle("Loading");
            progDialog.setMessage("Please wait...");
            progDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.my_progress_indeterminate));
            progDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // A new client for each download. The finally block shuts down its connection manager
            // on every exit path, including the early returns.
            HttpClient httpClient = new DefaultHttpClient();
            try {

                List<NameValuePair> list = new ArrayList<>();
                list.add(new BasicNameValuePair("SToken", dataSingleton.getSToken()));
                list.add(new BasicNameValuePair("ID", docID));

                HttpPost httppost = new HttpPost(new ServerResponse().createUrl("/Store/DownloadDocFile"));

                httppost.setEntity(new UrlEncodedFormEntity(list, HTTP.UTF_8));
                HttpResponse response = httpClient.execute(httppost);
                HttpEntity entity = response.getEntity();
                // An error status or a reply without a body is a failed download, not a document.
                if (entity != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

                    InputStream inputStream = entity.getContent();

                    File pdfFolder = getMediaStorageDir();

                    if (!pdfFolder.exists()) {
                        pdfFolder.mkdirs();
                    }
                    // The file name is fixed, so each download overwrites the previous document.
                    File pdfFile = new File(pdfFolder, "File.pdf");

                    FileOutputStream fos = new FileOutputStream(pdfFile);
                    byte[] buffer = new byte[1024];
                    int len = 0;

                    // Copies in 1 KB chunks until read returns -1 at the end of the stream.
                    while ((len = inputStream.read(buffer)) > 0) {
                        fos.write(buffer, 0, len);
                    }
                    fos.close();
                } else {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;

            } finally {
                httpClient.getConnectionManager().shutdown();
            }


            return true;


        }

        @Override
        protected void onPostExecute(Boolean isDownloaded) {
            super.onPostExecute(isDownloaded);

            if (isDownloaded) {
                // The path is built the same way as in doInBackground, so it points at the file
                // just written.
                File pdfFolder = getMediaStorageDir();
                File pdfFile = new File(pdfFolder, "File.pdf");

                pdfView.fromFile(pdfFile)
                        .onLoad(new OnLoadCompleteListener() {
                            @Override
                            public void loadComplete(int nbPages) {
                                // Fitting to width is done in the load-complete callback.
                                pdfView.fitToWidth();
                            }
                        })
                        .load();
            } else {
                Toast.makeText(PdfViewer.this, "Cannot download file. Please try again.", Toast.LENGTH_SHORT).show();
                // A failed download leaves the screen through onBackPressed, and the dialog is
                // still dismissed below.
                onBackPressed();
            }
            progDialog.dismiss();

        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing a dialog that is still showing keeps it from outliving the destroyed
        // activity.
        if (progDialog != null && progDialog.isShowing()) {
            progDialog.dismiss();
        }
        super.onDestroy();
    }

    private File getMediaStorageDir() {
        // The app's private files directory plus a folder named after the app_name string. Both
        // the download and the viewer use this path.
        File mediaStorageDir = new File(getFilesDir(), getString(R.string.app_name));
        return mediaStorageDir;
    }

    @Override
    public void onClick(View v) {

        if (v == backIV) {
            onBackPressed();
        }
    }
}
