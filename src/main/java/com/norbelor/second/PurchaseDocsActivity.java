/*
 * Lists the document files attached to one purchase, named by the "Purchase" extra, and lets the
 * user open, delete or add documents. onResume starts a ServerCall fetch whenever the static
 * isDocListUpdated flag is set; the task posts to the server in the background and then, on the UI
 * thread, swaps the fetched rows into serverData, which DocsAdapter reads directly. A delete runs
 * through the same task class and, when the server reports success, starts a fresh fetch so the
 * list reflects the removal. Viewing hands the document id to PdfViewer through its static docID
 * field, and adding opens CreateAndUploadDocActivity with the same purchase id.
 */
package com.norbelor.second;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norbelor.second.utils.ConnectionDetector;
import com.norbelor.second.utils.DataSingleton;
import com.norbelor.second.utils.MyAlertDialog;
import com.norbelor.second.utils.ServerResponse;

import java.util.ArrayList;
import java.util.LinkedList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class PurchaseDocsActivity extends AppCompatActivity implements View.OnClickListener{

    /**
     * Shared by every ServerCall; each new task dismisses and replaces whatever dialog is still
     * showing.
     */
    private ProgressDialog progDialog;

    private ImageView backIV;
    private TextView scanAndUpload;

    private ListView listview;
    private DocsAdapter docsAdapter;

    /**
     * Backing list for DocsAdapter; only onPostExecute changes it, on the UI thread, followed by
     * notifyDataSetChanged.
     */
    private ArrayList<JSONObject> serverData;
    private DataSingleton dataSingleton;

    private String rowId;

    /**
     * Public and static so other code can ask for a reload; onCreate sets it true so the first
     * resume loads the list.
     */
    public static boolean isDocListUpdated;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_review);

        isDocListUpdated = true;

        // The launching intent must carry extras with a "Purchase" string; with no extras at all
        // getExtras() returns null and this line throws. The id is sent as ReferId when fetching
        // and passed on to the upload screen.
        rowId = getIntent().getExtras().getString("Purchase");

        dataSingleton = DataSingleton.getSessionData(this);
        serverData = new ArrayList<JSONObject>();

        docsAdapter = new DocsAdapter();

        listview = (ListView) findViewById(R.id.list);
        listview.setBackgroundColor(Color.WHITE);
        listview.setAdapter(docsAdapter);

        TextView closeButton = (TextView) findViewById(R.id.closeButton);
        // The layout's close button is hidden here, and its save button is relabelled below to
        // start a scan and upload.
        closeButton.setVisibility(View.GONE);

        scanAndUpload = (TextView) findViewById(R.id.saveButton);
        scanAndUpload.setOnClickListener(this);
        scanAndUpload.setText("Scan & Upload");

        TextView pageTitle = (TextView) findViewById(R.id.layTitle);
        pageTitle.setText("Purchase Docs");

        backIV = (ImageView) findViewById(R.id.backIV);
        backIV.setVisibility(View.VISIBLE);
        backIV.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch (id){
            case R.id.backIV:
                onBackPressed();
                break;
            case R.id.saveButton:
                Intent saveDocIntent = new Intent(this, CreateAndUploadDocActivity.class);
                saveDocIntent.putExtra("Purchase", rowId);
                startActivity(saveDocIntent);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared before the request starts, so later resumes do not refetch unless
        // something sets it again; when offline it is still cleared, so the next resume does not
        // retry.
        if(isDocListUpdated){
            isDocListUpdated = false;
            if (ConnectionDetector.isConnectedToInternet(PurchaseDocsActivity.this)){
                // Argument "0" selects the list fetch in doInBackground.
                new ServerCall().execute("0");
            }else{
                MyAlertDialog.simpleMessageAlert(PurchaseDocsActivity.this, "Error", "Unable to connect, please check you internet connectivity");
            }
        }
    }

    /**
     * Caches a row's views in its tag so recycled rows skip the findViewById lookups.
     */
    private static class ViewHolder{
        TextView description, status, addedBy, addedOn, docType, viewDocs, deleteDocs;
    }

    class DocsAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return serverData.size();
        }

        @Override
        public JSONObject getItem(int position) {
            return serverData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            final JSONObject data = getItem(position);

            // A null convertView means no recycled row is available, so one is inflated and its
            // holder stored as the tag; otherwise the stored holder is reused.
            if(convertView == null){
                convertView = getLayoutInflater().inflate(R.layout.custom_docs_row, null);

                holder = new ViewHolder();
                holder.addedBy = (TextView) convertView.findViewById(R.id.addedByTV);
                holder.addedOn = (TextView) convertView.findViewById(R.id.addedOnTV);
                holder.status = (TextView) convertView.findViewById(R.id.processStatusTV);
                holder.description = (TextView) convertView.findViewById(R.id.descriptionTV);
                holder.docType = (TextView) convertView.findViewById(R.id.docTypeTV);

                holder.viewDocs = (TextView) convertView.findViewById(R.id.viewDocsTV);
                holder.deleteDocs = (TextView) convertView.findViewById(R.id.deleteDocsTV);

                convertView.setTag(holder);
            }else{
                holder = (ViewHolder) convertView.getTag();
            }

            // Even positions are white and odd ones gray_shade_1; recycled rows are recoloured on
            // every bind because a row can move to a position of the other parity.
            if(position%2 == 0){
                convertView.setBackgroundColor(Color.WHITE);
            }else{
                convertView.setBackgroundColor(getResources().getColor(R.color.gray_shade_1));
            }

            holder.description.setText(data.optString("FileDesc"));
            holder.addedBy.setText(data.optString("AddedBy"));
            holder.addedOn.setText(data.optString("AddedOnStr"));
            holder.docType.setText(data.optString("FileTypeName"));

            // A missing key gives optString's empty string, which falls to the default case and
            // shows blank.
            String status = data.optString("ProcessStatus");

            // Known codes map to labels, so "2" shows "Processed"; any other value, such as "5",
            // is shown as received.
            switch(status){
                case "1":
                    status = "Pending";
                    break;
                case "2":
                    status = "Processed";
                    break;
                case "3":
                    status = "Poor";
                    break;
                case "4":
                    status = "UnKnown";
                    break;
                case "9":
                    status = "Deleted";
                    break;
                default:
                    status = data.optString("ProcessStatus");
                    break;
            }

            holder.status.setText(status);

            // Listeners are set on every bind, not only when inflating, so a recycled row acts on
            // the JSON of the position it now shows rather than the one it was created for.
            holder.viewDocs.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The id travels through a static field, so it has to be assigned before
                    // PdfViewer starts.
                    PdfViewer.docID = data.optString("ID");
                    Intent viewDocIntent = new Intent(PurchaseDocsActivity.this, PdfViewer.class);
                    startActivity(viewDocIntent);
                }
            });

            holder.deleteDocs.setVisibility(View.VISIBLE);
            holder.deleteDocs.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // "1" selects the delete branch, and the second argument is this row's
                    // document ID.
                    new ServerCall().execute("1", data.optString("ID"));
                }
            });

            return convertView;
        }
    }

    /**
     * Arguments are a mode string followed by optional values: "0" fetches the list, "1" deletes
     * the document whose ID follows. A null result from doInBackground marks a reply that failed
     * to parse; any other value means the reply was read.
     */
    class ServerCall extends AsyncTask<String, String, String>{

        String message = "";
        boolean isSuccess = false;

        /**
         * value keeps the mode so onPostExecute can branch on it after doInBackground has run.
         */
        int value, noOfPages;
        /**
         * Stays null for deletes and for failed fetches, and onPostExecute then leaves serverData
         * as it was.
         */
        ArrayList<JSONObject> fetched;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // A task started while another's dialog is still up, such as the refetch after a
            // delete, replaces that dialog instead of stacking a second one.
            if(progDialog != null && progDialog.isShowing()){
                progDialog.dismiss();
            }
            progDialog = new ProgressDialog(PurchaseDocsActivity.this);
            progDialog.setTitle("Loading");
            progDialog.setMessage("Please wait...");
            progDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.my_progress_indeterminate));
            progDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {

            LinkedList<NameValuePair> nvp = new LinkedList<NameValuePair>();
            nvp.add(new BasicNameValuePair("SToken", dataSingleton.getSToken()));

            String response = "";
            // A non-numeric first argument throws here; a number other than 0 or 1 matches neither
            // branch and returns the empty response.
            value = Integer.parseInt(params[0]);

            switch (value){
                case 0:
                    nvp.add(new BasicNameValuePair("ReferId", rowId));
                    response = new ServerResponse().callPostResponse("/Store/GetPurchaseDocFiles", nvp);
                    JSONArray result;
                    try {
                        JSONObject responseObj = new JSONObject(response);
                        result = responseObj.getJSONArray("Files");
                        // getLong throws when Count is absent, which sends the fetch to the catch
                        // block like any other malformed reply.
                        long count = responseObj.getLong("Count");

                        // Rounds up to whole pages of 100: a count of 250 gives 250 % 100 = 50, so
                        // 2 + 1 = 3 pages, while 200 gives exactly 2. The cast applies to count
                        // before the division.
                        if(((count % 100) > 0)){
                            noOfPages = (int) count/100 + 1;
                        }else{
                            noOfPages = (int) count/100;
                        }

                        // The rows are collected here and replace the old ones on the UI thread
                        // only after the response has parsed. A malformed reply therefore keeps
                        // the previous list.
                        ArrayList<JSONObject> rows = new ArrayList<JSONObject>();

                        for(int i=0; i<result.length(); i++){
                            rows.add(result.getJSONObject(i));
                        }
                        fetched = rows;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }

                    break;

                case 1:

                    nvp.add(new BasicNameValuePair("ID", params[1]));
                    response = new ServerResponse().callPostResponse("/Store/DeleteDocFile", nvp);
                    try {
                        JSONObject responseObj = new JSONObject(response);
                        // A missing or non-boolean IsSuccess reads as false, so no refetch
                        // follows.
                        isSuccess = responseObj.optBoolean("IsSuccess");
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }

                    break;
            }

            return response;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Captured first because a successful delete starts a new ServerCall below, whose
            // onPreExecute runs at once on this thread and replaces progDialog; dismissing the
            // field at the end would close the new task's dialog instead of this one.
            ProgressDialog dialog = progDialog;

            if(s != null){

                if(fetched != null){
                    serverData.clear();
                    serverData.addAll(fetched);
                }
                // Runs after deletes too, when the list is unchanged; the refetch started below
                // refreshes it again once it finishes.
                docsAdapter.notifyDataSetChanged();

                switch(value){
                    case 0:
                        // The toast appears only for an empty fetch; a delete that the server
                        // reports as failed shows nothing.
                        if(serverData.size() == 0){
                            Toast.makeText(PurchaseDocsActivity.this, "No data found.", Toast.LENGTH_SHORT).show();
                        }

                        break;
                    case 1:
                        if(isSuccess){
                            new ServerCall().execute("0");
                        }
                        break;
                }

            }else if(!isFinishing()){
                // Skipped when the activity is already finishing.
                MyAlertDialog.simpleMessageAlert(PurchaseDocsActivity.this, "Error", "Please check your internet connectivity.");
            }

            dialog.dismiss();
        }
    }

}
