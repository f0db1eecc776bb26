/*
 * Shows the current section's groups under two tabs, Price and Promo, both backed by
 * FragmentGroups. The tab in use is passed through the static FragmentGroups.isPrice flag, not
 * through fragment arguments. The flag is set true before the first tab shows and switched on
 * every tab change, so a fragment created for a tab can read it to pick its mode. The title comes
 * from DashboardActivity.sectionName.
 */
package com.norbelor.second;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.norbelor.second.fragments.FragmentGroups;
import com.norbelor.second.utils.DataSingleton;
import com.norbelor.second.utils.TypefaceFormatter;

public class GroupsActivity extends AppCompatActivity implements View.OnClickListener {
private static TypefaceFormatter	formatter;
private FragmentTabHost		mTabHost;
private ImageView			backIV;
String selectedTab;
DataSingleton dataSingleton;
@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_ebook);
	dataSingleton=com.norbelor.second.utils.DataSingleton.getSessionData(GroupsActivity.this);

	// The layout also serves other screens, and its element "two" is hidden here.
	findViewById(R.id.two).setVisibility(View.GONE);
	
	// Must be assigned before createTabView runs, which happens in the addTab calls below.
	formatter = new TypefaceFormatter(this);
	mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
	mTabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);
	// Both tabs use the same fragment class and pass no arguments; only isPrice tells them apart.
	mTabHost.addTab(mTabHost.newTabSpec("Price").setIndicator(createTabView(this, "Price")), FragmentGroups.class, null);
	mTabHost.addTab(mTabHost.newTabSpec("Promo").setIndicator(createTabView(this, "Promo")), FragmentGroups.class, null);

	((TextView) findViewById(R.id.layTitle)).setText(DashboardActivity.sectionName);
	// Set to match the first tab, because the change listener is added afterwards and does not run
	// for the starting tab.
	FragmentGroups.isPrice = true;
	selectedTab = "Price";
	mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
		@Override
		public void onTabChanged(String tabId) {
			selectedTab = tabId;

			if (tabId.equals("Price")) {
				FragmentGroups.isPrice = true;

			} else if (tabId.equals("Promo")) {
				// Any tab id other than the two names leaves the flag unchanged.
				FragmentGroups.isPrice = false;
			}

		}
	});
	backIV = (ImageView) findViewById(R.id.backIV);
	backIV.setVisibility(View.VISIBLE);
	backIV.setOnClickListener(this);
}

private View createTabView(Context context, String text) {
	// The label itself serves as the tab view, with a centred, 1.3 times larger text.
	TextView tv = new TextView(context);
	tv.setBackgroundResource(R.drawable.tab_bg_selector);
	tv.setGravity(Gravity.CENTER);
	SpannableString str = new SpannableString(text);
	str.setSpan(new RelativeSizeSpan(1.3f), 0, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	tv.setText(str);
	tv.setPadding(10, (int) context.getResources().getDimension(R.dimen.margin_normal), 10,
			(int) context.getResources().getDimension(R.dimen.margin_normal));
	// A colour state list lets the label colour follow the tab's state, unlike the single colour
	// used in GroupDetailsActivity.
	tv.setTextColor(getResources().getColorStateList(R.color.grey_red_text_color));
	formatter.setTypeface(tv);
	return tv;
}

@Override
public void onClick(View item) {
	if (item == backIV) {
		// The back icon does the same as the system back action.
		onBackPressed();
	}
}
}
