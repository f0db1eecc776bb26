/*
 * Shows the selected store's sales in three tabs: Sales, Daily and Monthly. There are two sets of
 * fragments for these tabs, and the store's "new" flag in the session data decides which set is
 * used. onCreate sets up the static formatter before any tab is added, because createTabView
 * styles every tab label with it. A listener keeps currTab equal to the tag of the tab being
 * shown. The screen title comes from DashboardActivity.sectionName, which the dashboard sets just
 * before it launches this screen.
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

import com.norbelor.second.fragments.FragmentEbookDaily;
import com.norbelor.second.fragments.FragmentEbookDailyNew;
import com.norbelor.second.fragments.FragmentEbookMonthly;
import com.norbelor.second.fragments.FragmentEbookMonthlyNew;
import com.norbelor.second.fragments.FragmentEbookSales;
import com.norbelor.second.fragments.FragmentEbookSalesNew;
import com.norbelor.second.utils.DataSingleton;
import com.norbelor.second.utils.TypefaceFormatter;

public class DailySalesActivity extends AppCompatActivity implements
        View.OnClickListener {
    private FragmentTabHost mTabHost;
    /**
     * This is static but is reassigned on every onCreate. It must be assigned before the first
     * addTab call, because createTabView dereferences it.
     */
    private static TypefaceFormatter formatter;
    /**
     * Holds the tag of the visible tab. The tags match the label strings, so values are "Sales",
     * "Daily" or "Monthly" whichever fragment set is in use.
     */
    String currTab;
    private ImageView backIV;
    DataSingleton dataSingleton;

    @Override
    public void onCreate(Bundle savedInstanteState) {
        super.onCreate(savedInstanteState);
        setContentView(R.layout.activity_ebook);
        dataSingleton = DataSingleton.getSessionData(this);
        ((TextView)findViewById(R.id.two)).setText(dataSingleton.getSelectedStore());
        formatter= new TypefaceFormatter(DailySalesActivity.this);
        mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        // setup must come before any addTab. It binds the host to the support fragment manager and
        // to the layout's tabcontent container.
        mTabHost.setup(this, getSupportFragmentManager(),
                android.R.id.tabcontent);
        // Both branches register the same three tags in the same order, so currTab values and tab
        // positions do not depend on the store flag.
        if(dataSingleton.getSelectedStoreIsNew()) {
            mTabHost.addTab(
                    mTabHost.newTabSpec("Sales").setIndicator(createTabView(this,"Sales")),
                    FragmentEbookSalesNew.class,null);
            mTabHost.addTab(
                    mTabHost.newTabSpec("Daily").setIndicator(createTabView(this,"Daily")),
                    FragmentEbookDailyNew.class, null);
            mTabHost.addTab(
                    mTabHost.newTabSpec("Monthly").setIndicator(createTabView(this,"Monthly")),
                    FragmentEbookMonthlyNew.class, null);
        }else {
            mTabHost.addTab(
                    mTabHost.newTabSpec("Sales").setIndicator(createTabView(this,"Sales")),
                    FragmentEbookSales.class,null);
            mTabHost.addTab(
                    mTabHost.newTabSpec("Daily").setIndicator(createTabView(this,"Daily")),
                    FragmentEbookDaily.class, null);
            mTabHost.addTab(
                    mTabHost.newTabSpec("Monthly").setIndicator(createTabView(this,"Monthly")),
                    FragmentEbookMonthly.class, null);
        }
        // Sales is the first tab added, and TabHost shows its first tab initially, so currTab
        // starts in step with the screen.
        currTab = "Sales";

        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String s) {
                currTab = s;
            }
        });
        ((TextView)findViewById(R.id.layTitle)).setText(DashboardActivity.sectionName);

        backIV = (ImageView) findViewById(R.id.backIV);
        backIV.setVisibility(View.VISIBLE);
        backIV.setOnClickListener(this);
    }
    /**
     * Builds a tab indicator from the label. The text is enlarged by 1.3 over its whole length.
     * Horizontal padding is 10 px, and vertical padding is margin_normal converted to pixels and
     * truncated to int.
     */
    private View createTabView(final Context context, final String text) {
        TextView tabTv = new TextView(context);
        tabTv.setBackgroundResource(R.drawable.tab_bg_selector);

        tabTv.setGravity(Gravity.CENTER);
        SpannableString spannableString = new SpannableString(text);
        // The span runs from 0 to the text length, so the entire label is enlarged.
        // Exclusive-exclusive means text inserted at either edge would not take the span.
        spannableString.setSpan(new RelativeSizeSpan(1.3f), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tabTv.setText(spannableString);
        tabTv.setPadding(10, (int)context.getResources().getDimension(R.dimen.margin_normal), 10, (int)context.getResources().getDimension(R.dimen.margin_normal));
        // A color state list, not a single color, lets the label color follow the tab's selected
        // state.
        tabTv.setTextColor(getResources().getColorStateList(R.color.grey_red_text_color));
        formatter.setTypeface(tabTv);
        return tabTv;
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    @Override
    public void onClick(View view) {
        // backIV is the only view registered with this listener, and it is compared by identity.
        if (view == backIV) {
            onBackPressed();

        }
    }
}
