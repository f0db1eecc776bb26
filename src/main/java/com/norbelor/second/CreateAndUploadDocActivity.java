/*
 * An Android screen that captures up to five document photos, crops and downsizes each one, shows
 * them as thumbnails, and uploads them as a single PDF. A camera request leads to a crop request,
 * whose result is re-encoded and appended to the shared selectedImages list and the thumbnail
 * strip. The upload button starts UploadFile, which builds the PDF from that list in the app's
 * private image folder and posts it as a multipart request. The upload picks one of two endpoints,
 * depending on whether the screen was opened for a purchase. Outside that purchase case,
 * ServerCall first loads the document types that fill the spinner.
 */
package com.norbelor.second;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.itextpdf.text.Document;
import com.itextpdf.text.Image;
import com.itextpdf.text.pdf.PdfWriter;
import com.norbelor.second.utils.ConnectionDetector;
import com.norbelor.second.utils.DataSingleton;
import com.norbelor.second.utils.MyAlertDialog;
import com.norbelor.second.utils.ServerResponse;
import com.yashoid.instacropper.InstaCropperActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Request codes tie the steps together: 2 is the camera capture, 1 is the crop, and 3 is the
 * return from the image preview screen.
 */
public class CreateAndUploadDocActivity extends AppCompatActivity implements View.OnClickListener {
    private ImageView backIV, scanIV;
    private TextView scanAndUpload;
    private EditText docDescET;
    /**
     * The photo currently moving through the camera and crop steps; it is set when the camera
     * starts and cleared after the crop result is stored.
     */
    File picFile;
    private LinearLayout thumbLL;
    private ArrayAdapter<String> docTypeAdapter;
    private ArrayList<String> docsList;
    private Spinner docSpinner;
    /**
     * Holds the full JSON objects behind docsList at the same indexes, so a spinner position can
     * be mapped back to the type's Value field at upload time.
     */
    private ArrayList<JSONObject> docsData;
    private DataSingleton dataSingleton;
    /**
     * Shared by ServerCall and UploadFile; each task dismisses any dialog still showing before it
     * replaces this one.
     */
    private ProgressDialog progDialog;
    private String rowId;
    /**
     * isUploading blocks a second UploadFile while one is running; isPurchaseFlow is set only when
     * the "Purchase" extra is present.
     */
    private boolean isUploading, isPurchaseFlow;
    /**
     * Static, so the list is reachable outside this instance; onCreate replaces it with an empty
     * list each time the activity is created.
     */
    public static ArrayList<File> selectedImages;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_upload_doc);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A "Purchase" extra switches to the purchase flow, and its value is later sent as
            // ReferId with the upload.
            if (extras.containsKey("Purchase")) {
                rowId = extras.getString("Purchase");
                isPurchaseFlow = true;
            }
        }

        dataSingleton = DataSingleton.getSessionData(this);
        docsData = new ArrayList<>();
        selectedImages = new ArrayList<>();
        docsList = new ArrayList<>();
        docSpinner = (Spinner) findViewById(R.id.docTypeSpinner);
        ((TextView) findViewById(R.id.layTitle)).setText("Scan & Upload");

        backIV = (ImageView) findViewById(R.id.backIV);
        backIV.setVisibility(View.VISIBLE);
        backIV.setOnClickListener(this);
        scanIV = (ImageView) findViewById(R.id.scanIV);
        scanIV.setOnClickListener(this);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // Each thumbnail takes a fifth of the screen width, matching the five-image limit; on a
        // 1080 px wide screen the strip becomes 216 + 10 = 226 px high.
        int width = displaymetrics.widthPixels / 5;

        scanAndUpload = (TextView) findViewById(R.id.upload);
        scanAndUpload.setOnClickListener(this);
        docDescET = (EditText) findViewById(R.id.docDescET);
        thumbLL = (LinearLayout) findViewById(R.id.thumbLL);
        thumbLL.getLayoutParams().height = width + 10;
        // The purchase flow always uploads with a fixed file type, so the type selector is hidden
        // and the type list is never fetched.
        if (isPurchaseFlow)
            findViewById(R.id.docTypeRL).setVisibility(View.GONE);
        else {
            if (ConnectionDetector.isConnectedToInternet(this))
                new ServerCall().execute("0");
            else
                MyAlertDialog.simpleMessageAlert(this, "Error", "Unable to connect, please check you internet connectivity");
        }
    }

    @Override
    public void onClick(View v) {
        if (v == backIV) {
            onBackPressed();
        } else if (v == scanAndUpload) {
            // Nothing can be uploaded until at least one image has made it through the capture and
            // crop steps.
            if (selectedImages.size() == 0) {
                Toast.makeText(CreateAndUploadDocActivity.this, "Please scan document.", Toast.LENGTH_SHORT).show();
            } else {
                if (!isUploading)
                    new UploadFile().execute();
                else
                    Toast.makeText(CreateAndUploadDocActivity.this, "Still uploading pdf file.", Toast.LENGTH_SHORT).show();
            }
        } else if (v == scanIV) {
            // The limit is checked before permissions are requested, so a sixth capture is refused
            // even without camera access.
            if (selectedImages.size() < 5) {
                // checkPermissions returns false while it is asking the user, so capture does not
                // start on this tap, and the user must tap again after granting.
                if (checkPermissions()) {
                    try {
                        Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // The timestamped target file is kept in picFile, because the camera
                        // result intent is not read for the image location.
                        picFile = getOutputMediaFile();

                        Uri picUri;
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                            picUri = Uri.fromFile(picFile);
                        else
                            picUri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".fileprovider", picFile);

                        takePicture.putExtra(MediaStore.EXTRA_OUTPUT, picUri);
                        startActivityForResult(takePicture, 2);
                    } catch (ActivityNotFoundException anfe) {
                        Toast.makeText(this, "This device doesn't support the capture action!", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        Toast.makeText(this, "This device doesn't support the capture action!", Toast.LENGTH_SHORT).show();
                    }
                }
            } else
                Toast.makeText(this, "Cannot scan more than 5 docs", Toast.LENGTH_SHORT).show();
        }
    }

    private void performCrop(Uri picUri) {
        int maxWidth = 1400;
        int quality = 70;
        // The same URI is given as both source and destination, so the cropped image overwrites
        // the captured file at picFile.
        Intent intent = InstaCropperActivity.getIntent(this, picUri, picUri, maxWidth, quality);
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Crop result: the cropped file is re-decoded at about 1.2 megapixels and written as a new
        // JPEG. If decoding or writing fails, the cropped file itself is kept.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                File newFile = picFile;
                try {
                    Bitmap b = getBitmap(Uri.fromFile(newFile));
                    if (b != null) {
                        File outputFile = getOutputMediaFile();
                        OutputStream fOut = getContentResolver().openOutputStream(Uri.fromFile(outputFile));
                        if (fOut != null) {
                            b.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                            fOut.flush();
                            fOut.close();
                            newFile = outputFile;
                            // The re-encoded copy replaces the cropped original, so the original
                            // is deleted and only one file per image stays in the folder.
                            deleteRecursive(picFile);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // This runs even when the conversion failed, in which case newFile still points at
                // the cropped picFile.
                selectedImages.add(newFile);
                addThumb(newFile);
                picFile = null;
            }
        } else if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                // The camera result only starts cropping; the image is added to the list only
                // after the crop returns RESULT_OK.
                performCrop(Uri.fromFile(picFile));
            }
        } else if (requestCode == 3) {
            // Back from the preview screen, the strip is rebuilt from the static list, so it
            // matches whatever the list now holds.
            thumbLL.removeAllViews();
            for (File selectedImage : selectedImages) {
                addThumb(selectedImage);
            }
        }
    }

    public static Bitmap scaleDown(Bitmap realImage, float maxImageSize,
                                   boolean filter) {
        // The smaller of the two ratios keeps the whole image inside a square of maxImageSize
        // while preserving the aspect ratio. For example, 2000x1000 with a max of 500 gives a
        // ratio of 0.25 and a size of 500x250. Images smaller than the limit are scaled up.
        float ratio = Math.min(
                maxImageSize / realImage.getWidth(),
                maxImageSize / realImage.getHeight());
        int width = Math.round(ratio * realImage.getWidth());
        int height = Math.round(ratio * realImage.getHeight());

        Bitmap newBitmap = Bitmap.createScaledBitmap(realImage, width,
                height, filter);
        return newBitmap;
    }


    /**
     * Decodes an image so that its output holds about 1.2 million pixels, and returns null on an
     * IOException. Only the image bounds are read first, so the full-size bitmap is never loaded.
     */
    private Bitmap getBitmap(Uri selectedImage) {
        try {
            // First decode with inJustDecodeBounds=true to check dimensions
            InputStream imageStream = getContentResolver().openInputStream(selectedImage);
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(imageStream, null, options);
            imageStream.close();
            // Raw height and width of image
            final int height = options.outHeight;
            final int width = options.outWidth;
            int inSampleSize = 1;
            // Increases the sample size until width*height/size² is at most 1,200,000. For
            // 4000x3000 (12M): size 2 gives 3M, size 3 gives 1.33M, and size 4 gives 0.75M, so the
            // loop stops at 4.
            while (true) {
                double f = 1 / Math.pow(inSampleSize, 2);
                if (height * width * f > 1200000) {
                    inSampleSize = inSampleSize + 1;
                    continue;
                } else break;
            }

            // Decode bitmap with inSampleSize set, then scale it to about 1.2 megapixels
            Bitmap img;
            imageStream = getContentResolver().openInputStream(selectedImage);
            // An image already at or under 1.2 megapixels, such as 1000x1000, leaves the sample
            // size at 1 and is decoded unchanged.
            if (inSampleSize <= 1) {
                img = BitmapFactory.decodeStream(imageStream);
            } else {
                BitmapFactory.Options op = new BitmapFactory.Options();
                // Decodes with one step less than the loop found, so the sampled bitmap stays
                // above the target and is then scaled down rather than up.
                op.inSampleSize = (inSampleSize - 1);
                Bitmap sampled = BitmapFactory.decodeStream(imageStream, null, op);
                int h = sampled.getHeight();
                int w = sampled.getWidth();
                // The new height is sqrt(1,200,000 / aspect). For a 4:3 image this gives
                // sqrt(900000) ≈ 948.7, and nw = 948.7 / h * w ≈ 1264.9, so the result is about
                // 1264x948.
                double nh = Math.sqrt(1200000 / ((double) w / h));
                double nw = nh / h;
                nw = nw * w;
                img = Bitmap.createScaledBitmap(sampled, (int) nw, (int) nh, true);
                sampled.recycle();
                System.gc();
            }
            imageStream.close();
            return img;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Returns the bitmap unchanged when its pixel count fits maxPixels. Otherwise both sides are
     * multiplied by sqrt(maxPixels/pixels), so the area lands near maxPixels. For example, a
     * 2000x2000 bitmap with a maxPixels of 1,000,000 scales by 0.5 to 1000x1000.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, double maxMbExpected) {
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        int bitmapPixels = bitmapWidth * bitmapHeight;

        long maxPixels = (long) (maxMbExpected * 1024 * 1024) / bitmap.getConfig().ordinal();
        if (bitmapPixels <= maxPixels) return bitmap;
        double scaleBy = Math.sqrt(((double) (maxPixels)) / bitmapPixels);
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, (int) Math.floor(bitmapWidth * scaleBy), (int) Math.floor(bitmapHeight * scaleBy), true);
        return scaled;
    }

    /**
     * Builds the PDF and uploads it off the main thread, with the server's JSON reply passed back
     * to onPostExecute.
     */
    private class UploadFile extends AsyncTask<Void, Void, String> {
        String fileType;
        String fileDesc;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            isUploading = true;
            // The spinner and text field are read here on the main thread, before doInBackground
            // runs; the purchase flow always sends type "2".
            if (isPurchaseFlow)
                fileType = "2";
            else
                fileType = docsData.get(docSpinner.getSelectedItemPosition()).optString("Value");
            fileDesc = docDescET.getText().toString();
            if (progDialog != null && progDialog.isShowing())
                progDialog.dismiss();
            progDialog = new ProgressDialog(CreateAndUploadDocActivity.this);
            progDialog.setTitle("Loading");
            progDialog.setMessage("Please wait...");
            progDialog.setIndeterminateDrawable(getResources().getDrawable(
                    R.drawable.my_progress_indeterminate));
            progDialog.show();
        }

        @Override
        protected String doInBackground(Void... voids) {
            // The PDF is written first, to the same path that the FileBody below reads from.
            createPdf();
            HttpClient httpClient = new DefaultHttpClient();
            try {
                String url;
                File mediaStorageDir = getMediaStorageDir();

                MultipartEntity multipartEntity = new MultipartEntity();

                multipartEntity.addPart("SToken", new StringBody(dataSingleton.getSToken()));
                multipartEntity.addPart("FileType", new StringBody(fileType));
                multipartEntity.addPart("FileDesc", new StringBody(fileDesc));
                multipartEntity.addPart("FileName", new StringBody("upload"));
                multipartEntity.addPart("files", new FileBody(new File(mediaStorageDir.getPath() + "/upload.pdf")));
                // Purchase uploads go to a separate endpoint and carry the row id from the
                // launching intent as ReferId.
                if (isPurchaseFlow) {
                    url = "/Store/SavePurchaseDoc";
                    multipartEntity.addPart("ReferId", new StringBody(rowId));
                } else {
                    url = "/Store/SaveStoreFiles";
                }
                HttpPost httpPostInt = new HttpPost(new ServerResponse().createUrl(url));
                httpPostInt.setEntity(multipartEntity);

                HttpEntity httpEntity = httpClient.execute(httpPostInt).getEntity();
                String responseString = EntityUtils.toString(httpEntity);
                System.out.println("Corin pdf upload===" + url);

                return responseString;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // A missing file still yields parseable JSON with IsSuccess false, so the user
                // sees "Upload failed." Any other exception returns null instead.
                return "{\"IsSuccess\":false,\"Message\":\"\",\"SToken\":\"\"}";
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs on every path, including the early returns, so the client's connections are
                // released after each upload.
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String pdfUploadStatus) {
            super.onPostExecute(pdfUploadStatus);
            // The flag is cleared before parsing, so a failed or unparseable reply still allows a
            // new upload.
            isUploading = false;
            try {
                // A null or non-JSON result lands in the catch below, so no toast is shown, and
                // only the progress dialog is dismissed.
                JSONObject dataObj = new JSONObject(pdfUploadStatus);
                if (dataObj.optBoolean("IsSuccess")) {
                    // The flag set depends on which flow launched the screen.
                    if (isPurchaseFlow)
                        PurchaseDocsActivity.isDocListUpdated = true;
                    else
                        DocsActivity.isDocListUpdated = true;
                    File fileDir = getMediaStorageDir();
                    // Deleting the whole image folder removes every captured image and upload.pdf,
                    // which is why the list and thumbnails are also cleared.
                    deleteRecursive(fileDir);
                    thumbLL.removeAllViews();
                    selectedImages.clear();
                    docDescET.setText("");
                    Toast.makeText(CreateAndUploadDocActivity.this, "Upload successful.", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(CreateAndUploadDocActivity.this, "Upload failed.", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            progDialog.dismiss();
        }

        /**
         * Writes one image per page into upload.pdf, in list order. Any failure is only printed,
         * and the upload then sends whatever file exists at that path.
         */
        private void createPdf() {
            try {
                Document document = new Document();

                File mediaStorageDir = getMediaStorageDir();
                PdfWriter.getInstance(document, new FileOutputStream(mediaStorageDir.getPath() + "/upload.pdf"));
                document.open();
                for (File selectedImage : selectedImages) {
                    Image im = Image.getInstance(selectedImage.getPath());

                    // fit the image into the page width minus margins and an extra 80pt
                    float scaler = ((document.getPageSize().getWidth() - document.leftMargin()
                            - document.rightMargin() - 80) / im.getWidth()) * 100;
                    im.scalePercent(scaler);
                    im.setAlignment(5);
                    document.add(im);
                    document.newPage();
                }
                document.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Children are deleted before their directory, because a directory that still has entries
     * cannot be deleted.
     */
    public void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }

    /**
     * Create a file for saving a captured image
     */
    private File getOutputMediaFile() {

        File mediaStorageDir = getMediaStorageDir();
        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
            // Returns null when the folder is missing and cannot be created; the camera step then
            // has no file to pass.
            return null;
        }
        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String mImageName = "IMG_" + timeStamp + ".jpg";
        return new File(mediaStorageDir.getPath() + File.separator + mImageName);
    }

    /**
     * Adds one thumbnail to the strip. Each thumbnail holds its file in its click handlers, so
     * removing it drops that exact File from the list.
     */
    private void addThumb(final File selectedImage) {
        //create a layout for thumb
        final View thumb = getLayoutInflater().inflate(R.layout.image_thumb, null);
        final ImageView thumbnail = (ImageView) thumb.findViewById(R.id.image);
        ImageView crossIcon = (ImageView) thumb.findViewById(R.id.cross);

        // The same app-name signature is used for every load, so cache entries differ only by file
        // URI.
        Glide.with(this).load(Uri.fromFile(selectedImage)).signature(new StringSignature(getString(R.string.app_name))).into(thumbnail);

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.image:
                        Intent newInt = new Intent(CreateAndUploadDocActivity.this, ImagePreviewActivity.class);
                        // Opens the preview with request code 3; onActivityResult rebuilds the
                        // strip from the list when it returns.
                        startActivityForResult(newInt, 3);
                        break;
                    case R.id.cross:
                        thumbLL.removeView(thumb);
                        selectedImages.remove(selectedImage);
                        break;
                }
            }
        };
        thumbnail.setOnClickListener(clickListener);
        crossIcon.setOnClickListener(clickListener);

        // A zero width with weight 1 shares the strip equally among the thumbnails it contains.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        thumbLL.addView(thumb, layoutParams);
    }

    private File getMediaStorageDir() {
        // Images and upload.pdf live in a folder named after the app inside internal storage, and
        // the whole folder is deleted after a successful upload.
        return new File(getFilesDir(), getString(R.string.app_name));
    }

    private boolean checkPermissions() {
        boolean isPermissionAlreadyGranted = false;
        // Before Android M, permissions are granted at install time, so the method returns true
        // straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int writePermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int readPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            int cameraPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);

            // If any of the three permissions is missing, all three are requested together, and
            // false is returned, which stops the capture.
            if (cameraPermission != PackageManager.PERMISSION_GRANTED || writePermission != PackageManager.PERMISSION_GRANTED || readPermission != PackageManager.PERMISSION_GRANTED) {
                //for camera intent
                this.requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 111);
            } else
                isPermissionAlreadyGranted = true;
        } else
            isPermissionAlreadyGranted = true;
        return isPermissionAlreadyGranted;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 111:
                if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    }
                }
                break;
        }
    }

    /**
     * Fetches server data in the background. The parameter "0" loads the document types into the
     * spinner.
     */
    class ServerCall extends AsyncTask<String, String, String> {
        String message = "";
        boolean isSuccess = false;
        int noOfPages;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progDialog != null && progDialog.isShowing())
                progDialog.dismiss();
            progDialog = new ProgressDialog(CreateAndUploadDocActivity.this);
            progDialog.setTitle("Loading");
            progDialog.setMessage("Please wait...");
            progDialog.setIndeterminateDrawable(getResources().getDrawable(
                    R.drawable.my_progress_indeterminate));
            progDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            LinkedList<NameValuePair> nameValuePairs = new LinkedList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("SToken", dataSingleton.getSToken()));
            String responseString = "";
            // Parsing runs here on the background thread, but the spinner itself is updated
            // through post() in parseDocType.
            switch (params[0]) {
                case "0":
                    responseString = new ServerResponse().callPostResponse("/store/GetDocsTypes", nameValuePairs);
                    parseDocType(responseString);
                    break;
            }
            return responseString;
        }

        @Override
        protected void onPostExecute(String res) {
            super.onPostExecute(res);
            // Only a null reply triggers the alert, and not when the activity is already
            // finishing, because a dialog needs a live window.
            if (res == null && !isFinishing()) {
                MyAlertDialog.simpleMessageAlert(CreateAndUploadDocActivity.this, "Error", "Please check your internet connectivity.");
            }
            progDialog.dismiss();

        }

        private boolean parseDocType(String responseString) {
            boolean isSuccess = false;
            try {
                // Both lists are cleared first, so a repeated fetch replaces the entries instead
                // of adding duplicates.
                docsList.clear();
                docsData.clear();
                JSONArray docTypeArr = new JSONArray(responseString);

                for (int i = 0; i < docTypeArr.length(); i++) {
                    JSONObject dataObj = docTypeArr.getJSONObject(i);
                    docsData.add(dataObj);
                    // The Text field is shown in the spinner, while the whole object is kept at
                    // the same index, so its Value can be sent on upload.
                    docsList.add(dataObj.optString("Text"));
                }

                docTypeAdapter = new ArrayAdapter<>(CreateAndUploadDocActivity.this, R.layout.custom_spinner_item, docsList);
                docTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                // Adapter changes must run on the UI thread, so they are posted to the spinner
                // rather than made from this background method.
                docSpinner.post(new Runnable() {
                    public void run() {
                        docSpinner.setAdapter(docTypeAdapter);
                        docSpinner.setSelection(0);
                    }
                });

                isSuccess = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return isSuccess;
        }
    } //class serverCall ends here
}
