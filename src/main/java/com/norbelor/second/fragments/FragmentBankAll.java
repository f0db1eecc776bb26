/*
 * Shows one bank's register entries for a date range in a three-column list, with the end balance
 * above it. The initial view creation, every change to either date text and every non-empty
 * spinner selection each start a new BankRegisterService task. While bankAccList is empty, a task
 * first fetches the banks, uses the first bank's ID and fills the spinner; later tasks use the ID
 * at the spinner's selected position. The static isAll flag picks between the full register and
 * the reconciled entries. Parsed rows are staged in the task and copied into serverData, the list
 * DetailAdapter reads, on the UI thread.
 */
package com.norbelor.second.fragments;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Spinner;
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
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentBankAll extends Fragment {
	private DetailAdapter adapter;
	private TextView sDateTV, eDateTV, updateTV;
	private LayoutInflater inflater;
	/**
	 * Rows shown by the list, each holding date, type/payee text and a formatted amount; the
	 * adapter keeps this same list object, so it is refilled in place rather than reassigned.
	 */
	private ArrayList<ArrayList<String>> serverData;
	/**
	 * One map per bank with "ID" and "Name" keys, in server order, so an index here matches the
	 * same index in bankName and in the spinner.
	 */
	private ArrayList<LinkedHashMap<String, String>> bankAccList;
	ArrayList<String> bankName;
	ArrayAdapter<String> bankAdapter;
	private Spinner bankSpinner;
	private DataSingleton dataSingleton;
	private ProgressDialog progDialog;
	private ListView list;
	/**
	 * Read by each task's background step to choose the endpoint: true asks for the full register,
	 * false for reconciled entries; being static, it is shared by every instance.
	 */
	public static boolean isAll;
	private static TypefaceFormatter formatter;
	public static FragmentBankAll fragAll;

	public FragmentBankAll() {
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_bank, null);
		this.inflater = inflater;
		fragAll = this;
		dataSingleton = DataSingleton.getSessionData(getActivity());
		formatter = new TypefaceFormatter(getActivity());
		serverData = new ArrayList<ArrayList<String>>();
		bankAccList = new ArrayList<LinkedHashMap<String, String>>();
		bankName = new ArrayList<String>();

		((TextView) rootView.findViewById(R.id.column_one)).setText("Date");
		((TextView) rootView.findViewById(R.id.column_two))
				.setText("Type/Payee");
		((TextView) rootView.findViewById(R.id.column_three))
				.setText("Amount");

		sDateTV = (TextView) rootView.findViewById(R.id.fromDateText);
		eDateTV = (TextView) rootView.findViewById(R.id.toDateText);
		updateTV = (TextView) rootView.findViewById(R.id.updateTV);
		bankSpinner = (Spinner) rootView.findViewById(R.id.bankSpinner);

		adapter = new DetailAdapter(serverData);
		list = (ListView) rootView.findViewById(R.id.list);
		list.setAdapter(adapter);

		// Default range: first day of the current month until today
		Calendar cal = Calendar.getInstance();
		// Both date pickers use this same pattern, so the texts set here and by the pickers are
		// what the tasks send as Sdate and Edate.
		final SimpleDateFormat sdf = new SimpleDateFormat("MMM dd yyyy",
				Locale.getDefault());
		Calendar sCal = Calendar.getInstance();
		// Setting DATE to 1 moves today's calendar to the first of the current month, keeping
		// month and year.
		sCal.set(Calendar.DATE, 1);
		sDateTV.setText(sdf.format(sCal.getTime()));
		eDateTV.setText(sdf.format(cal.getTime()));

		sDateTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DateDialog.createDatePicker(sDateTV, getActivity(),
						"MMM dd yyyy");
			}
		});

		eDateTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DateDialog.createDatePicker(eDateTV, getActivity(),
						"MMM dd yyyy");
			}
		});

		// The watchers are added after the default texts are set, so those texts start no load;
		// the explicit execute at the end of this method does.
		sDateTV.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int st, int b, int c) {
				// Each change starts a fresh task; earlier tasks are not cancelled, so several can
				// run at once.
				new BankRegisterService().execute();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int st, int c, int a) {
			}

			@Override
			public void afterTextChanged(Editable e) {
			}
		});

		eDateTV.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int st, int b, int c) {
				new BankRegisterService().execute();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int st, int c, int a) {
			}

			@Override
			public void afterTextChanged(Editable e) {
			}
		});

		bankSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long l) {
				// A selected bank with an empty name starts no load.
				if (!bankSpinner.getSelectedItem().toString().equals("")) {
					if (ConnectionDetector
							.isConnectedToInternet(getActivity()))
						new BankRegisterService().execute();
					else
						MyAlertDialog
								.simpleMessageAlert(
										getActivity(),
										"Error",
										"Unable to connect, please check you internet connectivity");
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		// Initial load; with bankAccList still empty, this run fetches the bank list before the
		// register.
		new BankRegisterService().execute();
		return rootView;
	}

	/**
	 * Parses num as a double and formats it with grouping and two decimals in the default locale,
	 * e.g. "1234.5" becomes "1,234.50" in an English locale; any parse failure, including null or
	 * empty input, gives "0.00".
	 */
	private String formatNum(String num) {
		String nFormatted = "0.00";
		try {
			Double d = Double.parseDouble(num);
			nFormatted = String.format("%,.2f", d);
		} catch (Exception e) {
		}
		return nFormatted;
	}

	/**
	 * Reads the list it was given live, so new rows show after notifyDataSetChanged without a new
	 * adapter.
	 */
	public class DetailAdapter extends BaseAdapter {
		ArrayList<ArrayList<String>> data;

		public DetailAdapter(ArrayList<ArrayList<String>> data) {
			this.data = data;
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public ArrayList<String> getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			ArrayList<String> data = getItem(position);
			// Only fresh rows are inflated and looked up; recycled rows reuse the holder stored in
			// their tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.custom_bank_row, null);
				holder = new ViewHolder();

				holder.dateTV = (TextView) convertView
						.findViewById(R.id.column_one);
				holder.typeTV = (TextView) convertView
						.findViewById(R.id.column_two);
				holder.amountTV = (TextView) convertView
						.findViewById(R.id.column_three);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Indexes 0 to 2 must exist; each row the task builds has exactly these three entries.
			holder.dateTV.setText(data.get(0));
			holder.typeTV.setText(data.get(1));
			holder.amountTV.setText(data.get(2));

			formatter.setTypeface(holder.dateTV);
			formatter.setTypeface(holder.typeTV);
			formatter.setTypeface(holder.amountTV);

			return convertView;
		}
	}

	static class ViewHolder {
		TextView dateTV, typeTV, amountTV;
	}

	/**
	 * onPreExecute reads view state on the UI thread, doInBackground makes the network calls and
	 * parses, and onPostExecute publishes the rows; the result is always null, and the outcome is
	 * carried in isSuccess and message.
	 */
	public class BankRegisterService extends AsyncTask<String, Integer, String> {
		ProgressDialog dialog;
		String message = "";
		boolean isSuccess = false;
		String sDate, eDate;
		int bankSpPosition;
		ArrayList<ArrayList<String>> rows = new ArrayList<ArrayList<String>>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// progDialog holds only the newest dialog: a newer task dismisses the older one's
			// dialog, and each task keeps its own in dialog to dismiss later.
			if (progDialog != null && progDialog.isShowing())
				progDialog.dismiss();

			progDialog = new ProgressDialog(getActivity());
			progDialog.setTitle("Loading");
			progDialog.setMessage("Please wait...");
			progDialog
					.setIndeterminateDrawable(getResources().getDrawable(
							R.drawable.my_progress_indeterminate));
			progDialog.show();
			dialog = progDialog;
			// Dates and spinner position are copied here on the UI thread, so the background step
			// reads no views.
			eDate = eDateTV.getText().toString();
			sDate = sDateTV.getText().toString();
			bankSpPosition = bankSpinner.getSelectedItemPosition();
		}

		@Override
		protected String doInBackground(String... params) {
			String bankAccRes;
			String bankIdStr = "";
			JSONArray array;
			LinkedList<NameValuePair> paraPost = new LinkedList<NameValuePair>();
			ServerResponse serverresponse = new ServerResponse();

			// Load the bank list once; later runs use the selected bank
			if (bankAccList.size() < 1) {
				LinkedList<NameValuePair> bankPost = new LinkedList<NameValuePair>();
				bankPost.add(new BasicNameValuePair("SToken", dataSingleton
						.getSToken()));

				bankAccRes = serverresponse.callPostResponse("/store/GetBanks",
						bankPost);
				try {
					isSuccess = false;
					// Both lists are emptied before refilling so bank indexes stay aligned with
					// spinner positions.
					bankAccList.removeAll(bankAccList);
					bankName.removeAll(bankName);
					array = new JSONArray(bankAccRes);
					for (int i = 0; i < array.length(); i++) {
						LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
						JSONObject obj = array.getJSONObject(i);
						map.put("ID", obj.optString("ID"));
						map.put("Name", obj.optString("Name"));
						bankAccList.add(map);
						bankName.add(obj.optString("Name"));
						// Only the first bank's ID is kept, so the first run loads that bank's
						// register.
						if (bankIdStr.equals("")) {
							bankIdStr = obj.optString("ID");
						}
					}
					isSuccess = true;
					bankAdapter = new ArrayAdapter<String>(getActivity(),
							android.R.layout.simple_spinner_item, bankName);
					bankAdapter
							.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					// Views may only be changed on the UI thread, so the adapter is set through
					// post; installing it may select an item, which then goes through the
					// selection listener.
					bankSpinner.post(new Runnable() {
						@Override
						public void run() {
							bankSpinner.setAdapter(bankAdapter);

						}
					});

				} catch (Exception e) {
					// With the bank list left empty, the next run tries to fetch it again; the
					// register request is skipped here.
					bankAccList.clear();
					isSuccess = false;
					message = "Unable to load bank list";
					e.printStackTrace();
					return null;
				}
			} else
				bankIdStr = bankAccList.get(bankSpPosition).get("ID");

			paraPost.add(new BasicNameValuePair("SToken", dataSingleton
					.getSToken()));
			paraPost.add(new BasicNameValuePair("Edate", eDate));
			paraPost.add(new BasicNameValuePair("Sdate", sDate));
			paraPost.add(new BasicNameValuePair("BankID", bankIdStr));

			String response = "";
			// isAll is read at request time, so changing it affects only tasks that reach this
			// point later.
			if (isAll)
				response = serverresponse.callPostResponse(
						"/store/GetBankRegisterAll", paraPost);
			else
				response = serverresponse.callPostResponse(
						"/store/GetBankReconciled", paraPost);
			try {
				isSuccess = false;
				JSONObject obj = new JSONObject(response);
				// Rows are collected here and copied into serverData on the UI thread, because the
				// adapter keeps a reference to that same list.
				rows.clear();
				// Kept final for the posted runnable; a missing key gives an empty string, which
				// formatNum shows as 0.00.
				final String end_bal = obj.optString("Bank_All_End_Balance");
				// getJSONArray throws when the key is absent, which sends control to the failure
				// branch with serverData untouched.
				array = obj.getJSONArray("BankRegisterAllEntry");
				for (int i = 0; i < array.length(); i++) {
					obj = array.getJSONObject(i);
					rows.add(new ArrayList<String>(Arrays.asList(
							obj.optString("DateDisp"),
							obj.optString("TransTypeFullDesc"),
							formatNum(obj.optString("Amount")))));
				}
				updateTV.post(new Runnable() {
					@Override
					public void run() {
						updateTV.setText("End Balance $" + formatNum(end_bal));
					}
				});
				isSuccess = true;


			} catch (Exception e) {
				isSuccess = false;
				message = "Unable to load bank register";
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// If the fragment lost its activity while the task ran, the method returns before
			// touching any view.
			if (getActivity() == null || getActivity().isFinishing())
				return;
			if (isSuccess) {
				// Cleared and refilled in place, because the adapter holds this same list.
				serverData.clear();
				serverData.addAll(rows);
				adapter.notifyDataSetChanged();
				if (!message.equals(""))
					Toast.makeText(getActivity(), message, Toast.LENGTH_LONG)
							.show();
			} else {
				// Each catch branch sets message, so failures show it in an alert.
				if (!message.equals(""))
					MyAlertDialog.simpleMessageAlert(getActivity(), "Error",
							message);
			}
			if (dialog != null && dialog.isShowing())
				dialog.dismiss();
		}
	}
}
