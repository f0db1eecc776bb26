/*
 * Shows the POS live sales layout. The back icon and the back key both open DashboardActivity and
 * finish this screen, and the logout icon calls the inherited toggle().
 */
package com.norbelor.second;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class POSLiveActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pos_live);

		((TextView) findViewById(R.id.layTitle)).setText("POS Live Sales");

		ImageView backImage = (ImageView) findViewById(R.id.backIV);
		backImage.setVisibility(View.VISIBLE);
		backImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(POSLiveActivity.this, DashboardActivity.class);
				startActivity(intent);
				finish();
			}
		});

		ImageView logoutImage = (ImageView) findViewById(R.id.logoutIV);
		logoutImage.setVisibility(View.VISIBLE);
		logoutImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toggle();
			}
		});

	}

	@Override
	public void onBackPressed() {

		// super runs first, then the dashboard is started directly instead of relying on the back
		// stack.
		super.onBackPressed();
		Intent intent = new Intent(POSLiveActivity.this, DashboardActivity.class);
		startActivity(intent);
		finish();
	}
}
