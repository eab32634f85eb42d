/*
 * Picks one error layout when it opens, using the connection state in UartService.TankDataBundle,
 * whether a configuration is present, and DTC flags checked in a fixed priority order. The layout
 * is chosen once in onCreate. While the screen is resumed, a one-second timer only switches the
 * keep-screen-on flag from TimeOutTimer.
 */
package com.example.ble_uart;

import android.app.AlertDialog;
import android.bluetooth.BluetoothProfile;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import java.util.Timer;
import java.util.TimerTask;

public class Error1Activity extends AppCompatActivity {

	int TimeOutTimer;
	Timer timer;
	TimerTask timerTask;
	final Handler handler = new Handler();
	private Toolbar mTopToolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The flag is set before super.onCreate, so the screen stays on from the start until the
		// timer decides otherwise.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);
		boolean conn;

		// A lost connection outranks everything, then a missing configuration; DTC flags are
		// examined only when both checks pass.
		conn = UartService.TankDataBundle.getInt("ConnectionState") == BluetoothProfile.STATE_CONNECTED;
		if (!conn) {
			setContentView (R.layout.activity_error5);
		}
		else if (!MainActivity.TankDataBundle.getBoolean("ConfigPresent")){
			setContentView (R.layout.activity_error11);
		}
		else{

			// Each getBoolean uses the matching MainActivity.NewDTCData field only when the key is
			// absent; a key in the bundle wins.
			if (MainActivity.TankDataBundle.getBoolean("DTC13", MainActivity.NewDTCData.under_resistance))
			{
			/* Under Resistance */
				setContentView (R.layout.activity_error2);
			}
			else if((MainActivity.TankDataBundle.getBoolean("DTC21", MainActivity.NewDTCData.sender_open)) && (MainActivity.TankDataBundle.getBoolean("DTC12", MainActivity.NewDTCData.over_resistance) ))
			{ /* Open Circuit / Over Resistance */
				// This combined case must be tested before the plain DTC12 case below; reversed, a
				// set DTC12 would always match first and this layout would never show.
				setContentView (R.layout.activity_error10);
			}
			else if(MainActivity.TankDataBundle.getBoolean("DTC12", MainActivity.NewDTCData.over_resistance))
			{ /* Over Resistance */
				setContentView (R.layout.activity_error9);
			}
			else if(MainActivity.TankDataBundle.getBoolean("DTC11", MainActivity.NewDTCData.clogged))
			{
			/* Clogged */
				setContentView (R.layout.activity_error1);
			}
			else if(MainActivity.TankDataBundle.getBoolean("DTC8", MainActivity.NewDTCData.pump_malfunction) || MainActivity.TankDataBundle.getBoolean("DTC20", MainActivity.NewDTCData.temperature)
					|| MainActivity.TankDataBundle.getBoolean("DTC17", MainActivity.NewDTCData.over_temp) ||  MainActivity.TankDataBundle.getBoolean("DTC18", MainActivity.NewDTCData.over_current_high)
					|| MainActivity.TankDataBundle.getBoolean("DTC22", MainActivity.NewDTCData.fuse_blown))
			{
			/* Pump Malfunction */
				setContentView (R.layout.activity_error3);
			}
			else if (MainActivity.TankDataBundle.getBoolean("DTC9", MainActivity.NewDTCData.overcurrent) || MainActivity.TankDataBundle.getBoolean("DTC10", MainActivity.NewDTCData.undercurrent)
					|| MainActivity.TankDataBundle.getBoolean("DTC19", MainActivity.NewDTCData.over_current_low))
			{
				// Current faults are reached only when none of the resistance, clog or
				// pump-malfunction flags above is set.
				setContentView (R.layout.activity_error6);
			}
			else if(MainActivity.TankDataBundle.getBoolean("DTC1", MainActivity.NewDTCData.FL))
			{
				setContentView (R.layout.activity_error4);
			}
			else if(MainActivity.NewDTCData.pump_disconnected)
			{
			/* Pump Disconnected */
				setContentView (R.layout.activity_error7);
			}
			else
			{
			/* No Codes found */
				setContentView (R.layout.activity_error8);
			}
		}

		// The toolbar is looked up in whichever layout was set above, so this has to come after
		// setContentView.
		mTopToolbar = findViewById(R.id.toolbar);
		mTopToolbar.setTitle("ERROR CODES");
		setSupportActionBar(mTopToolbar);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_items_main, menu);
		return true;
	}
	@Override
	protected void onResume() {
		super.onResume();
		startTimer();
	}

	/**
	 * Drops any earlier timer, builds a fresh task because a TimerTask cannot be rescheduled, then
	 * runs it every second after 500 ms.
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
	 * Nulling the field lets startTimer tell that no timer is running.
	 */
	public void stoptimertask() {
		timer.cancel();
		timer.purge();
		//set timer to null
		timer = null;
	}

	public void initializeTimerTask() {
		timerTask = new TimerTask() {
			public void run() {
				// The timer thread cannot touch the window, so the flag change is posted to the
				// main-thread Handler.
				handler.post(new Runnable() {
					public void run() {
						TimeOutTimer = MainActivity.TankDataBundle.getInt("TimeOutTimer", TimeOutTimer);
						// A missing key keeps the previous value; above 60 lets the screen turn
						// off, and 60 or below keeps it on.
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

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			case R.id.Quit:
			// The toolbar's home button shares the Quit path, so it also asks for confirmation
			// first.
			case android.R.id.home:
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

			case R.id.Status:
				// Closes this screen and returns to the activity beneath it.
				stoptimertask();
				finish();

				return true;
			case R.id.RawData:
				intent = new Intent(this, DiagDataActivity.class);
				startActivity(intent);
				stoptimertask();
				finish();
				return true;
			case R.id.Connect:
				intent = new Intent(this, CommActivity.class);
				startActivity(intent);
				stoptimertask();
				finish();
				return true;
			case R.id.Setup:
				intent = new Intent(this, SetupActivity.class);
				startActivity(intent);
				stoptimertask();
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Opens the raw data screen without stopping the timer or finishing, so this activity stays on
	 * the back stack underneath.
	 */
	public void sendMessage(View view) {
		Intent intent = new Intent(this, DiagDataActivity.class);
		startActivity(intent);
	}
	
	@Override
	public void onBackPressed() {
		stoptimertask();
		finish();
	}
}
