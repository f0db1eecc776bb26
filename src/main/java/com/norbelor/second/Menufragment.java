/*
 * Shows the user's stores in a navigation drawer and lets them switch store, log out, or start
 * fingerprint setup. onCreateView fills the list from a copy of the session's store list. A tap
 * saves that row's fields and starts ChangeStore, which posts the choice to the server; on success
 * it writes the new store into the session and asks the host activity to refresh. The host must
 * call setUp with its DrawerLayout before toggle or isDrawerOpen do anything. Fingerprint setup
 * runs only on API 23 and above.
 */
package com.norbelor.second;

import android.Manifest;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.norbelor.second.adapter.MenuAdapter;
import com.norbelor.second.utils.DataSingleton;
import com.norbelor.second.utils.FingerprintHandler;
import com.norbelor.second.utils.FingerprintUtils;
import com.norbelor.second.utils.MyAlertDialog;
import com.norbelor.second.utils.ServerResponse;
import com.norbelor.second.utils.UtilityFunctions;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Menufragment extends Fragment {

	private View mFragmentContainerView;
	public ListView list;
	public MenuAdapter adapter;
	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	private DataSingleton dataSingleton;
	private ProgressDialog progDialog;
	private String storeName;
	private boolean isStoreNew;
	private String displayId;
	private String appUrl;

	private FingerprintManager fingerprintManager;
	private KeyguardManager keyguardManager;
	private FingerprintHandler fingerprintHandler;

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final View view = inflater.inflate(R.layout.menulist, null);
		keyguardManager =
				(KeyguardManager) getActivity().getSystemService(Context.KEYGUARD_SERVICE);
		// This is the only place fingerprintManager is assigned, so it stays null below API 23,
		// and the touchId control is hidden there or when no sensor is found.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			fingerprintManager =
					(FingerprintManager) getActivity().getSystemService(Context.FINGERPRINT_SERVICE);
			if(fingerprintManager==null || !fingerprintManager.isHardwareDetected()){
				view.findViewById(R.id.touchId).setVisibility(View.GONE);
			}

		}else {
			view.findViewById(R.id.touchId).setVisibility(View.GONE);
		}
		list = (ListView) view.findViewById(R.id.listMenu);

		dataSingleton = DataSingleton.getSessionData(getActivity());


		// The session list can be null on first use; storing an empty list keeps the copy below
		// and the adapter from seeing null.
		if (dataSingleton.getStoresList() == null) {
			dataSingleton.setStoresList(new ArrayList<LinkedHashMap<String, String>>());
		}

		// The adapter and the click handler share this snapshot, so a click position always points
		// at the row shown; later changes to the session list do not appear here.
		final ArrayList<LinkedHashMap<String, String>> temp = new ArrayList<LinkedHashMap<String, String>>();
		temp.addAll(dataSingleton.getStoresList());
		adapter = new MenuAdapter(getActivity(), temp);

		list.setAdapter(adapter);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				String storeId=temp.get(position).get("ID");
				String ccode=temp.get(position).get("CCode");
				System.out.println("storeId=====>" + storeId);
				// Each task copies storeName, isStoreNew, displayId and appUrl from these
				// fields when it is created, so later clicks do not change them.
				storeName=temp.get(position).get("StoreName");
				// Boolean.parseBoolean gives false for null or any text other than "true" in any
				// case, so a missing IsNew means an existing store.
				isStoreNew=Boolean.parseBoolean(temp.get(position).get("IsNew"));
				displayId=temp.get(position).get("DisplayID");
				appUrl=temp.get(position).get("AppURL");
				// The argument order (storeId, ccode, appUrl) must match the args indices read in
				// doInBackground.
				new ChangeStore().execute(new String[] {storeId, ccode, appUrl});
			}
		});
		view.findViewById(R.id.logoutTV).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The session is cleared before the login screen opens, and finishing the host
				// removes it from the back stack.
				DataSingleton.clearAll();
				Intent i = new Intent(getActivity(), com.norbelor.second.LoginActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i);
				getActivity().finish();

			}
		});
		view.findViewById(R.id.touchId).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					// Check whether the device has a Fingerprint sensor.
					initFingerprint();
				}
			}
		});
		return view;
	}

	/**
	 * Checks run in order: sensor, permission, enrolled fingerprints, secure lock screen; the
	 * first check that fails shows an alert and stops. When all pass, a key is generated and the
	 * cipher is set up and handed to FingerprintHandler; if cipherInit returns false, no message
	 * is shown.
	 */
	private void initFingerprint(){
		if (fingerprintManager != null && fingerprintManager.isHardwareDetected()) {
			//Check whether the user has granted your app the USE_FINGERPRINT permission
			if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
				MyAlertDialog.simpleMessageAlert(getActivity(), "Error", "Fingerprint authentication permission not enabled");
				return;
			}
			// Check that the user has registered at least one fingerprint
			if (!fingerprintManager.hasEnrolledFingerprints()) {
				MyAlertDialog.simpleMessageAlert(getActivity(), "Error", "Register at least one fingerprint in Settings");
				// Check that the lock screen is secured
			}else if (!keyguardManager.isKeyguardSecure()) {
				MyAlertDialog.simpleMessageAlert(getActivity(), "Error", "Lock screen security not enabled in Settings");


			} else {
				KeyStore keyStore = FingerprintUtils.generateKey();
				DataSingleton dataSingleton = DataSingleton.getSessionData(getActivity());
				if (FingerprintUtils.cipherInit(keyStore, dataSingleton)) {

					// The CryptoObject wraps the cipher held by the same session object that was
					// passed to cipherInit.
					FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject(dataSingleton.cipher);
					fingerprintHandler = new FingerprintHandler(getActivity());
					fingerprintHandler.startAuth(fingerprintManager, cryptoObject);
					MyAlertDialog.simpleMessageAlert(getActivity(), getResources().getString(R.string.app_name),"Authentication is needed to enable Touch ID." );
				}
			}
		}else{
			MyAlertDialog.simpleMessageAlert(getActivity(),"Error","Your Device does not have a Fingerprint Sensor");
		}
	}

	@Override
	public void onDestroy() {
		// A handler exists only after initFingerprint reached startAuth, so it is stopped here
		// before the fragment goes away.
		if (fingerprintHandler != null) {
			fingerprintHandler.stopAuth();
		}
		super.onDestroy();
	}
	/**
	 * If the fragment is not yet attached, this returns early and the drawer fields stay null, so
	 * toggle does nothing and isDrawerOpen returns false. fragmentId names the drawer's view in
	 * the host activity.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		if (getActivity() == null) {
			return;
		}
		mFragmentContainerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;

		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

		mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout, R.string.app_name, R.string.app_name) {

			@Override
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				// Drawer events can arrive after the fragment is detached, when getActivity would
				// return null.
				if (!isAdded()) {
					return;
				}
				getActivity().supportInvalidateOptionsMenu();
				UtilityFunctions.hideSoftKeyboard(getActivity());
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				if (!isAdded()) {
					return;
				}
				getActivity().supportInvalidateOptionsMenu();
				UtilityFunctions.hideSoftKeyboard(getActivity());
			}

		};

		
		// syncState is posted to the drawer's message queue, so the indicator is synced after the
		// current setup pass instead of during it.
		mDrawerLayout.post(new Runnable() {
			@Override
			public void run() {
				mDrawerToggle.syncState();
			}
		});

		mDrawerLayout.setDrawerListener(mDrawerToggle);
	}

	public void toggle() {
		if (mDrawerLayout == null || mFragmentContainerView == null) {
			return;
		}
		if (isDrawerOpen()) {
			mDrawerLayout.closeDrawer(mFragmentContainerView);
		} else {
			mDrawerLayout.openDrawer(mFragmentContainerView);
		}
	}

	public boolean isDrawerOpen() {
		return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
	}

	/**
	 * Takes [storeId, ccode, appUrl] and returns [storeId, ccode]. isSuccess and message are
	 * written on the background thread and read in onPostExecute only after doInBackground
	 * finishes.
	 */
	class ChangeStore extends AsyncTask<String, Integer, String[]> {
		boolean isSuccess;
		final String taskStoreName = storeName;
		final boolean taskIsStoreNew = isStoreNew;
		final String taskDisplayId = displayId;
		final String taskAppUrl = appUrl;


		String message;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// progDialog is shared by all tasks, so a dialog left by an earlier tap is dismissed
			// before the new one is shown.
			if (progDialog != null) {
				progDialog.dismiss();
			}
			progDialog = new ProgressDialog(getActivity());
			progDialog.setTitle("Loading");
			progDialog.setMessage("Please wait...");
			progDialog.setIndeterminateDrawable(getActivity()
					.getResources().getDrawable(R.drawable.my_progress_indeterminate));
			progDialog.show();
			// The session reference is refreshed on the UI thread before doInBackground reads its
			// token.
			dataSingleton = DataSingleton.getSessionData(getActivity());

		}

		@Override
		protected String[] doInBackground(String... args) {
			List<NameValuePair> param = new LinkedList<NameValuePair>();
			String storeId = args[0];
			String ccode = args[1];
			String url = args[2];
			System.out.println("StoreID=====>" + storeId);
			param.add(new BasicNameValuePair("SToken", dataSingleton.getSToken()));
			param.add(new BasicNameValuePair("StoreId", storeId));
			param.add(new BasicNameValuePair("CCode", ccode));
			// The request goes to the store's own AppURL with the endpoint path added. A reply
			// that fails JSON parsing leaves isSuccess false and uses the fallback message.
			String response = new ServerResponse().callPostResponse(url, "/store/ChangeV2", param);
			System.out.println("Amber= response for CHANGE_STORE_URL== " + response);

			try {
				JSONObject resObject = new JSONObject(response);
				// optBoolean gives false when the key is missing, so a reply without IsSuccess
				// counts as a failure.
				isSuccess = resObject.optBoolean("IsSuccess");
				message = resObject.optString("Message");

			} catch (JSONException e) {
				e.printStackTrace();
				message = "Unable to change store.";
			}

			// Only the ids pass through the result; name, display id, new flag and URL come from
			// the copies taken when the task was created.
			return new String[] {storeId, ccode};
		}

		@Override
		protected void onPostExecute(String[] result) {
			super.onPostExecute(result);
			if (isSuccess) {
				dataSingleton.setSelectedStore(taskStoreName);
				dataSingleton.setSelectedStoreID(result[0]);
				dataSingleton.setSelectedStoreDisplayID(taskDisplayId);
				dataSingleton.setSelectedStoreCCode(result[1]);
				dataSingleton.setSelectedStoreIsNew(taskIsStoreNew);
				dataSingleton.setSelectedStoreAppUrl(taskAppUrl);
				// The session is updated even when the fragment was detached while the request
				// ran; in that case only the UI refresh is skipped. The host is cast to
				// BaseActivity, and the drawer is toggled everywhere except in DashboardActivity.
				if (getActivity() != null) {
					if(!(getActivity() instanceof DashboardActivity)){
						((BaseActivity)getActivity()).toggle();
					}


					((BaseActivity)getActivity()).updateStore();
				}

			} else if (getActivity() != null) {
				MyAlertDialog.simpleMessageAlert(getActivity(), "Error", message);
			}
			// The dialog is closed on success and on failure.
			if (progDialog != null) {
				progDialog.dismiss();
			}
		}

	}

}
