/*
 * Shows the lottery section as three tabs, Confirm, Activate and Sales, all backed by
 * FragmentLottery. The fragments get no arguments; the chosen tab is passed through
 * FragmentLottery's static isActivate and isSales flags, which the tab listener rewrites on each
 * change. The title comes from DashboardActivity.sectionName and the store label from session
 * data.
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
import android.widget.TabHost;
import android.widget.TextView;

import com.norbelor.second.fragments.FragmentLottery;
import com.norbelor.second.utils.DataSingleton;
import com.norbelor.second.utils.TypefaceFormatter;

public class LotteryActivity extends AppCompatActivity implements View.OnClickListener{
    /**
     * The formatter is static and reassigned in every onCreate; createTabView uses it, so it must
     * be set before the tabs are added.
     */
    private static TypefaceFormatter formatter;
    private ImageView backIV;

    private FragmentTabHost mTabHost;
    DataSingleton dataSingleton;
    String selectedTab;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_ebook);

        dataSingleton = DataSingleton.getSessionData(this);

        ((TextView) findViewById(R.id.two)).setText(dataSingleton.getSelectedStore());

        formatter = new TypefaceFormatter(this);

        mTabHost = (FragmentTabHost)findViewById(android.R.id.tabhost);
        mTabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);


        // Each tab uses the same fragment class with null arguments; the flags distinguish them:
        // Confirm is false/false, Activate true/false and Sales false/true.
        mTabHost.addTab(mTabHost.newTabSpec("Confirm").setIndicator(createTabView(this,"Confirm")),
                FragmentLottery.class, null);
        // Tab 2

        mTabHost.addTab(mTabHost.newTabSpec("Activate").setIndicator(createTabView(this,"Activate")),
                FragmentLottery.class, null);

        mTabHost.addTab(mTabHost.newTabSpec("Sales").setIndicator(createTabView(this,"Sales")),
                FragmentLottery.class, null);

        ((TextView) findViewById(R.id.layTitle)).setText(DashboardActivity.sectionName);

        // The flags are set by hand because the change listener is registered only after this
        // initial selection, so selecting Sales here never reaches it.
        FragmentLottery.isActivate = false;
        FragmentLottery.isSales = true;
        selectedTab = "Sales";
        mTabHost.setCurrentTabByTag(selectedTab);

        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {

                selectedTab = tabId;

                // The else branch covers Sales and any other tag, so an unknown tag behaves as
                // Sales.
                if(selectedTab.equals("Confirm")){
                    FragmentLottery.isActivate = false;
                    FragmentLottery.isSales = false;

                }else if(selectedTab.equals("Activate")){
                    FragmentLottery.isActivate = true;
                    FragmentLottery.isSales = false;
                }else{
                    FragmentLottery.isActivate = false;
                    FragmentLottery.isSales = true;
                }


            }
        });



        backIV = (ImageView)findViewById(R.id.backIV);
        backIV.setVisibility(View.VISIBLE);
        backIV.setOnClickListener(this);

    }


    /**
     * Builds a centred tab label with the text enlarged 1.3 times, margin_normal vertical padding
     * and 10 px horizontal padding; the colour state list switches the text colour by tab state.
     */
    private View createTabView(final Context context, final String text) {
        TextView view = new TextView(context);
        view.setBackgroundResource(R.drawable.tab_bg_selector);
        view.setGravity(Gravity.CENTER);

        SpannableString spanString = new SpannableString(text);
        spanString.setSpan(new RelativeSizeSpan(1.3f), 0, spanString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(spanString);
        view.setPadding(10, (int) context.getResources().getDimension(R.dimen.margin_normal) ,
                10, (int) context.getResources().getDimension(R.dimen.margin_normal));

        view.setTextColor(getResources().getColorStateList(R.color.grey_red_text_color));
        formatter.setTypeface(view);

        return view;
    }




    @Override
    public void onClick(View view) {

        // The back icon takes the same path as the system back button.
        if(view == backIV){
            onBackPressed();
        }

    }
    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }
}
