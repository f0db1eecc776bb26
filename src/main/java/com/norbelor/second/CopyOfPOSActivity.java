/*
 * Shows POS sales in three tabs (Grocery, Fuel, Register), each backed by a fragment, under a
 * header with a start date, an end date and the selected store name. Static flags record which tab
 * is showing, and the tab-change listener keeps them in step. A change to either date's text, or a
 * call to updateStore, starts a new RegisterService task on the fragment behind the active tab.
 * That fragment must have registered itself through setClassRefer by then, because the listeners
 * use the stored reference directly.
 */
package com.norbelor.second;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.norbelor.second.fragments.FragmentFuel;
import com.norbelor.second.fragments.FragmentRegister;
import com.norbelor.second.fragments.GroceryActivity;
import com.norbelor.second.utils.ConnectionDetector;
import com.norbelor.second.utils.DataSingleton;
import com.norbelor.second.utils.DateDialog;
import com.norbelor.second.utils.MyAlertDialog;
import com.norbelor.second.utils.TypefaceFormatter;

public class CopyOfPOSActivity extends BaseActivity implements View.OnClickListener {
	public TextView sDateTV,eDateTV;
	private ImageView backIV,menuIV;
	FragmentRegister reg;
	GroceryActivity grocery;
	FragmentFuel fuel;
	/**
	 * Static, so they are shared by every instance of this class. After onCreate and after each
	 * tab change to a known id, exactly one of them is true.
	 */
	public static boolean isGroceryActive=false,isFuelActive=false;
	public static boolean isRegisterActive=false;
	DataSingleton dataSingleton;
	/**
	 * Static because the static createTabView reads it, so it must be assigned before the first
	 * tab is added.
	 */
	private static TypefaceFormatter formatter;
	private FragmentTabHost mTabHost;
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pos);
		dataSingleton = dataSingleton.getSessionData(this);
		TextView tv1 = (TextView)findViewById(R.id.two);
		tv1.setText(dataSingleton.getSelectedStore());
		// Grocery is the first tab added, so it is the one shown first and the flags start on it.
		isGroceryActive = true;
		isFuelActive = false;
		isRegisterActive=false;
		// Hands this activity to the Register and Fuel fragment classes before their tabs are
		// created.
		FragmentRegister.setContext(this);
		FragmentFuel.setContext(this);
		formatter = new TypefaceFormatter(this);		
		 // These two black views are given a width of 1 pixel and full height, and are added to
		 // the tab host after the Grocery and Fuel tabs.
		 TextView textView1 = new TextView(this);
	     textView1.setBackgroundColor(getResources().getColor(R.color.black));
	     TextView textView2 = new TextView(this);
	     textView2.setBackgroundColor(getResources().getColor(R.color.black));
		mTabHost = (FragmentTabHost)findViewById(android.R.id.tabhost);
		// setup must run before any addTab call, because tabs need the fragment manager and the
		// content container.
		mTabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);
		
		mTabHost.addTab(mTabHost.newTabSpec("Grocery").setIndicator(createTabView(this,
				"Grocery")),
				GroceryActivity.class, null);
		mTabHost.addView(textView1, new ViewGroup.LayoutParams(
                1, ViewGroup.LayoutParams.MATCH_PARENT));
		mTabHost.addTab(mTabHost.newTabSpec("Fuel").setIndicator(createTabView(this,
				"Fuel")),
				FragmentFuel.class, null);
		mTabHost.addView(textView2, new ViewGroup.LayoutParams(
                1, ViewGroup.LayoutParams.MATCH_PARENT));
		mTabHost.addTab(mTabHost.newTabSpec("Register").setIndicator(createTabView(this,
				"Register")),
				FragmentRegister.class, null);
	    
		 // The ids compared here must match the tags passed to newTabSpec above. Any other id
		 // leaves all three flags as they were.
		 mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {   
	            public void onTabChanged(String tabId) {     
	            	if(tabId.equals("Grocery")){
	            		isGroceryActive = true;
	            		isFuelActive = false;
	            		isRegisterActive=false;
	            	}
	            	else if(tabId.equals("Fuel")){
	            		isGroceryActive = false;
	            		isFuelActive = true;
	            		isRegisterActive=false;
	            	}
	            	else if(tabId.equals("Register"))
	            	{
	            		isGroceryActive = false;
	            		isFuelActive = false;
	            		isRegisterActive=true;
	            	}
	            	System.out.println("TabId onTab changed====="+tabId);
	            }    
	        });

		TextView title = (TextView)findViewById(R.id.layTitle);
		title.setText("POS Sales");

		backIV = (ImageView) findViewById(R.id.backIV);
		backIV.setVisibility(View.VISIBLE);
		backIV.setOnClickListener(this);

		menuIV = (ImageView) findViewById(R.id.logoutIV);
		menuIV.setVisibility(View.VISIBLE);
		menuIV.setOnClickListener(this);

		sDateTV = (TextView) findViewById(R.id.fromDateText);
		eDateTV = (TextView) findViewById(R.id.toDateText);

		// Both date views use the MM/dd/yyyy pattern. The watchers below react to any change in
		// this text, whatever code makes it.
		sDateTV.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				DateDialog.createDatePicker(sDateTV,CopyOfPOSActivity.this,"MM/dd/yyyy");
			}
		});
		eDateTV.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				DateDialog.createDatePicker(eDateTV,CopyOfPOSActivity.this,"MM/dd/yyyy");
			}
		});

		// onTextChanged fires on every change, so each edit starts one new task. The flags are
		// checked in the order Grocery, Fuel, Register, and at most one fragment is reloaded.
		sDateTV.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(isGroceryActive==true)
				{
					grocery.new RegisterService().execute();
				}
				else if(isFuelActive==true)
				{
					fuel.new RegisterService().execute();
				}
				else if(isRegisterActive==true)
				{
					reg.new RegisterService().execute();				
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// Same dispatch as the start-date watcher, so a change to either end of the range reloads
		// the active tab.
		eDateTV.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(isGroceryActive==true)
				{
					grocery.new RegisterService().execute();
				}
				else if(isFuelActive==true)
				{
					fuel.new RegisterService().execute();			
				}
				else if(isRegisterActive==true)
				{
					reg.new RegisterService().execute();				
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}
	
	/**
	 * Refreshes the store label first, then reloads the active tab only when a connection is
	 * present. Otherwise it shows an alert and starts no task.
	 */
	@Override
	public void updateStore()
	{	    
		TextView tv1 = (TextView)findViewById(R.id.two);
		tv1.setText(dataSingleton.getSelectedStore());
		if (ConnectionDetector.isConnectedToInternet(this)) {
			if(isGroceryActive==true)
				{
					grocery.new RegisterService().execute();
				}
				else if(isFuelActive==true)
				{
					fuel.new RegisterService().execute();			
				}
				else if(isRegisterActive==true)
				{
					reg.new RegisterService().execute();				
				}
		}
		else
		{
			MyAlertDialog.simpleMessageAlert(this,"Error", "Unable to connect, please check your internet connectivity");
		}
	}
	/**
	 * Overloads chosen by argument type. Each one stores the fragment that the date watchers and
	 * updateStore call into.
	 */
	public void setClassRefer(FragmentRegister ref)
	{
		reg = ref;
	}
	public void setClassRefer(GroceryActivity ref)
	{
		grocery = ref;
	}
	public void setClassRefer(FragmentFuel ref)
	{
		fuel = ref;
	}
	
	/**
	 * Builds a tab indicator: a centered layout with the tab background selector, holding white
	 * text at 1.3 times normal size. The text has 10 pixels of side padding and the two_zero
	 * dimension as top and bottom padding.
	 */
	private static View createTabView(final Context context, final String text) {
		LinearLayout tvLayout = new LinearLayout(context);
		tvLayout.setBackgroundResource(R.drawable.tab_bg_selector);
		tvLayout.setGravity(Gravity.CENTER);

		TextView tv = new TextView(context);
		SpannableString spanString = new SpannableString(text);
		// The span covers the whole string, from 0 to its length, so the full label is scaled.
		spanString.setSpan(new RelativeSizeSpan(1.30f), 0, spanString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		tv.setText(spanString);
		tv.setPadding(10,(int) context.getResources().getDimension(R.dimen.two_zero) , 10, (int) context.getResources().getDimension(R.dimen.two_zero));
		tv.setTextColor(context.getResources().getColor(R.color.white));
		formatter.setTypeface(tv);
		tvLayout.addView(tv);
		return tvLayout;
	}

	@Override
	public void onClick(View v) {
		// Compares by identity against the two header icons, so other views are ignored.
		if (v == backIV) {
			Intent i = new Intent(this, DashboardActivity.class);
			startActivity(i);
			finish();

		} else if (v == menuIV) {
			toggle();
		}

	}

	@Override
	public void onBackPressed() {
		// Runs the default back handling, then opens the dashboard and finishes, just like the
		// back icon does.
		super.onBackPressed();
		Intent i = new Intent(this, DashboardActivity.class);
		startActivity(i);
		finish();
	}
}
