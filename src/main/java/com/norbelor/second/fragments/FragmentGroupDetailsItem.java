/*
 * Shows the items of one group in a list and lets the user add items by typed or scanned UPC and
 * delete them. The ListView adapter and the host GroupDetailsActivity share one list,
 * gdActivity.serverData. Each network call runs in a GroupService task whose request type picks
 * the work: 1 loads, 2 adds, 3 deletes. The task fills its own fields in the background and then
 * updates that shared list and refreshes the adapter on the UI thread. Scanning goes through
 * checkPermissions, then ZBarScannerActivity with request code 333, then onActivityResult, which
 * hands the UPC to ItemUPCResponse just as the add button does.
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
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dm.zbar.android.scanner.ZBarScannerActivity;
import com.norbelor.second.GroupDetailsActivity;
import com.norbelor.second.R;
import com.norbelor.second.ui.TrackInputTypeEditText;
import com.norbelor.second.utils.ConnectionDetector;
import com.norbelor.second.utils.DataSingleton;
import com.norbelor.second.utils.ItemUPCResponse;
import com.norbelor.second.utils.MyAlertDialog;
import com.norbelor.second.utils.ServerResponse;
import com.norbelor.second.utils.TypefaceFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentGroupDetailsItem extends Fragment {

	private ListView list;
	private DetailAdapter adapter;
	private ImageView addButton;
	private ProgressDialog progDialog;
	private boolean isChangingField;
	private TypefaceFormatter formatter;
	private DataSingleton dataSingleton;
	/**
	 * Holds the UPC the user typed or scanned; after a successful add it is cleared and refocused
	 * for the next entry, and onPause hides the keyboard attached to it.
	 */
	public TrackInputTypeEditText upcET;
	/**
	 * Host activity; its serverData backs the list and its upcArr records UPCs added while it
	 * lives, which later reloads use to mark rows as new.
	 */
	GroupDetailsActivity gdActivity;

	/**
	 * Values for scanType, read after a successful multi-item add: CAMERA_SCAN_TYPE relaunches the
	 * scanner, OTHER_DEVICE_SCAN_TYPE and DEFAULT do nothing further.
	 */
	public final int CAMERA_SCAN_TYPE=1;
    public final int OTHER_DEVICE_SCAN_TYPE=2;
	public final int DEFAULT=-1;
	public int scanType;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View retVal = inflater.inflate(R.layout.fragment_group_details_item,
				null);
		// The cast requires the host to be a GroupDetailsActivity; any other host throws
		// ClassCastException here.
		gdActivity = (GroupDetailsActivity) getActivity();
		formatter = new TypefaceFormatter(getActivity());
		dataSingleton = DataSingleton.getSessionData(getActivity());
		// The list lives on the activity, so it outlasts this view and a recreated view reuses the
		// rows already loaded.
		if (gdActivity.serverData == null)
			gdActivity.serverData = new ArrayList<>();
		upcET = (TrackInputTypeEditText) retVal.findViewById(R.id.upcET);
		list = (ListView) retVal.findViewById(R.id.list);
		addButton = (ImageView) retVal.findViewById(R.id.addButton);
		// The adapter wraps the same list object, so edits to serverData appear once
		// notifyDataSetChanged is called.
		adapter = new DetailAdapter(gdActivity.serverData);
		if (ConnectionDetector.isConnectedToInternet(getActivity())) {
			// Loads only when a group is selected and nothing is loaded yet, so recreating the
			// view over a filled list makes no new request.
			if (GroupDetailsActivity.obj != null
					&& gdActivity.serverData.size() == 0) {
				// false means not multi-item; the load path never reads that flag.
				GroupService groupService = new GroupService(false);
				groupService.groupId = GroupDetailsActivity.obj
						.optString("ID");
				groupService.execute(1);
			}
		} else {
			MyAlertDialog
					.simpleMessageAlert(
							getActivity(),
							"Error",
							"Unable to connect, please check you internet connectivity");
		}
		list.setAdapter(adapter);

		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ConnectionDetector.isConnectedToInternet(getActivity())) {
					// Only an exactly empty string is rejected; text made only of spaces is still
					// sent.
					if (!upcET.getText().toString().equals("")) {
						new ItemUPCResponse(FragmentGroupDetailsItem.this,upcET.getText().toString()).execute();
					} else {
						MyAlertDialog.simpleMessageAlert(getActivity(),"Error","All fields are compulsary, please provide the details.");
					}
				} else {
					MyAlertDialog.simpleMessageAlert(getActivity(),"Error","Unable to connect, please check you internet connectivity");
				}
			}
		});

		scanBarcode(retVal);

		return retVal;
	}

	private void scanBarcode(View retVal) {
		ImageView scanIV = (ImageView) retVal.findViewById(R.id.scanIV);
		scanIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				upcET.requestFocus();
				if (ConnectionDetector.isCameraAvailable(getActivity())) {
					// When the permission is missing, checkPermissions asks for it and returns
					// false; the scan then starts from onRequestPermissionsResult instead.
					if (checkPermissions()) {
						Intent scanIntent = new Intent(getActivity(), ZBarScannerActivity.class);
						scanIntent.putExtra("multiple", false);
						// Request code 333 is what onActivityResult matches to pick up the scanned
						// code.
						startActivityForResult(scanIntent, 333);
					}
				} else {
					// prompt user
					Toast.makeText(getActivity(), "Rear Facing Camera Unavailable", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 333) {
			if (resultCode == Activity.RESULT_OK) {
				String upc = data.getStringExtra("SCAN_RESULT");
					if (ConnectionDetector.isConnectedToInternet(getActivity())) {
						if (!upc.equals("")) {
							new ItemUPCResponse(FragmentGroupDetailsItem.this, upc).execute();
						} else {
							MyAlertDialog.simpleMessageAlert(getActivity(),"Error","All fields are compulsary, please provide the details.");
						}
					} else {
						MyAlertDialog.simpleMessageAlert(getActivity(),"Error","Unable to connect, please check you internet connectivity");
					}
			} else if (resultCode == Activity.RESULT_CANCELED) {
				// Resetting to DEFAULT means a later multi-item add falls to the default branch
				// and does not reopen the camera.
				scanType = DEFAULT;
				if (data != null) {
					String error = data.getStringExtra("ERROR_INFO");
					if (!TextUtils.isEmpty(error)) {
						Toast.makeText(getActivity(),error,Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(upcET.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
	}

	public class DetailAdapter extends BaseAdapter {

		/**
		 * The same list object as gdActivity.serverData, so positions here are indices into that
		 * list.
		 */
		ArrayList<JSONObject> data;

		public DetailAdapter(ArrayList<JSONObject> data) {
			this.data = data;
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public JSONObject getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			final JSONObject data = getItem(position);
			final ViewHolder viewHolder;
			View retVal = convertView;
			// Inflates and looks up the child views only for a new row and caches them in the tag;
			// recycled rows reuse the cached holder.
			if (retVal == null) {
				retVal = getActivity().getLayoutInflater().inflate(
						R.layout.custom_group_details_row, null);
				viewHolder = new ViewHolder();
				viewHolder.itemName = (TextView) retVal
						.findViewById(R.id.column_six);
				viewHolder.unitRetail = (TextView) retVal
						.findViewById(R.id.column_seven);
				viewHolder.deleteIV = (ImageView) retVal
						.findViewById(R.id.deleteDetailIV);
				viewHolder.deleteIV.setVisibility(View.VISIBLE);
				retVal.findViewById(R.id.groupDetaiLL).setVisibility(View.VISIBLE);
				retVal.findViewById(R.id.otherLL).setVisibility(View.GONE);
				retVal.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) retVal.getTag();
			}
			// Both branches set the color because a recycled row would otherwise keep the gray of
			// the item it showed before.
			if(data.optBoolean("IsNew")){
				retVal.setBackgroundColor(getResources().getColor(R.color.gray_shade_2));
			}else {
				retVal.setBackgroundColor(getResources().getColor(R.color.transparent));
			}
			// The description and the UPC go on two lines through an HTML break; Html.fromHtml
			// also interprets any markup inside ItemDesc.
			viewHolder.itemName.setText(Html
					.fromHtml(data.optString("ItemDesc")
							+ "<br>"
							+ data.optString("UPC")));
			viewHolder.unitRetail.setGravity(Gravity.CENTER);
			viewHolder.unitRetail.setText(data.optString("UnitRetail"));
			formatter.setTypeface(viewHolder.itemName);
			formatter.setTypeface(viewHolder.unitRetail);
			// The listener is set on every bind so that a recycled row deletes its current item
			// and position, not those of an earlier one.
			viewHolder.deleteIV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					GroupService groupService = new GroupService(false);
					groupService.groupId = GroupDetailsActivity.obj.optString("ID");
					groupService.itemKey = data.optString("ItemKey");
					// The position is kept so onPostExecute can remove that row once the server
					// confirms the delete.
					groupService.deletedRow = position;
					groupService.execute(3);
				}
			});
			return retVal;
		}
	}

	/**
	 * Per-row cache of child views, stored as the row's tag by getView.
	 */
	static class ViewHolder {
		TextView itemName;
		TextView unitRetail;
		ImageView deleteIV;
	}

	/**
	 * One-shot task: the caller sets groupId and, as needed, itemKey, upc and deletedRow, then
	 * calls execute with the request type. doInBackground stores results in fields that
	 * onPostExecute reads on the UI thread.
	 */
	public class GroupService extends AsyncTask<Integer, Integer, String> {
		public String groupId;
		public String itemKey;
		/**
		 * Server message shown as a toast on success or as an error alert on failure; an empty
		 * message shows nothing.
		 */
		public String message = "";
		public int deletedRow = -1;
		/**
		 * When true, a successful add continues by scanType instead of showing the success alert.
		 */
		boolean isMultiItem;
		/**
		 * Must be set for request type 2, because onPostExecute trims it after a successful add.
		 */
		public String upc;
		boolean isSuccess = false;
		int requestType = 0;
		/**
		 * Set only by a load; when non-null it replaces the contents of serverData.
		 */
		ArrayList<JSONObject> loadedItems;
		JSONObject addedItem;

		public GroupService(boolean isAuto) {
			this.isMultiItem = isAuto;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// progDialog is one fragment field shared by every task, so a dialog left by an
			// earlier task is closed before a new one opens.
			if (progDialog != null && progDialog.isShowing()) {
				progDialog.dismiss();
			}
			progDialog = new ProgressDialog(getActivity());
			progDialog.setTitle("Loading");
			progDialog.setMessage("Please wait...");
			progDialog.setIndeterminateDrawable(getResources().getDrawable(
					R.drawable.my_progress_indeterminate));
			progDialog.show();

		}

		@Override
		protected String doInBackground(Integer... params) {
			ServerResponse sr = new ServerResponse();
			requestType = params[0];
			// params[0] selects the operation: 1 loads the group's items, 2 adds itemKey and 3
			// deletes itemKey. onPostExecute switches on the same value through requestType.
			switch (requestType) {
			case 1:
				List<NameValuePair> nvp = new LinkedList<>();
				nvp.add(new BasicNameValuePair("SToken", dataSingleton
						.getSToken()));
				nvp.add(new BasicNameValuePair("Count", "500"));
				nvp.add(new BasicNameValuePair("Page", "1"));
				nvp.add(new BasicNameValuePair("GrpId", groupId));
				// Asks for page 1 with a count of 500; FragmentGroups.isPrice picks the
				// price-group or item-group endpoint, as in the other two cases.
				itemListResponse(FragmentGroups.isPrice ? sr.callPostResponse(
						"/store/GetItemsInPriceGroups", nvp) : sr
						.callPostResponse("/store/GetItemsInItemGroups", nvp));

				break;
			case 2:
				nvp = new LinkedList<>();
				nvp.add(new BasicNameValuePair("SToken", dataSingleton
						.getSToken()));
				nvp.add(new BasicNameValuePair("ItemKey", itemKey));
				nvp.add(new BasicNameValuePair("GrpId", groupId));
				addItemResponse(FragmentGroups.isPrice ? sr
						.callPostResponse("/store/AddItemInPriceGroup", nvp)
						: sr.callPostResponse("/store/AddItemInItemGroup", nvp));
				break;
			case 3:
				nvp = new LinkedList<>();
				nvp.add(new BasicNameValuePair("SToken", dataSingleton
						.getSToken()));
				nvp.add(new BasicNameValuePair("ItemKey", itemKey));
				nvp.add(new BasicNameValuePair("GrpId", groupId));
				deleteItemResponse(FragmentGroups.isPrice ? sr
						.callPostResponse("/store/DeleteItemInPriceGroup", nvp)
						: sr.callPostResponse("/store/DeleteItemInItemGroup",
								nvp));
				break;
			}
			// The result value goes unused; all outcomes travel through the task's fields.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The list is cleared and refilled rather than replaced, so the adapter keeps pointing
			// at the same object. A reply missing Items leaves loadedItems empty and clears the
			// list, while unparseable JSON leaves it null and the list unchanged.
			if (loadedItems != null) {
				gdActivity.serverData.clear();
				gdActivity.serverData.addAll(loadedItems);
				adapter.notifyDataSetChanged();
			}
			if (isSuccess) {
				if (message != null && !message.equals("")) {
					Toast.makeText(getActivity(), message, Toast.LENGTH_LONG)
							.show();
				}
				switch (requestType) {
				case 1:
					adapter.notifyDataSetChanged();
					break;
				case 2:
					// Reverse, append, reverse puts the new item first: [C,B,A] becomes [A,B,C],
					// then [A,B,C,N], then [N,C,B,A].
					Collections.reverse(gdActivity.serverData);
					gdActivity.serverData.add(addedItem);
					System.out.println("Robin>>>" + gdActivity.serverData);
					Collections.reverse(gdActivity.serverData);

					upcET.isEnteringTextWithSoftKeyboard = false;
					upcET.setText("");
					upcET.requestFocus();
					adapter.notifyDataSetChanged();
					if (gdActivity.upcArr == null) {
						gdActivity.upcArr = new ArrayList<>();
					}
					// The trimmed UPC is remembered so a later reload of this group marks the row
					// IsNew.
					gdActivity.upcArr.add(upc.trim());
					if(isMultiItem){
						// For a camera session the scanner reopens for the next item; for another
						// device the type is reset, ending the session.
						switch (scanType) {
							case CAMERA_SCAN_TYPE:
								if (ConnectionDetector.isCameraAvailable(getActivity())) {
									if (checkPermissions()) {
										Intent scanIntent = new Intent(getActivity(), ZBarScannerActivity.class);
										scanIntent.putExtra("multiple", false);
										startActivityForResult(scanIntent, 333);
									}
								} else {
									// prompt user
									Toast.makeText(getActivity(), "Rear Facing Camera Unavailable", Toast.LENGTH_SHORT).show();
								}
								break;
							case OTHER_DEVICE_SCAN_TYPE:
								scanType = DEFAULT;
								break;
							default:
								break;
						}
					}else {
						MyAlertDialog.simpleMessageAlert(getActivity(),
								getString(R.string.app_name),
								"Item added successfully");
					}
					adapter.notifyDataSetChanged();

					break;
				case 3:
					// deletedRow is the adapter position, which is also the index in serverData
					// because both share one list.
					gdActivity.serverData.remove(deletedRow);
					adapter.notifyDataSetChanged();
					break;
				}
			} else {
				if (message != null && !message.equals("")) {
					MyAlertDialog.simpleMessageAlert(getActivity(), "Error",
							message);
				}
				// A failed add clears the input so the user can enter another code.
				if (requestType == 2) {
					upcET.setText("");
				}

			}

			// Runs on both the success and failure paths, so the dialog always closes.
			if (progDialog != null && progDialog.isShowing()) {
				progDialog.dismiss();
			}
		}

		private void itemListResponse(String response) {
			try {
				// Starts from failure so any exception or a reply without Items leaves isSuccess
				// false.
				isSuccess = false;
				JSONObject obj = new JSONObject(response);
				JSONArray arr = obj.optJSONArray("Items");
				// The list is replaced with an empty one before Items is checked, so a response
				// without Items leaves the list empty and isSuccess false.
				loadedItems = new ArrayList<>();
				if (arr != null) {
					isSuccess = true;
					if(gdActivity.upcArr != null && gdActivity.upcArr.size()>0){
						for (int i = 0; i < arr.length(); i++) {
							JSONObject jsonObject = arr.getJSONObject(i);
							// Rows whose UPC was added during this activity get IsNew=true, which
							// getView draws with the gray background. The check is an exact string
							// match against the trimmed UPCs stored after each add.
							if(gdActivity.upcArr.contains(jsonObject.optString("UPC"))){
								jsonObject.put("IsNew",true);
							}else{
								jsonObject.put("IsNew",false);
							}
							loadedItems.add(jsonObject);
						}
					}else{
						for (int i = 0; i < arr.length(); i++) {
							loadedItems.add(arr.getJSONObject(i));
						}
					}
					// The server order is shown reversed, e.g. Items [A,B,C] are listed as C,B,A;
					// additions keep the newest row on top.
					Collections.reverse(loadedItems);
				}
			} catch (Exception e) {
				isSuccess = false;
				e.printStackTrace();
			}
		}

		private void addItemResponse(String response) {
			try {
				// Success needs both IsSuccess and IsValid. The new row is built locally from the
				// UPC, description and retail held in dataSingleton, with an empty RowId and IsNew
				// true so it is drawn gray. On a refusal the server's Message is used, and if it
				// is empty no alert appears.
				isSuccess = false;
				System.out.println("Robin >>>>"+response);
				JSONObject obj = new JSONObject(response);
				if (obj.optBoolean("IsSuccess")) {
					if (obj.optBoolean("IsValid")) {
						isSuccess = true;
						JSONObject object = new JSONObject();
						object.put("RowId", "");
						object.put("ItemKey", itemKey);
						object.put("GroupId", groupId);
						object.put("UPC", dataSingleton.upc);
						object.put("ItemDesc", dataSingleton.desc);
						object.put("UnitRetail", dataSingleton.unitRetail);
						object.put("IsNew", true);
						addedItem = object;
					} else
						message = obj.optString("Message");
				} else
					message = obj.optString("Message");
			} catch (Exception e) {
				isSuccess = false;
				e.printStackTrace();
			}
		}

		private void deleteItemResponse(String response) {
			try {
				// Unlike the add path, every failure here ends with a message that is never empty,
				// falling back to a generic server error, so a failed delete always shows an
				// alert.
				isSuccess = false;
				JSONObject obj = new JSONObject(response);
				if (obj.optBoolean("IsSuccess")) {
					if (obj.optBoolean("IsValid")) {
						isSuccess = true;
						System.out.println("Robin>>>" + gdActivity.serverData);
					} else {
						isSuccess = false;
						message = obj.optString("Message");
						if (message.length() == 0) {
							message = "Server error. Please try again.";
						}
					}
				} else {
					isSuccess = false;
					message = obj.optString("Message");
					if (message.length() == 0) {
						message = "Server error. Please try again.";
					}
				}
			} catch (Exception e) {
				isSuccess = false;
				message = "Server error. Please try again.";
				e.printStackTrace();
			}
		}

	}

	/**
	 * Request code that onRequestPermissionsResult matches for the camera prompt.
	 */
	private static final int MY_PERMISSIONS_REQUEST_CAMERA = 111;

	// Check Camera Permission for Marshmallow based devices
	private boolean checkPermissions() {
		boolean isPermissionGranted;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				// Permission is not granted, request it; scanning resumes in onRequestPermissionsResult
				requestPermissions(new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);

				isPermissionGranted = false;
			}
			else {
				// Permission has already been granted
				isPermissionGranted = true;
			}
		}
		else {
			// Permission is granted at install time
			isPermissionGranted = true;
		}
		return isPermissionGranted;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		switch (requestCode) {
			case MY_PERMISSIONS_REQUEST_CAMERA: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Intent scanIntent = new Intent(getActivity(), ZBarScannerActivity.class);
					scanIntent.putExtra("multiple", false);
					startActivityForResult(scanIntent, 333);
				}
				return;
			}
		}
	}
}
