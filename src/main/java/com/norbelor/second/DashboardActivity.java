/*
 * Builds the dashboard's grid of feature tiles for the selected store. On create, and again after
 * a store change, StoreDetails posts the session token to /store/dashboardV2. It then overlays the
 * returned menu entries (ID, order, access, label) onto the local tile definitions from
 * prepareDashboardData. Only entries with access are kept, sorted by Order, and prepareDashboardUI
 * renders them. Tapping a tile stores its label in sectionName and starts the mapped activity,
 * with extras for some ids. Menu entry 9090 is not a tile; it decides whether the documents icon
 * is shown.
 */
package com.norbelor.second;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.GridLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norbelor.second.utils.ConnectionDetector;
import com.norbelor.second.utils.DataSingleton;
import com.norbelor.second.utils.MyAlertDialog;
import com.norbelor.second.utils.ServerResponse;
import com.norbelor.second.utils.UtilityFunctions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class DashboardActivity extends BaseActivity {
	private ImageView logoutIV;
	// Static so the launched screen can read the tapped tile's label as its title. It is
	// overwritten on every tile tap.
	public static String sectionName;
	private ProgressDialog progDialog;
	private DataSingleton dataSingleton;
	private TextView storeName;
	// Set only by updateStore, so toggle runs after a store-change refresh has rebuilt the grid.
	// The first load from onCreate does not toggle.
	private boolean requireToggel;
	private ImageView ivDocs;

	@Override
	public void onCreate(Bundle savedInstanteState) {
		super.onCreate(savedInstanteState);
		setContentView(R.layout.activity_main);
		((TextView) findViewById(R.id.layTitle)).setText("Dashboard");
		storeName = (TextView) findViewById(R.id.two);
		logoutIV = (ImageView) findViewById(R.id.logoutIV);
		ivDocs = (ImageView) findViewById(R.id.ivDocs);
		dataSingleton = DataSingleton.getSessionData(this);
		storeName.setText(dataSingleton.getSelectedStoreDisplayInfo());
		// Without a connection no request is made: an alert is shown and the grid stays as laid
		// out.
		if (ConnectionDetector.isConnectedToInternet(this)) {
			new StoreDetails().execute();
		} else {
			MyAlertDialog.simpleMessageAlert(this, "Error",
					"Unable to connect, please check your internet connectivity");
		}
		logoutIV.setVisibility(View.VISIBLE);
		// The icon named for logout is wired to toggle, not to logoutClicked.
		logoutIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				toggle();
			}
		});
	}

	/* Response for changing the store */
	@Override
	public void updateStore() {
		((TextView) findViewById(R.id.two)).setText(dataSingleton
				.getSelectedStoreDisplayInfo());
		// Re-fetches the dashboard for the newly selected store. The flag makes prepareDashboardUI
		// call toggle once the new tiles are in place.
		if (ConnectionDetector.isConnectedToInternet(this)) {
			requireToggel = true;
			new StoreDetails().execute();
		} else {
			MyAlertDialog.simpleMessageAlert(this, "Error",
					"Unable to connect, please check your internet connectivity");
		}
	}

	public void prepareDashboardUI(final ArrayList<DashBoardElement> result) {
		Iterator<DashBoardElement> dashBoardIterator = result.iterator();
		GridLayout gridLayout = (GridLayout) findViewById(R.id.gridLayout);
		// Clearing first makes a refresh replace the tiles instead of appending a second set.
		gridLayout.removeAllViews();
		// Each tile is 25% of the grid's measured width and 20% of the screen height. For example,
		// a 1080 px grid on a 1920 px screen gives tiles 270 px wide and 384 px tall.
		int gridLayoutWidth = gridLayout.getMeasuredWidth();
		while (dashBoardIterator.hasNext()) {
			DashBoardElement db = dashBoardIterator.next();

			LinearLayout layout = (LinearLayout) View.inflate(this,
					R.layout.grid_item, null);
			layout.setFocusable(false);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					(int) (gridLayoutWidth * 0.25),
					(int) (UtilityFunctions.getScreenHeight(this) * 0.2));
			layout.setLayoutParams(layoutParams);

			TextView textView = (TextView) layout
					.findViewById(R.id.grid_item_title);
			textView.setText(db.name);
			textView.setCompoundDrawablesWithIntrinsicBounds(null, getResources()
					.getDrawable(db.drawableId), null, null);

			// The tag carries the element so the listener reads the tapped tile's data back from
			// the view.
			layout.setTag(db);
			layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DashBoardElement element = (DashBoardElement) v
							.getTag();
					if (element.permission) {
						Intent intent = new Intent(DashboardActivity.this,
								element.activityClass);
						// POS Live (540) and POS Closing (541) open the same activity, and only
						// this extra tells them apart.
						if (element.id==540){
							intent.putExtra("isPosLive",true);
						}
						// The Item tile passes Inventory's permission by searching the same shown
						// list. It is set only if 215 is among the shown tiles; otherwise no extra
						// is added.
						if (element.id == 212) {
							Iterator<DashBoardElement> elementIterator = result.iterator();
							while (elementIterator.hasNext()) {
								DashBoardElement elementTemp = elementIterator.next();
								if (elementTemp.id == 215) {
									intent.putExtra("hasInventoryPermission", elementTemp.permission);
									break;
								}
							}
						}else if (element.id == 512){
							// getSelectedStoreId returns "-1" when no store matches, so -1 is
							// passed in that case.
							intent.putExtra("storeId",Integer.parseInt(getSelectedStoreId()));
							intent.putExtra("storeName",dataSingleton.getSelectedStore());
						}
						// Set before startActivity so the new screen can read it as its title.
						sectionName = element.name;
						startActivity(intent);
					} else {
						MyAlertDialog.simpleMessageAlert(
								DashboardActivity.this, "Error",
								"You don't have permission");
					}
				}

			});
			gridLayout.addView(layout);
		}
		if (requireToggel) {
			toggle();
			requireToggel = false;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		storeName.setText(dataSingleton.getSelectedStoreDisplayInfo());
	}

	// Returns the "ID" of the first stores-list entry in which any value equals the selected store
	// name. The match is against all values, not one key, and "-1" is returned when nothing
	// matches.
	private String getSelectedStoreId() {
		System.out.println("Casey===" + dataSingleton.getStoresList());
		for (LinkedHashMap<String, String> item : dataSingleton.getStoresList()) {
			if (item.values().contains(dataSingleton.getSelectedStore())) {
				return item.get("ID");
			}
		}
		return "-1";
	}

	// Builds a fresh map keyed by menu id on every call. The names here are defaults that the
	// server's Label replaces. Because the map is rebuilt, the Bank target reflects the store
	// selected at the time of the call.
	public HashMap<Integer, DashBoardElement> prepareDashboardData() {
		HashMap<Integer, DashBoardElement> dashboardElements = new HashMap<Integer, DashboardActivity.DashBoardElement>();

		DashBoardElement db = new DashBoardElement();
		db.drawableId = R.drawable.ic_ebook;
		db.id = 202;
		db.name = "Daily Sales";
		db.activityClass = DailySalesActivity.class;
		dashboardElements.put(db.id, db);

		db = new DashBoardElement();
		db.drawableId = R.drawable.ic_bank;
		db.id = 204;
		db.name = "Bank";
		// New stores open AccountActivity for the Bank tile; other stores open BankActivity.
		if (dataSingleton.getSelectedStoreIsNew()){
			db.activityClass = AccountActivity.class;
		}else {
			db.activityClass = BankActivity.class;
		}
		dashboardElements.put(db.id, db);

		db = new DashBoardElement();
		db.activityClass = LotteryActivity.class;
		db.drawableId = R.drawable.ic_lottery;
		db.id = 206;
		db.name = "Lottery";
		dashboardElements.put(db.id, db);

		db = new DashBoardElement();
		db.activityClass = ClockInOutActivity.class;
		db.drawableId = R.drawable.ic_clockinout;
		db.id = 567;
		db.name = "Clock In/Out";
		dashboardElements.put(db.id, db);

		db = new DashBoardElement();
		db.activityClass = FinancialActivity.class;
		db.drawableId = R.drawable.ic_pf;
		db.id = 568;
		db.name = "Financial";
		dashboardElements.put(db.id, db);

		db = new DashBoardElement();
		db.activityClass = ItemActivity.class;
		db.drawableId = R.drawable.ic_items;
		db.id = 212;
		db.name = "Item";
		dashboardElements.put(db.id, db);

		db = new DashBoardElement();
		db.activityClass = InventoryActivity.class;
		db.drawableId = R.drawable.ic_quic_inv;
		db.id = 215;
		db.name = "Inventory";
		dashboardElements.put(db.id, db);

		db = new DashBoardElement();
		db.activityClass = OrderFrontActivity.class;
		db.drawableId = R.drawable.ic_order;
		db.id = 213;
		db.name = "Order";
		dashboardElements.put(db.id, db);

		db = new DashBoardElement();
		db.activityClass = PurchaseActivity.class;
		db.drawableId = R.drawable.ic_purchase;
		db.id = 214;
		db.name = "Purchase";
		dashboardElements.put(db.id, db);

		db = new DashBoardElement();
		db.activityClass = SendPOSActivity.class;
		db.drawableId = R.drawable.ic_send_pos;
		db.id = 427;
		db.name = "Send To POS";
		dashboardElements.put(db.id, db);

		db = new DashBoardElement();
		db.activityClass = POSActivity.class;
		db.drawableId = R.drawable.ic_pos;
		db.id = 540;
		db.name = "POS Live";
		dashboardElements.put(db.id, db);

		db = new DashBoardElement();
		db.activityClass = POSActivity.class;
		db.drawableId = R.drawable.ic_pos_closing;
		db.id = 541;
		db.name = "POS Closing";
		dashboardElements.put(db.id, db);

		db = new DashBoardElement();
		db.activityClass = FuelInvActivity.class;
		db.drawableId = R.drawable.ic_fi;
		db.id = 511;
		db.name = "Fuel Inventory";
		dashboardElements.put(db.id, db);

		db = new DashBoardElement();
		db.activityClass = FuelPriceActivity.class;
		db.drawableId = R.drawable.ic_fp;
		db.id = 510;
		db.name = "Fuel Price";
		dashboardElements.put(db.id, db);

		db = new DashBoardElement();
		db.activityClass = TransactionActivity.class;
		db.drawableId = R.drawable.ic_transaction;
		db.id = 512;
		db.name = "Transaction";
		dashboardElements.put(db.id, db);

		db = new DashBoardElement();
		db.activityClass = GroupsActivity.class;
		db.drawableId = R.drawable.ic_group;
		db.id = 566;
		db.name = "Groups";
		dashboardElements.put(db.id, db);
		return dashboardElements;
	}

	// Each execute uses a new instance, so hasDocAccess and isDocHide start false. If the response
	// has no 9090 entry, the docs icon is shown, and tapping it gives the permission alert.
	class StoreDetails extends AsyncTask<String, Integer, ArrayList<DashBoardElement>> {
		boolean isSuccess;
		String message;
		boolean hasDocAccess;
		boolean isDocHide;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Dismisses the dialog from an earlier run so repeated refreshes do not stack dialogs.
			if (progDialog != null) {
				progDialog.dismiss();
			}
			progDialog = new ProgressDialog(DashboardActivity.this);
			progDialog.setTitle("Loading");
			progDialog.setMessage("Please wait...");
			progDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.my_progress_indeterminate));
			progDialog.show();
			isSuccess = true;
			message = "";
		}

		@Override
		protected ArrayList<DashBoardElement> doInBackground(String... strings) {
			List<NameValuePair> list = new LinkedList<>();
			list.add(new BasicNameValuePair("SToken", dataSingleton.getSToken()));
			String sResponse = new ServerResponse().callPostResponse(
					"/store/dashboardV2", list);
			System.out.println("Casey=="+sResponse);
			// Built on the background thread for each run, so server values never accumulate
			// across stores.
			HashMap<Integer,DashBoardElement>dashboardElementsData=prepareDashboardData();
			try {
				// A JSON object is treated as a status envelope and read only for
				// IsSuccess/Message; a JSON array is the menu list.
				if (sResponse.startsWith("{")) {
					JSONObject jObject = new JSONObject(sResponse);
					if (!jObject.optBoolean("IsSuccess")) {
						isSuccess = false;
						message = jObject.optString("Message");
						return null;
					}
				} else {
					JSONArray jsonArray = new JSONArray(sResponse);
					ArrayList<DashBoardElement>visibleElements=new ArrayList<>();
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jObj = jsonArray.optJSONObject(i);
						// Menu 216 never becomes a tile, and 9090 only sets the document flags.
						if (jObj.optInt("MenuID") == 216) {
							continue;
						}else if (jObj.optInt("MenuID") == 9090){
							hasDocAccess = jObj.optBoolean("HasAccess");
							isDocHide = !hasDocAccess;
							continue;
						}
						// Server ids with no local definition are ignored.
						DashBoardElement db = dashboardElementsData.get(jObj.optInt("MenuID"));
						if (db != null) {
							db.order = jObj.optInt("Order");
							db.permission = jObj.optBoolean("HasAccess");
							// isHide is just the inverse of HasAccess, so every element added here
							// has permission true.
							db.isHide = !db.permission;
							db.name = jObj.optString("Label");
							if (!db.isHide) {
								visibleElements.add(db);
							}
						}
					}
					// Collections.sort is stable and compareTo orders by ascending Order. Orders
					// 3, 1, 2 become 1, 2, 3, and equal orders keep the server's sequence.
					Collections.sort(visibleElements);
					return visibleElements;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				isSuccess = false;
				message = "Unable to load dashboard, please try again";
			}
			return null;
		}

		@Override
		protected void onPostExecute(final ArrayList<DashBoardElement> result) {
			super.onPostExecute(result);
			// On failure the alert is shown and the existing grid is left untouched.
			if (!isSuccess) {
				MyAlertDialog.simpleMessageAlert(DashboardActivity.this,
						getString(R.string.app_name), message);
				if (progDialog != null) {
					progDialog.dismiss();
				}
				return;
			}
			if (!isDocHide){
				ivDocs.setVisibility(View.VISIBLE);
				ivDocs.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (hasDocAccess){
							Intent intent=new Intent(DashboardActivity.this, DocsActivity.class);
							startActivity(intent);
						}else {
							MyAlertDialog.simpleMessageAlert(DashboardActivity.this, "Error",
									"You don't have permission");
						}
					}
				});
			}else {
				ivDocs.setVisibility(View.GONE);
			}
			// The dialog is dismissed before the grid is built, on both the success and failure
			// paths.
			if (progDialog != null){
				progDialog.dismiss();
			}
			prepareDashboardUI(result);
		}
	}

	// One dashboard tile. order and permission come from the server, and the other fields are set
	// in prepareDashboardData, apart from name, which the server's Label replaces.
	class DashBoardElement implements Comparable<DashBoardElement> {
		int drawableId;
		int id;
		String name;
		Class<?> activityClass;
		int order;
		boolean permission;
		boolean isHide;

		@Override
		public int compareTo(DashBoardElement another) {
			return (this.order - another.order);
		}
	}

	// Starts the login screen and finishes the dashboard, so Back from login does not return here.
	public void logoutClicked(View view) {
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
		finish();
	}
}
