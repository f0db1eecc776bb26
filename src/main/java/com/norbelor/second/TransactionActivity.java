/*
 * Shows a store's transactions for a chosen date range, one page at a time, with a horizontal
 * strip of page numbers. The store comes from intent extras or the session singleton. Creating the
 * screen, or changing either date text, starts a ServerCall with an empty page, which refills the
 * shared serverData list and rebuilds the page strip. Tapping a page number starts a ServerCall
 * for that page with a count of 10, which only refills the list. The isServiceRunning flag is set
 * in onPreExecute and cleared in onPostExecute, so date changes and page taps are ignored while a
 * call is running.
 */
package com.norbelor.second;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norbelor.second.ui.HorizontalListView;
import com.norbelor.second.utils.ConnectionDetector;
import com.norbelor.second.utils.DataSingleton;
import com.norbelor.second.utils.DateDialog;
import com.norbelor.second.utils.MyAlertDialog;
import com.norbelor.second.utils.ServerResponse;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.LinkedList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class TransactionActivity extends AppCompatActivity implements OnClickListener{

	/**
	 * Rows currently shown. TransAdapter reads it, the item click listener indexes it by position,
	 * and ServerCall.onPostExecute replaces its contents, all on the UI thread.
	 */
	private ArrayList<LinkedHashMap<String, String>> serverData;
	private TransAdapter transAdapter;
	private ListView listview;

	private DataSingleton dataSingleton;
	private PageAdapter pageAdapter;
	private ProgressDialog progDialog;
	private HorizontalListView paggination;
    private String  storeName, storeId;
	/**
	 * Page cell last marked selected, so a tap on another page can clear its highlight.
	 */
	private View lastSelectedView;
	private TextView	sDateTV , eDateTV;
	
	/**
	 * isServiceRunning blocks overlapping requests; isAdapterChanged tells the next page-0 cell to
	 * select itself after the strip is rebuilt.
	 */
	private boolean isServiceRunning,isAdapterChanged;
	private ImageView backIV;
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transaction);
		dataSingleton = DataSingleton.getSessionData(this);

		((TextView)findViewById(R.id.layTitle)).setText(DashboardActivity.sectionName);
		backIV=(ImageView)findViewById(R.id.backIV);
		backIV.setVisibility(View.VISIBLE);
		backIV.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});

        // With extras, the store id is read as an int and turned into text, so an absent id
        // becomes "-1"; without extras the selection held in the session singleton is used.
        if (getIntent().getExtras() != null) {
            storeName=getIntent().getStringExtra("storeName");
            storeId=getIntent().getIntExtra("storeId", -1)+"";
        }
        else {
            storeId=dataSingleton.getSelectedStoreID();
            storeName=dataSingleton.getSelectedStore();
        }

		((TextView)findViewById(R.id.storeTitle)).setText(storeName);

		serverData = new ArrayList<LinkedHashMap<String,String>>();
		transAdapter = new TransAdapter();

		listview = (ListView) findViewById(R.id.listView);
		listview.setAdapter(transAdapter);

		paggination  = (HorizontalListView) findViewById(R.id.horizontalView);

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows whose TranID is empty have no detail screen, which matches the hidden arrow
				// in TransAdapter.
				String tranInd = serverData.get(position).get("TranID");

				if (!tranInd.equals("")) {
					// The row's ID, not its TranID, is handed over through the singleton before
					// the detail screen starts.
					dataSingleton.setTransID(serverData.get(position).get("ID"));
					Intent intent = new Intent(TransactionActivity.this, TranDetailsActivity.class);
					intent.putExtra("storeName",storeName);
					intent.putExtra("storeId",storeId);
					startActivity(intent);
				}
			}
		});
		
		findViewById(R.id.leftArrow).setOnClickListener(this);
		findViewById(R.id.rightArrow).setOnClickListener(this);
		
		sDateTV = (TextView)findViewById(R.id.fromDateText);
		eDateTV = (TextView)findViewById(R.id.toDateText);
		Calendar cal=Calendar.getInstance();
		int currentYear=cal.get(Calendar.YEAR);
		int currentMonth=cal.get(Calendar.MONTH);
		currentMonth=currentMonth+1;
		int currentDay=cal.get(Calendar.DAY_OF_MONTH);
		// Calendar months are zero-based, hence the +1. Only the month is zero-padded, so month
		// index 2 gives "03" while the day stays unpadded.
		String currentDate =  ((currentMonth < 10)? "0"+currentMonth: currentMonth+"") + "/" + currentDay + "/" + currentYear;
		// These texts are set before the watchers are attached, so they do not start a load; the
		// call at the end of onCreate does that.
		sDateTV.setText(currentDate);
		eDateTV.setText(currentDate);
		
		sDateTV.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				DateDialog.createDatePicker(sDateTV, TransactionActivity.this , "MM/dd/yyyy");
			}
		});
		
		eDateTV.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				DateDialog .createDatePicker(eDateTV, TransactionActivity.this , "MM/dd/yyyy");
			}
		});
		
		// Any change to the start date reruns the unpaged query, which also rebuilds the page
		// strip. A change that arrives while a call is running is dropped, not queued.
		sDateTV.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				if(ConnectionDetector.isConnectedToInternet(TransactionActivity.this)){
					if(!isServiceRunning){
						new ServerCall().execute("","");
					}
				}
				else {
					MyAlertDialog.simpleMessageAlert(TransactionActivity.this , "Error" , "Unable to connect, please check you internet connectivity");
				}
			}
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {				
			}
			
			@Override
			public void afterTextChanged(Editable arg0) {
			}
		});
		
		// Same reload rule as the start date, applied to the end date.
		eDateTV.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				if(ConnectionDetector.isConnectedToInternet(TransactionActivity.this)){
					if(!isServiceRunning){
						new ServerCall().execute("","");
					}
				}
				else {
					MyAlertDialog.simpleMessageAlert(TransactionActivity.this , "Error" , "Unable to connect, please check you internet connectivity");
				}
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

			}

			@Override
			public void afterTextChanged(Editable arg0) {

			}
		});
		
		// Initial load with an empty page and count, so its result rebuilds the page strip.
		if(ConnectionDetector.isConnectedToInternet(TransactionActivity.this)){
			new ServerCall().execute("","");
		}
		else {
			MyAlertDialog.simpleMessageAlert(TransactionActivity.this , "Error" , "Unable to connect, please check you internet connectivity");
		}
    }

	@Override
	public void onClick(View v) {
		
		// The arrows only scroll the page strip; they do not load a page.
		if(v.getId()== R.id.leftArrow){
			paggination.scrollToLeft();
		}
		else if(v.getId() == R.id.rightArrow){
			paggination.scrollToRight();
		}

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Numbers the page strip. Only the length of data is used and its elements are never read, so
	 * an array of nulls sized to the page count is enough.
	 */
	class PageAdapter extends BaseAdapter{
		Context context ;
		Integer data[];
		public PageAdapter(Context context, Integer[] data) {
			this.context = context;
			this.data =	data;
		}

		@Override
		public int getCount() {
			return data.length;
		}

		@Override
		public Object getItem(int arg0) {
			return data[arg0];
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup arg2) {
	
			// A new cell is inflated on every call and convertView is not reused, so selection
			// state comes only from the checks below.
			final View dummyView = getLayoutInflater().inflate(R.layout.custom_hori_row, null);
			TextView pageNo = (TextView)dummyView.findViewById(R.id.textView);
			pageNo.setText((position+1)+"");
			if(paggination.selectedItem == position ){
				dummyView.setSelected(true);
			}
			else{
				dummyView.setSelected(false);
			}

			// Cell 0 becomes lastSelectedView when it is selected, so the first tap elsewhere can
			// clear it. After a rebuild, isAdapterChanged forces it selected once and is then
			// reset.
			if(position ==0 ){
				if(dummyView.isSelected()){
					lastSelectedView = dummyView;
				}
			
				if(isAdapterChanged){
					isAdapterChanged = false;
					dummyView.setSelected(true);
					lastSelectedView = dummyView;
				}
			}

			dummyView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Taps are ignored while a call runs. Otherwise the old highlight is cleared,
					// this cell becomes selected, and page position+1 is requested with 10 rows;
					// for example, the third cell asks for page 3.
					if(!isServiceRunning){
						lastSelectedView.setSelected(false);
						paggination.setSelection(position);
                        dummyView.setSelected(true);
                        lastSelectedView = v;						
						new ServerCall().execute(((position+1)+""),"10");
					}
				}
			});

			return dummyView;
		}	
	}

	/**
	 * Holds a row's child views so recycled rows skip the findViewById lookups.
	 */
	private static class ViewHolder{
		TextView transDateTV,transTypeTV , amountTV , cashierTV;
		ImageView arrowIV;
	}

	class TransAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return serverData.size();
		}

		@Override
		public LinkedHashMap<String, String> getItem(int pos) {
			return serverData.get(pos);
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int pos, View view, ViewGroup arg2) {

			ViewHolder holder;
			View v;
			LinkedHashMap<String, String> data = getItem(pos);
			// A recycled row already carries its ViewHolder as its tag; only fresh rows are
			// inflated and looked up.
			if(view==null){
				holder = new ViewHolder();
				v = getLayoutInflater().inflate(R.layout.custom_transaction_row, null);
				holder.transDateTV = (TextView)v.findViewById(R.id.transDate);
				holder.transTypeTV = (TextView)v.findViewById(R.id.transType);
				holder.amountTV =(TextView)v.findViewById(R.id.amount);
				holder.cashierTV =(TextView)v.findViewById(R.id.cashier);
				holder.arrowIV =(ImageView)v.findViewById(R.id.arrowRight);
				v.setTag(holder);
			}
			else {
				v = view;
				holder = (ViewHolder)v.getTag();
			}

			holder.transDateTV.setText(data.get("TransDate"));

			String tranType = data.get("TranType");
			// A row is shown in red through an HTML font tag when it is flagged with a line void
			// or its type matches one of the listed kinds, ignoring case. ServerCall stores
			// HasLineVoid from a boolean, so it is "true" or "false".
			if(data.get("HasLineVoid").equalsIgnoreCase("true") || tranType.equalsIgnoreCase("No Sales") || tranType.equalsIgnoreCase("Void") || tranType.equalsIgnoreCase("Line Void") || tranType.equalsIgnoreCase("Refund") || tranType.equalsIgnoreCase("Return") || tranType.equalsIgnoreCase("No Sale")){
				holder.transTypeTV.setText(Html.fromHtml("<font color='#EC0002'>"+tranType +"</font>"));
			}
			else
				holder.transTypeTV.setText(tranType);
			
			holder.amountTV.setText(data.get("NetAmount"));
			holder.cashierTV.setText(data.get("CashierName"));

			// The arrow shows only on rows that open a detail screen.
			if(data.get("TranID").equals("")){
				holder.arrowIV.setVisibility(View.GONE);
			}
			else {
				holder.arrowIV.setVisibility(View.VISIBLE);
			}

			return v;
		}
	}

	/**
	 * params are the page number and row count as text. The result is that page text on success
	 * and null on any failure.
	 */
	class ServerCall extends AsyncTask<String, String , String>
	{
		String message="";
		boolean isSuccess=false;
        /**
         * Page count derived from the total; it is used only when the page strip is rebuilt.
         */
        int noOfPages;
        String startDataStr,endDateStr;
        ArrayList<LinkedHashMap<String, String>> fetchedData = new ArrayList<LinkedHashMap<String, String>>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isServiceRunning = true;
			
			// Dismisses a dialog left showing before a new one is made.
			if(progDialog != null && progDialog.isShowing()){
				progDialog.dismiss();				
			}
			progDialog = new ProgressDialog(TransactionActivity.this);		
			progDialog.setTitle("Loading");
			progDialog.setMessage("Please wait...");
			progDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.my_progress_indeterminate)); 
			progDialog.show();
		
			// The dates are read here on the UI thread because doInBackground runs on a worker
			// thread.
			startDataStr	= sDateTV.getText().toString();			
			endDateStr		= eDateTV.getText().toString();
		}
		@Override
		protected String doInBackground(String... params) {

            String response="";
            LinkedList<NameValuePair> paramVals= new LinkedList<NameValuePair>();

            //Adding values into paramVals
            paramVals.add(new BasicNameValuePair("SToken", dataSingleton.getSToken()));
            paramVals.add(new BasicNameValuePair("Sdate", startDataStr));
            paramVals.add(new BasicNameValuePair("Edate", endDateStr));
            paramVals.add(new BasicNameValuePair("Page", params[0]));
            paramVals.add(new BasicNameValuePair("Count", params[1]));
            paramVals.add(new BasicNameValuePair("StoreId", storeId));


            ServerResponse resp=new ServerResponse();
            // Posts the token, date range, page, count and store id to the transactions endpoint.
            response=resp.callPostResponse("/store/GetTransactionsV2",paramVals);


			try {
                JSONObject rootObject=new JSONObject(response);
                JSONArray transactionsJA = rootObject.getJSONArray("Transactions");
                long countL =rootObject.getLong("Count");
                // Rounds the total up to whole pages of 10: a Count of 25 gives 25/10+1 = 3 pages,
                // 20 gives 2, and 0 gives 0.
                noOfPages = (int)(countL%10 > 0 ? countL/10+1: countL/10);
                for (int i = 0; i < transactionsJA.length(); i++) {
                    JSONObject reportJO = transactionsJA.getJSONObject(i);

                    LinkedHashMap<String, String> perReport = new LinkedHashMap<String, String>();
                    perReport.put("ID", reportJO.optString("ID"));
                    perReport.put("TransDate", reportJO.optString("DateString"));
                    perReport.put("TranType", reportJO.optString("TranType"));
                    // A literal "null" text in the JSON becomes an empty cashier name.
                    if(reportJO.optString("CashierName").equalsIgnoreCase("null"))
                        perReport.put("CashierName","");
                    else
                        perReport.put("CashierName", reportJO.optString("CashierName"));
                    // Formats with grouping and two decimals, so 1234.5 becomes "$1,234.50".
                    perReport.put("NetAmount", "$"+String.format("%,.2f", reportJO.optDouble("NetAmount")));
                    perReport.put("CashierID", reportJO.optString("CashierID"));
                    perReport.put("TranID", reportJO.optString("TranID"));
                    perReport.put("HasLineVoid",  String.valueOf(reportJO.optBoolean("HasLineVoid")));
                    fetchedData.add(perReport);
                }
			} catch (Exception e) {
				e.printStackTrace();
				// Call failed
				return null;
			}
			return params[0]+"";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Replaces the list's contents rather than the list itself, since the adapter and the
			// click listener hold the same instance. On failure fetchedData may be empty, and then
			// the list is cleared.
			serverData.removeAll(serverData);
			serverData.addAll(fetchedData);
			transAdapter.notifyDataSetChanged();

			if(result != null){
				if(serverData.size()>0 ){
					transAdapter.notifyDataSetChanged();
					// If page parameter is empty then set the paggination
					if(result.equals("")){
						Integer[] pagedata = new Integer[noOfPages];
						pageAdapter = new PageAdapter(TransactionActivity.this ,pagedata);
						paggination.setAdapter(pageAdapter);
						// Flags the new strip so that its first cell draws as selected.
						isAdapterChanged = true;
						pageAdapter.notifyDataSetChanged();
					}
				}
				else {
					transAdapter.notifyDataSetChanged();
					// The alert is skipped when the activity is finishing, as a dialog then has no
					// window to attach to.
					if(!isFinishing()){
						MyAlertDialog.simpleMessageAlert(TransactionActivity.this, "Info" ,"No data found to show.");
					}
				}
			}
			else {
				if(!isFinishing()){
					MyAlertDialog.simpleMessageAlert(TransactionActivity.this, "Error" ,"Please check your internet connectivity.");
				}
			}

			// The dialog is dismissed and the flag cleared on every path (data, empty or failure),
			// so new requests are accepted again.
			progDialog.dismiss();
			isServiceRunning = false ;
		}
	}



}
