/*
 * Shows the selected store's financial reports as two tabs, Profit & Loss and Balance Sheet, in a
 * FragmentTabHost. onCreate displays the store name and section title, then picks one of two
 * fragment pairs by whether the store is marked new. createTabView builds each tab label with the
 * static formatter, so the formatter must be assigned before the tabs are added. The back arrow is
 * the only click handled.
 */
package com.norbelor.second;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norbelor.second.fragments.FragmentBalanceSheetNew;
import com.norbelor.second.fragments.FragmentProfitLossNew;
import com.norbelor.second.utils.DataSingleton;
import com.norbelor.second.utils.TypefaceFormatter;

public class FinancialActivity extends AppCompatActivity implements View.OnClickListener {

    private FragmentTabHost mTabHost;
    private DataSingleton dataSingleton;
    private ImageView backIV;
    /**
     * Static, and reassigned on every onCreate; createTabView applies it to each tab label.
     */
    private static TypefaceFormatter formatter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ebook);

        dataSingleton = DataSingleton.getSessionData(FinancialActivity.this);

        TextView two =findViewById(R.id.two);
        two.setText(dataSingleton.getSelectedStore());

        formatter = new TypefaceFormatter(FinancialActivity.this);
        mTabHost =findViewById(android.R.id.tabhost);
        // setup must run before addTab, and the tab fragments are placed into
        // android.R.id.tabcontent.
        mTabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);

        // Both branches use the same tab tags and labels; only the fragment classes differ.
        if(dataSingleton.getSelectedStoreIsNew()) {
            mTabHost.addTab(mTabHost.newTabSpec("Profit & Loss").setIndicator(createTabView(FinancialActivity.this, "Profit & Loss")), FragmentProfitLossNew.class, null);
            mTabHost.addTab(mTabHost.newTabSpec("Balance Sheet").setIndicator(createTabView(FinancialActivity.this, "Balance Sheet")), FragmentBalanceSheetNew.class, null);
        }else{
            mTabHost.addTab(mTabHost.newTabSpec("Profit & Loss").setIndicator(createTabView(FinancialActivity.this, "Profit & Loss")), FragmentProfitLoss.class, null);
            mTabHost.addTab(mTabHost.newTabSpec("Balance Sheet").setIndicator(createTabView(FinancialActivity.this, "Balance Sheet")), FragmentBalanceSheet.class, null);
        }

        ((TextView) findViewById(R.id.layTitle)).setText(DashboardActivity.sectionName);

        backIV =findViewById(R.id.backIV);
        backIV.setVisibility(View.VISIBLE);
        backIV.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if(view==backIV)
            onBackPressed();
    }

    /**
     * Builds a tab label whose whole text is 1.3 times normal size. It is padded vertically by
     * margin_normal and horizontally by 10 px, and its colour comes from a colour state list that
     * can tell selected tabs from unselected ones.
     */
    private View createTabView(Context context, String tabName) {
        TextView textView = new TextView(context);
        textView.setBackgroundResource(R.drawable.tab_bg_selector);
        textView.setGravity(Gravity.CENTER);
        SpannableString ss = new SpannableString(tabName);
        ss.setSpan(new RelativeSizeSpan(1.3f), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(ss);
        textView.setPadding(10, (int) context.getResources().getDimension(R.dimen.margin_normal), 10,
                (int) context.getResources().getDimension(R.dimen.margin_normal));
        textView.setTextColor(getResources().getColorStateList(R.color.grey_red_text_color));
        formatter.setTypeface(textView);
        return textView;
    }
}
