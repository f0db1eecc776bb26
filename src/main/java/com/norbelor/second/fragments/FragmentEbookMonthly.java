/*
 * Shows one month of daily sales figures in a four-column list that ends with a shaded, bold total
 * row, and reloads them from the server whenever the month in dateTV changes. onCreateView builds
 * the header, writes the current month into dateTV and starts the first MonthlySalesService. After
 * that, each text change in dateTV starts another. Each task reads the month on the UI thread,
 * posts it with the session token to /store/GetMonthlySale, and turns the DailyEntry array plus
 * the three totals into rows of display strings. It then swaps those rows into serverData, the
 * list DetailAdapter reads, and refreshes the ListView.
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
import android.widget.LinearLayout;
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
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentEbookMonthly extends Fragment {
	
	/**
	 * Points at whichever instance last ran onCreateView; each new view overwrites it.
	 */
	public static FragmentEbookMonthly fragMonthly;
	private ListView list;
	private DetailAdapter adapter;
	private ArrayList<LinkedHashMap<String, String>> serverData;
	private TextView dateTV;
	private DataSingleton dataSingleton;
	/**
	 * Static, so one formatter is shared by every instance; each onCreateView replaces it with one
	 * built for the current activity, and getView uses whichever was set last.
	 */
	private static TypefaceFormatter formatter;
	/**
	 * Shared by this fragment's MonthlySalesService tasks: each new task dismisses the one still
	 * showing before it creates its own.
	 */
	private ProgressDialog progDialog;
	/**
	 * Kept so DetailAdapter can inflate row views.
	 */
	private LayoutInflater inflater;

	public FragmentEbookMonthly() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_ebook, null);
		this.inflater = inflater;
		fragMonthly = this;
		dataSingleton = DataSingleton.getSessionData(getActivity());
		formatter = new TypefaceFormatter(getActivity());

		// Created once per view and never reassigned, because the adapter holds this reference;
		// later loads must change its contents in place.
		serverData = new ArrayList<LinkedHashMap<String, String>>();
		dateTV = (TextView) rootView.findViewById(R.id.dateText);

		adapter = new DetailAdapter(serverData);
		list = (ListView) rootView.findViewById(R.id.list);
		list.setAdapter(adapter);

		LinearLayout listTopLayout = (LinearLayout) rootView
				.findViewById(R.id.listTopLayout);
		listTopLayout.setVisibility(View.VISIBLE);

		TextView columnOne = (TextView) rootView.findViewById(R.id.column_one);
		TextView columnTwo = (TextView) rootView.findViewById(R.id.column_two);
		TextView columnThree = (TextView) rootView
				.findViewById(R.id.column_three);
		TextView columnFour = (TextView) rootView
				.findViewById(R.id.column_four);

		columnOne.setText("Date");
		columnTwo.setText("Daily");
		columnThree.setText("Deli");
		columnFour.setText("Gallons");

		// The weights sum to 1.00 (0.29 + 0.24 + 0.20 + 0.27) and match those getView sets on each
		// row, so header cells line up with the row cells below them.
		LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) columnOne
				.getLayoutParams();
		param.weight = 0.29f;
		param = (LinearLayout.LayoutParams) columnTwo.getLayoutParams();
		param.weight = 0.24f;
		param = (LinearLayout.LayoutParams) columnThree.getLayoutParams();
		param.weight = 0.20f;
		param = (LinearLayout.LayoutParams) columnFour.getLayoutParams();
		param.weight = 0.27f;

		// The default text is the current month in the "MMM yyyy" pattern of the default locale;
		// the same pattern is passed to the picker, and this text is sent as the Date value.
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat postFormater = new SimpleDateFormat("MMM yyyy",
				Locale.getDefault());
		String newDateStr = postFormater.format(cal.getTime());
		// Set before the TextWatcher is attached, so this first value triggers no load; the
		// explicit call at the end of the method starts the initial one.
		dateTV.setText(newDateStr);

		TableRow datePickers = (TableRow) rootView
				.findViewById(R.id.datePickers);
		datePickers.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				DateDialog.createDatePicker(dateTV, getActivity(), "MMM yyyy");
			}
		});

		// Every change to dateTV's text starts a fresh load for the month it now shows. Nothing
		// here cancels an earlier task, and each task that finishes replaces serverData with its
		// own rows.
		dateTV.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				// With no connection, no task starts and an alert is shown instead, while dateTV
				// keeps its new value.
				if (ConnectionDetector.isConnectedToInternet(getActivity())) {
					new MonthlySalesService().execute();
				} else
					MyAlertDialog
							.simpleMessageAlert(
									getActivity(),
									"Error",
									"Unable to connect, Please check your internet connectivity");
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				return;
			}
		});

		if (ConnectionDetector.isConnectedToInternet(getActivity())) {
			new MonthlySalesService().execute();
		} else
			MyAlertDialog
					.simpleMessageAlert(getActivity(), "Error",
							"Unable to connect, Please check your internet connectivity");
		
		return rootView;
	}

	/**
	 * Formats a numeric string with grouping and two decimals in the default locale; for example,
	 * "1234.5" becomes "1,234.50" in an English locale. Any input that Double.parseDouble rejects,
	 * such as "" from a missing field, is returned unchanged.
	 */
	private String formatNum(String input) {
		String output = input;
		try {
			double dbl = Double.parseDouble(input);
			output = String.format("%,.2f", dbl);
		} catch (Exception e) {
			// Ignore
		}

		return output;
	}

	/**
	 * Reads rows directly from the list passed in, so changes made to that list appear after
	 * notifyDataSetChanged; the last row is always drawn as the total row.
	 */
	public class DetailAdapter extends BaseAdapter {

		ArrayList<LinkedHashMap<String, String>> data;

		public DetailAdapter(ArrayList<LinkedHashMap<String, String>> d) {
			data = d;
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public LinkedHashMap<String, String> getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			LinkedHashMap<String, String> entry = getItem(position);
			ViewHolder holder;

			// A row is inflated, and its four cells and background layout are cached in a
			// ViewHolder, only when no recycled view is offered; a recycled view brings its holder
			// in its tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.custom_pos_row, null);

				holder = new ViewHolder();
				holder.showDateTV = (TextView) convertView
						.findViewById(R.id.column_one);
				holder.dailyTV = (TextView) convertView
						.findViewById(R.id.column_two);
				holder.deliTV = (TextView) convertView
						.findViewById(R.id.column_three);
				holder.gallonTV = (TextView) convertView
						.findViewById(R.id.column_four);
				holder.parentLL = (LinearLayout) convertView
						.findViewById(R.id.parentLL);

				LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) holder.showDateTV
						.getLayoutParams();
				param.weight = 0.29f;
				param = (LinearLayout.LayoutParams) holder.dailyTV
						.getLayoutParams();
				param.weight = 0.24f;
				param = (LinearLayout.LayoutParams) holder.deliTV
						.getLayoutParams();
				param.weight = 0.20f;
				param = (LinearLayout.LayoutParams) holder.gallonTV
						.getLayoutParams();
				param.weight = 0.27f;

				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Reset to white on every bind, because a recycled view may have been the shaded total
			// row before.
			holder.parentLL.setBackgroundColor(getResources().getColor(
					R.color.white));
			// Plain setText with the map value also replaces any bold spans left from an earlier
			// total-row bind.
			holder.showDateTV.setText(entry.get("DateDisplay"));
			holder.dailyTV.setText(entry.get("Daily"));
			holder.deliTV.setText(entry.get("Deli"));
			holder.gallonTV.setText(entry.get("Gallons"));

			// The last position holds the total row that doInBackground appends after the daily
			// entries, so its cells are rewrapped in bold black HTML and its background is shaded.
			if (getCount() - 1 == position) {
				holder.parentLL.setBackgroundColor(getResources().getColor(
						R.color.gray_shade_11));
				holder.showDateTV.setText(Html.fromHtml("<font color='#000000'><b>" +holder.showDateTV.getText()+ "</b></font>" ));
				holder.dailyTV.setText(Html.fromHtml("<font color='#000000'><b>" +holder.dailyTV.getText()+ "</b></font>" ));
				holder.deliTV.setText(Html.fromHtml("<font color='#000000'><b>" +holder.deliTV.getText()+ "</b></font>" ));
				holder.gallonTV.setText(Html.fromHtml("<font color='#000000'><b>" +holder.gallonTV.getText()+ "</b></font>" ));
			}
			
			formatter.setTypeface(holder.showDateTV);
			formatter.setTypeface(holder.dailyTV);
			formatter.setTypeface(holder.deliTV);
			formatter.setTypeface(holder.gallonTV);

			return convertView;
		}
	}

	/**
	 * Attached to each row through setTag, so a recycled row skips its findViewById lookups.
	 */
	static class ViewHolder {
		TextView showDateTV;
		TextView dailyTV;
		TextView deliTV;
		TextView gallonTV;
		LinearLayout parentLL;
	}
	
	/**
	 * Loads one month in three steps. onPreExecute, on the UI thread, shows a progress dialog and
	 * captures the month. doInBackground fetches and parses the data, and onPostExecute publishes
	 * it. The String result is always null.
	 */
	public class MonthlySalesService extends AsyncTask<String, Integer, String> {
		/**
		 * The dialog this task opened, kept so onPostExecute closes that one even after a later
		 * task has replaced progDialog.
		 */
		ProgressDialog dialog;

		String message = "";
		String date = "";
		boolean isSuccess = false;
		ArrayList<LinkedHashMap<String, String>> newData = new ArrayList<LinkedHashMap<String, String>>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Closes a spinner left by an earlier, still-running task, so only one shows at a
			// time.
			if (null != progDialog && progDialog.isShowing())
				progDialog.dismiss();

			progDialog = new ProgressDialog(getActivity());

			progDialog.setTitle("Loading");
			progDialog.setMessage("Please wait...");
			progDialog
					.setIndeterminateDrawable(FragmentEbookMonthly.this
							.getResources().getDrawable(
									R.drawable.my_progress_indeterminate));
			progDialog.show();
			dialog = progDialog;

			// Read here on the UI thread before the background step, so later edits to dateTV
			// don't change this task's request.
			date = dateTV.getText().toString();
		}

		@Override
		protected String doInBackground(String... params) {

			LinkedList<NameValuePair> dataToSend = new LinkedList<NameValuePair>();
			dataToSend.add(new BasicNameValuePair("SToken", dataSingleton
					.getSToken()));
			dataToSend.add(new BasicNameValuePair("Date", date));

			ServerResponse response = new ServerResponse();
			final String jsonResponse = response.callPostResponse(
					"/store/GetMonthlySale", dataToSend);

			System.out.println("Monthly Response=====>" + jsonResponse);

			// Any exception, such as a body that isn't a JSON object or has no DailyEntry array,
			// leaves isSuccess false and sets the error message, and serverData keeps its old
			// rows.
			try {
				isSuccess = false;
				JSONObject jObject = new JSONObject(jsonResponse);

				// Built apart from serverData, which the adapter holds. onPostExecute copies these
				// rows into that same list object on the UI thread.
				newData.clear();
				JSONArray dailyArray = jObject
						.getJSONArray("DailyEntry");

				JSONObject obj;
				for (int i = 0; i < dailyArray.length(); i++) {
					obj = dailyArray.getJSONObject(i);

					// optString yields "" for a missing key, so an absent field shows as an empty
					// cell instead of failing the load.
					String showDate = obj.optString("DateDisplay");
					showDate = showDate.replace("/", "-");
					String daily = obj.optString("Daily");
					String deli = obj.optString("Deli");
					String gallon = obj.optString("Gallons");

					LinkedHashMap<String, String> temp = new LinkedHashMap<String, String>();
					temp.put("DateDisplay",
							formatNum(showDate));
					temp.put(
							"Daily",
							formatNum(daily));
					temp.put(
							"Deli",
							formatNum(deli));
					temp.put(
							"Gallons",
							formatNum(gallon));

					newData
							.add(temp);
				}

				// The total row is appended even when DailyEntry is empty, so a successful load
				// has at least one row and the adapter's last-row styling falls on the totals.
				LinkedHashMap<String, String> temp = new LinkedHashMap<String, String>();
				temp.put("DateDisplay", "Total");
				temp.put(
						"Daily",
						formatNum(jObject.optString("Total_Daily")));
				temp.put(
						"Deli",
						formatNum(jObject.optString("Total_Deli")));
				temp.put(
						"Gallons",
						formatNum(jObject.optString("Total_Gallons")));

				newData.add(temp);

				// Reached only when every parsing step above completed.
				isSuccess = true;

			} catch (Exception e) {
				isSuccess = false;
				message = "Unable to load data, please try again";
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (isSuccess) {
				serverData.clear();
				serverData.addAll(newData);
				// Must follow the copy so that the ListView re-reads getCount and redraws with the
				// new rows.
				adapter.notifyDataSetChanged();
				if (!message.equals(""))
					Toast.makeText(getActivity(), message, Toast.LENGTH_LONG)
							.show();
			} else {
				// On failure, the previous rows stay on screen and the error text is shown in an
				// alert.
				if (!message.equals(""))
					MyAlertDialog.simpleMessageAlert(getActivity(), "Error",
							message);
			}

			// Runs on both outcomes, so the spinner never outlives its task's result.
			if (null != dialog && dialog.isShowing())
				dialog.dismiss();
		}
	}
}
