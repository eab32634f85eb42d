/*
 * Shows a read-only page of diagnostic values from the shared MainActivity.TankDataBundle and
 * refreshes it every second. onResume starts a java.util.Timer whose task posts to a main-thread
 * Handler, which reloads every field through UpdateRawData and sets or clears keep-screen-on from
 * TimeOutTimer. Each menu exit and back call stoptimertask before finish. The DTC Log button is
 * enabled only when the bundle reports a nonzero DTCLogNumber.
 */
package com.example.ble_uart;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

public class DiagDataActivity extends AppCompatActivity {

	int TimeOutTimer;
	byte LogTotal;
	Timer timer;
    TimerTask timerTask;
    /**
     * Prints the voltage with at most one decimal place and drops a trailing zero, so 12.0 shows
     * as 12 and 12.46 as 12.5.
     */
    DecimalFormat df = new DecimalFormat("#.#");
	/**
	 * Created on the main thread with the activity, so anything posted to it runs where views may
	 * be touched.
	 */
	final Handler handler = new Handler();
	private Toolbar mTopToolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_diag_data);
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		mTopToolbar = findViewById(R.id.toolbar);
		mTopToolbar.setTitle("DIAGNOSTIC DATA");
		setSupportActionBar(mTopToolbar);
        Button b = findViewById(R.id.button4);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu);

		// Fills the views right away, because the timer's first tick comes 500 ms after onResume.
		UpdateRawData();

		// If no errors are stored, disable the DTC Log button
		LogTotal = MainActivity.TankDataBundle.getByte("DTCLogNumber", LogTotal);
		// LogTotal starts at 0, so a missing DTCLogNumber key also counts as no log entries.
		if(LogTotal == 0){
			b.setEnabled(false);
		}
	}

	@Override
    protected void onResume(){
		super.onResume();
    	startTimer();
    }

	/**
	 * Called from onResume. A TimerTask cannot be scheduled again once its timer is cancelled, so
	 * a fresh task is built each time, then run after 500 ms and every 1000 ms after that.
	 */
	public void startTimer() {
		// Drop a timer left over from an earlier resume
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		initializeTimerTask();
		timer.schedule(timerTask, 500, 1000);
	}

    /**
     * Cancel stops future runs, purge drops cancelled tasks from the queue, and nulling the field
     * tells startTimer that no timer is running.
     */
    public void stoptimertask() {
        timer.cancel();
        timer.purge();
		Log.d("DiagDataActivity", "Diag timer is off ");
        //set timer to null
        timer = null;
    }

    public void initializeTimerTask() {
		timerTask = new TimerTask() {
			public void run() {
				// TimerTask.run executes on the timer's background thread, so the work is posted
				// to the Handler to reach the views and window on the main thread.
				handler.post(new Runnable() {
					public void run() {
						UpdateRawData();

						// getInt falls back to the field's previous value, so a missing key keeps
						// the last reading. Above 60 lets the screen turn off; 61 clears the flag
						// and 60 sets it.
						TimeOutTimer = MainActivity.TankDataBundle.getInt("TimeOutTimer", TimeOutTimer);
				    	if (TimeOutTimer > 60){
						    	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				    	}
				    	else {
				    		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					    }
					}
				});
			}
		};
    }

    /**
     * Reads every value fresh from the bundle and writes each into its own fixed view, turning
     * numbers into text by concatenating them with an empty string.
     */
    public void UpdateRawData(){

		float voltage;
		long PumpRunTime;
		int InitialPumpCurrent;
		int MaxPumpCurrent;
		int PumpCurrent;
		int MaxR;
		int MinR;
		long EngineRunTime;
		int SenderR;
		String VINNumber;
		String BootVers;
		String AppVers;
		String BTVers;
		int AuxPartNo;
		int MainFuelTanksize;
		int AuxFuelTanksize;
		// Shown as a fixed count rather than read from the bundle.
		int NumCapacitors = 51;

		// The stored value is divided by 1000 for display, e.g. 12500 becomes 12.5.
		voltage = MainActivity.TankDataBundle.getFloat("BatteryVoltage")/1000.0f;
        PumpRunTime = MainActivity.TankDataBundle.getLong("PumpRunTime");
        InitialPumpCurrent = MainActivity.TankDataBundle.getInt("InitPumpCurrent");
		MaxPumpCurrent = MainActivity.TankDataBundle.getInt("MaxPumpCurrent");
		PumpCurrent = MainActivity.TankDataBundle.getInt("PumpCurrent");
		MaxR = MainActivity.TankDataBundle.getInt("MaxR");
		MinR = MainActivity.TankDataBundle.getInt("MinR");
        EngineRunTime = MainActivity.TankDataBundle.getLong("EngineRunTime");
		SenderR = MainActivity.TankDataBundle.getInt("SensorR");
		VINNumber = MainActivity.TankDataBundle.getString("VIN");
		BootVers = MainActivity.TankDataBundle.getString("BootVers");
		AppVers = MainActivity.TankDataBundle.getString("AppVers");
		BTVers = MainActivity.TankDataBundle.getString("BTVers");
		// Tank sizes come from static fields on TankData, not from the bundle.
		MainFuelTanksize = TankData.MainFuelTankSize;
		AuxFuelTanksize = TankData.AuxFuelTankSize;
        AuxPartNo = MainActivity.TankDataBundle.getInt("AuxTankPartNo");

        ((TextView) findViewById(R.id.textView36)).setText(VINNumber);
        ((TextView) findViewById(R.id.textView37)).setText("" + PumpRunTime);
        ((TextView) findViewById(R.id.textView39)).setText("" + InitialPumpCurrent);
		((TextView) findViewById(R.id.textView40)).setText("" + MaxPumpCurrent);
		((TextView) findViewById(R.id.textView41)).setText("" + PumpCurrent);
        ((TextView) findViewById(R.id.textView42)).setText("" + MaxR);
        ((TextView) findViewById(R.id.textView43)).setText("" + MinR);
        ((TextView) findViewById(R.id.textView44)).setText(df.format(voltage));
        ((TextView) findViewById(R.id.textView45)).setText("" + EngineRunTime);
        ((TextView) findViewById(R.id.textView47)).setText("" + SenderR);
		((TextView) findViewById(R.id.textView62)).setText(BootVers);
		((TextView) findViewById(R.id.textView63)).setText(AppVers);
		((TextView) findViewById(R.id.textView64)).setText(BTVers);
		((TextView) findViewById(R.id.textView65)).setText("" + NumCapacitors);
		((TextView) findViewById(R.id.textView68)).setText("" + MainFuelTanksize);
		((TextView) findViewById(R.id.textView69)).setText("" + AuxFuelTanksize);
		((TextView) findViewById(R.id.textView73)).setText("" + AuxPartNo);

	}

	/** Called when the user touches the button */
	public void sendMessage(View view) {
		// Opens the DTC log screen, then stops the refresh timer and closes this screen.
		Intent intent = new Intent(this, DTCViewActivity.class);
		startActivity(intent);
		stoptimertask();
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_items_diags, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			case R.id.Quit:
				// Only Yes stops the timer and brings MainActivity to the top with should_finish
				// set; No just closes the dialog.
				final Intent mainIntent = new Intent(this, MainActivity.class);
				new AlertDialog.Builder(this)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.popup_title)
						.setMessage(R.string.popup_message)
						.setPositiveButton(R.string.popup_yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								stoptimertask();
								mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								mainIntent.putExtra("should_finish", true);
								startActivity(mainIntent);
							}
						})
						.setNegativeButton(R.string.popup_no, null)
						.show();
				return true;
			case R.id.Setup:
				intent = new Intent(this, SetupActivity.class);
				startActivity(intent);
				stoptimertask();
				finish();
				return true;
			case R.id.Diagnostics:
				// Opens the error screen only when a DTC code is set or the pump is disconnected;
				// otherwise the item is consumed and nothing happens.
				if (TankData.DTC_Code != 0 || MainActivity.NewDTCData.pump_disconnected){
					intent = new Intent(this, Error1Activity.class);
					startActivity(intent);
					stoptimertask();
					finish();
				}
				return true;
			case R.id.Status:
				// Closes this screen and returns to the activity beneath it on the back stack.
				stoptimertask();
				finish();
				return true;

			case R.id.Connect:
				intent = new Intent(this, CommActivity.class);
				startActivity(intent);
				stoptimertask();
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}

	}

	@Override
	public void onBackPressed() {
		stoptimertask();
		finish();
	}
}
