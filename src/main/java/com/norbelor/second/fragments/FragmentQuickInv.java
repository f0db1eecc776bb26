/*
 * Records a counted quantity for an item identified by UPC. The UPC is typed or scanned; when the
 * UPC field loses focus with text in it, an ItemUPCResponse lookup starts and focus moves to
 * quantity. The plus and minus icons step the quantity, the keyboard Done action presses save, and
 * save validates before SaveQuickInv posts token, UPC and quantity, shows the returned total and
 * clears both fields. The static context must be set through setContext before the view is
 * created, because session data, typefaces, dialogs and the progress dialog use it. Scanning needs
 * the camera permission on API 23 and above, either already granted or granted in
 * onRequestPermissionsResult, which then starts the scanner.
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
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.dm.zbar.android.scanner.ZBarScannerActivity;
import com.norbelor.second.InventoryCountDetailActivity;
import com.norbelor.second.R;
import com.norbelor.second.ui.TrackInputTypeEditText;
import com.norbelor.second.utils.ConnectionDetector;
import com.norbelor.second.utils.DataSingleton;
import com.norbelor.second.utils.ItemUPCResponse;
import com.norbelor.second.utils.MyAlertDialog;
import com.norbelor.second.utils.ServerResponse;
import com.norbelor.second.utils.TypefaceFormatter;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentQuickInv extends Fragment {

	/**
	 * Request tags matched in onActivityResult and onRequestPermissionsResult respectively.
	 */
	private static final int ZBAR_SCANNER_REQUEST = 333;
	private static final int PERMISSION_CAMERA_REQUEST = 111;

	private RelativeLayout datePickerRL;
	private TextView saveButton;
	private DataSingleton data;
	public TrackInputTypeEditText upcET;
	public EditText qtyET;
	/**
	 * Static, so it is shared by every instance and must be set before onCreateView runs.
	 */
	private static Context context;
	private TypefaceFormatter formatter;
	private ProgressDialog progDialog;
	/**
	 * Set when the UPC field gains focus, so a later focus loss runs the lookup only once per
	 * gain.
	 */
	private boolean isChangingField;

	public static void setContext(Context context) {
		FragmentQuickInv.context = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		data = DataSingleton.getSessionData(context);
		formatter = new TypefaceFormatter(context);

		View view = inflater.inflate(R.layout.inventory_count_fragment,
				container, false);

		TextView tv1 = (TextView) view.findViewById(R.id.tv1);
		formatter.setTypeface(tv1);
		tv1 = (TextView) view.findViewById(R.id.tv2);
		formatter.setTypeface(tv1);
		tv1 = (TextView) view.findViewById(R.id.tv3);
		formatter.setTypeface(tv1);

		saveButton = (TextView) view.findViewById(R.id.saveButton);

		upcET = (TrackInputTypeEditText) view.findViewById(R.id.upcET);
		qtyET = (EditText) view.findViewById(R.id.qtyET);

		upcET.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View arg0, boolean haveFocus) {

				if (haveFocus) {
					isChangingField = true;
					upcET.isEnteringTextWithSoftKeyboard = false;
				} else if (isChangingField && !haveFocus) {
					isChangingField = false;
					// The lookup runs only for a non-empty UPC while the activity is not
					// finishing.
					if (upcET.getText().length() > 0
							&& !getActivity().isFinishing()) {

						if (ConnectionDetector
								.isConnectedToInternet(context)) {
							
							ItemUPCResponse response = new ItemUPCResponse(
									FragmentQuickInv.this, upcET.getText()
											.toString());
							response.isUPCTyped = true;
							response.execute();
							
							// Moving focus on to quantity after starting the lookup, without
							// waiting for its result.
							qtyET.requestFocus();
						} else {
							MyAlertDialog
									.simpleMessageAlert(context, "Error",
											"Unable to connect, please check you internet connectivity");
						}
					}
				}
			}
		});

		qtyET.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					saveButton.performClick();
				}
				// Returns true for every action, so the event is consumed even when it is not
				// Done.
				return true;

			}
		});

		view.findViewById(R.id.addIV).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						String count = qtyET.getText().toString();
						// An empty field counts as 0: plus on "" gives "1", minus on "" gives
						// "-1", which save later rejects as not positive.
						int number = Integer.parseInt(count
								.equals("") ? "0" : count);
						number = number + 1;
						qtyET.setText(number + "");

					}
				});

		view.findViewById(R.id.minusIV).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						String count = qtyET.getText().toString();
						int number = Integer.parseInt(count
								.equals("") ? "0" : count);
						number = number - 1;
						qtyET.setText(number + "");
					}
				});

		saveButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// Checks run in order: empty quantity, quantity not above zero, then blank UPC;
				// the UPC test trims spaces but the untrimmed text is what gets sent.
				if (qtyET.getText().toString().isEmpty()) {
					Toast.makeText(getActivity(), "Invalid quantity count",
							Toast.LENGTH_SHORT).show();
					return;
				}
				if (Integer.parseInt(qtyET.getText().toString()) <= 0) {
					Toast.makeText(getActivity(), "Quantity cannot be zero",
							Toast.LENGTH_SHORT).show();
					return;
				}
				if (upcET.getText().toString().trim().isEmpty()) {
					Toast.makeText(getActivity(), "Please enter UPC",
							Toast.LENGTH_SHORT).show();
					return;
				}

				new SaveQuickInv().execute();
			}
		});

		view.findViewById(R.id.viewCount).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(getActivity(),
								InventoryCountDetailActivity.class);
						// Request code 0 has no case in onActivityResult, so this activity's
						// result is ignored.
						startActivityForResult(i, 0);
					}
				});

		upcET.requestFocus();
		scanBarcode(view);
		
		return view;
	}

	class SaveQuickInv extends AsyncTask<String, Integer, String> {
		String message = "";
		boolean isSuccess = false;
		String qty, upc;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progDialog = new ProgressDialog(context);
			progDialog.setTitle("Loading");
			progDialog.setMessage("Please wait...");
			progDialog
					.setIndeterminateDrawable(getResources()
							.getDrawable(
									R.drawable.my_progress_indeterminate));
			progDialog.show();

			// Field values are read here on the UI thread, because doInBackground runs on a worker
			// thread and must not touch views.
			qty = qtyET.getText().toString();
			upc = upcET.getText().toString();
		}

		@Override
		protected String doInBackground(String... parameters) {
			List<NameValuePair> parameter = new LinkedList<NameValuePair>();

			String response = new String();
			parameter.add(new BasicNameValuePair("SToken", data.getSToken()));
			parameter.add(new BasicNameValuePair("UPC", upc));
			parameter.add(new BasicNameValuePair("Qty", qty));

			ServerResponse serverResponse = new ServerResponse();
			response = serverResponse.callPostResponse("/store/SetItemCount",
					parameter);

			JSONObject responseObject;
			String totalCount = new String();

			try {
				responseObject = new JSONObject(response);
				message = responseObject.optString("Message");
				isSuccess = responseObject.optBoolean("IsSuccess");
				totalCount = responseObject.optString("TotalCount");
			} catch (JSONException e) {
				e.printStackTrace();
				message = "Unable to save the count, please try again";
				// The null result makes onPostExecute return before the label and fields are
				// touched, so the user's input stays in place after the error alert.
				return null;
			}
			// Stays an empty string when the response has no TotalCount, and onPostExecute then
			// writes that into the count label.
			return totalCount;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// Alerts only when a message is set and IsSuccess is false. A parse failure sets a
			// message, so an alert is shown.
			if (!message.equals("")) {
				if (!isSuccess) {
					MyAlertDialog.simpleMessageAlert(context, "Error", message);
				}
			}

			if (progDialog != null && progDialog.isShowing()) {
				progDialog.dismiss();
			}

			// getView is null once the fragment's view has been destroyed, so nothing is written
			// then.
			if (result == null || getView() == null) {
				return;
			}
			TextView qtyTV = (TextView) getView().findViewById(R.id.qtyTV);
			qtyTV.setText(result);
			// Once the response is parsed, fields are cleared and focus returns to UPC whether or
			// not the save succeeded.
			qtyET.setText("");
			upcET.setText("");
			upcET.requestFocus();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case ZBAR_SCANNER_REQUEST:
			if (resultCode == Activity.RESULT_OK) {
				// A scan replaces the UPC, clears any old quantity and moves focus to quantity for
				// the next entry.
				String result = data.getStringExtra("SCAN_RESULT");
				qtyET.setText("");
				upcET.setText(result);
				qtyET.requestFocus();
			} else if (resultCode == Activity.RESULT_CANCELED && data != null) {
				String error = data.getStringExtra("ERROR_INFO");
				if (!TextUtils.isEmpty(error)) {
					Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
				}
			}

			break;
		}
	}
	
	private void scanBarcode(View view){
		ImageView scanIV = (ImageView) view.findViewById(R.id.scanIV);
		
		scanIV.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Camera presence is checked before permission; if permission is missing, the
				// scanner starts later from onRequestPermissionsResult instead of here.
				if (ConnectionDetector.isCameraAvailable(getActivity())) {
					if (checkPermissions()) {
						Intent intent = new Intent(getActivity(), ZBarScannerActivity.class);
						intent.putExtra("multiple", false);
						startActivityForResult(intent, ZBAR_SCANNER_REQUEST);
					}
				} else {
					Toast.makeText(getActivity(), "Rear Facing Camera Unavailable",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	private boolean checkPermissions() {
		int currentapiVersion = android.os.Build.VERSION.SDK_INT;
	       
        // Below API 23 the camera permission is granted at install, so no runtime check is needed.
        if (currentapiVersion >= Build.VERSION_CODES.M) {
	        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
	            // Calling the fragment's own requestPermissions routes the answer to this
	            // fragment's onRequestPermissionsResult.
	            requestPermissions(new String[]{ Manifest.permission.CAMERA }, PERMISSION_CAMERA_REQUEST);
	            return false;
	        } else {
	            return true;
	        }
        } else {
            return true;
        }
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
	        int[] grantResults) {
	    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    switch (requestCode) {
	        case PERMISSION_CAMERA_REQUEST: {
	            // grantResults is empty when the request was interrupted, so the length test
	            // precedes the index.
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	Intent intent = new Intent(getActivity(), ZBarScannerActivity.class);
					intent.putExtra("multiple", false);
					startActivityForResult(intent, ZBAR_SCANNER_REQUEST);
	            }
	            return;
	        }
	    }
	}
}
