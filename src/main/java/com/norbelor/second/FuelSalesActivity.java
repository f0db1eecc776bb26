/*
 * Shows a store's fuel sales for a date range as a table and a pie chart, loading the rows from
 * the server whenever the range or the selected store changes. The start and end date fields begin
 * at today's date, and any edit to either text starts a FuelSalesService fetch, unless one is
 * already running. The task posts the session token and both dates, turns each JSON object into a
 * row of formatted strings, and adds up volume and amount. The rows become serverData, which
 * ListAdapter reads, and the volumes are parsed back into numbers for fillPieChart. A totals row
 * is then appended at the end of the list. The isServiceRunning flag is set in onPreExecute and
 * cleared in onPostExecute, so overlapping text changes don't start a second fetch.
 */
package com.norbelor.second;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norbelor.second.utils.ConnectionDetector;
import com.norbelor.second.utils.DataSingleton;
import com.norbelor.second.utils.DateDialog;
import com.norbelor.second.utils.MyAlertDialog;
import com.norbelor.second.utils.ServerResponse;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Locale;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FuelSalesActivity extends BaseActivity implements View.OnClickListener {
	private ImageView logoutIV,backIV;
	DataSingleton localData;
	TextView sDateTV, eDateTV;
	ProgressDialog progDialog;
	boolean isServiceRunning;
	/**
	 * Rows shown by ListAdapter. After a successful fetch with data, the last element is the
	 * totals row. The field is replaced, not mutated, by each fetch.
	 */
	ArrayList<LinkedHashMap<String,String>> serverData;
	ListAdapter adapter;
	/**
	 * Slice colours, used in turn by slice index, so the seventh slice takes the first colour
	 * again.
	 */
	private static int[] COLORS = new int[] { Color.BLUE, Color.GREEN,
			Color.RED, Color.YELLOW, Color.GRAY, Color.MAGENTA };
	private CategorySeries mSeries = new CategorySeries("");// Pie Chart
	private DefaultRenderer mRenderer = new DefaultRenderer();// Pie Chart
	private GraphicalView mChartView;// Pie Chart
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fuel_sales);
		((TextView) findViewById(R.id.layTitle)).setText("POS Fuel Sales");
		logoutIV = (ImageView) findViewById(R.id.logoutIV);
		logoutIV.setVisibility(View.VISIBLE);
		logoutIV.setOnClickListener(this);
		backIV = (ImageView) findViewById(R.id.backIV);
		backIV.setVisibility(View.VISIBLE);
		backIV.setOnClickListener(this);
		localData = DataSingleton.getSessionData(this);
		serverData = new ArrayList<LinkedHashMap<String,String>>();
		adapter = new ListAdapter();
		((TextView) findViewById(R.id.storeTitle)).setText(localData.getSelectedStore());
		((ListView) findViewById(R.id.listView)).setAdapter(adapter);
		sDateTV = (TextView) findViewById(R.id.fromDateText);
		eDateTV = (TextView) findViewById(R.id.toDateText);
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		// Calendar.MONTH counts from zero, so one is added. No part is zero-padded, so the text
		// can be shorter than the MM/dd/yyyy pattern the picker is given.
		String currentDate = (cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.DATE) + "/" + year;

		sDateTV.setText(currentDate);
		eDateTV.setText(currentDate);
		sDateTV.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DateDialog.createDatePicker(sDateTV, FuelSalesActivity.this, "MM/dd/yyyy");
			}
		});
		eDateTV.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DateDialog.createDatePicker(eDateTV, FuelSalesActivity.this, "MM/dd/yyyy");
			}
		});
		// Any text change, including one written by the date picker, starts a fetch. A change made
		// while a fetch is running starts nothing new and is not queued.
		sDateTV.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (isServiceRunning == false) {
					new FuelSalesService().execute();
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});
		eDateTV.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (isServiceRunning == false) {
					new FuelSalesService().execute();
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});
		
		// Pie Chart
		mRenderer.setApplyBackgroundColor(true);
		mRenderer.setBackgroundColor(Color.WHITE);
		mRenderer.setChartTitleTextSize(20);
		mRenderer.setLabelsTextSize(getResources().getDimension(
				R.dimen.one_five));
		mRenderer.setLegendTextSize(getResources()
				.getDimension(R.dimen.one_nine));
		mRenderer.setShowLegend(false);
		mRenderer.setShowLabels(true);
		mRenderer.setMargins(new int[] { 0, 0, 0, 0 });
		mRenderer.setExternalZoomEnabled(true);
		mRenderer.setInScroll(true);
		mRenderer.setLegendHeight(0);
		mRenderer.setZoomButtonsVisible(false);
		mRenderer.setFitLegend(true);
		mRenderer.setLabelsColor(Color.BLACK);
		mRenderer.setDisplayValues(false);
		mRenderer.setStartAngle(120f);
		// The chart view is bound once to mSeries and mRenderer, so fillPieChart only has to
		// refill those two objects and repaint for the chart to change.
		if (mChartView == null) {
			LinearLayout layout = (LinearLayout) findViewById(R.id.chart);
			mChartView = ChartFactory.getPieChartView(this, mSeries, mRenderer);
			mRenderer.setClickEnabled(true);
			mRenderer.setSelectableBuffer(10);
			layout.addView(mChartView, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		} else {
			mChartView.repaint();
		}
		
		// First load for the default range. Without a connection only an alert is shown and the
		// list stays empty.
		if (ConnectionDetector.isConnectedToInternet(this)) {
			if (isServiceRunning == false) {
				new FuelSalesService().execute();
			}
		} else {
			MyAlertDialog.simpleMessageAlert(this, "Error","Unable to connect, please check you internet connectivity");
		}
	}

	/*********** pie chart ****************/
	public void fillPieChart(double[] values, String[] categories) {
		try {
			// Clears the old slices and their renderers first, so each call fully replaces the
			// chart. Empty arrays leave a blank chart.
			mRenderer.removeAllRenderers();
			mSeries.clear();

			System.out.println("Robin fillPieChart===" + values.length);

			for (int i = 0; i < values.length; ++i) {

				mSeries.add(categories[i], values[i]);

				SimpleSeriesRenderer renderer = new SimpleSeriesRenderer();

				// The item count is read after the add, so minus one gives this slice's index; the
				// modulo by COLORS.length cycles the six colours.
				renderer.setColor(COLORS[(mSeries.getItemCount() - 1)
						% COLORS.length]);

				mRenderer.addSeriesRenderer(renderer);

				if (mChartView != null) {

					mChartView.repaint();
				}
			}

			if (mChartView != null) {

				mChartView.repaint();
			}
			System.out.println("Done");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/*********** pie chart end ****************/
	
	@Override
	public void updateStore() {
		((TextView) findViewById(R.id.storeTitle)).setText(localData.getSelectedStore());
		// Called when the store selection changes. It refreshes the title and reloads data for the
		// current date range.
		if (ConnectionDetector.isConnectedToInternet(this)) {
			if (isServiceRunning == false) {
				new FuelSalesService().execute();
			}
		} else {
			MyAlertDialog.simpleMessageAlert(this, "Error","Unable to connect, please check you internet connectivity");
		}
	}
	
	@Override
	public void onClick(View item) {
		if (item == backIV) {
			Intent pos = new Intent(this, POSActivity.class);
			startActivity(pos);
			finish();
		} else if (item == logoutIV) {
			// The logout icon only calls the inherited toggle() here.
			toggle();
		}
	}
	@Override
	public void onPause() {
		super.onPause();
		// Closes the progress dialog when the screen leaves the foreground. onPostExecute still
		// dismisses it again later.
		if (progDialog != null && progDialog.isShowing()) {
			progDialog.dismiss();
		}
	}

	@Override
	public void onBackPressed() {
		// Back always opens POSActivity and closes this screen, instead of returning to whatever
		// screen came before.
		Intent pos = new Intent(this, POSActivity.class);
		startActivity(pos);
		finish();
	}

	// Service Calling
	public class FuelSalesService extends AsyncTask<String, Integer, String> {
		/**
		 * Each fetch uses a new task, so these results and the totals below start empty or at zero
		 * for every request.
		 */
		boolean isSuccess;
		String message;
		double totalGallon,totalAmount;
		ArrayList<LinkedHashMap<String,String>> rows = new ArrayList<LinkedHashMap<String,String>>();
		public FuelSalesService() {
			message = "";
			isSuccess = false;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Set on the UI thread before the background work, so text watchers firing during the
			// fetch see it and skip.
			isServiceRunning = true;
			if (progDialog != null && progDialog.isShowing()) {
				progDialog.dismiss();
			}
			progDialog = new ProgressDialog(FuelSalesActivity.this);
			progDialog.setTitle("Loading");
			progDialog.setMessage("Please wait...");
			progDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.my_progress_indeterminate));
			progDialog.show();
			// The old rows are dropped here, but the list only redraws when onPostExecute calls
			// notifyDataSetChanged.
			serverData = new ArrayList<LinkedHashMap<String,String>>();
		}
		@Override
		protected String doInBackground(String... params) {
			LinkedList<NameValuePair> nameValuePairs = new LinkedList<NameValuePair>();
			// The dates are sent exactly as the date fields display them.
			nameValuePairs.add(new BasicNameValuePair("SToken", localData.getSToken()));
			nameValuePairs.add(new BasicNameValuePair("SDate", sDateTV.getText().toString()));
			nameValuePairs.add(new BasicNameValuePair("EDate", eDateTV.getText().toString()));
			ServerResponse serverResponse = new ServerResponse();
			String response = serverResponse.callPostResponse("/store/GetFuelSales", nameValuePairs);
			try {
				System.out.println("Robin Response==>" + response);
				// A reply that is not a JSON array throws JSONException and goes to the failure
				// path.
				JSONArray mainArr = new JSONArray(response);
				LinkedHashMap<String, String> hashMap;
				rows.clear();
				isSuccess = false;
				for (int i = 0; i < mainArr.length(); i++) {
					JSONObject obj = mainArr.getJSONObject(i);
					hashMap = new LinkedHashMap<String, String>();
					hashMap.put("FuelType", obj.optString("FuelType"));
					// Volume is formatted with Locale.US, so commas are only grouping separators;
					// onPostExecute relies on this when it strips commas to parse the value back.
					hashMap.put("Volume", String.format(Locale.US, "%,.2f", obj.optDouble("Volume")));
					hashMap.put("Amount", "$" + String.format("%,.2f", obj.optDouble("Amount")));
					// This column holds the price per gallon: an Amount of 30 and a
					// Volume of 10 give "$3.00". A zero volume leaves it blank.
					hashMap.put("RetailPrice", obj.optDouble("Volume") != 0 ? "$" + String.format("%,.2f", obj.optDouble("Amount") / obj.optDouble("Volume")) : "");
					// The totals add the raw doubles, not the rounded strings, so the totals row
					// is rounded only once.
					double amount = obj.optDouble("Amount");
					double gallon = obj.optDouble("Volume");
					totalAmount += amount;
					totalGallon += gallon;
					rows.add(hashMap);
				}
				System.out.println("Robin doinbackground list size===" + rows.size());
				isSuccess = true;
			} catch (JSONException e) {
				// Returning null is what onPostExecute takes as failure, and it shows the
				// connectivity error for it.
				isSuccess = false;
				e.printStackTrace();
				return null;
			}
			// An empty string marks success. An empty array still counts as success, with no rows.
			return "";
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Runs on the UI thread, so serverData and the chart are only changed here, never from
			// doInBackground.
			if (result != null) {
				serverData = rows;
				if (serverData.size() > 0) {
				
				// One pie slice per data row, taken before the totals row is appended, so the
				// totals never appear as a slice.
				double[] values = new double[serverData.size()];
				String[] categories = new String[serverData.size()];
				
				System.out.println("Robin Server Data Size=====>" + serverData.size());

				for (int i = 0; i < serverData.size(); i++) {

					
					 // Turns the formatted text back into a number by removing grouping commas,
					 // "1,234.50" to 1234.5.
					 values[i] = Double.parseDouble(serverData.get(i).get("Volume").replace(",", ""));
					  
					  // The label puts the parsed volume in brackets. For "1,234.50" it reads
					  // "Regular (1234.5)" when the fuel type is Regular.
					  categories[i] = serverData.get(i).get("FuelType") +
					  " ("+ Double.parseDouble(serverData.get(i).get("Volume").replace(",", ""))+
					  ")";
				
				}

				fillPieChart(values, categories);
				// The totals row goes last because ListAdapter styles only the final position as
				// totals. Its blank fuel type and price leave those cells empty.
				LinkedHashMap<String, String> hashMap = new LinkedHashMap<String, String>();
				hashMap.put("FuelType", "");
				hashMap.put("Volume", String.format("%,.2f", totalGallon));
				hashMap.put("Amount", "$" + String.format("%,.2f", totalAmount));
				hashMap.put("RetailPrice", "");
				serverData.add(hashMap);
				adapter.notifyDataSetChanged();
				}
				else{
					
					// Zero-length arrays clear any chart left from an earlier range before the
					// info alert appears.
					double[] values = new double[serverData.size()];
					String[] categories = new String[serverData.size()];
					fillPieChart(values, categories);
					MyAlertDialog.simpleMessageAlert(FuelSalesActivity.this,"Info", "No data found to show.");
				}
			
			} else {
				MyAlertDialog.simpleMessageAlert(FuelSalesActivity.this, "Error","Please check your internet connectivity.");
			}
			// Cleared only after the result is handled, so a date change made during the fetch
			// does not trigger a reload.
			isServiceRunning = false;
			progDialog.dismiss();
		}

	}
	/**
	 * Reads the activity's serverData field on every call, so replacing that field and calling
	 * notifyDataSetChanged is enough to show new rows.
	 */
	class ListAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return serverData.size();
		}
		@Override
		public LinkedHashMap<String,String> getItem(int position) {
			return serverData.get(position);
		}
		@Override
		public long getItemId(int position) {
			return 0;
		}
		@Override
		public View getView(int position, View v, ViewGroup parent) {
			Holder holder;
			LinkedHashMap<String,String> obj = getItem(position);
			// Row views are recycled; the Holder kept in the tag avoids repeated findViewById
			// calls on reused rows.
			if(v == null){
				holder = new Holder();
				v = getLayoutInflater().inflate(R.layout.custom_fuel_cash_row, null);
				holder.fuelTypeTV = (TextView) v.findViewById(R.id.columnName);
				holder.gallonsTV = (TextView) v.findViewById(R.id.columnGallon);
				holder.amountTV = (TextView) v.findViewById(R.id.columnAmount);
				holder.retailPriceTV = (TextView) v.findViewById(R.id.columnRetail);
				v.setTag(holder);
			}else{
				holder = (Holder) v.getTag();
			}
			// the last row holds the totals
			if (position + 1 == getCount()) {
				holder.fuelTypeTV.setText(obj.get("FuelType"));
				holder.retailPriceTV.setText(obj.get("RetailPrice"));
				holder.gallonsTV.setText(Html.fromHtml("<b>"+obj.get("Volume")+"</b>"));
				holder.amountTV.setText(Html.fromHtml("<b>"+obj.get("Amount")+"</b>"));
				((LinearLayout)holder.fuelTypeTV.getParent()).setBackgroundResource(R.color.total_bg);
			} else {
				holder.fuelTypeTV.setText(obj.get("FuelType"));
				holder.gallonsTV.setText(obj.get("Volume"));
				holder.amountTV.setText(obj.get("Amount"));
				holder.retailPriceTV.setText(obj.get("RetailPrice"));
				((LinearLayout)holder.fuelTypeTV.getParent()).setBackgroundResource(0);
			}
			return v;
		}
	}
	/**
	 * Caches the four cell views of one row layout.
	 */
	static class Holder {
		TextView fuelTypeTV, gallonsTV, amountTV,retailPriceTV;
	}
}
