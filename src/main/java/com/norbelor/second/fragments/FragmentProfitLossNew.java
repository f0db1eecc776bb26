/*
 * Loads and shows a profit-and-loss report for a date range picked on screen. onCreateView sets
 * the default range from the first of the current month to today, wires date pickers whose text
 * changes start a reload, and starts the first load. ProfitLossService reads the dates on the UI
 * thread, posts them with the session token, and builds a flat list of rows in serverData in the
 * background through filterData, createData, the grouping helpers and sortJsonArray. On success
 * the rows are copied into the adapter's own list on the UI thread. Each row is a three-string
 * list of label, row type code and formatted amount, and DetailAdapter picks the row's look from
 * the code.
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

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norbelor.second.R;
import com.norbelor.second.model.Financial;
import com.norbelor.second.utils.ConnectionDetector;
import com.norbelor.second.utils.DataSingleton;
import com.norbelor.second.utils.DateDialog;
import com.norbelor.second.utils.MyAlertDialog;
import com.norbelor.second.utils.ServerResponse;
import com.norbelor.second.utils.TypefaceFormatter;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentProfitLossNew extends Fragment {

	private TextView sDateTV;
	private TextView eDateTV;
	/**
	 * Holds a list separate from serverData, so half-built rows from a running load never reach
	 * the ListView.
	 */
	private DetailAdapter adapter;
	/**
	 * Reloads build rows here off the UI thread; the adapter keeps its own list, which is
	 * refreshed from this one on the UI thread after a successful load.
	 */
	private ArrayList<ArrayList<String>> serverData;
	/**
	 * Session data; its token is sent with every report request.
	 */
	private DataSingleton dataSingleton;
	/**
	 * Shared by all load tasks: a new task dismisses the dialog of any earlier one before showing
	 * its own.
	 */
	private ProgressDialog progDialog;
	/**
	 * Static and replaced on every onCreateView; the adapter uses it to style each row's text
	 * views.
	 */
	private static TypefaceFormatter formatter;
	private ListView list;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.activity_p_and_l, null,
				false);
		dataSingleton = DataSingleton.getSessionData(getActivity());
		formatter = new TypefaceFormatter(getActivity());

		 sDateTV = (TextView) view.findViewById(R.id.fromDateText);
		 eDateTV = (TextView) view.findViewById(R.id.toDateText);
		 serverData = new ArrayList<>();
		 // Hides the optional header block of the shared report layout.
		 view.findViewById(R.id.optionalheaders).setVisibility(View.GONE);
		 adapter = new DetailAdapter(new ArrayList<ArrayList<String>>());
		 list = (ListView) view.findViewById(R.id.list);
		 list.setAdapter(adapter);
		Calendar endDate = Calendar.getInstance();

		// The same pattern is given to the date pickers and the field text is sent unchanged as
		// SDate and EDate, so the server receives dates in this form.
		SimpleDateFormat format = new SimpleDateFormat("MMM dd yyyy", Locale.getDefault());

		// Set to day 1 of the current month, so the default range is month-to-date.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		
		sDateTV.setText(format.format(calendar.getTime()));
		eDateTV.setText(format.format(endDate.getTime()));

		sDateTV.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				DateDialog.createDatePicker(sDateTV, getActivity(), "MMM dd yyyy");
			}
		});
		
		eDateTV.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				DateDialog.createDatePicker(eDateTV, getActivity(), "MMM dd yyyy");
			}
		});

		// The watchers are attached after the default text is set, so the defaults start no load;
		// the call near the end of this method does the first one. This watcher starts a load
		// without the connectivity check the end-date watcher makes.
		sDateTV.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				// Each text change starts a new task, so every date picked gives one reload with
				// both current dates.
				new ProfitLossService().execute();
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {

			}

			@Override
			public void afterTextChanged(Editable arg0) {

			}
		});

		eDateTV.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				if (ConnectionDetector.
						isConnectedToInternet(getActivity())) {
					new ProfitLossService().execute();
				} else {
					MyAlertDialog.simpleMessageAlert(getActivity(),
							"Error", "Unable to connect, please check your internet connectivity");
				}
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {

			}

			@Override
			public void afterTextChanged(Editable arg0) {

			}
		});

		if (ConnectionDetector.
				isConnectedToInternet(getActivity())) {
			new ProfitLossService().execute();
		} else {
			MyAlertDialog.simpleMessageAlert(getActivity(),
					"Error", "Unable to connect, please check your internet connectivity");
		}
		return view;
	}
	/**
	 * Reloads the report for the dates now on screen, or shows an error when there is no
	 * connection.
	 */
	public void updateStore() {
		if (ConnectionDetector.isConnectedToInternet(getActivity())) {
			new ProfitLossService().execute();
		} else {
			MyAlertDialog.simpleMessageAlert(getActivity(), "Error", "Unable to connect, please check your internet connectivity");
		}
	}
	
	/**
	 * Adds the rows for one account type and returns the sum of its amounts.
	 * The shown total also includes the inventory change for cost of goods.
	 */
	private double createData(JSONArray jsonArray, JSONObject json, Integer type) {
		// Reset to the list's first element before the total row is built; the exception path
		// rethrows, so the total row always uses that element's type name.
		Financial financial = new Financial();
		double grandTotal = 0.0;
		double inventory = 0.0;
		try {
			Gson gson = new Gson();
			Type dataType = new TypeToken<List<Financial>>() {}.getType();
			List<Financial> financialList = gson.fromJson(jsonArray.toString(), dataType);
			// Groups by account type name, keeping the order in which names first appear.
			LinkedHashMap<String, List<Financial>> newMap = groupAccoungByValue(financialList);
			// An exception here, as on an empty list, is passed on to the caller.
			financial = financialList.get(0);
			for(Map.Entry<String, List<Financial>> entry: newMap.entrySet()) {
				// Code 3 makes a subtitle row with no amount.
				serverData.add(new ArrayList<String>(
						Arrays.asList(entry.getKey(), "3", "")));
				
				List<Financial> List1 = entry.getValue();
				//set Inventory
				if(List1.get(0).getAccountTypeID() == 5) {
					double endInventory = json.optDouble("EndInventory");
					double begInventory = json.optDouble("BegInventory");
					inventory = begInventory - endInventory;
					serverData.add(new ArrayList<String>(
							Arrays.asList("End-Inventory", "1", formatNum(String.valueOf(endInventory)))));
					serverData.add(new ArrayList<String>(
							Arrays.asList("Beg-Inventory", "1", formatNum(String.valueOf(begInventory)))));
				}
				LinkedHashMap<String, List<Financial>> newSubMap = groupAccoungSubByValue(List1);
				for(Map.Entry<String, List<Financial>> entry1: newSubMap.entrySet()) {
					serverData.add(new ArrayList<String>(
							Arrays.asList(entry1.getKey(), "3", "")));
					
					List<Financial> sort2 = entry1.getValue();
					// Round-trips through JSON to reuse sortJsonArray, ordering accounts by
					// ChartAccountName without regard to case.
					JSONArray jArray = new JSONArray(gson.toJson(sort2));
					jArray = sortJsonArray(jArray, "ChartAccountName", "string");
					List<Financial> finalList = gson.fromJson(jArray.toString(), dataType);
					for(Financial financial1: finalList) {
						serverData.add(new ArrayList<String>(
								Arrays.asList(financial1.getChartAccountName(), "1", 
										formatNum(String.valueOf(financial1.getAmount())))));
						
						grandTotal = grandTotal + financial1.getAmount();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Rethrown so the caller's catch marks the whole load as failed.
			throw new RuntimeException(e);
		}
		
		// Type 6 totals use code 5 (the green gross-profit style) instead of the grey code 2.
		// Example for type 5: accounts summing 2000 with inventory 600 show a total of 2600, yet
		// 2000 is returned.
		String label = "2";
		if(type.intValue() == 6) {
			label = "5";
		}
		serverData.add(new ArrayList<String>(
				Arrays.asList("Total "+ financial.getAccountTypeName(), label, 
						formatNum(String.valueOf(inventory + grandTotal)))));
		return grandTotal;
	}
	
	/**
	 * Returns a new array of the objects whose integer key equals value, in input order; optInt
	 * gives 0 for a missing key.
	 */
	private JSONArray filterData(JSONArray jsonArray, String key, int value) {
		JSONArray nestedArray = new JSONArray();
		for(int i = 0; i < jsonArray.length(); i++) {
			JSONObject json1 = jsonArray.optJSONObject(i);
			if (json1.optInt(key) == value) {
				nestedArray.put(json1);
			}
		}
		return nestedArray;
	}
	
	/**
	 * Same filter on a string key, compared without case; optString gives "" for a missing key.
	 */
	private JSONArray filterData(JSONArray jsonArray, String key, String value) {
		JSONArray nestedArray = new JSONArray();
		for(int i = 0; i < jsonArray.length(); i++) {
			JSONObject json1 = jsonArray.optJSONObject(i);
			if (json1.optString(key).equalsIgnoreCase(value)) {
				nestedArray.put(json1);
			}
		}
		return nestedArray;
	}
	
	/**
	 * Copies the objects into a list, sorts it and rebuilds an array; the input array is left as
	 * it was.
	 */
	private JSONArray sortJsonArray(JSONArray jsonArray, String key, String valType) {
		JSONArray sortedJsonArray = new JSONArray();
		List<JSONObject> jsonValues = new ArrayList<JSONObject>();
		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				jsonValues.add(jsonArray.getJSONObject(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		

		Collections.sort(jsonValues, new Comparator<JSONObject>() {
			private String KEY_NAME = key;
			@Override
			public int compare(JSONObject a, JSONObject b) {
				// On a missing key the values stay empty or 0, so such objects sort as empty
				// strings or zero.
				String valA = new String();
				String valB = new String();

				int valInt1 = 0;
				int valInt2 = 0;
				
				try {
					if(valType.equalsIgnoreCase("string")) {
						valA = a.getString(KEY_NAME);
						valB = b.getString(KEY_NAME);
					} else {
						valInt1 = a.getInt(KEY_NAME);
						valInt2 = b.getInt(KEY_NAME);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if(valType.equalsIgnoreCase("string")) {
					return valA.compareToIgnoreCase(valB);
				} else {
					// Numeric mode orders by the difference, e.g. 3 and 7 give -4, so 3 comes
					// first.
					return valInt1 - valInt2;
				}
			}
		});

		for (int i = 0; i < jsonArray.length(); i++) {
			sortedJsonArray.put(jsonValues.get(i));
		}
		return sortedJsonArray;
	}
	
	/**
	 * Types appearing as A, B, A give A with items 1 and 3, then B with item 2; putting an
	 * existing key again keeps its place in the LinkedHashMap.
	 */
	private LinkedHashMap<String, List<Financial>> groupAccoungByValue(List<Financial> financialList) {
		LinkedHashMap<String, List<Financial>> map = new LinkedHashMap<String, List<Financial>>();
		for(Financial financial: financialList) {
			List<Financial> financialList1;
			String typeName = financial.getAccountTypeName();
			if(map.containsKey(typeName)) {
				financialList1 = map.get(typeName);
				financialList1.add(financial);
			} else {
				financialList1 = new ArrayList<Financial>();
				financialList1.add(financial);
			}
			map.put(typeName, financialList1);
		}
		return map;
	}
	
	/**
	 * Same grouping by account subtype name, used inside one account type group.
	 */
	private LinkedHashMap<String, List<Financial>> groupAccoungSubByValue(List<Financial> financialList) {
		LinkedHashMap<String, List<Financial>> map = new LinkedHashMap<String, List<Financial>>();
		for(Financial financial: financialList) {
			List<Financial> financialList1;
			String typeName = financial.getAccountSubTypeName();
			if(map.containsKey(typeName)) {
				financialList1 = map.get(typeName);
				financialList1.add(financial);
			} else {
				financialList1 = new ArrayList<Financial>();
				financialList1.add(financial);
			}
			map.put(typeName, financialList1);
		}
		return map;
	}

	/**
	 * One report load: the dates are read in onPreExecute, rows are built in doInBackground, and
	 * the adapter is updated in onPostExecute.
	 */
	class ProfitLossService extends AsyncTask<String, Integer, String> {
		ProgressDialog dialog;
		String sDate, eDate, message = "";
		boolean isSuccess = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (progDialog != null && progDialog.isShowing()) {
				progDialog.dismiss();
			}
			progDialog = new ProgressDialog(getActivity());
			progDialog.setTitle("Loading");
			progDialog.setMessage("Please wait...");
			progDialog.setIndeterminateDrawable(getResources().getDrawable(
					R.drawable.my_progress_indeterminate));
			progDialog.show();
			// Keeps this task's own dialog, so onPostExecute closes the one it opened even if a
			// later task has replaced progDialog.
			dialog = progDialog;
			
			// Read here on the UI thread; doInBackground uses only these copies.
			sDate = sDateTV.getText().toString();
			eDate = eDateTV.getText().toString();
		}

		@Override
		protected String doInBackground(String... arg0) {
			List<NameValuePair> nameValuePairs = new LinkedList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("SToken", dataSingleton
					.getSToken()));
			nameValuePairs.add(new BasicNameValuePair("SDate", sDate));
			nameValuePairs.add(new BasicNameValuePair("EDate", eDate));

			// Posts SToken, SDate and EDate to the report endpoint and gets the response text.
			String response = new ServerResponse().callPostResponse(
					"/Store/getcoaplreportv2", nameValuePairs);

			try {
				isSuccess = false;
				// A response that is not a JSON object throws and goes to the failure branch.
				JSONObject json = new JSONObject(response);
				// If Data is missing this is null and the first filterData call throws, which also
				// lands in the catch.
				JSONArray jsonArray = json.optJSONArray("Data");
				// This clears the working list before the rows are rebuilt.
				serverData.removeAll(serverData);
				double revenue = 0.0, netIncome = 0.0, grossProfit = 0.0, operatingExpenses = 0.0;
				JSONArray nestedArray;
				// optDouble gives NaN for a missing key, which flows into the gross profit and is
				// shown as text.
				double endInventory = json.optDouble("EndInventory");
				double begInventory = json.optDouble("BegInventory");
						
				// Sections are built in a fixed order: type 2, type 5, gross profit, type 3, the
				// OPERATING EXPENSES title, type 6, net income.
				nestedArray = filterData(jsonArray, "AccountTypeID", 2);
				serverData.add(new ArrayList<String>(
						Arrays.asList("REVENUE", "4", "")));
				if(nestedArray.length() > 0) {
					revenue = createData(nestedArray, json, 2);
				}
				
				nestedArray = filterData(jsonArray, "AccountTypeID", 5);
				double totalRevenue = 0.0;
				if(nestedArray.length() > 0) {
					totalRevenue = createData(nestedArray, json, 5);
				}
				// Revenue 5000, type-5 sum 2000, beginning 1000 and ending 400 give 5000 - (2000 +
				// 600) = 2400.
				grossProfit = revenue - (totalRevenue + (begInventory - endInventory));
				
				serverData.add(new ArrayList<String>(
						Arrays.asList("Gross Profit", "5", 
								formatNum(String.valueOf(grossProfit)))));
	
				nestedArray = filterData(jsonArray, "AccountTypeID", 3);
				if(nestedArray.length() > 0) {
					operatingExpenses = createData(nestedArray, json, 3);
				}
				
				serverData.add(new ArrayList<String>(
						Arrays.asList("OPERATING EXPENSES", "4", "")));
				nestedArray = filterData(jsonArray, "AccountTypeID", 6);
				totalRevenue = 0.0;
				if(nestedArray.length() > 0) {
					totalRevenue = createData(nestedArray, json, 6);
				}
				
				// Continuing the example, a type-3 sum of 300 and a type-6 sum of 900 give 2400 +
				// 300 - 900 = 1800.
				netIncome = grossProfit + operatingExpenses - totalRevenue;
				serverData.add(new ArrayList<String>(
						Arrays.asList("Net Income", "6", 
								formatNum(String.valueOf(netIncome)))));
				
				// Set only after every row has been built, so a partial list is never published.
				isSuccess = true;
			} catch (Exception e) {
				isSuccess = false;
				// Shown in an alert by onPostExecute when the load fails.
				message = "Unable to load the report, please try again";
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (isSuccess) {
				// Copies the rows into the adapter's list on the UI thread, then redraws the
				// ListView.
				adapter.adaServerData.clear();
				adapter.adaServerData.addAll(serverData);
				adapter.notifyDataSetChanged();
				if (!message.equals("")) {
					Toast.makeText(getActivity(), message, Toast.LENGTH_LONG)
							.show();
				}
			} else {
				if (!message.equals("")) {
					MyAlertDialog.simpleMessageAlert(getActivity(), "Error", message);
				}
			}
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		}
	}

	/**
	 * Shows the report rows, choosing the layout for each row from its type code.
	 */
	class DetailAdapter extends BaseAdapter {
		ArrayList<ArrayList<String>> adaServerData;

		public DetailAdapter(ArrayList<ArrayList<String>> serverData) {
			adaServerData = serverData;
		}

		@Override
		public int getCount() {
			return adaServerData.size();
		}

		@Override
		public ArrayList<String> getItem(int arg0) {
			return adaServerData.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			// Every item reports id 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ArrayList<String> data = getItem(position);
			LayoutInflater inflater = getActivity().getLayoutInflater();
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.custom_pandl_row, null);
				holder = new ViewHolder();

				holder.subTitleTV = (TextView) convertView
						.findViewById(R.id.subTitleTV);
				holder.nameTV = (TextView) convertView.findViewById(R.id.nameTV);
				holder.costTV = (TextView) convertView.findViewById(R.id.costTV);
				holder.simpleRow = (TableRow) convertView
						.findViewById(R.id.simpleRow);
				holder.titleTV = (TextView) convertView
						.findViewById(R.id.titleTV);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// row type: 1 = entry, 2/5/6 = totals, 3 = subtitle, 4 = title
			Integer type = Integer.parseInt(data.get(1));
			// Codes 1 to 6 cover every row the load builds; any other code would leave the
			// recycled view unchanged.
			switch(type) {
			case 1:
				holder.simpleRow.setBackgroundColor(getResources().getColor(
						R.color.white));
				holder.simpleRow.setVisibility(View.VISIBLE);
				holder.subTitleTV.setVisibility(View.GONE);
				holder.titleTV.setVisibility(View.GONE);
				
				holder.nameTV.setText(data.get(0));
				holder.costTV.setText(data.get(2));

				formatter.setTypeface(holder.nameTV);
				formatter.setTypeface(holder.costTV);
				break;
			case 5:
			case 6:
			case 2:
				if(type == 2) {
					holder.simpleRow.setBackgroundColor(getResources().getColor(
							R.color.gray_shade_11));
				} else if(type == 5) {
					holder.simpleRow.setBackgroundColor(getResources().getColor(
							R.color.green_shade_1));
				} else if(type == 6) {
					holder.simpleRow.setBackgroundColor(getResources().getColor(
							R.color.green_shade_2));
				}

				holder.simpleRow.setVisibility(View.VISIBLE);
				holder.subTitleTV.setVisibility(View.GONE);
				holder.titleTV.setVisibility(View.GONE);
				
				// Totals are bolded by wrapping label and amount in HTML bold tags.
				holder.nameTV.setText(Html.fromHtml("<b>" + data.get(0) + "</b>"));
				holder.costTV.setText(Html.fromHtml("<b>" + data.get(2) + "</b>"));

				formatter.setTypeface(holder.nameTV);
				formatter.setTypeface(holder.costTV);
				break;
			case 3:
				holder.subTitleTV.setVisibility(View.VISIBLE);
				holder.simpleRow.setVisibility(View.GONE);
				holder.titleTV.setVisibility(View.GONE);
				holder.subTitleTV.setText(data.get(0));
				formatter.setTypeface(holder.subTitleTV);
				break;
			case 4:
				holder.titleTV.setVisibility(View.VISIBLE);
				holder.subTitleTV.setVisibility(View.GONE);
				holder.simpleRow.setVisibility(View.GONE);
				holder.titleTV.setText(data.get(0));
				formatter.setTypeface(holder.titleTV);
				break;
			}
			return convertView;
		}
	}

	/**
	 * Parses the text as a number and formats it with grouping and two decimals in the default
	 * locale, then adds a dollar sign, e.g. "1234.5" gives "$1,234.50" and -600 gives "$-600.00";
	 * unparsable text is kept and still gets the sign.
	 */
	private String formatNum(String str) {
		try {
			double d = Double.parseDouble(str);
			str = String.format("%,.2f", d);
		} catch (Exception e) {
			// not a number: keep the text as it is
		}
		return "$" + str;
	}
	
	/**
	 * Caches a row's views in its tag so getView does not look them up again.
	 */
	static class ViewHolder {
		TextView nameTV;
		TextView subTitleTV;
		TextView titleTV;
		TextView costTV;
		TableRow simpleRow;
	}

}
