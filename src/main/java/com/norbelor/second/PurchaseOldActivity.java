/*
 * Hosts the purchase entry screen with two tabs, an item-by-item form and a multi-item scan, and
 * decides at creation whether it is editing an existing purchase or starting a new one. A
 * "JsonObject" extra holding a JSON string marks an existing purchase and is parsed into
 * mainDetails; launching with no extras marks a new one. The public fields mainDetails, scanned
 * and isNewPurchaseItem are left for other code to read or set, and onBackPressed uses scanned and
 * isNewPurchaseItem to decide whether to ask about unsaved work before leaving.
 */
package com.norbelor.second;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.TabHost;
import android.widget.TextView;

import com.norbelor.second.fragments.FragmentPurMultiItem;
import com.norbelor.second.fragments.FragmentPurchaseItem;
import com.norbelor.second.utils.DataSingleton;
import com.norbelor.second.utils.TypefaceFormatter;

import org.json.JSONObject;

public class PurchaseOldActivity extends AppCompatActivity implements View.OnClickListener {

    private FragmentTabHost mTabHost;
    /**
     * Static and replaced in each onCreate, before createTabView reads it while tabs are added.
     */
    private static TypefaceFormatter formatter;

    private ImageView backIV, menuIV;

    String selectedTab;

    /**
     * Set true on every tab change; this class never clears it.
     */
    public static boolean isFreshScreen;

    /**
     * True only when the activity was started without extras.
     */
    public boolean isNewPurchaseItem;
    /**
     * Read by onBackPressed as a whole-number count, so it must be null, blank or digits, since
     * Integer.parseInt throws on anything else.
     */
    public String scanned;
    public JSONObject mainDetails;

    DataSingleton dataSingleton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);
        dataSingleton = DataSingleton.getSessionData(this);

        // The divider is added to the tab host between the two tabs. Its layout params are 1px
        // wide and MATCH_PARENT high.
        TextView divider = new TextView(this);
        divider.setBackgroundColor(getResources().getColor(R.color.black));

        formatter = new TypefaceFormatter(this);
        mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        mTabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);

        mTabHost.addTab(mTabHost.newTabSpec("Item-wise").setIndicator(createTabView(this, "Item-wise")), FragmentPurchaseItem.class, null);
        mTabHost.addView(divider, new ViewGroup.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT));
        // The tag "Multi Item" differs from the shown label, and the tab-change listener receives
        // the tag.
        mTabHost.addTab(mTabHost.newTabSpec("Multi Item").setIndicator(createTabView(this, "Scan Multiple Items")), FragmentPurMultiItem.class, null);

        selectedTab = "Item-wise";
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                isFreshScreen = true;
                selectedTab = tabId;
            }
        });

        TextView pageTitle = (TextView) findViewById(R.id.layTitle);
        pageTitle.setText("Purchase");

        backIV = (ImageView) findViewById(R.id.backIV);
        backIV.setVisibility(View.VISIBLE);
        backIV.setOnClickListener(this);
        
        menuIV = (ImageView) findViewById(R.id.logoutIV);
        menuIV.setVisibility(View.GONE);
        menuIV.setOnClickListener(this);
        
        Bundle bundle = getIntent().getExtras();
        // If the string does not parse as JSON, the catch runs while isNewPurchaseItem is still
        // false, so onBackPressed leaves the screen without the unsaved-details prompt.
        if(bundle != null){
            String mainDetailString = bundle.getString("JsonObject");
            try {
                mainDetails = new JSONObject(mainDetailString);
                isNewPurchaseItem = false;
            } catch (Exception e) {
                e.printStackTrace();
                onBackPressed();
            }
        }else{
            isNewPurchaseItem = true;
        }

        pageTitle.setText("Purchase");
    }

    private View createTabView(final Context context, final String text) {
        TextView tv = new TextView(context);
        tv.setBackgroundResource(R.drawable.tab_bg_selector);
        tv.setGravity(Gravity.CENTER);
        SpannableString spannableString = new SpannableString(text);
        spannableString.setSpan(new RelativeSizeSpan(1.3f), 0, spannableString.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(spannableString);
        tv.setPadding(10, (int) context.getResources().getDimension(R.dimen.margin_normal), 10, (int) context.getResources().getDimension(R.dimen.margin_normal));
        tv.setTextColor(getResources().getColorStateList(R.color.grey_red_text_color));
        formatter.setTypeface(tv);
        return tv;
    }


    @Override
    public void onClick(View v) {
        if(v == backIV){
            onBackPressed();
        }else if(v == menuIV){
            // the menu icon is hidden, nothing to do
        }
    }

    private void warnForUnsavedDetails(){
        new AlertDialog.Builder(this).setMessage("Scanned item is not saved. Do you want to save?").setTitle(getString(R.string.app_name))
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Yes keeps the user on this screen and asks the item-wise fragment,
                        // through its static fragItem reference, to open its review; that
                        // reference must be non-null here.
                        FragmentPurchaseItem.fragItem.openReview();
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // finish() is called directly instead of onBackPressed, which would see the same
                // unsaved count and show this dialog again.
                finish();
            }
        }).show();
    }

    @Override
    public void onBackPressed() {
        int value = 0;
        // A null or blank scanned counts as zero. For example, scanned "3" on a new purchase gives
        // value 3 and shows the prompt, while "0", or any existing purchase, goes straight back.
        if(scanned != null && scanned.trim().length() != 0){
            value = Integer.parseInt(scanned);
        }
        if(isNewPurchaseItem && value > 0){
            warnForUnsavedDetails();
        }else{
            super.onBackPressed();
        }
    }
}
