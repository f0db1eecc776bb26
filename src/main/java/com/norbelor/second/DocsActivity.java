/*
 * Shows a store's documents filtered by a status picked in a spinner, paged 100 rows at a time,
 * with a horizontal strip of page numbers. Every network request goes through the inner ServerCall
 * task. Its first string argument picks the mode: 0 loads the status list, 1 loads one page of
 * files, and 2 deletes a file and then reloads the current page. Loading is chained. onResume
 * requests the statuses, and filling the spinner leads to onItemSelected, which requests page 1.
 * The response to that first page builds the page strip. The task and both adapters share the
 * activity's lists, currentPageNum and the isServiceRunning flag.
 */
package com.norbelor.second;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.norbelor.second.ui.HorizontalListView;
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

public class DocsActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView scanAndUpload;
    private Spinner docSpinner;
    /**
     * When this is true at the next onResume, the status list and first page are fetched again. It
     * is cleared in onCreate and again as soon as onResume acts on it. Being static, it can be
     * raised without a reference to this activity.
     */
    public static boolean isDocListUpdated;
    private DataSingleton dataSingleton;
    private ListView listview;
    /**
     * docsData holds the raw status objects and docsList holds their Text labels at the same
     * indices, so a spinner position indexes docsData directly. serverData holds the file rows of
     * the page currently shown.
     */
    private ArrayList<JSONObject> docsData,serverData;
    private ArrayList<String> docsList;
    private ArrayAdapter<String> docStatusAdapter;
    private DocsAdapter docsAdapter;
    private HorizontalListView pagination;
    private ProgressDialog progDialog;
    private PageAdapter pageAdapter;
    /**
     * isServiceRunning is true from a task's onPreExecute to the end of its onPostExecute, and
     * page clicks are ignored while it is true. isAdapterChanged tells the next render of page 0
     * to mark itself selected once after the strip is rebuilt.
     */
    private boolean isServiceRunning,isAdapterChanged;
    private ImageView backIV;
    /**
     * The strip cell currently shown as selected, so the next page click can unselect it.
     */
    private View lastSelectedView;
    /**
     * -1 means no page strip has been built for the current status, so the next mode-1 response
     * rebuilds it. onResume also treats -1 as a first visit that must load everything.
     */
    private int currentPageNum=-1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_docs);

        isDocListUpdated=false;
        dataSingleton = DataSingleton.getSessionData(DocsActivity.this);
        docsData =new ArrayList<>();
        docsList =new ArrayList<>();
        serverData =new ArrayList<>();
        docsAdapter=new DocsAdapter();
        listview= findViewById(R.id.listView);
        listview.setBackgroundColor(Color.WHITE);
        listview.setAdapter(docsAdapter);

        scanAndUpload =findViewById(R.id.scanAndUploadTV);
        scanAndUpload.setOnClickListener(this);
        docSpinner =findViewById(R.id.docSpinner);
        pagination =findViewById(R.id.horizontalView);
        findViewById(R.id.leftArrow).setOnClickListener(this);
        findViewById(R.id.rightArrow).setOnClickListener(this);
        // Attaches the spinner listener before onResume fills the spinner, so the first selection
        // made there triggers the page-1 request.
        initView();
        ((TextView) findViewById(R.id.layTitle)).setText("Docs");
        backIV=findViewById(R.id.backIV);
        backIV.setVisibility(View.VISIBLE);
        backIV.setOnClickListener(this);
    }

    private void initView(){
        docSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A new status always starts at page 1 with up to 100 rows. currentPageNum is
                // reset to -1 first so that the response rebuilds the strip from this status's
                // total.
                if(ConnectionDetector.isConnectedToInternet(DocsActivity.this)) {
                    String docValue = docsData.get(position).optString("Value");
                    currentPageNum=-1;
                    new ServerCall().execute("1",docValue,"1","100");
                } else
                    MyAlertDialog.simpleMessageAlert(DocsActivity.this,"Error","Unable to connect, please check you internet connectivity");

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.scanAndUploadTV:
                startActivity(new Intent(DocsActivity.this,CreateAndUploadDocActivity.class));
                break;

            case R.id.leftArrow:
                pagination.scrollToLeft();
                break;

            case R.id.rightArrow:
                pagination.scrollToRight();
                break;

            case R.id.backIV:
                onBackPressed();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs only on the first visit, while currentPageNum is still -1, or when isDocListUpdated
        // was raised; otherwise returning to this screen keeps the loaded page. Mode 0 loads only
        // the statuses, and the files follow from the spinner selection.
        if(currentPageNum==-1 || isDocListUpdated) {
            isDocListUpdated=false;
            if(ConnectionDetector.isConnectedToInternet(DocsActivity.this)) {
                currentPageNum=-1;
                new ServerCall().execute("0");
            } else
                MyAlertDialog.simpleMessageAlert(DocsActivity.this,"Error","Unable to connect, please check you internet connectivity");

        }
    }

    /**
     * Caches a row's child views in the row's tag, so recycled rows skip the findViewById lookups.
     */
    private static class ViewHolder{
        TextView addedBy;
        TextView addedOn;
        TextView status;
        TextView viewDocs;
        TextView deleteDocs;
        TextView description;
        TextView docType;
    }

    /**
     * Lists serverData, the current page's file rows. getItemId returns 0 for every row, so rows
     * have no stable ids.
     */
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
        public long getItemId(int id) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final JSONObject data=getItem(position);
            ViewHolder holder;

            // Inflates a row and tags it with a new holder only when no recycled row is offered; a
            // recycled row reuses its holder.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.custom_docs_row, null);

                holder = new ViewHolder();

                holder.addedBy = convertView.findViewById(R.id.addedByTV);
                holder.addedOn = convertView.findViewById(R.id.addedOnTV);
                holder.status = convertView.findViewById(R.id.processStatusTV);
                holder.description = convertView.findViewById(R.id.descriptionTV);
                holder.docType = convertView.findViewById(R.id.docTypeTV);
                holder.viewDocs = convertView.findViewById(R.id.viewDocsTV);
                holder.deleteDocs = convertView.findViewById(R.id.deleteDocsTV);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Alternates white and a gray shade by position, so rows 0, 2, 4 are white. It is set
            // on every bind because a recycled row may carry the other colour.
            if(position%2==0)
                convertView.setBackgroundColor(Color.WHITE);
            else
                convertView.setBackgroundColor(getResources().getColor(R.color.gray_shade_1));

            holder.description.setText(data.optString("FileDesc"));
            holder.addedBy.setText(data.optString("AddedBy"));
            holder.addedOn.setText(data.optString("AddedOnStr"));
            holder.docType.setText(data.optString("FileTypeName"));

            String text="";
            // Maps the numeric ProcessStatus codes to labels. Any other code, such as "5", is
            // shown as the raw code, and a missing field shows as an empty string.
            switch (data.optString("ProcessStatus")){
                case "1":text="Pending";break;
                case "2":text="Processed";break;
                case "3":text="Poor";break;
                case "4":text="UnKnown";break;
                case "9":text="Deleted";break;
                default:text=data.optString("ProcessStatus");
            }
            holder.status.setText(text);

            // The viewer reads the document id from the static PdfViewer.docID, so the id is set
            // just before the activity starts. data is the row captured when this view was bound.
            holder.viewDocs.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PdfViewer.docID =data.optString("ID");
                    Intent intent=new Intent(DocsActivity.this,PdfViewer.class);
                    startActivity(intent);
                }
            });

            return convertView;
        }
    }

    /**
     * Runs one request. onPreExecute shows a progress dialog on the UI thread, doInBackground
     * posts with the session token and stores its results in the task's fields, and onPostExecute
     * applies them to the activity. A null result from doInBackground marks a failed parse.
     */
    class ServerCall extends AsyncTask<String, String, String>{
        String message="";
        boolean isSuccess=false;
        /**
         * value is the mode taken from strings[0], and noOfPages is derived from the server's
         * total Count.
         */
        int value,noOfPages;
        /**
         * Rows of the fetched page. It stays null unless a mode-1 parse succeeds, so the other
         * modes leave serverData as it is.
         */
        ArrayList<JSONObject> fetched;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            isServiceRunning=true;
            // Dismisses any dialog left by an earlier task before the shared progDialog reference
            // is replaced.
            if (progDialog != null && progDialog.isShowing())
                progDialog.dismiss();

            progDialog = new ProgressDialog(DocsActivity.this);
            progDialog.setTitle("Loading");
            progDialog.setMessage("Please wait...");
            progDialog.setIndeterminateDrawable(getResources().getDrawable(
                    R.drawable.my_progress_indeterminate));
            progDialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {

            LinkedList<NameValuePair> params = new LinkedList<NameValuePair>();
            params.add(new BasicNameValuePair("SToken", dataSingleton.getSToken()));
            // strings[0] must parse as an int. A mode other than 0, 1 or 2 sends no request and
            // returns the empty string, which onPostExecute treats as success.
            value=Integer.parseInt(strings[0]);
            String serverResponse="";

            switch (value) {
                case 0:
                    serverResponse = new ServerResponse().callPostResponse("/Store/GetDocsStatus", params);
                    // Parsing runs on this background thread, and parseDocStatus posts the spinner
                    // update to the UI thread itself. The raw response is returned whatever the
                    // parse outcome.
                    parseDocStatus(serverResponse);
                    break;

                case 1:
                    // Expects strings[1] to be the status value, strings[2] the 1-based page
                    // number and strings[3] the page size.
                    params.add(new BasicNameValuePair("StatusID", strings[1]));
                    params.add(new BasicNameValuePair("Page", strings[2]));
                    params.add(new BasicNameValuePair("Count", strings[3]));

                    serverResponse = new ServerResponse().callPostResponse("/Store/GetDocFiles", params);

                    try {
                        JSONObject jsonObject=new JSONObject(serverResponse);
                        JSONArray jsonArray=jsonObject.getJSONArray("Files");
                        long count=jsonObject.getLong("Count");
                        // Takes the ceiling of Count/100. For 250, the remainder is 50, so 2+1
                        // gives 3 pages; 200 gives 2 pages and 0 gives 0 pages. The 100 matches
                        // the page size that callers send.
                        noOfPages=(count%100)>0?((int)count/100)+1:((int)count/100);
                        JSONObject object;
                        // Replaced on the UI thread only after Files and Count parsed, so a
                        // malformed response leaves the previous rows in place.
                        ArrayList<JSONObject> rows = new ArrayList<JSONObject>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            object=jsonArray.getJSONObject(i);
                            rows.add(object);
                        }
                        fetched = rows;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                    break;

                case 2:
                    // Deletes by file ID and reads only IsSuccess; optBoolean gives false when
                    // that field is absent.
                    params.add(new BasicNameValuePair("ID", strings[1]));

                    serverResponse = new ServerResponse().callPostResponse("/Store/DeleteDocFile", params);

                    try {
                        JSONObject jsonObject=new JSONObject(serverResponse);
                        isSuccess =jsonObject.optBoolean("IsSuccess");
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                    break;
            }
            return serverResponse;
        }

        @Override
        protected void onPostExecute(String serverResponse) {
            super.onPostExecute(serverResponse);
            // Captured before any chained ServerCall below runs its onPreExecute, which replaces
            // progDialog. This way the dismiss at the end closes this task's own dialog.
            ProgressDialog dialog = progDialog;

            if(serverResponse!=null) {

                // Replaces the rows only when this task fetched a page, so status loads and
                // deletes keep the rows already shown.
                if(fetched!=null){
                    serverData.clear();
                    serverData.addAll(fetched);
                }
                docsAdapter.notifyDataSetChanged();

                // Rebuilds the strip only for the first page after a first load or a status
                // change. It makes one empty Integer slot per page, marks page 0 selected and sets
                // currentPageNum to 1.
                if(value==1 && currentPageNum==-1){
                    Integer[] dataSrc=new Integer[noOfPages];
                    lastSelectedView=null;
                    isAdapterChanged=true;
                    currentPageNum=1;
                    pagination.selectedItem=0;
                    pageAdapter=new PageAdapter(DocsActivity.this, dataSrc);
                    pagination.setAdapter(pageAdapter);
                    pageAdapter.notifyDataSetChanged();
                } else if(value==2 && isSuccess){
                    String docValue = docsData.get(docSpinner.getSelectedItemPosition()).optString("Value");
                    new ServerCall().execute("1",docValue,""+currentPageNum,"100");
                }

            } else {
                // No alert is shown once the activity is finishing.
                if(!isFinishing())
                    MyAlertDialog.simpleMessageAlert(DocsActivity.this,"Error","Please check your internet connectivity.");
            }
            dialog.dismiss();
            isServiceRunning=false;
        }

        /**
         * Refills docsData and docsList in parallel from a JSON array of objects with Value and
         * Text. It then posts the new spinner adapter to the UI thread, because views may only be
         * touched there. Setting the adapter and selection 0 is expected to fire onItemSelected,
         * which requests page 1. On a parse error it returns false, leaving the lists cleared or
         * partly filled.
         */
        private boolean parseDocStatus(String response){
            boolean isSuccess=false;
            try {
                docsList.clear();
                docsData.clear();

                JSONArray jsonArray=new JSONArray(response);
                JSONObject jsonObject;
                for (int i = 0; i < jsonArray.length(); i++) {
                    jsonObject=jsonArray.getJSONObject(i);
                    docsData.add(jsonObject);
                    docsList.add(jsonObject.optString("Text"));
                }

                docStatusAdapter=new ArrayAdapter<String>(DocsActivity.this,R.layout.custom_spinner_item,docsList);
                docStatusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                docSpinner.post(new Runnable() {
                    @Override
                    public void run() {
                        docSpinner.setAdapter(docStatusAdapter);
                        docSpinner.setSelection(0);
                    }
                });
                isSuccess=true;

            } catch (Exception e) {
                e.printStackTrace();
            }
            return isSuccess;
        }
    }

    /**
     * Backs the page strip with one cell per entry of dataSrc, each labelled with its 1-based page
     * number. The Integer values themselves are only handed out by getItem.
     */
    class PageAdapter extends BaseAdapter{

        Context context;
        Integer dataSrc[];

        public PageAdapter(Context context, Integer[] dataSrc) {
            this.context = context;
            this.dataSrc = dataSrc;

        }

        @Override
        public View getView(final int position, View v, ViewGroup parent) {
            // Inflates a fresh cell on every call rather than reusing v, so the selected state is
            // set from pagination.selectedItem each time.
            final View dummyView = getLayoutInflater().inflate(R.layout.custom_hori_row, null);
            TextView textView=dummyView.findViewById(R.id.textView);
            textView.setText(""+(position+1));

            if(pagination.selectedItem==position){
                dummyView.setSelected(true);

            } else
                dummyView.setSelected(false);

            // Page 0 seeds lastSelectedView when it is the selected item. On the first render
            // after a rebuild, isAdapterChanged also forces it selected, once.
            if(position==0){
                if(dummyView.isSelected())
                    lastSelectedView  =dummyView;

                if(isAdapterChanged){
                    isAdapterChanged=false;
                    dummyView.setSelected(true);
                    lastSelectedView=dummyView;
                }
            }

            dummyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Ignores clicks while a task is running, so page requests never overlap.
                    if(isServiceRunning)
                        return;

                    // Relies on lastSelectedView having been set by an earlier render or click.
                    lastSelectedView.setSelected(false);
                    pagination.setSelection(position);
                    dummyView.setSelected(true);
                    lastSelectedView = view;
                    String docValue = docsData.get(docSpinner.getSelectedItemPosition()).optString("Value");
                    // Requests the 1-based page position+1. currentPageNum is set afterwards to a
                    // value that is not -1, so this response keeps the strip.
                    new ServerCall().execute("1",docValue,""+(position+1),"100");
                    currentPageNum=position;
                }
            });

            return dummyView;
        }

        @Override
        public int getCount() {
            return dataSrc.length;
        }

        @Override
        public Object getItem(int position) {
            return dataSrc[position];
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses a dialog that is still showing, so it is not left attached to the destroyed
        // window.
        if (progDialog != null && progDialog.isShowing()) {
            progDialog.dismiss();
        }
        super.onDestroy();
    }
}
