/*
 * Shows one group's details in two tabs, item-wise and multiple-item scanning, and returns the
 * group's position and item count to the screen that started it. The group's JSON comes from the
 * static obj, which must be set before launch, because onCreate reads its GroupName for the title.
 * The static selectedTab follows the visible tab so the tab fragments can read it. Back, from the
 * icon or the system, passes position and serverData's size back as the result.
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
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.norbelor.second.fragments.FragmentGroupDetailsItem;
import com.norbelor.second.fragments.FragmentGroupDetailsScanner;
import com.norbelor.second.utils.TypefaceFormatter;

import java.util.ArrayList;

import org.json.JSONObject;

public class GroupDetailsActivity extends AppCompatActivity implements View.OnClickListener {
    private static TypefaceFormatter formatter;
    /**
     * Must be non-null when onCreate runs, since the title is read from it without a check.
     */
    public static JSONObject obj;
    private FragmentTabHost mTabHost;
    private ImageView backIV;
    public static String selectedTab;
    private int position;
    public ArrayList<JSONObject> serverData;
    /**
     * Filled and read only by code outside this class.
     */
    public ArrayList<String> upcArr;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("position")) {
                // Stays 0 when the extra is missing, and is sent back unchanged as the result
                // position.
                position = extras.getInt("position");
            }
        }
        ((TextView) findViewById(R.id.layTitle)).setText(obj.optString("GroupName"));

        // A 1-pixel-wide black view added between the two tabs as a divider.
        TextView v = new TextView(this);
        v.setBackgroundColor(getResources().getColor(R.color.black));
        // The static formatter must be set before createTabView runs, which the addTab calls below
        // do.
        formatter = new TypefaceFormatter(this);
        mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        mTabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);

        mTabHost.addTab(mTabHost.newTabSpec("Item-wise").setIndicator(createTabView(this, "Item-wise")), FragmentGroupDetailsItem.class, null);
        mTabHost.addView(v, new ViewGroup.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT));
        mTabHost.addTab(mTabHost.newTabSpec("Scanner").setIndicator(createTabView(this, "Scan Multiple Items")), FragmentGroupDetailsScanner.class, null);
        selectedTab = "Item-wise";

        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // Keeps the static copy in step with the visible tab; it starts at "Item-wise" to
                // match the first tab.
                selectedTab = tabId;
            }
        });
        backIV = (ImageView) findViewById(R.id.backIV);
        backIV.setVisibility(View.VISIBLE);
        backIV.setOnClickListener(this);
    }

    /**
     * Wraps a text label 1.3 times the normal size in a centred layout that carries the tab
     * background selector.
     */
    private static View createTabView(Context context, String text) {
        LinearLayout layout = new LinearLayout(context);
        layout.setBackgroundResource(R.drawable.tab_bg_selector);
        layout.setGravity(Gravity.CENTER);
        TextView tv = new TextView(context);
        SpannableString str = new SpannableString(text);
        str.setSpan(new RelativeSizeSpan(1.3f), 0, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(str);
        tv.setPadding(10, (int) context.getResources().getDimension(R.dimen.two_zero), 10, (int) context.getResources().getDimension(R.dimen.two_zero));
        tv.setTextColor(context.getResources().getColor(R.color.grey_red_text_color));
        formatter.setTypeface(tv);
        layout.addView(tv);
        return layout;
    }

    @Override
    public void onClick(View item) {
        if (item == backIV) {
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("position", position);
        // serverData must be assigned by the time the user goes back, because its size is sent as
        // "count".
        intent.putExtra("count", serverData.size());
        setResult(RESULT_OK, intent);
        finish();
        // Cleared after setResult has already read the size.
        serverData = null;
    }
}
