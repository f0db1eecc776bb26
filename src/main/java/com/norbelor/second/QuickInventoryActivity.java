/*
 * Lets the user type or scan UPC codes, one per line, pick a date, and post them to the server as
 * one quick-inventory entry. onCreate wires the views and sets the date to today; the save button
 * joins the non-empty lines with "~" and, when online, runs SaveQuickInv. SaveQuickInv reads the
 * date on the UI thread, posts the token, date and items to "/store/Qinventory", then resets the
 * form or shows the server's message. The scan icon checks camera permission before opening
 * ZBarScannerActivity, and the permission callback opens the scanner once access is granted.
 */
package com.norbelor.second;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dm.zbar.android.scanner.ZBarScannerActivity;
import com.norbelor.second.utils.ConnectionDetector;
import com.norbelor.second.utils.DataSingleton;
import com.norbelor.second.utils.DateDialog;
import com.norbelor.second.utils.MyAlertDialog;
import com.norbelor.second.utils.ServerResponse;
import com.norbelor.second.utils.TypefaceFormatter;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class QuickInventoryActivity extends Activity {

	private ImageView backIV, logoutIV;
	private ProgressDialog progDialog;
	private TypefaceFormatter formatter;
	private RelativeLayout datePickerRL;
	private TextView dateTV, saveButton;
	private EditText itemET;
	/**
	 * Session singleton that supplies the SToken sent with each save.
	 */
	private DataSingleton data;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_quick_inv);

		formatter = new TypefaceFormatter(QuickInventoryActivity.this);
		data = DataSingleton.getSessionData(QuickInventoryActivity.this);

		itemET = (EditText) findViewById(R.id.itemET);
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// Asks the input method to hide the keyboard for the item field's window when the screen
		// opens.
		imm.hideSoftInputFromWindow(itemET.getWindowToken(), 0);
		itemET.setRawInputType(Configuration.KEYBOARD_12KEY);

		dateTV =  (TextView) findViewById(R.id.dateText);
		formatter.setTypeface(dateTV);
		Calendar c1 = Calendar.getInstance();
		int year = c1.get(Calendar.YEAR);
		int month = c1.get(Calendar.MONTH);
		int day = c1.get(Calendar.DAY_OF_MONTH);
		// Calendar.MONTH counts from zero, so month index 2 on day 5 is shown as 3/5/ followed by
		// the year, with no zero padding.
		dateTV.setText((month+1)+"/"+day+"/"+year+"");

		datePickerRL = (RelativeLayout) findViewById(R.id.datePicker);
		datePickerRL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The picker writes the chosen date straight into dateTV, which SaveQuickInv reads
				// at save time.
				DateDialog.createDatePicker(dateTV, QuickInventoryActivity.this, "MM/dd/yyyy");
			}
		});

		saveButton = (TextView) findViewById(R.id.saveButton);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String upcStr = itemET.getText().toString();

				// Join the non-empty lines with "~"
				String upcPattern = "";
				// For example "123\n\n456" splits into "123", "" and "456", and the loop builds
				// "123~456"; the "~" goes only before the second and later items.
				String[] itemPartStr = upcStr.split("\n");
				for(String items : itemPartStr){
					if(!items.equals("")){
						upcPattern = upcPattern + ((!upcPattern.equals("")) ? "~"+items : items);
					}
				}
				// One or more non-empty lines pass; empty input shows the
				// invalid-UPC alert.
				if(!upcPattern.equals("")){
					if(ConnectionDetector.isConnectedToInternet(QuickInventoryActivity.this)) {
						// The joined items go to the task's constructor rather than execute(), so
						// doInBackground ignores its varargs.
						new SaveQuickInv(upcPattern).execute();
					}else{
						MyAlertDialog.simpleMessageAlert(QuickInventoryActivity.this,
								"Error", "Unable to connect, please check your internet connectivity");
					}
				}else{
					MyAlertDialog.simpleMessageAlert(QuickInventoryActivity.this,
							"Error", "Please enter valid UPC");
				}
			}
		});

		backIV = (ImageView) findViewById(R.id.backIV);
		backIV.setVisibility(View.VISIBLE);
		backIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		logoutIV = (ImageView) findViewById(R.id.logoutIV);
		logoutIV.setImageResource(R.drawable.ic_logout);
		logoutIV.setVisibility(View.VISIBLE);
		logoutIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the login screen and finishes this activity so Back does not return here.
				Intent intentLogin = new Intent(QuickInventoryActivity.this, LoginActivity.class);
				startActivity(intentLogin);
				finish();
			}
		});

		TextView title = (TextView) findViewById(R.id.layTitle);
		title.setText("Quick Inventory");

		// Only attaches the scan icon's click handler; the scanner is not launched here.
		scanBarcode();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 333 is the request code used by both scanner launches in this activity and must stay in
		// step with them.
		if (requestCode == 333) {
			if (resultCode == RESULT_OK) {
				String contents = data.getStringExtra("SCAN_RESULT");
				// The scan result replaces the whole field, so any lines typed or scanned before
				// are dropped.
				itemET.setText(contents);
			} else if (resultCode == RESULT_CANCELED && data != null) {
				String error = data.getStringExtra("ERROR_INFO");
				if (!TextUtils.isEmpty(error)) {
					Toast.makeText(QuickInventoryActivity.this, error,
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	private void scanBarcode() {
		ImageView scanIV = (ImageView) findViewById(R.id.scanIV);
		scanIV.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A missing rear camera shows a toast, and the permission check is skipped.
				if (ConnectionDetector
						.isCameraAvailable(QuickInventoryActivity.this)) {
					if (checkPermissions()) {
						Intent intent = new Intent(
								QuickInventoryActivity.this,
								ZBarScannerActivity.class);
						intent.putExtra("multiple", true);
						startActivityForResult(intent, 333);
					}
				} else {
					Toast.makeText(QuickInventoryActivity.this,
							"Rear Facing Camera Unavailable",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();

	}

	/**
	 * Returns true at once below Android 6.0, where camera access is granted at install; otherwise
	 * it starts the runtime request and returns false, so the caller waits for
	 * onRequestPermissionsResult.
	 */
	private boolean checkPermissions() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
					!= PackageManager.PERMISSION_GRANTED) {

				requestPermissions(new String[]{Manifest.permission.CAMERA}, 111);
				return false;
			}
		}
		return true;

	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// 111 matches the request code in checkPermissions; a grant opens the scanner just as the
		// icon click would, and a denial does nothing.
		if (requestCode == 111) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Intent intent = new Intent(this, ZBarScannerActivity.class);
				intent.putExtra("multiple", true);
				startActivityForResult(intent, 333);
			}
		}
	}


	/**
	 * Reports its outcome through the isSuccess and message fields; doInBackground always returns
	 * null.
	 */
	class SaveQuickInv extends AsyncTask<String, Integer, String> {


		/**
		 * message starts empty, so the success toast is skipped when the server sends no Message.
		 */
		String dateStr, message = "", itemStr;
		boolean isSuccess = false;


		public SaveQuickInv(String itemStr){
			this.itemStr = itemStr;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog is kept in the activity field so onPostExecute can dismiss it.
			progDialog = new ProgressDialog(QuickInventoryActivity.this);
			progDialog.setTitle("Loading");
			progDialog.setMessage("Please wait...");
			progDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.my_progress_indeterminate));
			progDialog.show();

			// The date is read here on the UI thread, because doInBackground must not touch views.
			dateStr = dateTV.getText().toString();

		}

		@Override
		protected String doInBackground(String... arg0) {

			List<NameValuePair> params = new LinkedList<NameValuePair>();
			System.out.println("Item String=======>"+itemStr);

			params.add(new BasicNameValuePair("SToken",data.getSToken()));
			params.add(new BasicNameValuePair("Date", dateStr));
			params.add(new BasicNameValuePair("items", itemStr));
			String result = new ServerResponse().callPostResponse(
					"/store/Qinventory", params);

			// If the response is not a JSON object, isSuccess stays false and message stays empty,
			// so the error alert appears with no text.
			try{
				JSONObject jsonObj=new JSONObject(result);
				message = jsonObj.optString("Message");
				isSuccess = jsonObj.optBoolean("IsSuccess");
			}catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (progDialog != null && progDialog.isShowing()) {
				progDialog.dismiss();
			}
			if (isSuccess) {

				if(!message.equals("")){
					Toast.makeText(QuickInventoryActivity.this, message, Toast.LENGTH_LONG).show();
				}

				// After a successful save, the date goes back to today and the item field is
				// cleared for the next entry.
				Calendar c1 = Calendar.getInstance();
				int year = c1.get(Calendar.YEAR);
				int month = c1.get(Calendar.MONTH);
				int day = c1.get(Calendar.DAY_OF_MONTH);
				dateTV.setText((month+1)+"/"+day+"/"+year+"");
				itemET.setText("");

			} else {

				MyAlertDialog.simpleMessageAlert(QuickInventoryActivity.this,
						"Error", message);
			}
		}
	}

}
