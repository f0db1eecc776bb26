/*
 * Builds the purchases screen: two tabs that both host FragmentPurchases, a store label taken from
 * the session data, and buttons for going back and for adding a new purchase. The tab host calls
 * createTabView while tabs are added, and that method reads the static formatter, so the formatter
 * must be created before the first addTab. Which tab is showing reaches the fragment only through
 * the static FragmentPurchases.isUnRetailPurchase flag, which onCreate and the tab-change listener
 * keep in step with the current tab.
 */
package com.norbelor.second;

import android.content.Context;
import android.content.Intent;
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

import com.norbelor.second.fragments.FragmentPurchases;
import com.norbelor.second.utils.DataSingleton;
import com.norbelor.second.utils.TypefaceFormatter;

public class PurchaseActivity extends AppCompatActivity implements View.OnClickListener {

    private FragmentTabHost mTabHost;
    private ImageView backIV;
    /**
     * Static, so every instance shares it; onCreate replaces it each time before the tab views are
     * built.
     */
    private static TypefaceFormatter formatter;

    private TextView addNewPurchaseTV;

    String selectedTab;
    DataSingleton dataSingleton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ebook);

        dataSingleton = DataSingleton.getSessionData(this);

        TextView selectedStoreTV = (TextView) findViewById(R.id.two);
        selectedStoreTV.setText(dataSingleton.getSelectedStore());

        addNewPurchaseTV = (TextView) findViewById(R.id.addNewPurchases);
        addNewPurchaseTV.setVisibility(View.VISIBLE);
        addNewPurchaseTV.setOnClickListener(this);

        formatter = new TypefaceFormatter(this);
        mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        mTabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);

        // Both tabs use the same fragment class with null arguments; only the tag passed to
        // newTabSpec differs, and the listener below compares that tag.
        mTabHost.addTab(mTabHost.newTabSpec("Un-retailed").setIndicator(createTabView(this, "Un-retailed")), FragmentPurchases.class, null);
        mTabHost.addTab(mTabHost.newTabSpec("Purchases").setIndicator(createTabView(this, "Purchases")), FragmentPurchases.class, null);

        TextView pageTitle = (TextView) findViewById(R.id.layTitle);
        pageTitle.setText(DashboardActivity.sectionName);

        // The first tab added is the one shown when the screen opens, so the flag starts true to
        // match "Un-retailed" before any tab change happens.
        FragmentPurchases.isUnRetailPurchase = true;

        // Starts as "Price", which matches neither tab tag; the first tab change replaces it with
        // the chosen tag.
        selectedTab = "Price";
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                selectedTab = tabId;
                if(selectedTab.equals("Un-retailed")){
                    FragmentPurchases.isUnRetailPurchase = true;
                }else{
                    FragmentPurchases.isUnRetailPurchase = false;
                }
            }
        });


        backIV = (ImageView) findViewById(R.id.backIV);
        backIV.setVisibility(View.VISIBLE);
        backIV.setOnClickListener(this);
    }

    private View createTabView(final Context context, final String text) {
        TextView tv = new TextView(context);
        tv.setBackgroundResource(R.drawable.tab_bg_selector);
        tv.setGravity(Gravity.CENTER);
        SpannableString spannableString = new SpannableString(text);
        // The span covers the whole label, from index 0 to its length, drawing it at 1.3 times the
        // view's text size.
        spannableString.setSpan(new RelativeSizeSpan(1.3f), 0, spannableString.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(spannableString);
        // Horizontal padding is a fixed 10 px; vertical padding is the margin_normal dimension in
        // pixels, truncated to int by the cast.
        tv.setPadding(10, (int) context.getResources().getDimension(R.dimen.margin_normal), 10, (int) context.getResources().getDimension(R.dimen.margin_normal));
        // A color state list, so the label's color follows the view's selected or pressed state.
        tv.setTextColor(getResources().getColorStateList(R.color.grey_red_text_color));
        formatter.setTypeface(tv);
        return tv;
    }


    @Override
    public void onClick(View v) {
        // Views are matched by identity against the stored fields, so only these two react to
        // clicks.
        if(v == backIV){
            onBackPressed();
        }else if(v == addNewPurchaseTV){
            Intent i = new Intent(this, PurchaseOldActivity.class);
            startActivity(i);
        }
    }
}
