/*
 * Lists grocery sales per department between two chosen dates, each with its refund and net, plus
 * a totals row. onCreate builds the header and both date fields, sets them to today and runs the
 * first load; afterwards a change to either date text or a call to updateStore starts a new
 * RegisterService. The task reads the dates on the UI thread, posts them with the session token to
 * "/store/GetGrocerySales", and builds one map per department and a totals map in its own list. On
 * the UI thread it then copies them into serverData, the list ListAdapter wraps. Both the back
 * icon and the back key open POSActivity and finish this activity.
 */
package com.norbelor.second.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norbelor.second.BaseActivity;
import com.norbelor.second.POSActivity;
import com.norbelor.second.R;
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
import org.json.JSONException;
import org.json.JSONObject;

public class GroceryActivity extends BaseActivity implements View.OnClickListener{

	private ProgressDialog progDialog;
	private ImageView backIV;
	/**
	 * Created once in onCreate and given to the adapter; each load clears and refills this same
	 * object so notifyDataSetChanged shows the new rows.
	 */
	private ArrayList<LinkedHashMap<String, String>> serverData;
	private ListAdapter adapter;
	private DataSingleton localData;
	private TextView sDateTV, eDateTV;
	private ImageView logoutIV;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pos_fragment);

		localData = DataSingleton.getSessionData(this);
		serverData = new ArrayList<LinkedHashMap<String,String>>();
		adapter = new ListAdapter(serverData);	

		TextView titleText = (TextView)this.findViewById(R.id.layTitle);
		titleText.setText("POS Grocery Sales");
		logoutIV = (ImageView)findViewById(R.id.logoutIV);
		logoutIV.setVisibility(View.VISIBLE);
		logoutIV.setOnClickListener(this);
		backIV = (ImageView)findViewById(R.id.backIV);
		backIV.setVisibility(View.VISIBLE);
		backIV.setOnClickListener(this);
		TextView storeTV = (TextView)findViewById(R.id.storeTitle);
		storeTV.setText(localData.getSelectedStore());

		((ListView)findViewById(R.id.list1)).setAdapter(adapter);
		this.sDateTV = (TextView)findViewById(R.id.fromDateText);
		this.eDateTV = (TextView)findViewById(R.id.toDateText);
		
		Calendar c = Calendar.getInstance(); 
		int year  = c.get(Calendar.YEAR);
		// Calendar.MONTH counts from 0, hence the +1; month and day are joined without zero
		// padding.
		String currentDate = (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.DAY_OF_MONTH) + "/" + year;
		sDateTV.setText(currentDate);
		eDateTV.setText(currentDate);
		
		// Each date field opens the picker helper with its own TextView and the "MM/dd/yyyy"
		// pattern.
		this.sDateTV.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DateDialog.createDatePicker(sDateTV, GroceryActivity.this, "MM/dd/yyyy");
			}
		});
		
		this.eDateTV.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DateDialog.createDatePicker(eDateTV, GroceryActivity.this, "MM/dd/yyyy");
			}
		});
		
		// Watchers are attached only after both fields hold today's date, so that setText starts
		// no load; the explicit call at the end of onCreate makes the first one. Every later text
		// change starts another task without cancelling one still running.
		sDateTV.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				if(ConnectionDetector.isConnectedToInternet(GroceryActivity.this))
				{
					new RegisterService().execute();
				}
				else
				{
					MyAlertDialog.simpleMessageAlert(GroceryActivity.this, "Error", 
							"Unable to connect, please check you internet connectivity");
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				
			}
			
			@Override
			public void afterTextChanged(Editable arg0) {
				
			}
		});
		
		eDateTV.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				if(ConnectionDetector.isConnectedToInternet(GroceryActivity.this))
				{
					new RegisterService().execute();
				}
				else
				{
					MyAlertDialog.simpleMessageAlert(GroceryActivity.this, "Error", 
							"Unable to connect, please check you internet connectivity");
				}
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				
			}
			
			@Override
			public void afterTextChanged(Editable arg0) {
				
			}
		});
		
	    ((TextView)findViewById(R.id.column_one)).setText("Dept");
	    ((TextView)findViewById(R.id.column_two)).setText("Sales");
	    ((TextView)findViewById(R.id.column_three)).setText("Refund");
	    ((TextView)findViewById(R.id.column_four)).setText("Net ($)");
		
		if(ConnectionDetector.isConnectedToInternet(this))
		{
			new RegisterService().execute();
		}
		else
		{
			MyAlertDialog.simpleMessageAlert(this, "Error", 
					"Unable to connect, please check you internet connectivity");
		}
	}

	@Override
	public void onClick(View v) {
		// Both the back icon and the back key start POSActivity and then finish, so this screen is
		// removed rather than kept underneath.
		if(v == backIV)
		{
			Intent i = new Intent(GroceryActivity.this, POSActivity.class);
			startActivity(i);
			this.finish();
		}
		else if(v == logoutIV)
		{
			super.toggle();
		}
	}

	@Override
	public void updateStore() {
		TextView storeTV = (TextView)findViewById(R.id.storeTitle);
		storeTV.setText(localData.getSelectedStore());
		if(ConnectionDetector.isConnectedToInternet(GroceryActivity.this))
		{
			new RegisterService().execute();
		}
		else
		{
			MyAlertDialog.simpleMessageAlert(GroceryActivity.this, "Error", 
					"Unable to connect, please check you internet connectivity");
		}
	}
	
	@Override
  public void onPause() {
	    super.onPause();
	    // Only the dialog is closed; a running task still refills the list when it ends.
	    if(progDialog != null && progDialog.isShowing())
		{
	    	progDialog.dismiss();
		}
	}

	public class RegisterService extends AsyncTask<String, Integer, String>
	{
		String eDate, sDate;
		String message = "";
		boolean isSuccess = false;
		ArrayList<LinkedHashMap<String, String>> rows = new ArrayList<LinkedHashMap<String, String>>();
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			// A dialog left by an earlier run is dismissed before the field is replaced, since
			// several tasks can start in quick succession.
			if(progDialog != null && progDialog.isShowing())
			{
				progDialog.dismiss();
			}
			progDialog = new ProgressDialog(GroceryActivity.this);
			progDialog.setTitle("Loading");
			progDialog.setMessage("Please wait...");
			progDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.my_progress_indeterminate));
			progDialog.show();
			
			// The dates are copied here, on the UI thread, because doInBackground runs on a worker
			// thread and reads only these fields.
			sDate = sDateTV.getText().toString();
			eDate = eDateTV.getText().toString();

		}
		@Override
		protected String doInBackground(String... paras) 
		{	
			LinkedList<NameValuePair> params = new LinkedList<NameValuePair>();
			params.add(new BasicNameValuePair("SToken", localData.getSToken()));
			params.add(new BasicNameValuePair("SDate", sDate));
			params.add(new BasicNameValuePair("EDate", eDate));
			String serverResponse = new ServerResponse().callPostResponse("/store/GetGrocerySales", params);
			try {
				JSONArray jsonArray = new JSONArray(serverResponse);
				// The shown list is replaced only after the response parses as an array. A non-array
				// response leaves the previous rows in place.
				rows.removeAll(rows);
				isSuccess = false;
				// Net is sales minus refund per department: sales 120 and refund 20.5 show as
				// "$120.00", "$20.50" and "$99.50". The totals add the raw doubles and are
				// formatted once at the end.
				double totalSales = 0, totalRefund = 0, totalNet = 0;
				for(int i=0; i<jsonArray.length(); i++)
				{
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					LinkedHashMap<String, String> hMap = new LinkedHashMap<String, String>();
					hMap.put("DeptName", jsonObject.optString("DeptName"));
					hMap.put("Sales", "$"+String.format("%,.2f", jsonObject.optDouble("Sales")));
					hMap.put("Refund", "$"+String.format("%,.2f", jsonObject.optDouble("Refund")));
					
					double sales = jsonObject.optDouble("Sales");
					double refund = jsonObject.optDouble("Refund");
					double net = sales - refund;
					hMap.put("Net", "$"+String.format("%,.2f", net));
					rows.add(hMap);
					
					totalSales = totalSales+sales;
					totalNet = totalNet + net;
					totalRefund = totalRefund + refund;
				}
				
				// Appended only when at least one department row exists, so an empty array leaves
				// the list empty; its department name is empty.
				LinkedHashMap<String, String> hMap = new LinkedHashMap<String, String>();
				hMap.put("DeptName", "");
				hMap.put("Sales", "$"+String.format("%,.2f", totalSales));
				hMap.put("Refund", "$"+String.format("%,.2f", totalRefund));
				hMap.put("Net", "$"+String.format("%,.2f", totalNet));
				if(rows.size() >= 1)
				rows.add(hMap);
				isSuccess = true;
			}  
			catch (JSONException e)
			{
				// Reached when the response is not a JSON array or an element is not an object;
				// this message is then shown in the error alert.
				isSuccess = false;
				message = "Unable to load grocery sales for the selected dates, please try again";
				e.printStackTrace();
			}  
			return null;
		}
		@Override
		protected void onPostExecute(String paras1) 
		{
			super.onPostExecute(paras1);
			if(isSuccess)
			{
				// Rows are replaced only on success and before notifyDataSetChanged, so the list
				// redraws with the new count.
				serverData.clear();
				serverData.addAll(rows);
				adapter.notifyDataSetChanged();
				if(!message.equals(""))
				{
					Toast.makeText(GroceryActivity.this, message, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				if(!message.equals(""))
				{
					MyAlertDialog.simpleMessageAlert(GroceryActivity.this, "Error", message);
				}
			}
			// Closed after either outcome; with overlapping tasks, the first to finish closes the
			// dialog the latest one opened, because they share this field.
			if(progDialog != null && progDialog.isShowing())
			{
				progDialog.dismiss();
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		Intent i = new Intent(GroceryActivity.this, POSActivity.class);
		startActivity(i);
		finish();
	}

	/**
	 * Shows each map as a four-column row; data is the activity's serverData itself, so getCount
	 * follows every refill.
	 */
	public class ListAdapter extends BaseAdapter
	{
		ArrayList<LinkedHashMap<String, String>> data;

		public ListAdapter(ArrayList<LinkedHashMap<String, String>> data) 
		{
			this.data = data;
		}

		@Override
		public int getCount() 
		{
			return data.size();
		}

		@Override
		public LinkedHashMap<String, String> getItem(int position) 
		{
			return data.get(position);
		}

		@Override
		public long getItemId(int arg0) 
		{
			return 0;
		}

		@Override
		public View getView(int position, View arg1, ViewGroup arg2) 
		{
			LayoutInflater inflater = (LayoutInflater) GroceryActivity.this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinkedHashMap<String, String> hMap = getItem(position);
			View vi = null;
			if(getCount() >= 1)
			{
				vi = inflater.inflate(R.layout.custom_pos_row, null);
				TextView columnOne = (TextView) vi.findViewById(R.id.column_one);
				TextView columnTwo = (TextView) vi.findViewById(R.id.column_two);
				TextView columnThree = (TextView) vi.findViewById(R.id.column_three);
				TextView columnFour = (TextView) vi.findViewById(R.id.column_four);
	
				columnOne.setText(hMap.get("DeptName"));
				columnTwo.setText(hMap.get("Sales"));
				columnThree.setText(hMap.get("Refund"));
				columnFour.setText(hMap.get("Net"));
				// The last row holds the totals
				if((getCount()-1)==position)
				{    
					// With two departments the count is 3, so position 2 is the totals row that
					// gets the background color and bold amounts; the department column stays
					// plain because its name is empty.
					LinearLayout parentLL = (LinearLayout) vi.findViewById(R.id.parentLL);
					parentLL.setBackgroundColor(getResources().getColor(R.color.total_bg));
					columnTwo.setText(Html.fromHtml("<b>"+columnTwo.getText()+"</b>"));
					columnThree.setText(Html.fromHtml("<b>"+columnThree.getText()+"</b>"));
					columnFour.setText(Html.fromHtml("<b>"+columnFour.getText()+"</b>"));
		        }
			}
			return vi;
		}
	}
}
