/*
 * Shows the ledger of one store account for a date range, one page of ten rows at a time.
 * GetAccountListService loads the account list into the spinner and then starts a fresh
 * ServerCall. A new account, a changed date or a tapped page box starts another ServerCall. Each
 * ServerCall reads the dates and the account on the UI thread, fetches one page off it, and swaps
 * the rows into serverData, which TransAdapter draws. A fresh query also rebuilds the page boxes
 * from the total record count. isServiceRunning and the shared progress dialog keep the page boxes
 * and date changes from starting queries that overlap.
 */
package com.norbelor.second;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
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
import com.norbelor.second.utils.DateDialog;
import com.norbelor.second.utils.MyAlertDialog;
import com.norbelor.second.utils.ServerResponse;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class AccountActivity extends AppCompatActivity  implements View.OnClickListener {

    private ListView listview;
    /**
     * Rows of the page on screen. TransAdapter reads this list directly, so it is cleared and
     * refilled in place and never replaced.
     */
    private ArrayList <LinkedHashMap<String, String>> serverData;
    /**
     * Holds the ID and Name of each account, in the same order as bankName. A spinner position
     * therefore indexes this list too.
     */
    private ArrayList <LinkedHashMap<String, String>> bankAccList;
    private TransAdapter transAdapter;
    private PageAdapter pageAdapter;
    private HorizontalListView paggination;
    private ImageView backIV;

    int bankSpPosition;
    String balance;
    String selectedAccount;
    /**
     * Set when a fresh query installs a new PageAdapter, so that the next drawing of box 0 marks
     * it selected.
     */
    private boolean isAdapterChanged;
    private TextView updateTV, sDateTV, eDateTV, noRecord;

    private String storeName, storeId;

    /**
     * The page box currently shown selected. It is unselected when another box is tapped.
     */
    private View lastSelectedView;
    private DataSingleton dataSingleton;
    private ProgressDialog progDialog;
    /**
     * True from a ServerCall's onPreExecute until its onPostExecute ends. The page boxes and date
     * watchers start no query while it is set.
     */
    private boolean isServiceRunning;

    private Spinner bankSpinner;
    ArrayList<String> bankName;
    ArrayAdapter<String> bankAdapter;

    @Override
    public void onCreate (Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);

        // The session supplies the token sent with every request, and the default store when no
        // extras are passed.
        dataSingleton = DataSingleton.getSessionData (this);
        bankAccList = new ArrayList<>();
        bankName = new ArrayList<>();
        ((TextView)findViewById(R.id.layTitle)).setText(DashboardActivity.sectionName);
        ((TextView)findViewById(R.id.column_one)).setText("Date");
        ((TextView)findViewById(R.id.column_two)).setText("Type/Payee");
        ((TextView)findViewById(R.id.column_three)).setText("Amount");
        updateTV = (TextView)findViewById(R.id.updateTV);
        noRecord=(TextView)findViewById(R.id.noRecord);
        bankSpinner = (Spinner)findViewById(R.id.bankSpinner);
        backIV=(ImageView) findViewById(R.id.backIV);
        backIV.setVisibility(View.VISIBLE);
        backIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Each selection of a non-empty account name starts a fresh query, with an empty page and
        // count.
        bankSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

                if (!(bankSpinner.getSelectedItem().toString().equals(""))) {
                    if(ConnectionDetector.isConnectedToInternet(AccountActivity.this)) {
                        new ServerCall().execute("","");
                    }
                    else {
                        MyAlertDialog.simpleMessageAlert(AccountActivity.this,"Error","Unable to connect, please check you internet connectivity");
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }

        });
        // Runs on the thread pool rather than the default serial executor, so it does not queue
        // behind ServerCall tasks.
        new GetAccountListService().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        if (getIntent().getExtras() != null) {
            storeName = getIntent().getStringExtra("storeName");
            // A missing int extra gives the default -1, so storeId becomes "-1".
            storeId = getIntent().getIntExtra("storeId",-1) + "";
        }
        else {
            storeId = dataSingleton.getSelectedStoreID();
            storeName = dataSingleton.getSelectedStore();
        }

        ((TextView)findViewById(R.id.storeTitle)).setText(storeName);
        serverData = new ArrayList<>();
        transAdapter = new TransAdapter();
        listview = (ListView) findViewById(R.id.list);
        listview.setAdapter(transAdapter);

        paggination = (HorizontalListView) findViewById(R.id.horizontalView);

        findViewById(R.id.leftArrow).setOnClickListener(this);
        findViewById(R.id.rightArrow).setOnClickListener(this);

        sDateTV = (TextView) findViewById(R.id.fromDateText);
        eDateTV = (TextView) findViewById(R.id.toDateText);

        // Both ends of the range start at today in the same pattern the date pickers write, for
        // example "Mar 05 2024".
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd yyyy", Locale.getDefault());
        sDateTV.setText(sdf.format(calendar.getTime()));
        eDateTV.setText(sdf.format(calendar.getTime()));

        sDateTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DateDialog.createDatePicker(sDateTV, AccountActivity.this, "MMM dd yyyy");
            }
        });
        eDateTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DateDialog.createDatePicker(eDateTV, AccountActivity.this, "MMM dd yyyy");
            }
        });

        // The watchers are added after the initial setText calls, so filling in today's date
        // starts no query. Only later picker changes do.
        sDateTV.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (ConnectionDetector.isConnectedToInternet(AccountActivity.this)) {
                    // A date change is dropped while a query is in flight, or while no account
                    // is chosen. The flag is cleared only at the end of onPostExecute.
                    if (!isServiceRunning && bankSpinner.getSelectedItemPosition() >= 0) {
                        new ServerCall().execute("", "");
                    }
                }
                else {
                    MyAlertDialog.simpleMessageAlert(AccountActivity.this,"Error","Unable to connect, please check you internet connectivity");
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        eDateTV.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (ConnectionDetector.isConnectedToInternet(AccountActivity.this)) {
                    if (!isServiceRunning && bankSpinner.getSelectedItemPosition() >= 0) {
                        new ServerCall().execute("","");
                    }
                }
                else {
                    MyAlertDialog.simpleMessageAlert(AccountActivity.this,"Error","Unable to connect, please check you internet connectivity");
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    /**
     * The arrows only scroll the strip of page boxes. No query is started.
     */
    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.leftArrow) {
            paggination.scrollToLeft();
        }
        else if (v.getId() == R.id.rightArrow) {
            paggination.scrollToRight();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * params[0] is the page and params[1] the row count; both are empty for a fresh query.
     * doInBackground returns params[0] on success and null on failure, and onPostExecute uses that
     * result to tell a fresh query from a page change.
     */
    class ServerCall extends AsyncTask <String, String, String> {
        String message = "";
        boolean isSuccess = false;
        String startDataStr, endDateStr;
        int noOfPages;
        ArrayList<LinkedHashMap<String, String>> fetchedData = new ArrayList<LinkedHashMap<String, String>>();

        @Override
        protected void onPreExecute () {
            super.onPreExecute();
            // Set on the UI thread before the background work starts, so a second query cannot
            // pass the isServiceRunning checks in the meantime.
            isServiceRunning = true;
            if (progDialog != null && progDialog.isShowing()) progDialog.dismiss();
            progDialog = new ProgressDialog(AccountActivity.this);
            progDialog.setTitle("Loading");
            progDialog.setMessage("Please wait...");
            progDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.my_progress_indeterminate));
            progDialog.show();

            startDataStr =  sDateTV.getText().toString();
            endDateStr = eDateTV.getText().toString();

            // The dates and the account are captured here on the UI thread. doInBackground uses
            // only these copies, never the views.
            bankSpPosition = bankSpinner.getSelectedItemPosition();

            selectedAccount = bankAccList.get(bankSpPosition).get("ID");
        }

        @Override
        protected String doInBackground (String... params) {
            LinkedList<NameValuePair> nameValuePairs = new LinkedList<>();
            // The list is replaced in onPostExecute even after a failed parse, so no rows from
            // the previous query stay.

            nameValuePairs.add(new BasicNameValuePair("SToken", dataSingleton.getSToken()));
            nameValuePairs.add(new BasicNameValuePair("FromDate",startDataStr));
            nameValuePairs.add(new BasicNameValuePair("ToDate",endDateStr));
            nameValuePairs.add(new BasicNameValuePair("Page",params[0]));
            nameValuePairs.add(new BasicNameValuePair("Count",params[1]));
            nameValuePairs.add(new BasicNameValuePair("AccountID",selectedAccount));

            ServerResponse response = new ServerResponse();
            // Posts the form fields to the GetCOAData path and parses the reply as a JSON object
            // with Data, Count and Balance.
            String serverResponse =  response.callPostResponse("/Store/GetCOAData", nameValuePairs);

            try {
                JSONObject mainObject = new JSONObject(serverResponse);
                JSONArray mainArray = mainObject.getJSONArray("Data");

                // Count is the total number of records across all pages. For example, 25 gives
                // 25/10 = 2 with a remainder of 5, so 3 pages; 20 gives 2 pages; 0 gives none.
                long noOfRecords = mainObject.getLong("Count");
                // A missing or non-numeric Balance fails the parse, as a missing Count does.
                balance = String.valueOf(mainObject.getDouble("Balance"));
                // ten records per page
                noOfPages = noOfRecords%10 > 0 ?  (((int)noOfRecords/10) +1) : ((int) noOfRecords/10);

                for (int i=0; i<mainArray.length(); i++) {
                    JSONObject object = mainArray.getJSONObject(i);
                    LinkedHashMap<String, String> map = new LinkedHashMap<>();

                    // optString stores an empty string for a key that is missing from a row.
                    map.put("DateStr", object.optString("DateStr"));
                    map.put("TxnType", object.optString("TxnType"));
                    map.put("Amount",  object.optString("Amount"));

                    fetchedData.add(map);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                // A null result tells onPostExecute to show the connectivity alert instead of a
                // balance.
                return null;
            }
            // Hands the page argument to onPostExecute. "" marks a fresh query and "3", for
            // example, marks page three.
            return params[0] + "";
        }

        @Override
        protected void onPostExecute (String data) {
            super.onPostExecute(data);
            // The screen is gone (closed or rotated), so none of its views or dialogs are touched.
            if (isDestroyed()) return;
            // Clears the shared list in place, so TransAdapter keeps reading the same instance.
            serverData.removeAll(serverData);
            serverData.addAll(fetchedData);
            transAdapter.notifyDataSetChanged();
            if (data != null) {
                // The balance passes through getDouble and then Double.valueOf. A server value of
                // 100 shows as "End Balance $100.0".
                updateTV.setText("End Balance " + '$' +Double.valueOf(balance));
                if(serverData.size()>0) {
                    noRecord.setVisibility(View.GONE);
                    transAdapter.notifyDataSetChanged();

                    // an empty page argument means a fresh query, so rebuild the page list
                    if (data.equals("")) {
                        // Only the array length matters. The elements stay null, and getView
                        // labels each box from its position.
                        Integer[] myData = new Integer[noOfPages];
                        pageAdapter = new PageAdapter(AccountActivity.this, myData);
                        paggination.setAdapter(pageAdapter);
                        isAdapterChanged = true;
                        pageAdapter.notifyDataSetChanged();
                    }
                }
                else{
                    noRecord.setVisibility(View.VISIBLE);
                    // A fresh query with no records leaves no pages of the previous one.
                    if (data.equals("")) paggination.setAdapter(new PageAdapter(AccountActivity.this, new Integer[0]));
                }

            }
            else {
                // No alert is shown while the activity is finishing.
                if (!isFinishing()) {
                    MyAlertDialog.simpleMessageAlert(AccountActivity.this,"Error","Please check your internet connectivity.");
                }
            }

            // The dialog is dismissed and the flag cleared on both the success and failure paths.
            progDialog.dismiss();
            isServiceRunning = false;
        }

    }

    /**
     * Draws one numbered box per page, labelled position + 1. A tap on a box fetches that page
     * with a count of 10.
     */
    class PageAdapter extends BaseAdapter {
        Context context;
        Integer[] data;

        public PageAdapter(Context context, Integer[] data) {
            this.context = context;
            this.data = data;
        }

        @Override
        public int getCount() {
            return data.length;
        }

        @Override
        public Object getItem(int position) {
            return data[position];
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            // A new row is inflated on every call and convertView is ignored, so each box gets its
            // own click listener bound to its own position.
            final View dummyView = getLayoutInflater().inflate(R.layout.custom_hori_row, null);
            ((TextView)dummyView.findViewById(R.id.textView)).setText(""+(position+1));

            // A box shows as selected when its position equals the strip's selectedItem.
            if (paggination.selectedItem == position) {
                dummyView.setSelected(true);
            }
            else {
                dummyView.setSelected(false);
            }

            if (position == 0) {
                if (dummyView.isSelected()) lastSelectedView = dummyView;

                // After a fresh query box 0 is forced selected once. The flag is cleared, so later
                // redraws follow selectedItem again.
                if (isAdapterChanged) {
                    isAdapterChanged = false;
                    dummyView.setSelected(true);
                    lastSelectedView = dummyView;
                }
            }
            dummyView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // A tap while a query is running is ignored, so the selection always matches
                    // the page that was last requested.
                    if (!isServiceRunning) {
                        lastSelectedView.setSelected(false);
                        paggination.setSelection(position);
                        dummyView.setSelected(true);
                        lastSelectedView = v;
                        // Pages are one-based. Tapping the third box (position 2) requests Page
                        // "3" with Count "10".
                        new ServerCall().execute(""+(position+1),"10");
                    }
                }
            });
            return dummyView;
        }

    }

    /**
     * Draws serverData rows with the date, type and amount in three columns.
     */
    class TransAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return serverData.size();
        }

        @Override
        public LinkedHashMap<String, String> getItem(int position) {
            return serverData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinkedHashMap<String, String> map = getItem(position);
            ViewHolder mHolder;

            // A recycled row keeps its ViewHolder in its tag, so the three findViewById lookups
            // run only once per row view.
            if (convertView == null) {
                mHolder = new ViewHolder();
                convertView = getLayoutInflater ().inflate(R.layout.custom_bank_row, null);
                mHolder.dateTV = (TextView)convertView.findViewById(R.id.column_one);
                mHolder.typeTV = (TextView)convertView.findViewById(R.id.column_two);
                mHolder.amountTV = (TextView)convertView.findViewById(R.id.column_three);

                convertView.setTag(mHolder);
            }
            else {
                mHolder = (ViewHolder)convertView.getTag();
            }

            mHolder.dateTV.setText(map.get("DateStr"));
            mHolder.typeTV.setText(map.get("TxnType"));
            mHolder.amountTV.setText(map.get("Amount"));

            return convertView;
        }
    }

    private static class ViewHolder {
        ImageView arrowIV;
        TextView typeTV, dateTV, amountTV;
    }


    /**
     * Fetches the account list, fills bankAccList and bankName in parallel, and starts the first
     * query for the selected account.
     */
    public class GetAccountListService extends AsyncTask<Void, Void, Void> {
        String message = "";
        boolean isSuccess = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progDialog != null && progDialog.isShowing()) progDialog.dismiss();
            progDialog = new ProgressDialog(AccountActivity.this);
            progDialog.setTitle("Loading");
            progDialog.setMessage("Please wait...");
            progDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.my_progress_indeterminate));
            progDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {

            ServerResponse response = new ServerResponse();
            LinkedList<NameValuePair> nameValuePairs = new LinkedList<>();

            nameValuePairs.add(new BasicNameValuePair("SToken", dataSingleton.getSToken()));

            String serverResponse = response.callPostResponse("/Store/GetCOAList", nameValuePairs);
            try {
                // Both lists are cleared before parsing, so a reload never appends to the previous
                // accounts.
                isSuccess = false;

                bankAccList.removeAll(bankAccList);
                bankName.removeAll(bankName);

                // The reply is a bare JSON array of objects. Each object's ID and Name are stored,
                // and a missing key becomes "".
                JSONArray mainArray = new JSONArray(serverResponse);
                for (int i = 0; i < mainArray.length(); i++) {
                    LinkedHashMap<String, String> myMap = new LinkedHashMap<>();
                    JSONObject object = mainArray.getJSONObject(i);

                    myMap.put("ID", object.optString("ID"));
                    myMap.put("Name", object.optString("Name"));
                    bankAccList.add(myMap);
                    bankName.add(object.optString("Name"));
                }

                isSuccess = true;
                // The adapter is built here but attached to the spinner only in onPostExecute, on
                // the UI thread.
                bankAdapter = new ArrayAdapter<>(AccountActivity.this, android.R.layout.simple_spinner_item, bankName);
                bankAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            } catch (Exception e) {
                // onPostExecute checks isSuccess before it reads this list.
                bankAccList = null;
                isSuccess = false;
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void avoid) {
            super.onPostExecute(avoid);
            if (isDestroyed()) return;
            progDialog.dismiss();
            // Attaching the adapter makes the spinner show the account names and gives bankSpinner
            // a selected position for ServerCall to read.
            bankSpinner.setAdapter(bankAdapter);

            // Runs on the UI thread once the account list is ready. The empty page and count make
            // it a fresh query that rebuilds the page list. A failed or empty list has no account
            // to query.
            if (!isSuccess) {
                MyAlertDialog.simpleMessageAlert(AccountActivity.this,"Error","Unable to load bank accounts, please try again");
            } else if (!bankAccList.isEmpty()) {
                new ServerCall().execute("","");
            }
        }

    }

    /**
     * A dialog still showing is dismissed before the activity goes.
     */
    @Override
    protected void onDestroy() {
        if (progDialog != null && progDialog.isShowing()) {
            progDialog.dismiss();
        }
        super.onDestroy();
    }

}
