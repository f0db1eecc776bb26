/*
 * Puts every subclass layout inside the shared menu_frame layout, which also holds a drawer and a
 * menu icon. setContentView nests the given layout in R.id.frame. onPostCreate then finds the
 * drawer fragment and wires the icon to toggle it. onPostCreate runs after the subclass's
 * onCreate, so its views exist by then.
 */
package com.norbelor.second;

import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class BaseActivity extends AppCompatActivity{

    protected Menufragment mFrag;
    private ImageView menuIV;
    private DrawerLayout drawerLayout;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void updateStore(){

    }
    /**
     * Hides the icon that opens the drawer, so it can no longer be toggled from the header.
     */
    protected void disableRightSliding(){
        findViewById(R.id.logoutIV).setVisibility(View.GONE);
    }

    /**
     * After toggling, the menu list is redrawn and its adapter notified, so its rows reflect
     * current data.
     */
    public void toggle() {
        if(mFrag!=null) {
            mFrag.toggle();
            if (mFrag.list != null) {
                mFrag.list.invalidate();
                mFrag.adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        // menu_frame must contain frame, drawer_layout, logoutIV and the drawer fragment, because
        // this class looks all of them up.
        super.setContentView(R.layout.menu_frame);
        View layoutView = getLayoutInflater().inflate(layoutResID, null, false);
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.frame);
        // Any view already in the frame is removed, so calling this again replaces the content
        // rather than stacking it.
        frameLayout.removeAllViews();
        frameLayout.addView(layoutView, new AppBarLayout.LayoutParams(AppBarLayout.LayoutParams.MATCH_PARENT, AppBarLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setUpNav();
    }

    private void setUpNav() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        menuIV = (ImageView) findViewById(R.id.logoutIV);

        // Needs the drawer fragment declared in menu_frame, so a subclass must call setContentView
        // in onCreate.
        mFrag = (Menufragment) getSupportFragmentManager().findFragmentById(R.id.drawer);
        mFrag.setUp(R.id.drawer,drawerLayout);

        menuIV.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                toggle();
            }
        });
    }


}
