/*
 * Lists the trouble-code log once, in onCreate, from the shared bundle's DTCLog string, and does
 * not refresh it afterward. A timer started on each resume posts a task to the main thread every
 * second that sets or clears keep-screen-on from TimeOutTimer. The options menu opens other
 * screens, stopping the timer and finishing this one; Quit asks first and routes to MainActivity.
 */
package com.example.ble_uart;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Lists the trouble codes the module has logged, from the comma-separated "DTCLog" value.
 */
public class DTCViewActivity extends AppCompatActivity {

	/**
	 * Last value read, passed as the default so a missing key keeps it.
	 */
	int TimeOutTimer;
	Timer timer;
	TimerTask timerTask;
	final Handler handler = new Handler();
	private Toolbar mTopToolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dtcview);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		mTopToolbar = findViewById(R.id.toolbar);
		mTopToolbar.setTitle("DTC LOG");
		setSupportActionBar(mTopToolbar);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu);

		StringBuilder codes = new StringBuilder();
		// A missing key gives "", which splits into one empty piece and leaves the list blank;
		// "12, 7,," splits into "12" and " 7" and shows "DTC 12" and "DTC 7".
		for (String code : MainActivity.TankDataBundle.getString("DTCLog", "").split(",")) {
			// Pieces made only of spaces are skipped as well.
			if (!code.trim().isEmpty()) {
				codes.append("DTC ").append(code.trim()).append('\n');
			}
		}
		((TextView) findViewById(R.id.dtcList)).setText(codes);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each resume starts a fresh timer, and startTimer cancels any left from before.
		startTimer();
	}

	public void startTimer() {
		// Drop a timer left over from an earlier resume
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		initializeTimerTask();
		// First run after 500 ms, then every 1000 ms.
		timer.schedule(timerTask, 500, 1000);
	}

	/**
	 * Cancelling stops later runs and purge drops the cancelled task; clearing the field lets
	 * startTimer build a new timer.
	 */
	public void stoptimertask() {
		timer.cancel();
		timer.purge();
		timer = null;
	}

	public void initializeTimerTask() {
		// The task runs on the Timer's thread, so the window change is posted to the main-thread
		// handler.
		timerTask = new TimerTask() {
			public void run() {
				handler.post(new Runnable() {
					public void run() {
						// For example, 61 clears keep-screen-on and 60 or less sets it again.
						TimeOutTimer = MainActivity.TankDataBundle.getInt("TimeOutTimer", TimeOutTimer);
						if (TimeOutTimer > 60) {
							getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						} else {
							getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						}
					}
				});
			}
		};
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_items_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			case R.id.Quit:
				final Intent mainIntent = new Intent(this, MainActivity.class);
				// Yes relaunches MainActivity with CLEAR_TOP and should_finish, which stops
				// UartService and finishes it.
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
			// Finishing shows the screen beneath this one in the back stack.
			case R.id.Status:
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
			case R.id.Diagnostics:
				// Both values are copied from the bundle by MainActivity.UpdateStatus; when
				// neither is set the item is consumed and nothing opens.
				if (TankData.DTC_Code != 0 || MainActivity.NewDTCData.pump_disconnected) {
					intent = new Intent(this, Error1Activity.class);
					startActivity(intent);
					stoptimertask();
					finish();
				}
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
