/*
 * Shows a ticking wall clock and a list of employees loaded from the server, and lets each
 * employee be clocked in or out after typing an employee code. The AsyncTask ClockInOutService
 * carries every server call: request type 1 loads the list, 2 registers an in time and 3 an out
 * time. A successful type 2 or 3 call starts a new type 1 call, so the rows show the new state.
 * The activity's CountDownTimer redraws the clock every second and starts a list reload every
 * fifteen ticks. The timer runs between onResume and onPause. The activity and the task share the
 * progress dialog, the row list and the adapter.
 */
package com.norbelor.second;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norbelor.second.utils.ConnectionDetector;
import com.norbelor.second.utils.DataSingleton;
import com.norbelor.second.utils.MyAlertDialog;
import com.norbelor.second.utils.ServerResponse;
import com.norbelor.second.utils.TypefaceFormatter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ClockInOutActivity extends AppCompatActivity implements OnClickListener{
	private ImageView backIV;
	private TextView layTitle,minTV,secTV,hrTV;
	private ListView list;
	private CountDownTimer timer;
	private ProgressDialog progDialog;
	/**
	 * The same list object is handed to DetailAdapter in onCreate, so it must be changed in place;
	 * assigning a new list here would leave the adapter showing the old one.
	 */
	private ArrayList<JSONObject> serverData;
	private DetailAdapter adapter;
	private TypefaceFormatter formatter;
	private DataSingleton dataSingleton;
	private Dialog enterEmpCodeDialog;
	/**
	 * Counts timer ticks across restarts of the timer; it only drives the fifteen-tick list
	 * refresh.
	 */
	int count=1;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_clock_inout);
		formatter=new TypefaceFormatter(this);
		dataSingleton=DataSingleton.getSessionData(this);
		
		hrTV=(TextView)findViewById(R.id.timeHrTV);
		minTV=(TextView)findViewById(R.id.timeMinTV);
		secTV=(TextView)findViewById(R.id.timeSecTV);
		backIV = (ImageView) findViewById(R.id.backIV);
		layTitle = (TextView) findViewById(R.id.layTitle);
		backIV.setOnClickListener(this);
		backIV.setVisibility(View.VISIBLE);
		layTitle.setText(DashboardActivity.sectionName);
		layTitle.setVisibility(View.VISIBLE);
		updateTime();
		serverData=new ArrayList<>();
		adapter=new DetailAdapter(serverData);
		
		list=(ListView)findViewById(R.id.list);
		list.setAdapter(adapter);
		// Without a connection no first load runs, but the timer started by updateTime still tries
		// again on later ticks once a connection exists.
		if(ConnectionDetector.isConnectedToInternet(this)){
			new ClockInOutService().execute(1);
		}else{
			MyAlertDialog.simpleMessageAlert(this, "Error", "Unable to connect, please check you internet connectivity");
		}
	}
	
	@Override
	public void onClick(View v) {
		if(v == backIV){
			onBackPressed();
		}
	}
	/**
	 * Called from both onCreate and onResume, so it runs twice when the screen first opens;
	 * cancelling the old timer first keeps only one timer ticking and refreshing.
	 */
	private void updateTime(){
		if (timer != null) {
			timer.cancel();
		}
		// 9000000 ms at 1000 ms steps gives up to 9000 one-second ticks, 150 minutes, before
		// onFinish, which does nothing.
		timer=new CountDownTimer(9000000, 1000) {
			public void onFinish() {
			}
		
			public void onTick(long millisUntilFinished) {
				hrTV.setText(""+new SimpleDateFormat("HH").format(new Date()));
				minTV.setText(""+new SimpleDateFormat("mm").format(new Date()));
				secTV.setText(""+new SimpleDateFormat("ss").format(new Date()));
				// count starts at 1, so the first refresh fires on the 14th tick, when count
				// reaches 15, and later ones every 15 ticks after that, at 30, 45 and so on.
				count++;
				// refresh the employee list every 15 ticks
				if(count%15==0){
					if(ConnectionDetector.isConnectedToInternet(ClockInOutActivity.this)){
						new ClockInOutService().execute(1);
					}
				}
			}
		};
		timer.start();
	}
	/**
	 * Caches a row's child views in the row's tag, so recycled rows skip findViewById.
	 */
	static class ViewHolder{
		ImageView clockInOutBtn,rightArrow;
		TextView nameTV,detailTV;
	}
	/**
	 * Each row is a JSONObject from the server; the keys read are UserName, UserId, ClockInText,
	 * IsFingerPrintLoginOnly and IsTimeSheetAllowed.
	 */
	public class DetailAdapter extends BaseAdapter{
		ArrayList<JSONObject> data;
		
		public DetailAdapter(ArrayList<JSONObject> data) {
			this.data = data;
		}
		
		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public JSONObject getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final JSONObject data= getItem(position);
			ViewHolder holder;
			// ListView hands back recycled rows, so every branch below sets both states of
			// visibility, image and listener; otherwise a row would keep settings from the
			// employee it showed before.
			if(convertView==null){
				convertView= getLayoutInflater().inflate(R.layout.custom_clock_inout, null);
				holder=new ViewHolder();
				holder.clockInOutBtn=(ImageView) convertView.findViewById(R.id.inOutBtn);
				holder.nameTV=(TextView) convertView.findViewById(R.id.nameTV);
				holder.detailTV=(TextView) convertView.findViewById(R.id.detailTV);
				holder.rightArrow=(ImageView) convertView.findViewById(R.id.rightArrow);
				convertView.setTag(holder);
			}else{
				holder=(ViewHolder) convertView.getTag();
			}
			getResources().getDimension(R.dimen.one_eight);
			// Employees flagged for fingerprint login keep their row space but get no clock
			// button.
			if(data.optBoolean("IsFingerPrintLoginOnly")) {
				holder.clockInOutBtn.setVisibility(View.INVISIBLE);
			}else{
				holder.clockInOutBtn.setVisibility(View.VISIBLE);
			}
			// A non-blank ClockInText means the employee is clocked in: "09:05" gives a red
			// clock-out button and "In Time" above the text, while "" or "  " trims to length 0
			// and gives a green clock-in button.
			final boolean isCheckkedIn = data.optString("ClockInText").trim().length()>0;
			if(isCheckkedIn){
				holder.clockInOutBtn.setImageResource(R.drawable.clockout_btn);
				holder.clockInOutBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.red_rounded_btn_bg));
				holder.detailTV.setVisibility(View.VISIBLE);
				holder.detailTV.setText(Html.fromHtml("In Time<br>"+data.optString("ClockInText")));
			}else{
				holder.clockInOutBtn.setImageResource(R.drawable.clockin_btn);
				holder.clockInOutBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_rounded_btn_bg));
				holder.detailTV.setVisibility(View.GONE);
				holder.detailTV.setText("");
			}
			holder.nameTV.setText(data.optString("UserName"));
			if(data.optBoolean("IsTimeSheetAllowed")) {
				convertView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(ClockInOutActivity.this, ClockInOutTimeSheetActivity.class);
						intent.putExtra("PayeeId", data.optString("UserId"));
						intent.putExtra("EmpName", data.optString("UserName"));
						startActivity(intent);
					}
				});
				holder.rightArrow.setVisibility(View.VISIBLE);
			}else{
				holder.rightArrow.setVisibility(View.INVISIBLE);
				// The empty listener replaces one left on a recycled row by an employee who was
				// allowed a timesheet, so tapping this row opens nothing.
				convertView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {

					}
				});
			}
			// The captured isCheckkedIn decides the action at tap time: clocked-in rows ask for a
			// clock-out and the others for a clock-in.
			holder.clockInOutBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(isCheckkedIn){
						//out
						createEmpCodeDialog(data,true);
					}else{
						//in
						createEmpCodeDialog(data,false);
					}
				}
			});
			//----------------Formating fonts----------------------
			formatter.setTypeface(holder.nameTV);
			formatter.setTypeface(holder.detailTV);
			return convertView;
		}
		
	}
	/**
	 * Builds the code prompt for one employee. isClockOut picks request type 3 over type 2, and
	 * the dialog stays open until a successful call closes it in onPostExecute.
	 */
	private void createEmpCodeDialog(final JSONObject data,final boolean isClockOut) {
		// A second tap while the prompt is showing is ignored, so prompts never stack.
		if(enterEmpCodeDialog!=null && enterEmpCodeDialog.isShowing()){
			return;
		}
		enterEmpCodeDialog=new Dialog(this);
		enterEmpCodeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);//if you remove this you will get dafault title to the dialog
		enterEmpCodeDialog.setContentView(R.layout.custom_apidetails_log);//set layout from xml
		final EditText empCodeET=(EditText) enterEmpCodeDialog.findViewById(R.id.inET) ;
		empCodeET.setHint("Enter employee code");
		TextView inTV=(TextView) enterEmpCodeDialog.findViewById(R.id.inTV) ;
		inTV.setText(Html.fromHtml("<b>"+data.optString("UserName")+"</b>"));
		final TextView cancelBtn = (TextView) enterEmpCodeDialog.findViewById(R.id.cancelBtn);
		final TextView saveBtn = (TextView) enterEmpCodeDialog.findViewById(R.id.saveBtn);
		saveBtn.setText("SUBMIT");
		cancelBtn.setText("CANCEL");
		cancelBtn.setTextColor(Color.BLACK);
		
		OnClickListener listener=new OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.saveBtn:
						String empCode=empCodeET.getText().toString().trim();
						// A blank code only shows a toast and leaves the dialog open; no request
						// is sent.
						if(empCode.length()>0){
							if(isClockOut){
								if(ConnectionDetector.isConnectedToInternet(ClockInOutActivity.this)){
									// The code and user id must be set on the task before execute,
									// because doInBackground reads them from these fields.
									ClockInOutService service=new ClockInOutService();
									service.empCode=empCode;
									service.userId=data.optString("UserId");
									service.execute(3);
								}else{
									MyAlertDialog.simpleMessageAlert(ClockInOutActivity.this, "Error", "Unable to connect, please check you internet connectivity");
								}
							}else{
								if(ConnectionDetector.isConnectedToInternet(ClockInOutActivity.this)){
									ClockInOutService service=new ClockInOutService();
									service.empCode=empCode;
									service.userId=data.optString("UserId");
									service.execute(2);
								}else{
									MyAlertDialog.simpleMessageAlert(ClockInOutActivity.this, "Error", "Unable to connect, please check you internet connectivity");
								}
							}
						}else {
							Toast.makeText(ClockInOutActivity.this, "Field cannot be left blank please enter a valid name.", Toast.LENGTH_SHORT).show();
						}
						break;
					case R.id.cancelBtn:
						enterEmpCodeDialog.dismiss();
					break;
					default:
						break;
				}
			}
		};
		cancelBtn.setOnClickListener(listener);
		saveBtn.setOnClickListener(listener);
		enterEmpCodeDialog.show(); 
    }
	/**
	 * doInBackground returns null; results travel through isSuccess, message and fetchedData,
	 * which onPostExecute reads on the UI thread. A task instance can run only once, so every call
	 * builds a new one.
	 */
	public class ClockInOutService extends AsyncTask<Integer, Integer, String>{
		String message="";
		boolean isSuccess=false;
		int requestType=0; 
		String empCode,userId;
		ArrayList<JSONObject> fetchedData = new ArrayList<>();
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// progDialog is shared by all tasks, so a task that starts while another's dialog is
			// up closes that dialog before showing its own.
			if(progDialog!=null && progDialog.isShowing()){
				progDialog.dismiss();
			}
			progDialog=new ProgressDialog(ClockInOutActivity.this);
			progDialog.setTitle("Loading");
			progDialog.setMessage("Please wait...");
			progDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.my_progress_indeterminate));
			progDialog.show();
		}
		
		@Override
		protected String doInBackground(Integer... values) {
			ServerResponse serverResponse=new ServerResponse();
			
			// The first argument picks the call, and any value other than 1, 2 or 3 sends nothing.
			requestType=values[0];
			LinkedList<NameValuePair> postparams=null;
			String result="";
			switch (requestType) {
				case 1:
					postparams=new LinkedList<>();
					postparams.add(new BasicNameValuePair("SToken", dataSingleton.getSToken()));
					result=serverResponse.callPostResponse("/Store/GetEmployeesListforClockInOut", postparams);
					employeeList(result);
					break;
				case 2:
					postparams=new LinkedList<>();
					postparams.add(new BasicNameValuePair("SToken", dataSingleton.getSToken()));
					postparams.add(new BasicNameValuePair("EmpCode", empCode));
					postparams.add(new BasicNameValuePair("UserId", userId));
					result=serverResponse.callPostResponse("/Store/RegisterInTime", postparams);
					// A reply that is not JSON object text goes to the catch and counts as a
					// failure with whatever message was set before.
					isSuccess=false;
					try {
						JSONObject jsonObject=new JSONObject(result);
						isSuccess=jsonObject.optBoolean("IsSuccess");
						message=jsonObject.optString("Message");
					} catch (Exception e) {
						isSuccess=false;
					}
					break;
				case 3:
					postparams=new LinkedList<>();
					postparams.add(new BasicNameValuePair("SToken", dataSingleton.getSToken()));
					postparams.add(new BasicNameValuePair("EmpCode", empCode));
					postparams.add(new BasicNameValuePair("UserId", userId));
					result=serverResponse.callPostResponse("/Store/RegisterOutTime", postparams);
					isSuccess=false;
					try {
						JSONObject jsonObject=new JSONObject(result);
						isSuccess=jsonObject.optBoolean("IsSuccess");
						message=jsonObject.optString("Message");
					} catch (Exception e) {
						isSuccess=false;
					}
					
					break;

				default:
					break;
			}
			return null;
		}
		
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// message is set only by types 2 and 3, so a successful or failed list load shows no
			// toast and no alert.
			if(isSuccess){
				if(message!=null && !message.equals("")){
					Toast.makeText(ClockInOutActivity.this, message, Toast.LENGTH_LONG).show();
				}
				switch (requestType) {
					case 1:
						// The list that the adapter reads changes only here, on the UI thread.
						serverData.clear();
						serverData.addAll(fetchedData);
						adapter.notifyDataSetChanged();
						break;
					// A successful clock-in closes the code prompt and reloads the list, so the
					// row turns into a clock-out row.
					case 2:
						if(progDialog!=null && progDialog.isShowing()){
							progDialog.dismiss();
						}
						if(enterEmpCodeDialog!=null){
							enterEmpCodeDialog.dismiss();
						}
						if(ConnectionDetector.isConnectedToInternet(ClockInOutActivity.this)){
							new ClockInOutService().execute(1);
						}else{
							MyAlertDialog.simpleMessageAlert(ClockInOutActivity.this, "Error", "Unable to connect, please check you internet connectivity");
						}
						break;
					case 3:
						if(progDialog!=null && progDialog.isShowing()){
							progDialog.dismiss();
						}
						if(enterEmpCodeDialog!=null){
							enterEmpCodeDialog.dismiss();
						}
						if(ConnectionDetector.isConnectedToInternet(ClockInOutActivity.this)){
							new ClockInOutService().execute(1);
						}else{
							MyAlertDialog.simpleMessageAlert(ClockInOutActivity.this, "Error", "Unable to connect, please check you internet connectivity");
						}
						break;
					
					default:
						break;
				}
			}else{
				// On failure the code prompt stays open, so the code can be corrected and sent
				// again.
				if(message!=null && !message.equals("")){
					MyAlertDialog.simpleMessageAlert(ClockInOutActivity.this, "Error", message);
				}
			}
			if(progDialog!=null && progDialog.isShowing()){
				progDialog.dismiss();
			}
		}
		/**
		 * Collects the parsed array for onPostExecute to show. Empty input or non-array input leaves
		 * isSuccess false.
		 */
		private void employeeList(String result){
			try {
				isSuccess=false;
				// The rows go to fetchedData, so a malformed response keeps the previously shown
				// rows.
				JSONArray jsonArray=new JSONArray(result);
				// Even "[]" counts as success and later clears the shown list. If an element is
				// not an object, the catch resets isSuccess, and the rows already collected are
				// dropped.
				isSuccess=true;
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject=jsonArray.getJSONObject(i);
					fetchedData.add(jsonObject);
					
				}
			} catch (Exception e) {
				isSuccess=false;
				e.printStackTrace();
			}
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Stops the clock and the periodic reloads while the activity is not in the foreground;
		// onResume builds a fresh timer.
		if (timer != null) {
			timer.cancel();
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		updateTime();
	}

	@Override
	protected void onDestroy() {
		// Closes a progress dialog still showing, so the dialog does not outlive the activity's
		// window.
		if (progDialog != null && progDialog.isShowing()) {
			progDialog.dismiss();
		}
		super.onDestroy();
	}
}
