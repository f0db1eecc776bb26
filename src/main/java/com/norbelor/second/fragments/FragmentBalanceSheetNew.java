/*
 * Shows a balance sheet for one chosen date. A date field drives a background POST, and the JSON
 * reply becomes a flat list of labelled rows drawn by a ListView. Three things start a
 * BalanceService task: creating the view, calling updateStore, or changing the date text. Each
 * task shows a progress dialog, sends the session token and the date, then rebuilds serverData on
 * the UI thread and refreshes the adapter. serverData is one list shared by the task and
 * DetailAdapter, and each row holds a label, a row type code and a formatted amount. Rows form an
 * assets section, then a liabilities section with account type 14 placed last, then a closing
 * difference line.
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

public class FragmentBalanceSheetNew extends Fragment {
	/**
	 * Static, so all instances share it; each onCreateView replaces it with one for the current
	 * activity, and getView reads it.
	 */
	private static TypefaceFormatter formatter;
	private DataSingleton dataSingleton;
	private ListView list;
	private TextView sDateTV;
	private ProgressDialog progDialog;
	private DetailAdapter adapter;
	/**
	 * The adapter keeps this same list object, so edits made by parseData show after
	 * notifyDataSetChanged without a new adapter.
	 */
	private ArrayList<ArrayList<String>> serverData;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.activity_p_and_l_new, null, false);
		dataSingleton = DataSingleton.getSessionData(getActivity());
		formatter = new TypefaceFormatter(getActivity());
		sDateTV = (TextView) v.findViewById(R.id.fromDateText);
		v.findViewById(R.id.optionalheaders).setVisibility(View.GONE);
		serverData = new ArrayList<ArrayList<String>>();
		adapter = new DetailAdapter(serverData);
		list = (ListView) v.findViewById(R.id.list);
		list.setAdapter(adapter);

		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy",
				Locale.getDefault());
		// The text is set before the TextWatcher is attached, so this first value does not start a
		// fetch; the explicit fetch below does.
		sDateTV.setText(sdf.format(cal.getTime()));
		sDateTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				DateDialog.createDatePicker(sDateTV, getActivity(),
						"MM-dd-yyyy");
			}
		});

		// Any change to the date text starts a new fetch for the new date.
		sDateTV.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Unlike the initial load, this path starts a task without checking connectivity.
				new BalanceService().execute();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		if (ConnectionDetector.isConnectedToInternet(getActivity())) {
			new BalanceService().execute();
		} else {
			MyAlertDialog
					.simpleMessageAlert(
							getActivity(),
							"Error",
							"Unable to connect, please check your internet connectivity");
		}
		return v;
	}

	/**
	 * Re-fetches the balance sheet for the date currently shown, with the same connectivity check
	 * as the initial load.
	 */
	public void updateStore() {

		if (ConnectionDetector.isConnectedToInternet(getActivity())) {
			new BalanceService().execute();
		} else {
			MyAlertDialog
					.simpleMessageAlert(
							getActivity(),
							"Error",
							"Unable to connect, please check your internet connectivity");
		}
	}

	/**
	 * One fetch cycle. onPreExecute shows a dialog and captures the date, doInBackground posts it,
	 * and onPostExecute parses the reply into serverData, redraws, reports any error and closes
	 * the dialog.
	 */
	class BalanceService extends AsyncTask<String, Integer, String> {
		/**
		 * Both are set by parseData and read in onPostExecute; message stays empty when parsing
		 * succeeds.
		 */
		boolean isSuccess = false;
		String message = "";
		private String sDate;
		private String eDate;
		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// When fetches overlap, the earlier dialog is closed so only the newest one shows.
			// Each task dismisses only its own dialog.
			if (progDialog != null && progDialog.isShowing()) {
				progDialog.dismiss();
			}
			progDialog = new ProgressDialog(getActivity());
			progDialog.setTitle("Loading");
			progDialog.setMessage("Please wait...");
			progDialog.setIndeterminateDrawable(getResources().getDrawable(
					R.drawable.my_progress_indeterminate));
			progDialog.show();
			dialog = progDialog;
			// The date is read here on the UI thread, so doInBackground, which runs on a worker
			// thread, never touches the view.
			sDate = sDateTV.getText().toString();
		}

		@Override
		protected String doInBackground(String... serverLink) {
			LinkedList<NameValuePair> postParam = new LinkedList<NameValuePair>();
			postParam
					.add(new BasicNameValuePair("SToken", dataSingleton
							.getSToken()));
			postParam.add(new BasicNameValuePair("SDate", sDate));
			// The reply string is handed unchanged to onPostExecute.
			return new ServerResponse().callPostResponse(
					"/Store/GetCOABalanceSheet", postParam);
		}

		// Parsing runs on the UI thread because it edits the list the adapter shows.
		private void parseData(String data) {
			try {
				isSuccess = false;
				// Any reply that does not parse as a JSON array goes straight to the catch below.
				JSONArray jsonArray = new JSONArray(data);
				// The list is cleared before the new response is parsed. If parsing fails later,
				// the list is cleared again.
				serverData.removeAll(serverData);
				double totalAssets, totalLiabilities;
				double subTotal;
				// Assets
				JSONArray assetsArray = filterData(jsonArray, "SourceTypeID", 1);
				subTotal = 0;
				// Section title row, type code 4, with no amount.
				serverData.add(new ArrayList<String>(Arrays.asList("ASSETS", "4", "")));
				// createData appends the assets heading and account rows after the title and
				// returns their sum, so the zero set just above is overwritten.
				subTotal = createData(assetsArray);
				totalAssets = subTotal;
				serverData.add(new ArrayList<String>(Arrays.asList("Total Assets", 
						"2", formatNum( String.valueOf(subTotal) ) ) ) );
				// Liabilities
				JSONArray liabilitiesArray = filterData(jsonArray, "SourceTypeID", 2);
				serverData.add(new ArrayList<String>(Arrays.asList("LIABILITIES", "4", "")));
				// Reset so the liabilities total starts at zero and adds up the two createData
				// results below.
				subTotal = 0;

				// all account types other than 14 first
				JSONArray curLongLiabilitiesArray = filterDataNotEqual(liabilitiesArray, "AccountTypeID", 14);
				// Objects with no AccountTypeID are included here, because optInt gives 0 for them
				// and 0 is not 14.
				subTotal += createData(curLongLiabilitiesArray);
				// then account type 14
				JSONArray equityArray = filterData(liabilitiesArray, "AccountTypeID", 14);
				subTotal += createData(equityArray);

				totalLiabilities = subTotal;
				serverData.add(new ArrayList<String>(Arrays.asList("Total Liabilities", 
						"2", formatNum( String.valueOf(subTotal) ) ) ) );

				// For example, assets summing to 500 and liabilities to 300 give 200, shown as
				// "$200.00" in an English locale.
				serverData.add(new ArrayList<String>(Arrays.asList("Total Assets - Total Liabilities", 
						"2", formatNum( String.valueOf(totalAssets-totalLiabilities) ) ) ) );

				// Reached only if every step above ran without throwing.
				isSuccess = true;
			} catch (Exception ex) {
				isSuccess = false;
				serverData.clear();
				message = "Unable to load the balance sheet, please try again";
				ex.printStackTrace();
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Parsing must finish before the adapter is notified, since it rewrites the list the
			// adapter reads.
			parseData(result);
			// Rows were just written to the shared list, and this makes the ListView redraw them.
			adapter.notifyDataSetChanged();
			if (isSuccess) {
				if (!message.equals("")) {
					Toast.makeText(getActivity(), message, Toast.LENGTH_LONG)
							.show();
				}
			} else {
				// On failure, message was set by the catch in parseData, so this alert shows.
				if (!message.equals(""))
					MyAlertDialog.simpleMessageAlert(getActivity(), "Error",
							message);
			}
			// If a newer task already started, onPreExecute dismissed this dialog, isShowing is
			// false and nothing more happens.
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		}
	};

	/**
	 * Creates source data for listView
	 * 
	 * @param jsonArray
	 * @return sub total value
	 */
	private double createData( JSONArray jsonArray ){
		// Adds an account type heading and a sub type heading (both code 3) before each group of
		// account rows (code 1), and returns the sum of the raw amounts of every account row
		// added.
		double returnValue = 0;
		try{
			Gson gson = new Gson();
			Type listType = new TypeToken<List<Financial>>(){}.getType();
			// Rows are grouped by account type, then by sub type, in first-seen order, and sorted
			// by account name within each sub type. An exception is passed on to the caller.
			for(Map.Entry<String, List<Financial>> entry : groupAccoungByValue(gson.<List<Financial>>fromJson(jsonArray.toString(), listType)).entrySet()){
				serverData.add(new ArrayList<String>(Arrays.asList(entry.getKey(), 
						"3", ""))); 	
				for(Map.Entry<String, List<Financial>> entry1 : groupAccoungSubByValue(entry.getValue()).entrySet()){
					serverData.add(new ArrayList<String>(Arrays.asList(entry1.getKey(), 
							"3", "")));
					// The sub type group goes to JSON with Gson, is sorted by ChartAccountName
					// ignoring case, then comes back as Financial objects in that order.
					for(Financial data : gson.<List<Financial>>fromJson(sortJsonArray(new JSONArray(gson.toJson(entry1.getValue())), "ChartAccountName", "string").toString(), listType)){
						serverData.add(new ArrayList<String>(Arrays.asList(data.getChartAccountName(), "1", formatNum( String.valueOf(data.getAmount()) )))); 
						// The sum uses the numeric amounts, not the formatted strings just added
						// to the row.
						returnValue = returnValue+data.getAmount();
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			// Wrapped so parseData's catch handles it and clears the partly built list.
			throw new RuntimeException(e);
		}
		return returnValue;
	}

	/**
	 * Expects every element to be a JSON object. optInt gives 0 for a missing or non-numeric key,
	 * so such objects match only a filter of 0.
	 */
	private JSONArray filterData(JSONArray array, String key, int filter) {
		JSONArray filteredArray = new JSONArray();
		for (int i = 0; i < array.length(); i++) {
			JSONObject object = array.optJSONObject(i);
			if (object.optInt(key) == filter) {
				filteredArray.put(object);
			}
		}
		return filteredArray;
	}

	private JSONArray filterDataNotEqual(JSONArray array, String key, int filter) {
		JSONArray filteredArray = new JSONArray();
		for (int i = 0; i < array.length(); i++) {
			JSONObject object = array.optJSONObject(i);
			if (object.optInt(key) != filter) {
				filteredArray.put(object);
			}
		}
		return filteredArray;
	}

	/**
	 * Matches the key's string value ignoring case.
	 */
	private JSONArray filterData(JSONArray array, String key, String filter) {
		JSONArray filteredArray = new JSONArray();
		for (int i = 0; i < array.length(); i++) {
			JSONObject object = array.optJSONObject(i);
			if (object.optString(key).equalsIgnoreCase(filter)) {
				filteredArray.put(object);
			}
		}
		return filteredArray;
	}

	/**
	 * With valType "string" it sorts ascending by the key's text ignoring case; any other valType
	 * sorts ascending by the key's integer value.
	 */
	private JSONArray sortJsonArray(JSONArray jsonArray, final String key, final String valType ) {
		JSONArray sortedJsonArray = new JSONArray();
		List<JSONObject> jsonValues = new ArrayList<JSONObject>();
		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				jsonValues.add(jsonArray.getJSONObject(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// If a key cannot be read, the error is logged and that pair compares as empty strings or
		// zeros.
		Collections.sort(jsonValues, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				String strA = new String();
				String strB = new String();
				int intA = 0;
				int intB = 0;
				try {
					if (valType.equalsIgnoreCase("string")) {
						strA = a.getString(key);
						strB = b.getString(key);
					} else {
						intA = a.getInt(key);
						intB = b.getInt(key);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if ( valType.equalsIgnoreCase("string") ) {
					return strA.compareToIgnoreCase(strB);   
				} else {
					return intA-intB;   
				}
			}
		});
		// The sorted objects are copied into a new array, and the input array is left in its
		// original order.
		for (int i = 0; i < jsonArray.length(); i++) {
			sortedJsonArray.put(jsonValues.get(i));
		}
		return sortedJsonArray;
	}

	/**
	 * Groups by account type name; LinkedHashMap keeps keys in first-seen order, so types A, B, A
	 * give A with the first and third items, then B with the second.
	 */
	private LinkedHashMap<String, List<Financial>> groupAccoungByValue( List<Financial> list ){
		LinkedHashMap<String, List<Financial>> returnedList = new LinkedHashMap<String, List<Financial>>();
		for(Financial data : list ){
			String key = data.getAccountTypeName();
			if(returnedList.containsKey(key)){
				returnedList.get(key).add(data);
			}else{
				List<Financial> innerList = new ArrayList<Financial>();
				innerList.add(data);
				returnedList.put(key, innerList);
			}
		}
		return returnedList;
	}

	/**
	 * Same grouping as above, keyed by sub type name.
	 */
	private LinkedHashMap<String, List<Financial>> groupAccoungSubByValue( List<Financial> list ){
		LinkedHashMap<String, List<Financial>> returnedList = new LinkedHashMap<String, List<Financial>>();
		for(Financial data : list ){
			String key = data.getAccountSubTypeName();
			if(returnedList.containsKey(key)){
				returnedList.get(key).add(data);
			}else{
				List<Financial> innerList = new ArrayList<Financial>();
				innerList.add(data);
				returnedList.put(key, innerList);
			}
		}
		return returnedList;
	}

	/**
	 * 1234.5 becomes "$1,234.50" in an English locale; the grouping and decimal marks follow the
	 * default locale.
	 */
	private String formatNum(String amount) {
		String result = amount;
		try {
			double amountInDouble = Double.parseDouble(result);
			result = String.format(Locale.getDefault(), "%,.2f", amountInDouble);
		} catch (Exception e) {
		}
		// The dollar sign is added even when parsing fails, so "abc" comes out as "$abc".
		return "$" + result;
	}

	/**
	 * Draws serverData rows by their type code, and the row count follows the shared list's size.
	 */
	class DetailAdapter extends BaseAdapter {
		ArrayList<ArrayList<String>> adaServerData;

		public DetailAdapter(ArrayList<ArrayList<String>> data) {
			adaServerData = data;
		}

		@Override
		public int getCount() {
			return adaServerData.size();
		}

		@Override
		public ArrayList<String> getItem(int pos) {
			return adaServerData.get(pos);
		}
		

		@Override
		public long getItemId(int pos) {
			// Every row reports id 0.
			return 0;
		}

		/**
		 * To get the list item
		 */
		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {

			final ArrayList<String> item = getItem(pos);
			LayoutInflater mLayoutInflater = getActivity()
					.getLayoutInflater();
			ViewHolder holder = null;
			// Recycled views keep their ViewHolder in the tag, so the view lookups run only when a
			// row view is first inflated.
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(
						R.layout.custom_pandl_row, null);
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

			// Codes: 1 is a plain account line on white, 2 is a bold total on gray, 3 is a group
			// heading and 4 is a section title. Each case sets the visibility of all three parts,
			// because a recycled view may still show another row type's layout.
			switch (Integer.parseInt(item.get(1))) {
			case 1:
				holder.simpleRow.setBackgroundColor(getResources().getColor(R.color.white));
				holder.simpleRow.setVisibility(View.VISIBLE);
				holder.subTitleTV.setVisibility(View.GONE);
				holder.titleTV.setVisibility(View.GONE);
				holder.nameTV.setText(item.get(0));
				holder.costTV.setText(item.get(2));
				formatter.setTypeface(holder.nameTV);
				formatter.setTypeface(holder.costTV);
				break;
			case 2:
				holder.simpleRow.setBackgroundColor(getResources().getColor(R.color.gray_shade_11));
				holder.simpleRow.setVisibility(View.VISIBLE);
				holder.subTitleTV.setVisibility(View.GONE);
				holder.titleTV.setVisibility(View.GONE);
				// The label and amount are wrapped in bold tags and rendered through
				// Html.fromHtml.
				holder.nameTV.setText(Html.fromHtml("<b>" + item.get(0) + "</b>"));
				holder.costTV.setText(Html.fromHtml("<b>" + item.get(2) + "</b>"));
				formatter.setTypeface(holder.nameTV);
				formatter.setTypeface(holder.costTV);
				break;
			case 3:
				holder.subTitleTV.setVisibility(View.VISIBLE);
				holder.simpleRow.setVisibility(View.GONE);
				holder.titleTV.setVisibility(View.GONE);
				holder.subTitleTV.setText(item.get(0));
				formatter.setTypeface(holder.subTitleTV);
				break;
			case 4:
				holder.titleTV.setVisibility(View.VISIBLE);
				holder.subTitleTV.setVisibility(View.GONE);
				holder.simpleRow.setVisibility(View.GONE);
				holder.titleTV.setText(item.get(0));
				formatter.setTypeface(holder.titleTV);
				break;
			}
			return convertView;
		}
	}

	/**
	 * Holds the looked-up child views of one row so getView can reuse them through the view's tag.
	 */
	static class ViewHolder {
		TextView subTitleTV;
		TextView nameTV;
		TextView costTV;
		TableRow simpleRow;
		TextView titleTV;
	}
}
