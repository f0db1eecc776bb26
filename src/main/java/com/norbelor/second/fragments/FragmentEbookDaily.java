/*
 * Shows a daily sales and revenue report for the date in dateTV. When the view is created it shows
 * today's date and starts a DailySalesService task, and any later change to the date text (such as
 * from the picker opened by the datePickers view) starts another one. Each task posts the session
 * token and date to the server off the UI thread and turns the JSON reply into label/type/amount
 * rows. Back on the UI thread it copies those rows into the list that DetailAdapter reads and
 * fills the three summary texts. One progress dialog is kept in a field, so a new task or the
 * view's teardown dismisses the one before it.
 */
package com.norbelor.second.fragments;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.norbelor.second.R;
import com.norbelor.second.utils.ConnectionDetector;
import com.norbelor.second.utils.DataSingleton;
import com.norbelor.second.utils.DateDialog;
import com.norbelor.second.utils.MyAlertDialog;
import com.norbelor.second.utils.ServerResponse;
import com.norbelor.second.utils.TypefaceFormatter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class FragmentEbookDaily extends Fragment{

	/**
	 * Static and replaced on every onCreateView, so all instances share the latest one; the
	 * adapter uses it to style each row's text views.
	 */
	private static TypefaceFormatter formatter;
	private DataSingleton dataSingleton;
	private TextView  dateTV;
	private SimpleDateFormat dateFormatter;
	/**
	 * Set in onCreateView to the instance whose view was created most recently.
	 */
	public static FragmentEbookDaily fragDaily;
	/**
	 * Each row is [label, row type code as a string, formatted amount]; the same list object is
	 * handed to the adapter, so it must be changed in place and never replaced.
	 */
	private ArrayList<ArrayList<String>> serverData;
	private ListView list;
	private DetailAdapter adapter;
	/**
	 * Holds the dialog of the latest task; onPreExecute dismisses any dialog still showing before
	 * it makes a new one.
	 */
	private ProgressDialog progDialog;
	
	private TextView salesTV, revenueTV, ovShTV;
	
	/**
	 * Written by doInBackground and read by onPostExecute; optDouble leaves NaN here when a total
	 * is missing or not numeric.
	 */
	private Double salesVal, revenueVal, ovShVal;
	private LayoutInflater inflater;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onDestroyView() {
		// The dialog is dismissed before the view goes away so it does not outlive the screen it
		// covers.
		if (progDialog != null && progDialog.isShowing())
			progDialog.dismiss();
		super.onDestroyView();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
		View convertView = inflater.inflate(R.layout.fragment_ebook, null);
		// Kept for DetailAdapter.getView, which inflates its row layouts with it.
		this.inflater = inflater;
		fragDaily = this;
		dataSingleton = DataSingleton.getSessionData(getActivity());
		formatter = new TypefaceFormatter(getActivity());
		serverData = new ArrayList<ArrayList<String>>();
		dateTV = (TextView) convertView.findViewById(R.id.dateText);
		adapter = new DetailAdapter(serverData);
		list = (ListView) convertView.findViewById(R.id.list);
		list.setAdapter(adapter);
		convertView.findViewById(R.id.updateTR).setVisibility(View.VISIBLE);
		
		salesTV =  (TextView) convertView.findViewById(R.id.salesTV);
		revenueTV = (TextView) convertView.findViewById(R.id.revenueTV);
		ovShTV = (TextView) convertView.findViewById(R.id.ovShTV);
		
		
		// The text is set before the watcher below is attached, so this first setText does not
		// start a request; the explicit call at the end of this method does the first load.
		Calendar cal = Calendar.getInstance();
		// The same pattern is passed to the date picker, and the resulting text is sent unchanged
		// as the Date parameter, so both must stay in step.
		dateFormatter = new SimpleDateFormat("EEE, MMM dd yyyy", Locale.getDefault());
		dateTV.setText(dateFormatter.format(cal.getTime()));
		convertView.findViewById(R.id.datePickers).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				DateDialog.createDatePicker(dateTV, getActivity(), "EEE, MMM dd yyyy");
			}
		});
		dateTV.addTextChangedListener(new TextWatcher() {
			
			// Runs on every change to dateTV, so each date picked starts its own request, and the
			// progress dialog of an earlier task is dismissed by the new one.
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (ConnectionDetector.isConnectedToInternet(getActivity()))
		            new DailySalesService().execute();
		        else
		        	MyAlertDialog.simpleMessageAlert(getActivity(), "Error", "Unable to connect, Please check your internet connectivity");
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			public void afterTextChanged(Editable s) {
			}
		});
		if (ConnectionDetector.isConnectedToInternet(getActivity()))
            new DailySalesService().execute();
        else
        	MyAlertDialog.simpleMessageAlert(getActivity(), "Error", "Unable to connect, Please check your internet connectivity");
		return convertView;
	}
	
	
	/**
	 * Parses the value and formats it with grouping and two decimals in the default locale, then
	 * adds a dollar sign: "1234.5" gives "$1,234.50". A value that does not parse, such as "abc",
	 * is kept as it is, giving "$abc".
	 */
	private String formatNum(String val){
		String num = "";
		try{
			num = String.format("%,.2f", Double.parseDouble(val));
		}catch(Exception e){
			num = val;
		}
		return "$"+num;
	}
	
	
	
	/**
	 * Reads the fragment's row list by reference, so notifyDataSetChanged after changing that list
	 * is all a refresh needs; every item id is 0.
	 */
	class DetailAdapter extends BaseAdapter{
		
		ArrayList<ArrayList<String>> adaServerData;
		
		public DetailAdapter(ArrayList<ArrayList<String>> serverData){
			adaServerData = serverData;
		}
		
		public int getCount() {
			return adaServerData.size();
		}

		public ArrayList<String> getItem(int i) {
			return adaServerData.get(i);
		}

		public long getItemId(int i) {
			return 0;
		}

		/**
		 * Reuses recycled row views through ViewHolder. A recycled view keeps the visibility and
		 * colors of whatever row it showed before, so each case sets both simpleRow and titleTV
		 * visibility, and case 1 resets the background.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			final ArrayList<String> row = getItem(position);
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.custom_pandl_row, null);
				holder = new ViewHolder();
				holder.nameTV = (TextView) convertView.findViewById(R.id.nameTV);
				holder.costTV = (TextView) convertView.findViewById(R.id.costTV);
				holder.simpleRow = (TableRow) convertView.findViewById(R.id.simpleRow);
				holder.titleTV = (TextView) convertView.findViewById(R.id.titleTV);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// row type: 1 = plain entry, 2 = bold total, 3 = section title
			int rowType = Integer.parseInt(row.get(1));
			switch (rowType) {
			case 1:
				holder.simpleRow.setBackgroundColor(getResources().getColor(R.color.white));
				holder.simpleRow.setVisibility(View.VISIBLE);
				holder.titleTV.setVisibility(View.GONE);
				holder.nameTV.setText(row.get(0));
				holder.costTV.setText(row.get(2));
				formatter.setTypeface(holder.nameTV);
				formatter.setTypeface(holder.costTV);
				break;
			case 2:
				holder.simpleRow.setBackgroundColor(getResources().getColor(R.color.gray_shade_11));
				holder.simpleRow.setVisibility(View.VISIBLE);
				holder.titleTV.setVisibility(View.GONE);
				// Totals are drawn as bold black HTML on a gray background, set by the case above.
				holder.nameTV.setText(Html.fromHtml("<b><font color='#000000'>"+row.get(0)+"</font></b>"));
				holder.costTV.setText(Html.fromHtml("<b><font color='#000000'>"+row.get(2)+"</font></b>"));
				formatter.setTypeface(holder.nameTV);
				formatter.setTypeface(holder.costTV);
				break;
			case 3:
				holder.titleTV.setVisibility(View.VISIBLE);
				holder.simpleRow.setVisibility(View.GONE);
				holder.titleTV.setText(row.get(0));
				formatter.setTypeface(holder.titleTV);
				break;

			default:
				break;
			}
			return convertView;
		}
		
	}
	
	/**
	 * Caches the row's view lookups, stored as the row view's tag so getView finds them again
	 * without searching the layout.
	 */
	static class ViewHolder{
		TableRow simpleRow;
		TextView nameTV, costTV, titleTV;
	}
	
	
	
	/**
	 * onPreExecute runs on the UI thread and captures the date, doInBackground fetches and builds
	 * the rows, and onPostExecute, back on the UI thread, publishes them. An AsyncTask instance
	 * can run only once, so each request makes a new one.
	 */
	public class DailySalesService extends AsyncTask<String, Integer, String> {
		ProgressDialog dialog;

		String message = "";
		boolean isSuccess = false;
		String dateStr;
		// Rows are built here off the UI thread and copied into the adapter's list in onPostExecute.
		ArrayList<ArrayList<String>> rows = new ArrayList<ArrayList<String>>();
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (progDialog != null && progDialog.isShowing())
    			progDialog.dismiss();
        	progDialog = new ProgressDialog(getActivity());
        	progDialog.setTitle("Loading");
        	progDialog.setMessage("Please wait...");
        	progDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.my_progress_indeterminate));
        	progDialog.show();
        	// Keeps this task's own dialog, because progDialog may already point to the dialog of
        	// a newer task by the time this one finishes.
        	dialog = progDialog;
        	// Read here on the UI thread, because doInBackground must not touch views.
        	dateStr = dateTV.getText().toString();
		}
		
		@Override
		protected String doInBackground(String... params) {
			String Respose;
			LinkedList<NameValuePair> dataToSend = new LinkedList<NameValuePair>();
			// The server takes the session token and the date text as form pairs posted to the
			// daily sale path.
			dataToSend.add(new BasicNameValuePair("SToken", dataSingleton.getSToken()));
			dataToSend.add(new BasicNameValuePair("Date", dateStr));
			ServerResponse sr = new ServerResponse();
            Respose = sr.callPostResponse("/store/GetDailySale", dataToSend);
    		System.out.println("Daily Respose String=====>" +Respose);
    		// Any failure while parsing the reply is caught below, leaving isSuccess false and
    		// setting the error message.
    		try {
				isSuccess = false;
				JSONObject j = new JSONObject(Respose);
    			// This empties the task's own list, and the rows are rebuilt below in display
    			// order.
    			ArrayList<ArrayList<String>> serverData = rows;
    			// Empties the list by removing every element it holds; rows belongs to this task
    			// alone, so the list the adapter shows is untouched until onPostExecute.
    			serverData.removeAll(serverData);
    			salesVal = j.optDouble("TotalSales");
    			revenueVal = j.optDouble("TotalRevenue");
    			ovShVal = j.optDouble("TotalOvSh");
    			
    			
    			// The order added is the order shown: type 3 is a section title with no amount,
    			// type 1 a plain entry and type 2 a bold total.
    			serverData.add(new ArrayList<String>(Arrays.asList(new String[]{"Sales" , "3", ""})));
    			serverData.add(new ArrayList<String>(Arrays.asList(new String[]{"Taxable Sales", "1", formatNum(j.optString("Sale_TaxableSales"))})));
    			serverData.add(new ArrayList<String>(Arrays.asList(new String[]{"Non Taxable Sales", "1", formatNum(j.optString("Sale_NonTaxableSales"))})));
    			serverData.add(new ArrayList<String>(Arrays.asList(new String[]{"Total Grocery Sales", "2", formatNum(j.optString("Sale_TotalGrocerySales"))})));
    			serverData.add(new ArrayList<String>(Arrays.asList(new String[]{"Sales Tax", "1", formatNum(j.optString("Sale_SalesTax"))})));
    			serverData.add(new ArrayList<String>(Arrays.asList(new String[]{"Other Income", "1", formatNum(j.optString("Sale_OtherIncome"))})));
    			serverData.add(new ArrayList<String>(Arrays.asList(new String[]{"Loan/Acct Receivable", "1", formatNum(j.optString("Sale_LoanAcctReceivable"))})));
    			serverData.add(new ArrayList<String>(Arrays.asList(new String[]{"Misc Entries", "1", formatNum(j.optString("Sale_MiscEntriess"))})));
    			serverData.add(new ArrayList<String>(Arrays.asList(new String[]{"Money From Bank", "1", formatNum(j.optString("Sale_MoneyFromBank"))})));
    			serverData.add(new ArrayList<String>(Arrays.asList(new String[]{"Fuel Amount", "1", formatNum(j.optString("Sale_FuelAmount"))})));
    			serverData.add(new ArrayList<String>(Arrays.asList(new String[]{"Cash Card", "1", formatNum(j.optString("Sale_CashCard"))})));
    			serverData.add(new ArrayList<String>(Arrays.asList(new String[]{"Money Transfer", "1", formatNum(j.optString("Sale_MoneyTransfer"))})));
    			
    			serverData.add(new ArrayList<String>(Arrays.asList(new String[]{"Money Transfer Fee", "1", formatNum(j.optString("Sale_MoneyTransferFee"))})));
    			serverData.add(new ArrayList<String>(Arrays.asList(new String[]{"Check Cashed Fee", "1", formatNum(j.optString("Sale_CheckCashedFee"))})));
    			
    			serverData.add(new ArrayList<String>(Arrays.asList(new String[]{"Money Order", "1", formatNum(j.optString("Sale_MoneyOrder"))})));
    			serverData.add(new ArrayList<String>(Arrays.asList(new String[]{"Money Order Fee", "1", formatNum(j.optString("Sale_MoneyOrderFee"))})));
    			serverData.add(new ArrayList<String>(Arrays.asList(new String[]{"Inst Tkt Sales (Lottery)", "1", formatNum(j.optString("Sale_InstTktSales_Lottery"))})));
    			
    			serverData.add(new ArrayList<String>(Arrays.asList(new String[]{"Inst Tckt Sale(Dispenser)", "1", formatNum(j.optString("Sale_InstTcktSales_Dispenser"))})));
    			serverData.add(new ArrayList<String>(Arrays.asList(new String[]{"Net Online Sales (Lotto)", "1", formatNum(j.optString("Sale_NetOnlineSales_Lotto"))})));
    			serverData.add(new ArrayList<String>(Arrays.asList(new String[]{"Opening Cash/Checks", "1", formatNum(j.optString("Sale_OpeningCashChecks"))})));
    			// The Total Sales row is built from the same key as salesVal, but goes through
    			// optString and formatNum, not optDouble.
    			serverData.add(new ArrayList<String>(Arrays.asList(new String[]{"Total Sales", "2", formatNum(j.optString("TotalSales"))})));
    			
    			// Starts the second section, built the same way as the sales section.
    			serverData.add(new ArrayList<String>(Arrays.asList(new String[]{"Revenue", "3", ""})));
    			serverData.add(new ArrayList<String>(Arrays.asList(new String[]{"Cash Deposit", "1", formatNum(j.optString("Revenue_CashDeposit"))})));
    			serverData.add(new ArrayList<String>(Arrays.asList(new String[]{"Check Deposit", "1", formatNum(j.optString("Revenue_CheckDeposit"))})));
    			serverData.add(new ArrayList<String>(Arrays.asList(new String[]{"Total Deposit", "1", formatNum(j.optString("Revenue_TotalDeposit"))})));
    			serverData.add(new ArrayList<String>(Arrays.asList(new String[]{"Net Cashes / O-L Credit", "1", formatNum(j.optString("Revenue_NetCashes_OLCredit"))})));
    			serverData.add(new ArrayList<String>(Arrays.asList(new String[]{"Inst Cashes / Inst Cred", "1", formatNum(j.optString("Revenue_InstCashe_InstCredit"))})));
    			serverData.add(new ArrayList<String>(Arrays.asList(new String[]{"Credit Cards", "1", formatNum(j.optString("Revenue_CreditCards"))})));
    			serverData.add(new ArrayList<String>(Arrays.asList(new String[]{"EBT", "1", formatNum(j.optString("Revenue_LoneStar"))})));
    			serverData.add(new ArrayList<String>(Arrays.asList(new String[]{"Loan/Charge Account", "1", formatNum(j.optString("Revenue_LoanCharge_Account"))})));
    			serverData.add(new ArrayList<String>(Arrays.asList(new String[]{"Cash Purchases", "1", formatNum(j.optString("Revenue_CashPurchases"))})));
    			serverData.add(new ArrayList<String>(Arrays.asList(new String[]{"Atm", "1", formatNum(j.optString("Revenue_Atm"))})));
    			serverData.add(new ArrayList<String>(Arrays.asList(new String[]{"Cash Expenses", "1", formatNum(j.optString("Revenue_CashExpenses"))})));
    			serverData.add(new ArrayList<String>(Arrays.asList(new String[]{"Withdrawal", "1", formatNum(j.optString("Revenue_CashWithdrawal"))})));
    			serverData.add(new ArrayList<String>(Arrays.asList(new String[]{"Closing Cash/Checks", "1", formatNum(j.optString("Revenue_Closing_CashChecks"))})));
    			serverData.add(new ArrayList<String>(Arrays.asList(new String[]{"Total Revenue", "2", formatNum(j.optString("TotalRevenue"))})));
    			// Over/Short follows the revenue total as a plain row.
    			serverData.add(new ArrayList<String>(Arrays.asList(new String[]{"Over/Short", "1", formatNum(j.optString("TotalOvSh"))})));
    			
    			// Set only after every row is built, so a failure partway through never publishes
    			// a partial list.
    			isSuccess = true;
    		} catch (Exception e) {
    			isSuccess = false;
    			message = "Unable to load data, please try again";
				e.printStackTrace();
			}
			// The result is not used; onPostExecute reads isSuccess, message and rows instead.
			return null;
		}

		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The fragment has no activity once it is detached, and the resource and toast calls
			// below need one.
			if (getActivity() == null)
				return;
			if (isSuccess) {
				// The text is set without a color first; the checks below then either keep it and
				// color it red, or rewrite it with an explicit black font.
				salesTV.setText(Html.fromHtml("<b>"+formatNum(salesVal+"")+"</b><br><small>Sales</small>"));
				revenueTV.setText(Html.fromHtml("<b>"+formatNum(revenueVal+"")+"</b><br><small>Revenue</small>"));
				ovShTV.setText(Html.fromHtml("<b>"+formatNum(ovShVal+"")+"</b><br><small>OvSh</small>"));
				
				// Sales and revenue turn red only below zero, while Over/Short also turns red at
				// zero: 0.0 shows black for sales but red for Over/Short. NaN fails every
				// comparison, so a missing total falls to the black branch.
				if (salesVal < 0)
					salesTV.setTextColor(getActivity().getResources().getColor(R.color.red_text));
				else {
					salesTV.setTextColor(getActivity().getResources().getColor(R.color.black));
					salesTV.setText(Html.fromHtml("<b><font color='#000000'>"+formatNum(salesVal+"")+"</font></b><br><small>Sales</small>"));
				}
				if (revenueVal < 0)
					revenueTV.setTextColor(getActivity().getResources().getColor(R.color.red_text));
				else {
					revenueTV.setTextColor(getActivity().getResources().getColor(R.color.black));
					revenueTV.setText(Html.fromHtml("<b><font color='#000000'>"+formatNum(revenueVal+"")+"</font></b><br><small>Revenue</small>"));
				}
				if (ovShVal <= 0)
					ovShTV.setTextColor(getActivity().getResources().getColor(R.color.red_text));
				else {
					ovShTV.setTextColor(getActivity().getResources().getColor(R.color.black));
					ovShTV.setText(Html.fromHtml("<b><font color='#000000'>"+formatNum(ovShVal+"")+"</font></b><br><small>OvSh</small>"));
				}
				
				// The new rows are copied into the list the adapter reads, and then it is told that
				// the list changed.
				serverData.clear();
				// The copy happens on the UI thread, as the adapter requires, and
				// notifyDataSetChanged tells the list to redraw with the new rows.
				serverData.addAll(rows);
				adapter.notifyDataSetChanged();
				if (!message.equals(""))
					Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
			} else {
				// On failure the old rows and summary texts stay on screen, and only the alert is
				// shown.
				if (!message.equals(""))
					MyAlertDialog.simpleMessageAlert(getActivity(), "Error", message);
			}
			// Dismisses this task's own dialog; if a newer task has already dismissed it,
			// isShowing is false and nothing happens.
			if (dialog != null && dialog.isShowing())
    			dialog.dismiss();
		}

	}

}
