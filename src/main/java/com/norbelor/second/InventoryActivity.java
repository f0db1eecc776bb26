/*
 * Hosts two fragment tabs, one for adjustments and one for inventory counts, each with a custom
 * text indicator, and closes on back. onCreate first passes this activity to both fragment classes
 * through their static setContext methods. It then sets the formatter and builds the tabs. The
 * screen title is read from DashboardActivity.sectionName.
 */
package com.norbelor.second;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norbelor.second.fragments.FragmentAdjustment;
import com.norbelor.second.fragments.FragmentQuickInv;
import com.norbelor.second.utils.TypefaceFormatter;
import com.norbelor.second.utils.UtilityFunctions;

public class InventoryActivity extends FragmentActivity implements View.OnClickListener {

  private FragmentTabHost mTabHost;
  private ImageView backIV;
  /**
   * This field is static and replaced on every onCreate. createTabView reads it, so it must be
   * assigned in onCreate before the tabs are added.
   */
  private static TypefaceFormatter formatter;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_inventory);

    FragmentAdjustment.setContext(this);
    FragmentQuickInv.setContext(this);
    formatter = new TypefaceFormatter(this);

    mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
    // setup must run before any addTab call; each tab's fragment is placed in the
    // android.R.id.tabcontent container.
    mTabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);

    // The same string serves as both the tab tag and the visible label.
    mTabHost.addTab(mTabHost.newTabSpec("Adjustment").setIndicator(createTabView(this, "Adjustment")), FragmentAdjustment.class, null);
    mTabHost.addTab(mTabHost.newTabSpec("Inv Count").setIndicator(createTabView(this, "Inv Count")), FragmentQuickInv.class, null);

    ((TextView) findViewById(R.id.layTitle)).setText(DashboardActivity.sectionName);

    backIV = (ImageView) findViewById(R.id.backIV);
    backIV.setVisibility(View.VISIBLE);
    backIV.setOnClickListener(this);
  }

  /**
   * Builds a tab indicator whose whole text is scaled to 1.3 times its size by a span. It has 10
   * px horizontal padding and vertical padding from margin_normal. Its colour comes from a colour
   * state list, so selected and unselected tabs can differ.
   */
  private View createTabView(final Context context, final String text) {
    TextView textView = new TextView(context);
    textView.setBackgroundResource(R.drawable.tab_bg_selector);
    textView.setGravity(Gravity.CENTER);
    
    SpannableString spanString = new SpannableString(text);
    spanString.setSpan(new RelativeSizeSpan(1.3f), 0, spanString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    
    textView.setText(spanString);
    textView.setPadding(10, (int) context.getResources().getDimension(R.dimen.margin_normal), 10, (int) context.getResources().getDimension(R.dimen.margin_normal));
    textView.setTextColor(getResources().getColorStateList(R.color.grey_red_text_color));
    formatter.setTypeface(textView);
    return textView;
  }

  @Override
  public void onClick(View v) {
    if (v == backIV)
      onBackPressed();
    else if (v == findViewById(R.id.logoutIV)) {
      // CLEAR_TOP with SINGLE_TOP removes the activities above an existing LoginActivity in the
      // task and reuses that instance; this activity is then finished.
      Intent intent = new Intent(this, LoginActivity.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
      startActivity(intent);
      finish();
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    UtilityFunctions.hideKeyboard(this);
    finish();
  }

}
