/*
 * Shows an order in two tabs, one for item-by-item entry and one for scanning several items, under
 * the dashboard's current section title. onCreate builds the tabs and records the active tab's tag
 * in the static selectedTab. It also decides the mode from the launching intent: a "JsonObject"
 * extra is parsed into mainDetails and marks an existing order, and no extras marks a new one.
 * Each tab label comes from createTabView, which needs the static formatter to be assigned first.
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
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.norbelor.second.fragments.FragmentOrderItem;
import com.norbelor.second.fragments.FragmentOrderScanner;
import com.norbelor.second.utils.TypefaceFormatter;

import org.json.JSONObject;

public class OrderActivity extends AppCompatActivity implements View.OnClickListener
{
    /**
     * Tag of the visible tab, either "Item-wise" or "Scanner". It is static, so it can be read
     * without an instance of this activity.
     */
    public static String selectedTab;
    private static TypefaceFormatter formatter;
    public JSONObject mainDetails;
    public boolean isNewPurchaseItem;
    private FragmentTabHost mTabHost;
    private ImageView backIV;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);
        final TextView divider=new TextView(this);
        divider.setBackgroundColor(getResources().getColor(R.color.black));
        // The formatter must be assigned before the createTabView calls below, because that static
        // helper reads it and would otherwise hit a null formatter.
        formatter= new TypefaceFormatter(this);
        mTabHost = (FragmentTabHost)findViewById(android.R.id.tabhost);
        mTabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);
        mTabHost.addTab(mTabHost.newTabSpec("Item-wise").setIndicator(createTabView(this,"Item-wise")), FragmentOrderItem.class, null);
        // Adds a divider to the tab host that is 1 pixel wide and as tall as its parent, placed
        // between the two addTab calls.
        mTabHost.addView(divider, new ViewGroup.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT));
        mTabHost.addTab(mTabHost.newTabSpec("Scanner").setIndicator(createTabView(this, "Scan Multiple Items")), FragmentOrderScanner.class, null);

        ((TextView)findViewById(R.id.layTitle)).setText(DashboardActivity.sectionName);
        // Starts the value at the first tab's tag, because the listener below fires only on later
        // changes and would leave the initial tab unrecorded.
        selectedTab="Item-wise";
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
        {
            @Override
            public void onTabChanged(String tabId)
            {
                selectedTab=tabId;
            }
        });

        backIV=(ImageView)findViewById(R.id.backIV);
        backIV.setVisibility(View.VISIBLE);
        backIV.setOnClickListener(this);

        Bundle extras = getIntent().getExtras();
        if(extras!=null)
        {
            try
            {
                mainDetails=new JSONObject(extras.getString("JsonObject"));
                isNewPurchaseItem=false;
            }catch(Exception e)
            {
                e.printStackTrace();
                // If the extra fails to parse, the activity closes, but onCreate still runs to its
                // end, with mainDetails left null and isNewPurchaseItem at its default of false.
                onBackPressed();
            }
        }
        else
        {
            isNewPurchaseItem=true;
        }
    }

    private static View createTabView(final Context context, final String text)
    {
        LinearLayout lay=new LinearLayout(context);
        lay.setBackgroundResource(R.drawable.tab_bg_selector);
        lay.setGravity(Gravity.CENTER);

        TextView tv=new TextView(context);
        SpannableString spanString = new SpannableString(text);
        // Scales the whole label by 1.3, so a 16sp base text renders at about 20.8sp.
        spanString.setSpan(new RelativeSizeSpan(1.3f), 0,spanString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(spanString);
        tv.setPadding(10, (int) context.getResources().getDimension(R.dimen.two_zero), 10, (int) context.getResources().getDimension(R.dimen.two_zero));
        tv.setTextColor(context.getResources().getColorStateList(R.color.grey_red_text_color));
        formatter.setTypeface(tv);

        lay.addView(tv);
        return lay;
    }

    @Override
    public void onClick(View view)
    {
        if(view==backIV)
        {
           onBackPressed();
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
}
