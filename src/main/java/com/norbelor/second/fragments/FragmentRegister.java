/*
 * Shows cash register figures per cashier in a list, with a final totals row. onCreateView reads
 * session data through the static context, wraps an empty serverData list in ListAdapter and
 * starts RegisterService. That task shows a progress dialog, posts the session token to
 * "/store/GetCashRegister", turns the returned JSON array into one map per cashier plus a totals
 * map, and in onPostExecute refills serverData and notifies the adapter. setContext has to be
 * called before the view is created, because the session lookup, the dialogs and the row inflater
 * all use that context.
 */
package com.norbelor.second.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norbelor.second.R;
import com.norbelor.second.utils.DataSingleton;
import com.norbelor.second.utils.MyAlertDialog;
import com.norbelor.second.utils.ServerResponse;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentRegister extends Fragment{

	/**
	 * Static, so one value serves every instance of this fragment; it stays null until setContext
	 * runs.
	 */
	private static Context context;
	private ProgressDialog progDialog;
	/**
	 * Built once per onCreateView and handed to the adapter; later loads clear and refill this
	 * same object rather than reassign it, which is what lets notifyDataSetChanged show the new
	 * rows.
	 */
	private ArrayList<LinkedHashMap<String, String>> serverData;
	private ListAdapter adapter;
	private DataSingleton localData;

	public static void setContext(Context ctx) {
		context = ctx;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
			Bundle savedInstanceState) 
	{
		View rootView = inflater.inflate(R.layout.register_fragment, container, false);
		
		localData = DataSingleton.getSessionData(context);
		serverData = new ArrayList<LinkedHashMap<String,String>>();
		adapter = new ListAdapter(serverData);
		((ListView)rootView.findViewById(R.id.list1)).setAdapter(adapter);
		// Each creation of the view starts a fresh load, and the list is empty until that load
		// finishes.
		new RegisterService().execute();
		
		return rootView;
	}
	
	@Override
  public void onPause() {
	    super.onPause();
	    // Only the dialog is closed here; the task keeps running and still refills the list when
	    // it finishes.
	    if(progDialog != null && progDialog.isShowing())
		{
	    	progDialog.dismiss();
		}
	}

	/**
	 * Fetches the register rows off the UI thread. It reports back only through its own row list,
	 * message and isSuccess, since doInBackground always returns null.
	 */
	public class RegisterService extends AsyncTask<String, Integer, String>
	{
		String message = "";
		boolean isSuccess = false;
		ArrayList<LinkedHashMap<String, String>> rows = new ArrayList<LinkedHashMap<String, String>>();
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			// A dialog from an earlier run is dismissed before the field is overwritten, so it is
			// not left on screen with no reference.
			if(progDialog != null && progDialog.isShowing())
			{
				progDialog.dismiss();
			}
			progDialog = new ProgressDialog(context);
			progDialog.setTitle("Loading");
			progDialog.setMessage("Please wait...");
			progDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.my_progress_indeterminate));
			progDialog.show();

		}
		@Override
		protected String doInBackground(String... paras) 
		{	
			LinkedList<NameValuePair> params = new LinkedList<NameValuePair>();
			// Only the token carries a value; SDate and EDate go out as empty strings.
			params.add(new BasicNameValuePair("SToken", localData.getSToken()));
			params.add(new BasicNameValuePair("SDate", ""));
			params.add(new BasicNameValuePair("EDate", ""));
			String serverResponse = new ServerResponse().callPostResponse("/store/GetCashRegister", params);
			try {
				JSONArray jsonArray = new JSONArray(serverResponse);
				// Rows are collected in the task's own list and copied into serverData, the list
				// the adapter holds, on the UI thread in onPostExecute.
				rows.clear();
				isSuccess = false;
				// optInt gives 0 for a missing or non-numeric count and the double totals default
				// to 0, so one bad field does not stop the sum; NoSales of 3 and 4 give a total of
				// 7.
				int totalSales = 0;
				double totalVoid = 0;
				double totalCancel = 0;
				int totalCustomers = 0;
				 for(int i=0; i<jsonArray.length(); i++)
				 {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					LinkedHashMap<String, String> hMap = new LinkedHashMap<String, String>();
					hMap.put("CashierName", jsonObject.optString("CashierName"));
					hMap.put("NoSales", jsonObject.optString("NoSales"));
					// "%,.2f" groups thousands and keeps two decimals, so 1234.5 shows as
					// "$1,234.50". A missing amount reads as NaN and prints as "$NaN", while the
					// total counts it as 0.
					hMap.put("NoOfVoid", "$"+String.format("%,.2f", jsonObject.optDouble("NoOfVoid")));
					hMap.put("NoOfCancel", "$"+String.format("%,.2f", jsonObject.optDouble("NoOfCancel")));
					hMap.put("NoOfCustomer", jsonObject.optString("NoOfCustomer"));
					rows.add(hMap);
					
					totalSales = totalSales + jsonObject.optInt("NoSales");
					totalVoid = totalVoid + jsonObject.optDouble("NoOfVoid", 0);
					totalCancel = totalCancel + jsonObject.optDouble("NoOfCancel", 0);
					totalCustomers = totalCustomers+jsonObject.optInt("NoOfCustomer");
				 }
				 
				// The totals map has an empty cashier name and is appended only when at least one
				// cashier row exists, so an empty array leaves the list empty. Voids of 10.5 and 2
				// show as "$12.50".
				LinkedHashMap<String, String> hMap = new LinkedHashMap<String, String>();
				hMap.put("CashierName", "");
				hMap.put("NoSales", ""+totalSales);
				hMap.put("NoOfVoid", "$"+String.format("%,.2f", totalVoid));
				hMap.put("NoOfCancel", "$"+String.format("%,.2f", totalCancel));
				hMap.put("NoOfCustomer", ""+totalCustomers);
				if(rows.size() >= 1)  
				rows.add(hMap);
				isSuccess = true;
			}  
			catch (JSONException e)
			{
				// Reached when the response is not a JSON array or an element is not an object;
				// the message set here is what onPostExecute shows in the error alert.
				isSuccess = false;
				message = "Unable to load the register data.";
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
				// The refill must come before notifyDataSetChanged so the list redraws with the
				// new count; on failure the old rows stay.
				serverData.clear();
				serverData.addAll(rows);
				adapter.notifyDataSetChanged();
				System.out.println("Data Size=="+serverData.size());
				if(!message.equals(""))
				{
					Toast.makeText(context, message, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				if(!message.equals(""))
				{
					MyAlertDialog.simpleMessageAlert(context, "Error", message);
				}
			}
			// The dialog is closed after either outcome.
			if(progDialog != null && progDialog.isShowing())
			{
				progDialog.dismiss();
			}
		}
	}	

	/**
	 * Shows each map as a five-column row; its data field is the fragment's serverData itself, so
	 * getCount follows every refill.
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
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinkedHashMap<String, String> hMap = getItem(position);
			View vi = null;
			if(getCount() >= 1)
			{
				vi = inflater.inflate(R.layout.custom_pos_reg_row, null);
				TextView columnOne = (TextView) vi.findViewById(R.id.column_one);
				TextView columnTwo = (TextView) vi.findViewById(R.id.column_two);
				TextView columnThree = (TextView) vi.findViewById(R.id.column_three);
				TextView columnFour = (TextView) vi.findViewById(R.id.column_four);
				TextView columnFive = (TextView) vi.findViewById(R.id.column_five);
	
				columnOne.setText(hMap.get("CashierName"));
				columnTwo.setText(hMap.get("NoSales"));
				columnThree.setText(hMap.get("NoOfVoid"));
				columnFour.setText(hMap.get("NoOfCancel"));
				columnFive.setText(hMap.get("NoOfCustomer"));
				// The last row holds the totals
				if((getCount()-1)==position)
				{    
					// With three cashiers the count is 4, and position 3 gets the totals
					// background and bold numbers; the cashier column stays plain because its
					// value is empty.
					LinearLayout parentLL = (LinearLayout) vi.findViewById(R.id.parentLL);
					parentLL.setBackgroundColor(getResources().getColor(R.color.total_bg));
					columnTwo.setText(Html.fromHtml("<b>"+columnTwo.getText()+"</b>"));
					columnThree.setText(Html.fromHtml("<b>"+columnThree.getText()+"</b>"));
					columnFour.setText(Html.fromHtml("<b>"+columnFour.getText()+"</b>"));
					columnFive.setText(Html.fromHtml("<b>"+columnFive.getText()+"</b>"));
		        }
			}
			return vi;
		}
	}
}
