/*
 * Builds a tabbed screen for the selected store's bank data, with a back arrow in its header. Each
 * tab indicator is a styled TextView. A tab change sets the static FragmentBankAll.isAll flag and
 * the local logAll flag according to the tab tag.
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

import com.norbelor.second.fragments.FragmentBankAll;
import com.norbelor.second.fragments.FragmentBankLogAll;
import com.norbelor.second.utils.DataSingleton;
import com.norbelor.second.utils.TypefaceFormatter;

/**
 * Two tabs that both host FragmentBankAll, and a "Log All" tab that hosts FragmentBankLogAll. The
 * static FragmentBankAll.isAll flag tells FragmentBankAll which of its two views to show.
 */
public class BankActivity extends AppCompatActivity implements View.OnClickListener {

    private FragmentTabHost mTabHost;
    private ImageView backIV;
    /**
     * Static, and created in onCreate before any createTabView call, because createTabView applies
     * it to every indicator.
     */
    private static TypefaceFormatter formatter;
    DataSingleton dataSingleton;
    boolean logAll;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ebook);

        dataSingleton = DataSingleton.getSessionData(this);

        ((TextView)findViewById(R.id.two)).setText(dataSingleton.getSelectedStore());

        formatter = new TypefaceFormatter(BankActivity.this);

        mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        mTabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);
        // These tags are also the strings onTabChanged compares, so a renamed tag must be changed
        // in both places.
        mTabHost.addTab(mTabHost.newTabSpec("Bank Register").setIndicator(createTabView(BankActivity.this,"Bank Register")), FragmentBankAll.class, null);
        mTabHost.addTab(mTabHost.newTabSpec("Bank Balance").setIndicator(createTabView(BankActivity.this,"Bank Balance")), FragmentBankAll.class, null);
        mTabHost.addTab(mTabHost.newTabSpec("Log All").setIndicator(createTabView(BankActivity.this,"Log All")), FragmentBankLogAll.class, null);

        // Starts in register mode, which matches the first tab added.
        FragmentBankAll.isAll = true;

        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String s) {
                if (s.equals("Bank Register")) {
                    FragmentBankAll.isAll = true;
                    logAll = false;
                }
                else if (s.equals("Bank Balance")) {
                    FragmentBankAll.isAll = false;
                    logAll = false;
                }
                else if (s.equals("Log All")) {
                    // FragmentBankAll.isAll is left unchanged, because this tab hosts a different
                    // fragment.
                    logAll = true;
                }
            }
        });

        ((TextView)findViewById(R.id.layTitle)).setText(DashboardActivity.sectionName);
        backIV=(ImageView)findViewById(R.id.backIV);
        backIV.setVisibility(View.VISIBLE);
        backIV.setOnClickListener(BankActivity.this);
    }

    /**
     * The label is enlarged to 1.3 times its size by a span over the whole text. It gets
     * margin_normal padding above and below, and a color state list so the text color follows the
     * tab's state.
     */
    private View createTabView(final Context context, final String text) {
        TextView textView = new TextView(context);
        textView.setBackgroundResource(R.drawable.tab_bg_selector);
        textView.setGravity(Gravity.CENTER);
        SpannableString ss1= new SpannableString(text);
        ss1.setSpan(new RelativeSizeSpan(1.3f), 0, ss1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(ss1);
        textView.setPadding(10, (int)context.getResources().getDimension(R.dimen.margin_normal),10,(int)context.getResources().getDimension(R.dimen.margin_normal));
        textView.setTextColor(getResources().getColorStateList(R.color.grey_red_text_color));
        formatter.setTypeface(textView);
        return textView;
    }

    @Override
    public void onClick(View v) {
        // The click is matched against the stored backIV reference, not a view id.
        if (v == backIV) {
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

}
