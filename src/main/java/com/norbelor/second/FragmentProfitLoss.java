/*
 * Shows a store's profit-and-loss report for a date range, fetched from the server and laid out as
 * a styled list. onCreateView fills both date fields, from the first of the current month to
 * today, and starts one ProfitLossService run; editing either date starts another run, and
 * updateStore starts one on demand. Each run reads the dates on the UI thread and posts them with
 * the session token. It turns the JSON reply into rows of [label, type code, value] on a
 * background thread. On success it replaces the contents of serverData, the same list
 * DetailAdapter reads, and the adapter picks one of four row layouts from each type code.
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
import com.norbelor.second.utils.UtilityFunctions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class FragmentProfitLoss extends Fragment {
	
	   private ListView list;
	    private TextView sDateTV,eDateTV;
		/**
		 * Backing list shared by reference with the adapter. It is only cleared and refilled,
		 * never reassigned, so the adapter always sees the current rows. Each row is [label, type
		 * code "1" to "4", formatted value].
		 */
		private ArrayList<ArrayList<String>> serverData;
		/**
		 * Progress dialog of the latest run. A new run dismisses the one still showing before it
		 * creates its own.
		 */
		private ProgressDialog progDialog;
		private DataSingleton dataSingleton;
		private DetailAdapter adapter;
		/**
		 * Static, so it is shared across instances and replaced on each onCreateView.
		 * DetailAdapter uses it to set the typeface of every text field it shows.
		 */
		private static TypefaceFormatter formatter;
		
		@Override
		public View onCreateView(LayoutInflater inflater,
				ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.activity_p_and_l, null, false);
			dataSingleton = DataSingleton.getSessionData(getActivity());
			formatter = new TypefaceFormatter(getActivity());
			sDateTV=(TextView)view.findViewById(R.id.fromDateText);
			eDateTV=(TextView)view.findViewById(R.id.toDateText);
			serverData=new ArrayList<ArrayList<String>>();
			view.findViewById(R.id.optionalheaders).setVisibility(View.GONE);
			// The adapter is given this list object itself, which is why later runs must mutate it
			// in place.
			adapter=new DetailAdapter(serverData);
			list=(ListView)view.findViewById(R.id.list);
			list.setAdapter(adapter);
			Calendar now = Calendar.getInstance();
			SimpleDateFormat mdformat = new SimpleDateFormat(
					"MMM dd yyyy",Locale.getDefault());
			// The start date keeps the current year and month with the day set to 1. The end date
			// is today, and both are shown in the "MMM dd yyyy" pattern.
			Calendar startDate = Calendar.getInstance();
			startDate.set(Calendar.DAY_OF_MONTH, 1);
			// Both texts are set before the TextWatchers below are added, so these initial values
			// do not start a run. The single initial load comes from the explicit call after the
			// listeners.
			sDateTV.setText(mdformat.format(startDate.getTime()));
			eDateTV.setText(mdformat.format(now.getTime()));
			sDateTV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DateDialog.createDatePicker(sDateTV, getActivity(), "MMM dd yyyy");
				}
			});
			
			eDateTV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DateDialog.createDatePicker(eDateTV, getActivity(), "MMM dd yyyy");
				}
			});
			
			// Any text change on the start date starts a run, without the connectivity check the
			// end-date watcher makes. Every change starts a new task, so two quick edits give two
			// overlapping runs.
			sDateTV.addTextChangedListener(new TextWatcher() {
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					new ProfitLossService().execute();
				}

				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				public void afterTextChanged(Editable s) {

				}
			});

			eDateTV.addTextChangedListener(new TextWatcher() {
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					if (ConnectionDetector.isConnectedToInternet(getActivity()))
						new ProfitLossService().execute();
					else
						MyAlertDialog.simpleMessageAlert(getActivity(), "Error",
								"Unable to connect, please check your internet connectivity");
				}

				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				public void afterTextChanged(Editable s) {

				}
			});
			// Initial load for the default range, done once after both watchers are in place.
			if (ConnectionDetector.isConnectedToInternet(getActivity()))
				new ProfitLossService().execute();
			else
				MyAlertDialog.simpleMessageAlert(getActivity(), "Error",
						"Unable to connect, please check your internet connectivity");
			return view;
		}
		/**
		 * Inner, non-static AsyncTask, so it reads the fragment's date views, dataSingleton,
		 * progDialog and adapter directly.
		 */
		class ProfitLossService extends AsyncTask<String, Integer, String> {
			ProgressDialog dialog;
			/**
			 * message stays empty unless parsing fails, and onPostExecute shows an alert only when
			 * it is non-empty.
			 */
			String sDate, eDate,message="";
			// Rows for this run only; copied into the adapter's list on the UI thread.
			ArrayList<ArrayList<String>> serverData=new ArrayList<ArrayList<String>>();
			/**
			 * Set in doInBackground and read in onPostExecute. AsyncTask runs these in order, so
			 * the UI thread sees the value the background step left.
			 */
			boolean isSuccess=false;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				if (progDialog != null && progDialog.isShowing())
					progDialog.dismiss();
				progDialog = new ProgressDialog(getActivity());
				progDialog.setTitle("Loading");
				progDialog.setMessage("Please wait...");
				progDialog.setIndeterminateDrawable(getResources().getDrawable(
						R.drawable.my_progress_indeterminate));
				progDialog.show();
				// Keeps this run's own dialog, since progDialog may already point to a newer run's
				// dialog when this one finishes.
				dialog = progDialog;
				// The dates are read here on the UI thread rather than in doInBackground. They are
				// sent exactly as displayed, in the "MMM dd yyyy" text form.
				sDate = sDateTV.getText().toString();
				eDate = eDateTV.getText().toString();
			}

			@Override
			protected String doInBackground(String... params) {
				LinkedList<NameValuePair> postParameters = new LinkedList<NameValuePair>();
				postParameters.add(new BasicNameValuePair("SToken", dataSingleton.getSToken()));
				postParameters.add(new BasicNameValuePair("SDate", sDate));
				postParameters.add(new BasicNameValuePair("EDate", eDate));
				// Posts SToken, SDate and EDate to the report endpoint. A reply that cannot be
				// parsed as a JSON object is caught below.
				String response = new ServerResponse().callPostResponse("/store/GetPLReport",postParameters);
				try{
					isSuccess=false;
					JSONObject data=new JSONObject(response);
				    // This run's own list is filled here. onPostExecute copies it into the list
				    // the adapter holds and calls notifyDataSetChanged. If the response fails to parse, the constructor
				    // above throws before this line and the previous rows stay.
				    serverData.removeAll(serverData);
				    // Row type codes read by DetailAdapter.getView: 4 is a title, 3 a sub-header,
				    // 2 a bold summary row on gray, 1 a plain row. Header rows carry an empty
				    // value, and the order added here is the display order.
				    serverData.add(new ArrayList<String>(Arrays.asList("INCOME","4","")));
				    serverData.add(new ArrayList<String>(Arrays.asList("Grocery Sales","3","")));
				    // optString gives an empty string for a missing key, which formatNum turns
				    // into a bare "$".
				    serverData.add(new ArrayList<String>(Arrays.asList("Taxable Sales","1",formatNum(data.optString("TaxableSales")))));
				    serverData.add(new ArrayList<String>(Arrays.asList("Non Taxable Sales","1",formatNum(data.optString("NonTaxableSales")))));
				    serverData.add(new ArrayList<String>(Arrays.asList("Over / Short","1",formatNum(data.optString("OverShort")))));
				    serverData.add(new ArrayList<String>(Arrays.asList("Total Daily Sales","2",formatNum(data.optString("TotalDailySales")))));
				    serverData.add(new ArrayList<String>(Arrays.asList("Deli Taxable Sales","1",formatNum(data.optString("DeliTaxableSales")))));
				    serverData.add(new ArrayList<String>(Arrays.asList("Deli Non Taxable Sales","1",formatNum(data.optString("DeliNonTaxableSales")))));
				    serverData.add(new ArrayList<String>(Arrays.asList("Deli Over / Short","1",formatNum(data.optString("DeliOverShort")))));
				    serverData.add(new ArrayList<String>(Arrays.asList("Total Deli Sales","2",formatNum(data.optString("TotalDeliSales")))));
				    serverData.add(new ArrayList<String>(Arrays.asList("Total Grocery Sales","2",formatNum(data.optString("TotalGrocerySales")))));
				    serverData.add(new ArrayList<String>(Arrays.asList("Other Income","3","")));
				    serverData.add(new ArrayList<String>(Arrays.asList("Check Cashed Fee","1",formatNum(data.optString("CheckCashedFee")))));
				    serverData.add(new ArrayList<String>(Arrays.asList("Deli Other Income","1",formatNum(data.optString("DeliOtherIncome")))));
				    serverData.add(new ArrayList<String>(Arrays.asList("Other Income","1",formatNum(data.optString("OtherIncome")))));

				    serverData.add(new ArrayList<String>(Arrays.asList("Money Order Fee","1",formatNum(data.optString("MoneyOrderFee")))));
				    serverData.add(new ArrayList<String>(Arrays.asList("Lottery Commission","1",formatNum(data.optString("LotteryCommission")))));
				    serverData.add(new ArrayList<String>(Arrays.asList("ATM Fee","1",formatNum(data.optString("ATMFee")))));
				    serverData.add(new ArrayList<String>(Arrays.asList("Total Other Income","2",formatNum(data.optString("TotalOtherIncome")))));
				    serverData.add(new ArrayList<String>(Arrays.asList("Fuel","3","")));
				    serverData.add(new ArrayList<String>(Arrays.asList("Fuel Profit","1",formatNum(data.optString("FuelProfit")))));
				    serverData.add(new ArrayList<String>(Arrays.asList("Total Income","2",formatNum(data.optString("TotalIncome")))));

				    serverData.add(new ArrayList<String>(Arrays.asList("Cost of Goods Sold","3","")));
				    serverData.add(new ArrayList<String>(Arrays.asList("Cash Purchases","1",formatNum(data.optString("CashPurchases")))));
				    serverData.add(new ArrayList<String>(Arrays.asList("Check / Credit","1",formatNum(data.optString("CheckCreditPurchases")))));
				    serverData.add(new ArrayList<String>(Arrays.asList("Deli Cash Purchases","1",formatNum(data.optString("DeliCashPurchases")))));
				    serverData.add(new ArrayList<String>(Arrays.asList("Total Purchases","2",formatNum(data.optString("TotalPurchases")))));
				    // Percentage rows read the value with optDouble, which gives NaN for a missing
				    // or non-numeric value. They are formatted by getFormatedPrecentage instead of
				    // formatNum.
				    serverData.add(new ArrayList<String>(Arrays.asList("% Sales vs Purchases","1",UtilityFunctions.getFormatedPrecentage(data.optDouble("SalesvsPurchases")))));
				    serverData.add(new ArrayList<String>(Arrays.asList("Gross Profit","2",formatNum(data.optString("GrossProfit")))));
				    serverData.add(new ArrayList<String>(Arrays.asList("EXPENSES","4","")));
				    serverData.add(new ArrayList<String>(Arrays.asList("Check / EFT Expenses","1",formatNum(data.optString("CheckEFTExpenses")))));
				    serverData.add(new ArrayList<String>(Arrays.asList("Cash Expenses","1",formatNum(data.optString("CashExpenses")))));
				    serverData.add(new ArrayList<String>(Arrays.asList("Deli Cash Expenses","1",formatNum(data.optString("DeliCashExpenses")))));
				    serverData.add(new ArrayList<String>(Arrays.asList("Credit Card Fee","1",formatNum(data.optString("CreditCardFee")))));
				    serverData.add(new ArrayList<String>(Arrays.asList("Misc Expenses","1",formatNum(data.optString("MiscExpenses")))));
				    serverData.add(new ArrayList<String>(Arrays.asList("Total Expense","2",formatNum(data.optString("TotalExpenses")))));
				    serverData.add(new ArrayList<String>(Arrays.asList("Grocery Inventory","3","")));
					serverData.add(new ArrayList<String>(Arrays.asList("Begining Grocery Inventory","1",formatNum(data.optString("BeginningGroceryInventory")))));
					serverData.add(new ArrayList<String>(Arrays.asList("Ending Grocery Inventory","1",formatNum(data.optString("EndingGroceryInventory")))));
					serverData.add(new ArrayList<String>(Arrays.asList("Inventory Adjustment","1",formatNum(data.optString("InventoryAdjustment")))));
					serverData.add(new ArrayList<String>(Arrays.asList("Margin","1",UtilityFunctions.getFormatedPrecentage(data.optDouble("Margin")))));
					serverData.add(new ArrayList<String>(Arrays.asList("Ending Grocerry Cost Inv","2",formatNum(data.optString("EndingGroceryCostInv")))));
					serverData.add(new ArrayList<String>(Arrays.asList("Net Profit & Loss","2",formatNum(data.optString("NetProfitAndLoss")))));
				    serverData.add(new ArrayList<String>(Arrays.asList("Inventory Cost Up/Down","1",formatNum(data.optString("InventoryAdjustment")))));
				    serverData.add(new ArrayList<String>(Arrays.asList("Net Profit & Loss after Inv.","2",formatNum(data.optString("NetProfitAndLossafterInv")))));
				    serverData.add(new ArrayList<String>(Arrays.asList("Fuel Gallons Sold","3","")));
				    serverData.add(new ArrayList<String>(Arrays.asList("Regular Unl Gallons Sold","1",UtilityFunctions.getDecimalFormatedValue(data.optDouble("RegularUnlGallonsSold")))));
					serverData.add(new ArrayList<String>(Arrays.asList("Plus Unl Gallons Sold","1",UtilityFunctions.getDecimalFormatedValue(data.optDouble("PlusUnlGallonsSold")))));
					serverData.add(new ArrayList<String>(Arrays.asList("Super Unl Gallons Sold","1",UtilityFunctions.getDecimalFormatedValue(data.optDouble("SuperUnlGallonsSold")))));
					serverData.add(new ArrayList<String>(Arrays.asList("Diesel Gallons Sold","1",UtilityFunctions.getDecimalFormatedValue(data.optDouble("DieselGallonsSold")))));
					// Optional fuel rows are skipped when the server reports -1
					double fuel=data.optDouble("Regular1GallonsSold");
					if(fuel!=-1){
						serverData.add(new ArrayList<String>(Arrays.asList(data.optString("Regular1Label"),"1",UtilityFunctions.getDecimalFormatedValue(fuel))));
					}
					fuel=data.optDouble("Regular2GallonsSold");
					if(fuel!=-1){
						serverData.add(new ArrayList<String>(Arrays.asList(data.optString("Regular2Label"),"1",UtilityFunctions.getDecimalFormatedValue(fuel))));
					}
					fuel=data.optDouble("Diesel1GallonsSold");
					if(fuel!=-1){
						serverData.add(new ArrayList<String>(Arrays.asList(data.optString("Diesel1Label"),"1",UtilityFunctions.getDecimalFormatedValue(fuel))));
					}
					serverData.add(new ArrayList<String>(Arrays.asList("Total Gallons Sold","2",UtilityFunctions.getDecimalFormatedValue(data.optDouble("TotalGallonsSold")))));
					isSuccess=true;
				}catch(Exception e){
					isSuccess=false;
					message="Unable to load the report, please try again";
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// On failure the adapter's rows are left untouched, so the previous report stays
				// on screen under the error alert.
				if (isSuccess) {
					// Clear followed by addAll on the shared list, instead of assigning a new
					// list, because the adapter holds a reference to this exact object. The
					// unqualified serverData here is the run's own list.
					FragmentProfitLoss.this.serverData.clear();
					FragmentProfitLoss.this.serverData.addAll(serverData);
					adapter.notifyDataSetChanged();
					if (!message.equals(""))
						Toast.makeText(getActivity(), message, Toast.LENGTH_LONG)
								.show();
				} else if (!message.equals(""))
					MyAlertDialog.simpleMessageAlert(getActivity(), "Error", message);
				// Runs after both outcomes and dismisses only the dialog this run created.
				if (dialog != null && dialog.isShowing())
					dialog.dismiss();
			}

		}
		
		/**
		 * Reloads the report for the dates currently shown, with the same connectivity check as
		 * the initial load.
		 */
		public void updateStore(){
			if (ConnectionDetector.isConnectedToInternet(getActivity()))
				new ProfitLossService().execute();
			else
				MyAlertDialog.simpleMessageAlert(getActivity(), "Error",
						"Unable to connect, please check your internet connectivity");
		}
		/**
		 * Formats a numeric string with grouping and two decimals behind a "$". For example,
		 * "1234.5" gives "$1,234.50" and "-20" gives "$-20.00" in a locale with comma grouping and
		 * dot decimals.
		 */
		private String formatNum(String num) {
			try{
				// String.format uses the default locale, so the separators follow the device
				// settings.
				num=String.format("%,.2f", Double.parseDouble(num));
			}catch(Exception e){}
			// Non-numeric values are shown as received
			return "$"+num;
		}

		/**
		 * getCount and getItem read the list passed in by reference, so they reflect whatever the
		 * fragment's list holds at that moment.
		 */
		class DetailAdapter extends BaseAdapter {
			ArrayList<ArrayList<String>> adaServerData;
			public DetailAdapter(
					ArrayList<ArrayList<String>> serverData) {
				adaServerData=serverData;
				
			}

			public int getCount() {
				return adaServerData.size();
			}

			public ArrayList<String> getItem(int position) {
				return adaServerData.get(position);
			}

			public long getItemId(int position) {
				// All rows report the same id, 0.
				return 0;
			}
			public View getView(int position, View view,
					ViewGroup parent) {
				final ArrayList<String> item = getItem(position);
				ViewHolder holder;
				LayoutInflater layoutInflater = getActivity()
						.getLayoutInflater();
				// Inflates and caches the child views only for a new row. Recycled views reuse the
				// ViewHolder stored in their tag.
				if (null == view) {
					view = layoutInflater.inflate(R.layout.custom_pandl_row,
							null);
					holder = new ViewHolder();
					holder.subTitleTV = (TextView) view.findViewById(R.id.subTitleTV);
					holder.nameTV = (TextView) view
							.findViewById(R.id.nameTV);
					
					
					holder.costTV = (TextView) view
							.findViewById(R.id.costTV);
				    holder.simpleRow = (TableRow) view.findViewById(R.id.simpleRow);
				    holder.titleTV = (TextView) view.findViewById(R.id.titleTV);

					view.setTag(holder);
				} else {
					holder = (ViewHolder) view.getTag();
				}
				
				// Each case sets the visibility of all three sections, because a recycled view may
				// come from a row of another type. A code outside 1 to 4 matches no case and
				// leaves the recycled view as it was, and a non-numeric code makes parseInt throw.
				switch(Integer.parseInt(item.get(1))){
				case 1://Simple
					holder.simpleRow.setBackgroundColor(getResources().getColor(R.color.white));
					holder.simpleRow.setVisibility(View.VISIBLE);
					holder.subTitleTV.setVisibility(View.GONE);
					holder.titleTV.setVisibility(View.GONE);
					holder.nameTV.setText(item.get(0));
					holder.costTV.setText(item.get(2));
					formatter.setTypeface(holder.nameTV);
					formatter.setTypeface(holder.costTV);
					break;
				case 2://SummaryRow
					holder.simpleRow.setBackgroundColor(getResources().getColor(R.color.gray_shade_11));
					holder.simpleRow.setVisibility(View.VISIBLE);
					holder.subTitleTV.setVisibility(View.GONE);
					holder.titleTV.setVisibility(View.GONE);
					// Summary rows wrap the label and value in b tags and render them through
					// Html.fromHtml, so both show in bold.
					holder.nameTV.setText(Html.fromHtml("<b>"+item.get(0)+"</b>"));
					holder.costTV.setText(Html.fromHtml("<b>"+item.get(2)+"</b>"));
					formatter.setTypeface(holder.nameTV);
					formatter.setTypeface(holder.costTV);
					break;
				case 3://SubHeaderRow
					holder.subTitleTV.setVisibility(View.VISIBLE);
					holder.simpleRow.setVisibility(View.GONE);
					holder.titleTV.setVisibility(View.GONE);
					holder.subTitleTV.setText(item.get(0));
					formatter.setTypeface(holder.subTitleTV);
					break;
				case 4: //Title Row
					holder.titleTV.setVisibility(View.VISIBLE);
					holder.subTitleTV.setVisibility(View.GONE);
					holder.simpleRow.setVisibility(View.GONE);
					holder.titleTV.setText(item.get(0));
					formatter.setTypeface(holder.titleTV);
					break;
				}
				return view;

			}

		}

		/**
		 * Holds the child views of one inflated row so that getView can skip findViewById when a
		 * view is reused.
		 */
		static class ViewHolder {
			TextView subTitleTV,titleTV;
			TextView nameTV;
			TextView costTV;
			TableRow simpleRow;
		}


}
