/*
 * Shows a balance sheet for a chosen date range. Two date labels default to the first of the
 * current month and today, and a BalanceService task starts when the view is created, when either
 * label's text changes, or when updateStore is called. Each task reads both labels on the UI
 * thread and posts them with the session token to the balance-sheet endpoint in the background. It
 * turns the JSON reply into a fixed sequence of rows, each a three-string list of label, kind code
 * and formatted amount. On success those rows replace the contents of the one list that
 * DetailAdapter shares with the ListView, and getView picks a row layout from the kind code.
 */
package com.norbelor.second;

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

public class FragmentBalanceSheet extends Fragment{

	private TextView sDateTV;
	private TextView eDateTV;
	private DataSingleton dataSingleton;
	/**
	 * The adapter holds this same list object, so the list is only cleared and refilled after
	 * onCreateView, never reassigned, and the ListView keeps seeing the current rows.
	 */
	private ArrayList<ArrayList<String>> serverData;
	private DetailAdapter adapter;
	private ListView list;
	/**
	 * Holds the dialog of the most recently started load; each BalanceService also keeps its own
	 * reference, so it can close the right one.
	 */
	private ProgressDialog progDialog;
	/**
	 * Set in onCreateView before any row can be drawn; getView applies it to every text view it
	 * fills.
	 */
	private static TypefaceFormatter formatter;
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.activity_p_and_l, null, false);
		dataSingleton = DataSingleton.getSessionData(getActivity());
		formatter = new TypefaceFormatter(getActivity());

		sDateTV = (TextView)v.findViewById(R.id.fromDateText);
		eDateTV = (TextView)v.findViewById(R.id.toDateText);
		// The inflated layout has extra header columns that this screen hides.
		v.findViewById(R.id.optionalheaders).setVisibility(View.GONE);
		serverData = new ArrayList<ArrayList<String>>();
		adapter = new DetailAdapter(serverData);
		list = (ListView)v.findViewById(R.id.list);
		list.setAdapter(adapter);

		// Default range runs from the first day of the current month to today, so on the 17th it
		// covers the 1st through the 17th.
		Calendar c = Calendar.getInstance();

		// The pickers below are asked to write dates in this same pattern, so both labels hold one
		// format whichever way they were set.
		SimpleDateFormat df = new SimpleDateFormat("MMM dd yyyy",Locale.getDefault());
		Calendar c1 = Calendar.getInstance();
		c1.set(Calendar.DAY_OF_MONTH, 1);
		// The defaults are written before the text watchers are attached, so they start no load;
		// the first load is started explicitly further down.
		sDateTV.setText(df.format(c1.getTime()));
		eDateTV.setText(df.format(c.getTime()));

		
		sDateTV.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// If the picker writes a new date into the label, the watcher attached below
				// starts a reload.
				DateDialog.createDatePicker(sDateTV,getActivity(),"MMM dd yyyy");
			}
		});
		
		eDateTV.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DateDialog.createDatePicker(eDateTV,getActivity(),"MMM dd yyyy");
			}
		});

		sDateTV.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,int arg3) {
				// Unlike the end-date watcher, no connectivity check is made here, and the load
				// starts directly.
				new BalanceService().execute();				
			}
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,int arg3) {
			}
			@Override
			public void afterTextChanged(Editable arg0) {
			}
		});

		eDateTV.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,int arg3) {
				// When offline, no task starts, an alert is shown and the rows from the last
				// successful load stay in the list.
				if (ConnectionDetector.isConnectedToInternet(getActivity())) {
					new BalanceService().execute();				
				}else{
					MyAlertDialog.simpleMessageAlert(getActivity(), "Error", "Unable to connect, please check your internet connectivity");	
				}
			}
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,int arg3) {

			}
			@Override
			public void afterTextChanged(Editable arg0) {
			}
		});
		// First load for the default range.
		if (ConnectionDetector.isConnectedToInternet(getActivity())) {
			new BalanceService().execute();				
		}else{
			MyAlertDialog.simpleMessageAlert(getActivity(), "Error", "Unable to connect, please check your internet connectivity");	
		}

		return v;
	}

	/**
	 * One load of the balance sheet. The String parameters and the result are unused; the outcome
	 * travels in isSuccess, message and rows, which doInBackground writes and onPostExecute reads
	 * once the task finishes.
	 */
	class BalanceService extends AsyncTask<String,Integer,String>{
		ProgressDialog dialog;
		String message = "";
		boolean isSuccess = false;
		String sDate;
		String eDate;
		ArrayList<ArrayList<String>> rows;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Overlapping loads share one dialog field, so an earlier dialog is closed before it
			// is replaced. Each task then closes only its own dialog when it finishes.
			if (progDialog != null && progDialog.isShowing()) {
				progDialog.dismiss();
			}
			progDialog = new ProgressDialog(getActivity());
			progDialog.setTitle("Loading");
			progDialog.setMessage("Please wait...");
			progDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.my_progress_indeterminate));
			progDialog.show();
			dialog = progDialog;
			// The dates are read here on the UI thread, so the background step never touches the
			// views, and a later edit to a label does not change what this task sends.
			sDate = sDateTV.getText().toString();
			eDate = eDateTV.getText().toString();

		}
		@Override
		protected String doInBackground(String... params) {

			LinkedList<NameValuePair> parameters = new LinkedList<NameValuePair>();
			// The session token comes from the shared session data, and the dates are sent exactly
			// as the labels show them.
			parameters.add(new BasicNameValuePair("SToken",			dataSingleton.getSToken()));
			parameters.add(new BasicNameValuePair("SDate",			sDate));
			parameters.add(new BasicNameValuePair("EDate", 			eDate));
			System.out.println("SDate:"+sDate+"::EndDate::"+eDate);
			// A reply that does not parse as a JSON object throws in the constructor below and
			// leads to the catch branch.
			String	response                 = new ServerResponse().callPostResponse("/store/GetBalSheet",parameters);
			try {
				isSuccess = false;
				JSONObject jsonObject = new JSONObject(response);
				// The rows are built in a new list only after the response parses as JSON, so a bad
				// response keeps the previous rows on screen. The list the adapter holds is refilled
				// in place from these rows in onPostExecute and never replaced.
				ArrayList<ArrayList<String>> serverData = new ArrayList<ArrayList<String>>();
				// Each row is label, kind code and amount, and the order of these adds is the
				// display order. Code 4 is a section title, 3 a subheading, 1 a plain amount line
				// and 2 a bold total. Heading rows carry an empty amount.
				serverData.add(new ArrayList<String>(Arrays.asList(new String[]{"ASSETS","4",""})));
				serverData.add(new ArrayList<String>(Arrays.asList(new String[]{"Bank & Cash","3",""})));
				// optString gives an empty string for a missing key, so an absent amount is shown
				// as a bare "$" rather than failing the load.
				serverData.add(new ArrayList<String>(Arrays.asList(new String[]{"Bank Balance","1",formatNum(jsonObject.optString("BankBalance"))})));
				serverData.add(new ArrayList<String>(Arrays.asList(new String[]{"Cash/Checks","1",formatNum(jsonObject.optString("CashChecks"))})));
				serverData.add(new ArrayList<String>(Arrays.asList(new String[]{"Deli Cash/Checks","1",formatNum(jsonObject.optString("DeliCashChecks"))})));
				serverData.add(new ArrayList<String>(Arrays.asList(new String[]{"ATM","3",""})));
				serverData.add(new ArrayList<String>(Arrays.asList(new String[]{"Cash In ATM","1",formatNum(jsonObject.optString("CashInATM"))})));
				serverData.add(new ArrayList<String>(Arrays.asList(new String[]{"Inventory","3",""})));
				serverData.add(new ArrayList<String>(Arrays.asList(new String[]{"Fuel Inventory in $","1",formatNum(jsonObject.optString("FuelInventoryinDollar"))})));
				serverData.add(new ArrayList<String>(Arrays.asList(new String[]{"Instant Tckt Cost","1",formatNum(jsonObject.optString("InstantTcktCostInventory"))})));
				serverData.add(new ArrayList<String>(Arrays.asList(new String[]{"Grocery Inventory","1",formatNum(jsonObject.optString("GroceryInventory"))})));
				serverData.add(new ArrayList<String>(Arrays.asList(new String[]{"Account Receivable","3",""})));
				serverData.add(new ArrayList<String>(Arrays.asList(new String[]{"Loan Charge Account Balance","1",formatNum(jsonObject.optString("LoanChargeAccountBalance"))})));
				serverData.add(new ArrayList<String>(Arrays.asList(new String[]{"Deli Loan/Charge Account Balance","1",formatNum(jsonObject.optString("DeliLoanChargeAcctBalance"))})));
				serverData.add(new ArrayList<String>(Arrays.asList(new String[]{"Credit Card Balance","1",formatNum(jsonObject.optString("CreditCardBalance"))})));
				serverData.add(new ArrayList<String>(Arrays.asList(new String[]{"EBT Balance","1",formatNum(jsonObject.optString("FoodStampsBalance"))})));
				serverData.add(new ArrayList<String>(Arrays.asList(new String[]{"Total Assets","2",formatNum(jsonObject.optString("TotalAssets"))})));

				serverData.add(new ArrayList<String>(Arrays.asList(new String[]{"LIABILITIES","4",""})));
				serverData.add(new ArrayList<String>(Arrays.asList(new String[]{"EFT Payment","3",""})));
				serverData.add(new ArrayList<String>(Arrays.asList(new String[]{"Money Order Balance","1",formatNum(jsonObject.optString("MoneyOrderBalance"))})));
				serverData.add(new ArrayList<String>(Arrays.asList(new String[]{"Money Transfer Balance","1",formatNum(jsonObject.optString("MoneyTransferBalance"))})));
				serverData.add(new ArrayList<String>(Arrays.asList(new String[]{"Misc Entries Balance","1",formatNum(jsonObject.optString("MiscEntriesBalance"))})));
				serverData.add(new ArrayList<String>(Arrays.asList(new String[]{"Lotto Balance","1",formatNum(jsonObject.optString("LottoBalance"))})));	
				serverData.add(new ArrayList<String>(Arrays.asList(new String[]{"Taxes Payable","3",""})));
				serverData.add(new ArrayList<String>(Arrays.asList(new String[]{"Sales Tax Payable","1",formatNum(jsonObject.optString("SalesTaxPayable"))})));	
				serverData.add(new ArrayList<String>(Arrays.asList(new String[]{"Account Payable","3",""})));
				serverData.add(new ArrayList<String>(Arrays.asList(new String[]{"Fuel Payment Due","1",formatNum(jsonObject.optString("FuelPaymentDue"))})));
				serverData.add(new ArrayList<String>(Arrays.asList(new String[]{"Instant Ticket Balance","1",formatNum(jsonObject.optString("InstantTicketBalance"))})));
				serverData.add(new ArrayList<String>(Arrays.asList(new String[]{"Credit Purchases","1",formatNum(jsonObject.optString("CreditPurchasesBalance"))})));		
				serverData.add(new ArrayList<String>(Arrays.asList(new String[]{"Total Liabilities","2",formatNum(jsonObject.optString("TotalLiabilities"))})));

				// Last row, shown in the same bold style as the two totals.
				serverData.add(new ArrayList<String>(Arrays.asList(new String[]{"TotalAssets - TotalLiabilities","2",formatNum(jsonObject.optString("TotalAssetsTotalLiabilities"))})));

				rows = serverData;
				// Set only after every row is built, so an exception anywhere above leaves the
				// flag false.
				isSuccess = true;
			} catch (Exception e) {
				isSuccess = false;
				message = "Unable to load the balance sheet, please try again";
				e.printStackTrace();
			}

			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (isSuccess) {
				// The rows built in doInBackground replace the list here on the UI thread; the
				// ListView redraws from them only after this call.
				serverData.clear();
				serverData.addAll(rows);
				adapter.notifyDataSetChanged();
				if (!message.equals("")) {
					Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
				}
			}else{
				if (!message.equals("")) {
					// Shows the failure text from the catch branch; the rows from the previous
					// load stay on screen.
					MyAlertDialog.simpleMessageAlert(getActivity(), "Error", message);
				}
			}
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		}

	}
	
	/**
	 * Reloads with the dates currently in the labels, behind the same connectivity check as the
	 * first load. The fragment's view must already exist, since the task reads both date labels in
	 * onPreExecute.
	 */
	public void updateStore(){
		if (ConnectionDetector.isConnectedToInternet(getActivity())) {
			new BalanceService().execute();				
		}else{
			MyAlertDialog.simpleMessageAlert(getActivity(), "Error", "Unable to connect, please check your internet connectivity");	
		}
	}

	/**
	 * Parses the text as a double and formats it in the default locale with grouping and two
	 * decimals, then prefixes "$". For example, "12345.6" becomes "$12,345.60" in an English
	 * locale, and "-5" becomes "$-5.00". Text that does not parse, including an empty string, is
	 * kept as it is, so "" yields "$" and "N/A" yields "$N/A".
	 */
	private String formatNum(String string) {
		try {
			double val = Double.parseDouble(string);
			string = String.format(Locale.getDefault(), "%,.2f", val);
		} catch (Exception e) {
		}
		return "$"+string;		
	}

	/**
	 * Reads the same list object the fragment refills, so notifyDataSetChanged after a refill is
	 * all it needs to redraw.
	 */
	class DetailAdapter extends BaseAdapter{
		ArrayList<ArrayList<String>> adaServerData;

		public DetailAdapter(ArrayList<ArrayList<String>> serverData) {
			this.adaServerData = serverData;
		}

		@Override
		public int getCount() {
			return adaServerData.size();
		}

		@Override
		public ArrayList<String> getItem(int position) {
			return adaServerData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ArrayList<String> details = getItem(position);
			ViewHolder viewHolder = null;    
			LayoutInflater mInflater = getActivity().getLayoutInflater();
			// A recycled view may last have shown a different kind of row, so each case below sets
			// the visibility of every part it depends on.
			if (convertView == null) {

				convertView = mInflater.inflate(R.layout.custom_pandl_row, null);


				viewHolder = new ViewHolder();
				viewHolder.subTitleTV = (TextView)convertView.findViewById(R.id.subTitleTV);
				viewHolder.nameTV = (TextView)convertView.findViewById(R.id.nameTV);
				viewHolder.costTV = (TextView)convertView.findViewById(R.id.costTV);
				viewHolder.simpleRow = (TableRow)convertView.findViewById(R.id.simpleRow);
				viewHolder.titleTV = (TextView)convertView.findViewById(R.id.titleTV);
				convertView.setTag(viewHolder); 
			}else{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// The kind code is the second string of the row. A code outside 1 to 4 matches no
			// case, and the view keeps whatever the previous row left in it.
			int type = Integer.parseInt(details.get(1));
			switch (type) {
			case 1:
				// Plain amount line: the label and amount sit in the table row on a white
				// background, and both headings are hidden.
				viewHolder.simpleRow.setBackgroundColor(getResources().getColor(R.color.white));
				viewHolder.simpleRow.setVisibility(View.VISIBLE);
				viewHolder.subTitleTV.setVisibility(View.GONE);
				viewHolder.titleTV.setVisibility(View.GONE);
				viewHolder.nameTV.setText(details.get(0));
				viewHolder.costTV.setText(details.get(2));
				formatter.setTypeface(viewHolder.nameTV);
				formatter.setTypeface(viewHolder.costTV);
				break;
			case 2:
				// Total line: the same table row on a gray background, with the label and amount
				// wrapped in bold tags and rendered as HTML.
				viewHolder.simpleRow.setBackgroundColor(getResources().getColor(R.color.gray_shade_11));
				viewHolder.simpleRow.setVisibility(View.VISIBLE);
				viewHolder.subTitleTV.setVisibility(View.GONE);
				viewHolder.titleTV.setVisibility(View.GONE);
				viewHolder.nameTV.setText(Html.fromHtml("<b>"+details.get(0)+"</b>"));
				viewHolder.costTV.setText(Html.fromHtml("<b>"+details.get(2)+"</b>"));
				formatter.setTypeface(viewHolder.nameTV);
				formatter.setTypeface(viewHolder.costTV);
				break;
			case 3:
				// Subheading: only the subtitle text is shown. The table row is hidden, so its
				// background colour does not matter here.
				viewHolder.subTitleTV.setVisibility(View.VISIBLE);
				viewHolder.simpleRow.setVisibility(View.GONE);
				viewHolder.titleTV.setVisibility(View.GONE);
				viewHolder.subTitleTV.setText(details.get(0));
				formatter.setTypeface(viewHolder.subTitleTV);
				break;
			case 4:
				// Section title: only the title text is shown, and the table row and subtitle are
				// hidden.
				viewHolder.titleTV.setVisibility(View.VISIBLE);
				viewHolder.subTitleTV.setVisibility(View.GONE);
				viewHolder.simpleRow.setVisibility(View.GONE);
				viewHolder.titleTV.setText(details.get(0));
				formatter.setTypeface(viewHolder.titleTV);				
				break;
			}
			return convertView;
		}
	}

	/**
	 * Caches the row's views in the row's tag, so a recycled row skips the findViewById lookups in
	 * getView.
	 */
	static class ViewHolder{ 
		TextView nameTV;
		TextView costTV;
		TextView titleTV;
		TableRow simpleRow;
		TextView subTitleTV;
	}
}
