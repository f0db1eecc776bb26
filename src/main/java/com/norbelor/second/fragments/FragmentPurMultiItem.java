/*
 * Lets the user list several item UPCs and return-item UPCs, by typing or camera scanning, for one
 * purchase, with a payee, a transaction type and an optional bank and check number, and then opens
 * a review screen. On creation, MultiResponse task "1" loads the payees and the purchase's item
 * summary. Choosing type position 2 shows the bank row and runs task "2" to load banks. The review
 * button joins the UPCs with "~" and stores them and the selected IDs in DataSingleton. A new
 * purchase is first saved by NewPurchaseEntry, which then runs task "3"; an existing one runs task
 * "3" directly, which posts the items and starts PurMultiReviewActivity.
 */
package com.norbelor.second.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dm.zbar.android.scanner.ZBarScannerActivity;
import com.norbelor.second.PurMultiReviewActivity;
import com.norbelor.second.PurchaseOldActivity;
import com.norbelor.second.R;
import com.norbelor.second.utils.ConnectionDetector;
import com.norbelor.second.utils.DataSingleton;
import com.norbelor.second.utils.MyAlertDialog;
import com.norbelor.second.utils.ServerResponse;
import com.norbelor.second.utils.TypefaceFormatter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The host activity must be a PurchaseOldActivity, since the code casts getActivity() to it
 * throughout to read isNewPurchaseItem and mainDetails and to write scanned.
 */
public class FragmentPurMultiItem extends Fragment {

	private EditText upcET,returnUpcET,checkNumET;
	private TextView reviewButton;
	private Spinner payeeSpinner, typeSpinner, bankSpinner;
	private View v;
	private TypefaceFormatter formatter;
	private LinearLayout optionalBank;

	private DataSingleton data;
	private ProgressDialog progDialog;
	/**
	 * Indexed by typeSpinner's selected position, so its order must match the trans_type string
	 * array; for example, position 2 sends "1" here.
	 */
	private String[] typeId = {"19","20","1","2"};
	/**
	 * Used in place of typeId for a store where getSelectedStoreIsNew() is true; only positions 2
	 * and 3 differ, so position 2 sends "22" instead of "1".
	 */
	private String[] typeIdNew = {"19","20","22","1"};

	private ArrayList<LinkedHashMap<String, String>> payeeMapList, bankMapList;
	private ArrayList<String> payeeList, bankList;

	private ArrayAdapter<String> payeeAdapter, bankAdapter;
	/**
	 * The first flag is shared by both UPC watchers and stops a watcher's own edit from being
	 * handled as user input. The other two record which UPC field was used last, so a spinner that
	 * takes focus can send it back there.
	 */
	private boolean isDontHandleTextChanged,isDontAllowSpinnerToHaveFocus1,isDontAllowSpinnerToHaveFocus2;
	/**
	 * Static handle to the latest instance, assigned in onCreateView.
	 */
	public static FragmentPurMultiItem fragMultiItem;
	/**
	 * Static so it still says which field a scan belongs to when onActivityResult or the
	 * permission callback arrives after the scanner activity returns.
	 */
	private static boolean isSecondItem;



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		data = DataSingleton.getSessionData(getActivity());
		// Swaps the ID table before any view is built, so every later lookup by spinner position
		// uses the table for this store.
		if(data.getSelectedStoreIsNew()) typeId=typeIdNew;
		formatter = new TypefaceFormatter(getActivity());
		v = inflater.inflate(R.layout.fragment_purchase_multi, container, false);
		fragMultiItem=this;
		initViews(v);
		return v;
	}

	protected void initViews(View v) {
		upcET = (EditText) v.findViewById(R.id.itemET);
		returnUpcET = (EditText) v.findViewById(R.id.returnItemET);
		checkNumET = (EditText) v.findViewById(R.id.checkNumET);
		reviewButton = (TextView) v.findViewById(R.id.reviewButton);
		payeeSpinner = (Spinner) v.findViewById(R.id.payeeSpinner);
		bankSpinner = (Spinner) v.findViewById(R.id.bankSpinner);
		typeSpinner = (Spinner) v.findViewById(R.id.typeSpinner);
		optionalBank = (LinearLayout) v.findViewById(R.id.optionalBank);

		// The type choices come from a resource array; their positions are what typeId and the
		// position-2 bank check depend on.
		ArrayAdapter adapter = new ArrayAdapter<String>(getActivity() ,R.layout.custom_spinner_item,
				Arrays.asList(getActivity().getResources().getStringArray(R.array.trans_type)));
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		typeSpinner.setAdapter(adapter);
		
		setTextFormat(v);


		typeSpinner.setOnItemSelectedListener(typeSpinnerListener);

		reviewButton.setOnClickListener(reviewOnClick);
		upcET.setOnTouchListener(upcEtTouch);
		returnUpcET.setOnTouchListener(upcEtTouch);
		
		// For an existing purchase the header fields are locked and only UPCs can be added; task
		// "1" later sets the type and payee from mainDetails.
		PurchaseOldActivity activity = ((PurchaseOldActivity)getActivity());
		if(!activity.isNewPurchaseItem)
		{
			payeeSpinner.setEnabled(false);
			typeSpinner.setEnabled(false);
			bankSpinner.setEnabled(false);
			checkNumET.setEnabled(false);
		}

		payeeList = new ArrayList<String>();
		bankList = new ArrayList<String>();
		payeeMapList = new ArrayList<LinkedHashMap<String,String>>();
		bankMapList = new ArrayList<LinkedHashMap<String,String>>();

		// Wires both scan icons; it must run after upcET and returnUpcET are assigned, because the
		// result handlers write into them.
		scanBarcode(v);

		upcET.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
				// A change inserting more than one character, such as a paste or a scanned code,
				// gets a trailing newline so the next code starts on its own line. The flag is set
				// first, so the append's own callback is not treated as a new insertion.
				if (count > 1 && !isDontHandleTextChanged && !s.toString().endsWith("\n")) {
					isDontHandleTextChanged = true;
					upcET.append("\n");
				}
				else if (s.toString().contains("\n\n")) {
					isDontHandleTextChanged = true;
					upcET.setText(s.toString().replace("\n\n", "\n"));
					upcET.setSelection(upcET.getText().length());
				} else
					isDontHandleTextChanged = false;
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// Same rules as the item field; the flag is shared, so a pending edit in one field also
		// affects the other.
		returnUpcET.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
				if (count > 1 && !isDontHandleTextChanged && !s.toString().endsWith("\n")) {
					isDontHandleTextChanged = true;
					returnUpcET.append("\n");
				}
				else if (s.toString().contains("\n\n")) {
					isDontHandleTextChanged = true;
					returnUpcET.setText(s.toString().replace("\n\n", "\n"));
					returnUpcET.setSelection(returnUpcET.getText().length());
				} else
					isDontHandleTextChanged = false;
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		// Records the item field as the one to return to if a spinner steals focus.
		upcET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus)
				{
					isDontAllowSpinnerToHaveFocus1 = true;
					isDontAllowSpinnerToHaveFocus2 = false;
				}				
			}
		});


		// Records the return field as the one to return to if a spinner steals focus.
		returnUpcET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus)
				{
					isDontAllowSpinnerToHaveFocus1 = false;
					isDontAllowSpinnerToHaveFocus2 = true;
				}				
			}
		});

		payeeSpinner.setOnFocusChangeListener(spinnerFocusListener);
		typeSpinner.setOnFocusChangeListener(spinnerFocusListener);
		bankSpinner.setOnFocusChangeListener(spinnerFocusListener);

		// Starts in the item field, which also sets its focus flag through the listener above.
		upcET.requestFocus();
		
		// Task "1" fills the payee spinner; without it payeeMapList stays empty and the review
		// button cannot read a payee ID.
		if(ConnectionDetector.isConnectedToInternet(getActivity()))
			new MultiResponse().execute("1");
		else
			MyAlertDialog.simpleMessageAlert(getActivity(), "Error", "Unable to connect, please check you internet connectivity");
	}

	/**
	 * Pushes focus back from any of the three spinners to whichever UPC field was used last; when
	 * neither flag is set the spinner keeps focus.
	 */
	View.OnFocusChangeListener spinnerFocusListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if(hasFocus)
			{
				if(isDontAllowSpinnerToHaveFocus1){
					upcET.requestFocus();
				}
				else if(isDontAllowSpinnerToHaveFocus2){
					returnUpcET.requestFocus();
				}
			}				
		}
	};
	
	/**
	 * Returning true consumes the touch, so the EditText's own touch handling does not run; the
	 * listener only sets the focus flags and requests focus. Touches on other views fall through
	 * by returning false.
	 */
	View.OnTouchListener upcEtTouch = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(v.getId() == R.id.itemET){
				isDontAllowSpinnerToHaveFocus1 = true;
				isDontAllowSpinnerToHaveFocus2 = false;
				upcET.requestFocus();
				return true;
			}
			else if(v.getId() == R.id.returnItemET){
				isDontAllowSpinnerToHaveFocus2 = true;
				isDontAllowSpinnerToHaveFocus1 = false;
				returnUpcET.requestFocus();
				return true;
			}
			return false;
		}
	};
	
	
	public void setTextFormat(View v) 
    {
    	formatter.setTypeface((TextView)v.findViewById(R.id.tv1));
    	formatter.setTypeface((TextView)v.findViewById(R.id.tv2));
    	formatter.setTypeface((TextView)v.findViewById(R.id.tv3));
    	formatter.setTypeface((TextView)v.findViewById(R.id.tv4));
    	formatter.setTypeface((TextView)v.findViewById(R.id.tv5));
    	formatter.setTypeface((TextView)v.findViewById(R.id.tv6));
    	formatter.setTypeface((TextView)v.findViewById(R.id.tv7));
    	formatter.setTypeface((TextView)v.findViewById(R.id.tv8));
    	formatter.setTypeface(upcET);
    	formatter.setTypeface(returnUpcET);
    	formatter.setTypeface(checkNumET);
    }
	
	/**
	 * Both icons open the same scanner with request code 333 in "multiple" mode; only isSecondItem
	 * tells the result which field to fill.
	 */
	private void scanBarcode(View v) {
		ImageView scanIV = (ImageView) v.findViewById(R.id.scanIV);
		ImageView scanIV1 = (ImageView) v.findViewById(R.id.scanIV1);
		scanIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(ConnectionDetector.isCameraAvailable(getActivity()))
				{			
					// Set before the permission check because, when permission must be asked
					// first, the scanner is started later from onRequestPermissionsResult, and the
					// result still needs this value.
					isSecondItem = false;
					boolean result = checkPermissions();
					if(result)
					{
						Intent intent = new Intent(getActivity(),ZBarScannerActivity.class);
						intent.putExtra("multiple",true);
						startActivityForResult(intent, 333);
					}
				}
				else
				{
					Toast.makeText(getActivity(), "Rear Facing Camera Unavailable", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		scanIV1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Focus moves to the return field before scanning, so the spinner redirect and the
				// insertion point follow that field.
				returnUpcET.requestFocus();
				if(ConnectionDetector.isCameraAvailable(getActivity()))
				{			
					isSecondItem = true;
					boolean result = checkPermissions();
					if(result)
					{
						Intent intent = new Intent(getActivity(),ZBarScannerActivity.class);
						intent.putExtra("multiple",true);
						startActivityForResult(intent, 333);
					}
				}
				else
				{
					Toast.makeText(getActivity(), "Rear Facing Camera Unavailable", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	
	@Override
	public void onPause() 
	{
		super.onPause();
		// Hides the soft keyboard using the item field's window token, which belongs to the same
		// window as the other inputs.
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(upcET.getWindowToken(), 0);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only scanner results are handled here; other request codes are passed to super and
		// ignored.
		if (requestCode == 333) {
			if (resultCode == Activity.RESULT_OK) {
				String scannedResult = data.getStringExtra("SCAN_RESULT");
				if(!isSecondItem)
				{
					// The trailing newline keeps one code per line, matching the split on "\n"
					// when the review button is pressed.
					upcET.append(scannedResult+"\n");
					upcET.requestFocus();
				}
				else
				{
					returnUpcET.append(scannedResult+"\n");
					returnUpcET.requestFocus();
				}
			} else if (resultCode == Activity.RESULT_CANCELED && data != null) {
				String error = data.getStringExtra("ERROR_INFO");
				if (!TextUtils.isEmpty(error)) {
					Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
				}
			}
			// Reset after any scanner result, so the next scan goes to the item field unless the
			// return icon sets the flag again.
			isSecondItem = false;
		}
	}

	/**
	 * On Android 6.0 and later, if the camera permission is missing it asks for it with code 111
	 * and returns false, so the caller does not start the scanner now. On older versions it always
	 * returns true.
	 */
	private boolean checkPermissions() {
		boolean isPermissionEnabled = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ActivityCompat.checkSelfPermission(getActivity(),
					Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				isPermissionEnabled = false;
				requestPermissions(new String[]{Manifest.permission.CAMERA},111);
			}
		}
		return isPermissionEnabled;
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Finishes a scan that was deferred for permission; a denial or an empty result array
		// simply ends without scanning.
		if(requestCode == 111){
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
				Intent intent = new Intent(getActivity(),ZBarScannerActivity.class);
				intent.putExtra("multiple",true);
				startActivityForResult(intent, 333);
			}
		}
	}


	/*------------------------------------Start, For Async Task To Get Data------------------------------------*/
	public class MultiResponse extends AsyncTask<String, Integer, String>
	{
		/**
		 * Each task is a new instance, so these values start fresh on every execute.
		 */
		String message = "";
		boolean isSuccess = false;
		/**
		 * Holds the spinner position of the purchase's existing payee or bank; it stays 0 when
		 * nothing matches, which selects the first entry.
		 */
		int indexOfExistingItem = 0, key;
		private PurchaseOldActivity purchaseOldActivity;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Captured on the UI thread so onPostExecute can still read isNewPurchaseItem.
			purchaseOldActivity = ((PurchaseOldActivity)getActivity());
			progDialog = new ProgressDialog(getActivity());
			progDialog.setTitle("Loading");
			progDialog.setMessage("Please wait...");
			progDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.my_progress_indeterminate));
			progDialog.show();
		}
		
		@Override
		protected String doInBackground(String... params) {

			ServerResponse response = new ServerResponse();
			// The single argument chooses the work: "1" loads payees and items, "2" loads banks,
			// "3" posts UPCs; any other value does nothing and returns null.
			key = Integer.parseInt(params[0]);
			switch (key) {
			case 1:
				LinkedList<NameValuePair> nvparams = new LinkedList<NameValuePair>();
				nvparams.add(new BasicNameValuePair("SToken",data.getSToken()));
				String payeeResponse = response.callPostResponse("/store/GetPayees", nvparams);
				// Only the payee parse decides isSuccess for task "1"; a bad item response is just
				// logged.
				isSuccess = payeeData(payeeResponse);
				
				String response1;
				// A new purchase asks for new-purchase items with the token alone; an existing one
				// also sends the header values from mainDetails so the server can identify it.
				if(((PurchaseOldActivity)getActivity()).isNewPurchaseItem)
					response1 = response.callPostResponse("/store/GetNewPurchaseDetailItemsAndSummary", nvparams);
				else
				{
					nvparams.add(new BasicNameValuePair("TxnType", ((PurchaseOldActivity)getActivity()).mainDetails.optString("TxnType")));
					nvparams.add(new BasicNameValuePair("RowId", (((PurchaseOldActivity)getActivity()).mainDetails.optString("RowId"))));
					nvparams.add(new BasicNameValuePair("PayeeId", ((PurchaseOldActivity)getActivity()).mainDetails.optString("PayeeId")));
					nvparams.add(new BasicNameValuePair("Date", ((PurchaseOldActivity)getActivity()).mainDetails.optString("Date")));
					response1 = response.callPostResponse("/store/GetExistingPurchaseDetailItemsAndSummary", nvparams);
				}
			
				try 
				{
					JSONObject tempObject = new JSONObject(response1);
					// Stores the raw "Items" value on the activity, where other screens of the
					// host can read it.
					purchaseOldActivity.scanned = tempObject.optString("Items");
				} catch (Exception e) 
				{
					e.printStackTrace();
				}
				break;
				
			case 2:
				LinkedList<NameValuePair> nvparams2 = new LinkedList<NameValuePair>();
				nvparams2.add(new BasicNameValuePair("SToken",data.getSToken()));
				String bankResponse = response.callPostResponse("/store/GetBanks", nvparams2);
				// Success depends on bankData parsing the response; the spinner itself is filled
				// there through a posted Runnable.
				isSuccess = bankData(bankResponse);
				break;
				
			case 3:
				LinkedList<NameValuePair> nvparams3 = new LinkedList<NameValuePair>();
				nvparams3.add(new BasicNameValuePair("SToken",data.getSToken()));
				// RUPC and UPC carry the "~"-joined strings saved by the review button before this
				// task started.
				nvparams3.add(new BasicNameValuePair("RUPC",data.returnItemUpc));
				nvparams3.add(new BasicNameValuePair("UPC",data.itemUpc));
				String multiItemResponse;
				if(((PurchaseOldActivity)getActivity()).isNewPurchaseItem)
				{
					multiItemResponse = response.callPostResponse("/store/PostPurchaseMultiItems", nvparams3);
					isSuccess = true;		
				}
				else
				{
					nvparams3.add(new BasicNameValuePair("TxnType", ((PurchaseOldActivity)getActivity()).mainDetails.optString("TxnType")));
					nvparams3.add(new BasicNameValuePair("RowId", ((PurchaseOldActivity)getActivity()).mainDetails.optString("RowId")));				
					nvparams3.add(new BasicNameValuePair("PayeeId", ((PurchaseOldActivity)getActivity()).mainDetails.optString("PayeeId")));
					nvparams3.add(new BasicNameValuePair("Date", ((PurchaseOldActivity)getActivity()).mainDetails.optString("Date")));
					multiItemResponse = response.callPostResponse("/store/PostExistingPurchaseMultiItems", nvparams3);
					isSuccess = true;
				}
				// Task "3" counts as success whatever the server says; its response becomes the
				// review screen's JsonObject extra.
				return multiItemResponse;

			default:
				break;
			}
			return null;
		}



		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (progDialog != null && progDialog.isShowing())
				progDialog.dismiss();
			
			// Stops here if the fragment has no activity or the activity is closing, since
			// everything below needs a live activity.
			if(getActivity() == null || getActivity().isFinishing()) return;

			if(isSuccess)
			{
				switch (key) {
				case 1:
					// Maps the stored TxnType back to a spinner position, which is the reverse of
					// typeId or typeIdNew. Choosing position 2 also fires typeSpinnerListener,
					// which shows the bank row and loads banks.
					if(!((PurchaseOldActivity)getActivity()).isNewPurchaseItem)
					{
						int txnType = ((PurchaseOldActivity)getActivity()).mainDetails.optInt("TxnType");
						
						// New-store table: 19 to 0, 20 to 1, 22 to 2 and 1 to 3. Other type values
						// leave the selection unchanged.
						if(data.getSelectedStoreIsNew()){
							switch (txnType) {
							case 19:
								typeSpinner.setSelection(0);
								break;							
							case 20:
								typeSpinner.setSelection(1);
								break;
							case 1:
								typeSpinner.setSelection(3);
								break;
							case 22:
								typeSpinner.setSelection(2);
								// Only the check-type position shows the bank row, so only that
								// case restores the saved check number.
								checkNumET.setText(((PurchaseOldActivity)getActivity()).mainDetails.optString("CheckNo"));
								break;
							}
						}
						else{
							// Older table: 19 to 0, 20 to 1, 1 to 2 (check) and 2 to 3.
							switch (txnType) {
							case 19:
								typeSpinner.setSelection(0);
								break;							
							case 20:
								typeSpinner.setSelection(1);
								break;
							case 2:
								typeSpinner.setSelection(3);
								break;
							case 1:
								typeSpinner.setSelection(2);
								checkNumET.setText(((PurchaseOldActivity)getActivity()).mainDetails.optString("CheckNo"));
								break;
							}
						}
					}
					break;
					
				// Clears both UPC fields so returning to this screen starts a fresh batch, then
				// opens the review screen.
				case 3:
					Intent intent = new Intent(getActivity(),PurMultiReviewActivity.class);
					upcET.setText("");
					returnUpcET.setText("");
					// The review extras are added only when mainDetails exists; without it the
					// review activity starts with no extras.
					if(((PurchaseOldActivity)getActivity()).mainDetails != null)
					{
						intent.putExtra("MainDetails", ((PurchaseOldActivity)getActivity()).mainDetails.toString());
						intent.putExtra("JsonObject", result);
						intent.putExtra("IsNewPurchaseItem",purchaseOldActivity.isNewPurchaseItem);
					}
					startActivity(intent);					
					break;
				
				default:
					// Task "2" ends here: its spinner update was already posted from bankData, so
					// only a non-empty message is shown.
					if (message != null && message.trim().length() > 0) {
						Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
					}
					break;
				}
				
			}
			else
			{
				// On failure an alert appears only when a message text was set.
				if(!message.equals(""))
					MyAlertDialog.simpleMessageAlert(getActivity(), "Error", message);			
			}

		}

		/**
		 * Rebuilds payeeList and payeeMapList in the same loop, so position i in the spinner
		 * always matches map i, which the review button and NewPurchaseEntry rely on.
		 */
		private boolean payeeData(String result) {
			try 
			{
				// Clears the old contents so that repeated loads do not add duplicates.
				payeeList.removeAll(payeeList);
				payeeMapList.removeAll(payeeMapList);
				JSONArray arr = new JSONArray(result);
				for (int i = 0; i < arr.length(); i++) 
				{
					LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
					JSONObject obj = arr.getJSONObject(i);
					map.put("ID", obj.optString("ID"));
					map.put("Name", obj.optString("Name"));
					// Entries with an empty ID are skipped in both lists, so the index is taken
					// from payeeList's size and not from the loop counter: if entry 0 has no ID,
					// JSON entry 3 becomes position 2.
					if(!obj.optString("ID").equals(""))
					{
						payeeMapList.add(map);
						payeeList.add(obj.optString("Name"));
						if(!((PurchaseOldActivity)getActivity()).isNewPurchaseItem)
							if(obj.optString("ID").equals(
									((PurchaseOldActivity)getActivity()).mainDetails.optString("PayeeId")))
								indexOfExistingItem = payeeList.size()-1;
					}
				}
				payeeAdapter = new ArrayAdapter<String>(getActivity(),R.layout.custom_spinner_item, payeeList);
				payeeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				// Runs on a background thread, so the adapter is attached through post, which runs
				// it on the UI thread after the lists are filled.
				payeeSpinner.post(new Runnable() {
					
					@Override
					public void run() {
						payeeSpinner.setAdapter(payeeAdapter);					
						if(!((PurchaseOldActivity)getActivity()).isNewPurchaseItem)
							payeeSpinner.setSelection(indexOfExistingItem);
					}
				});
				return true;
			} 
			catch (Exception e) 
			{
				// On a parse error the map list becomes null and false is returned, so
				// onPostExecute takes its failure branch.
				payeeMapList = null;
				e.printStackTrace();
				return false;
			}
		}


		/**
		 * Unlike payees, every bank entry is kept, so the loop counter is also the spinner
		 * position.
		 */
		private boolean bankData(String result){
			try 
			{
				bankList.removeAll(bankList);
				bankMapList.removeAll(bankMapList);
				JSONArray arr = new JSONArray(result);
				for (int i = 0; i < arr.length(); i++) 
				{
					LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
					JSONObject obj = arr.getJSONObject(i);
					map.put("ID", obj.optString("ID"));
					map.put("Name", obj.optString("Name"));
					// Matches the purchase's saved "Account" against each bank ID; the last match
					// wins.
					if(!((PurchaseOldActivity)getActivity()).isNewPurchaseItem)
						if(obj.optString("ID").equals(
								((PurchaseOldActivity)getActivity()).mainDetails.optString("Account")))
							indexOfExistingItem = i;
					bankMapList.add(map);
					bankList.add(obj.optString("Name"));
				}
				bankAdapter = new ArrayAdapter<String>(getActivity(),R.layout.custom_spinner_item, bankList);
				bankAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

				bankSpinner.post(new Runnable() {
					
					@Override
					public void run() {
						// Applied on the UI thread; new purchases keep the adapter's default first
						// item.
						bankSpinner.setAdapter(bankAdapter);
						if(!((PurchaseOldActivity)getActivity()).isNewPurchaseItem)
							bankSpinner.setSelection(indexOfExistingItem<0 ? 0 : indexOfExistingItem);	
						
					}
				});


				return true;
			} 
			catch (Exception e) 
			{
				bankMapList = null;
				e.printStackTrace();
				return false;
			}
		}
	}
	/*------------------------------------End, For Async Task To Get Data------------------------------------*/
	

	
	/*----------------------------------------------------------Spinners' Listeners---------------------------------------------------------*/
	AdapterView.OnItemSelectedListener typeSpinnerListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
			// Position 2 is the check type in both ID tables, so it shows the bank and
			// check-number row and loads banks; every other type hides the row.
			if(position == 2)
			{
				optionalBank.setVisibility(View.VISIBLE);
				if(ConnectionDetector.isConnectedToInternet(getActivity()))
					new MultiResponse().execute("2");
				else
					MyAlertDialog.simpleMessageAlert(getActivity(), "Error", "Unable to connect, please check you internet connectivity");
			}
			else
				optionalBank.setVisibility(View.GONE);
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};
	/*----------------------------------------------------------Spinners' Listeners---------------------------------------------------------*/
	
	
	
	/*----------------------------------------------------------Button's Click Listener---------------------------------------------------------*/
	View.OnClickListener reviewOnClick = new View.OnClickListener() {		
		@Override
		public void onClick(View v) 
		{
// All checks happen on the UI thread before any task starts; each failure shows an alert and sends
// nothing.
if(ConnectionDetector.isConnectedToInternet(getActivity()))
{
	if(typeSpinner.getSelectedItem() != null && !typeSpinner.getSelectedItem().toString().equals(""))
	{		
		String tempUpcString1 = "";
		// Blank lines are dropped and the rest are joined with "~": "A\n\nB\n" splits to "A", "",
		// "B" and becomes "A~B".
		String[] tempUpcArr = upcET.getText().toString().split("\n");
		for (String string : tempUpcArr) {
			if(!string.equals("")){
				tempUpcString1 += (tempUpcString1.equals("") ? "" : "~")+string; 
			}
		}
		
		String tempUpcString2 = "";
		String[] tempUpcArr2 = returnUpcET.getText().toString().split("\n");
		for (String string : tempUpcArr2) {
			if(!string.equals("")){
				tempUpcString2 += (tempUpcString2.equals("") ? "" : "~")+string; 
			}
		}
		
		// Does nothing when neither field has a code, without any message.
		if(tempUpcString1.length()==0 && tempUpcString2.length()==0)
			return;

		// Saved so later screens know whether bankID and checkNum apply; those two are only
		// refreshed when the row is visible.
		data.isOptBankActive = optionalBank.getVisibility() == View.VISIBLE;

		// The selected position indexes the ID table picked in onCreateView, for example position
		// 1 gives "20".
		data.transTypeID = typeId[typeSpinner.getSelectedItemPosition()];
		// Depends on payeeMapList being aligned with the payee adapter, which holds when both were
		// built by payeeData.
		data.payeeID = payeeMapList.get(payeeSpinner.getSelectedItemPosition()).get("ID");
		if(optionalBank.getVisibility() == View.VISIBLE)
		{
			data.bankID = bankMapList.get(bankSpinner.getSelectedItemPosition()).get("ID");
			data.checkNum = checkNumET.getText().toString();
		}
		data.itemUpc = tempUpcString1;
		data.returnItemUpc = tempUpcString2;
		
		// A new purchase must be saved first to obtain a RowId; NewPurchaseEntry then runs task
		// "3" itself.
		if(((PurchaseOldActivity)getActivity()).isNewPurchaseItem)
			new NewPurchaseEntry().execute();
		else
			new MultiResponse().execute("3");
	}
	else
		MyAlertDialog.simpleMessageAlert(getActivity(), "Error", "TranType and Payee is mandatory");
}
else
	MyAlertDialog.simpleMessageAlert(getActivity(), "Error", "Unable to connect, please check you internet connectivity");

		}
	};
	/*----------------------------------------------------------Button's Click Listener---------------------------------------------------------*/
	
	/*---------------------------------Start, Async Task For Saving A New Purchase---------------------------------*/
	public class NewPurchaseEntry extends AsyncTask<Void, Void, String>
	{
		/**
		 * Filled on the UI thread in onPreExecute, because doInBackground must not read views.
		 */
		String payee, bank, txnType, cheque;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Closes any dialog still open from an earlier task before reusing the shared
			// progDialog field.
			if (progDialog != null && progDialog.isShowing())
				progDialog.dismiss();
			
			progDialog = new ProgressDialog(getActivity());
			progDialog.setTitle("Loading");
			progDialog.setMessage("Please wait...");
			progDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.my_progress_indeterminate));
			progDialog.show();			

			// Same position-based lookups as the review button, read again here so the saved
			// header matches the current selections.
			payee = payeeMapList.get(payeeSpinner.getSelectedItemPosition()).get("ID");
			txnType = typeId[typeSpinner.getSelectedItemPosition()];
			
			if(optionalBank.getVisibility() == View.VISIBLE)
			{
				bank = bankMapList.get(bankSpinner.getSelectedItemPosition()).get("ID");
				cheque = checkNumET.getText().toString();
			}
			else{
				bank = null;
				cheque = null;
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			ServerResponse serverResponse = new ServerResponse();
			LinkedList<NameValuePair> nvparams = new LinkedList<NameValuePair>();
			nvparams.add(new BasicNameValuePair("SToken", data.getSToken()));
			nvparams.add(new BasicNameValuePair("TranType", txnType));
			nvparams.add(new BasicNameValuePair("Payee", payee));
			// The purchase date is today's device date in month/day/year form.
			nvparams.add(new BasicNameValuePair("Date", (new SimpleDateFormat("MM/dd/yyyy")).format(new Date())));
			// Check and Bank are sent only when the bank row was visible, which is when bank was
			// set to a non-null ID.
			if(bank != null)
			{
				nvparams.add(new BasicNameValuePair("Check", cheque));
				nvparams.add(new BasicNameValuePair("Bank", bank));
			}
			return serverResponse.callPostResponse("/store/SaveNewPurchase", nvparams);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (progDialog != null && progDialog.isShowing())
				progDialog.dismiss();
			
			System.out.println("Tracer==="+result);
			try {
				JSONObject jobj = new JSONObject(result);
				String message = jobj.optString("message");
				// A non-empty RowId means the save worked. The activity then switches to
				// existing-purchase mode and keeps this response as mainDetails, so task "3" posts
				// to the existing-purchase endpoint with its TxnType, RowId, PayeeId and Date.
				if(jobj.optString("RowId").length() > 0)
				{
					((PurchaseOldActivity)getActivity()).isNewPurchaseItem = false;
					((PurchaseOldActivity)getActivity()).mainDetails = jobj;
					
					// Locks the header controls so the saved payee, type and bank cannot be
					// changed on further batches.
					if(!((PurchaseOldActivity)getActivity()).isNewPurchaseItem)
					{
						payeeSpinner.setEnabled(false);
						typeSpinner.setEnabled(false);
						bankSpinner.setEnabled(false);
						checkNumET.setEnabled(false);
					}
					
					// Connectivity is checked again because time has passed since the button
					// press.
					if(ConnectionDetector.isConnectedToInternet(getActivity()))
						new MultiResponse().execute("3");
					else
						MyAlertDialog.simpleMessageAlert(getActivity(), "Error", "Unable to connect, please check you internet connectivity");
				}
				else if(!message.equals(""))
				{
					// Shown only when the save returned no RowId but did return a message; parse
					// errors are swallowed by the empty catch.
					MyAlertDialog.simpleMessageAlert(getActivity(), "Error", message);			
				}
			} catch (Exception e) {

			}
		}
	}
	/*---------------------------------End, Async Task For Saving A New Purchase---------------------------------*/
	
}
