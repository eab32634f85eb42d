/*
 * Starts UartService both as a started and as a bound service. Every second it copies the module's
 * values from the shared bundle into its own fields and TankData, writes each tank's level and
 * redraws the gauge. The same tick sets or clears keep-screen-on from TimeOutTimer, and when
 * SetupCompleted is set and the service is bound, it sends SetupActivity.RXArray once and clears
 * the flag. Quit on any screen relaunches this activity with should_finish, which stops the
 * service and finishes it before any view is set up. Menu items open other screens on top without
 * finishing this one.
 */
package com.example.ble_uart;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

/**
 * Launcher and status screen: draws the MAIN and AUX tanks and shows each tank's level in the
 * units chosen in setup. Starts and binds UartService and refreshes from its bundle once a second.
 */
public class MainActivity extends AppCompatActivity {

	/** The same Bundle object as UartService.TankDataBundle. */
	public static Bundle TankDataBundle = UartService.TankDataBundle;
	/** Fill fractions, 0 to 1, that FuelGaugeView draws. */
	public static float MainPercentFull, AuxPercentFull;
	/** Set by SetupActivity once SetupActivity.RXArray holds a packet to send. */
	public static boolean SetupCompleted;
	public static byte FuelRateAvailable;
	/**
	 * Only pump_disconnected is updated here, from the PumpDisconnected key.
	 */
	public static DTCData NewDTCData = new DTCData();

	/**
	 * Filled in by ButterKnife.bind in onCreate; UpdateStatus needs it bound before its first
	 * call.
	 */
	@BindView(R.id.FuelGaugeView) FuelGaugeView mFuelGauge;
	int TimeOutTimer;
	/**
	 * Last known levels in percent, kept so a missing key leaves them unchanged.
	 */
	int MainFuelLevel, AuxFuelLevel;
	Timer timer;
	TimerTask timerTask;
	/**
	 * Prints at most one decimal place, so 15.6 stays "15.6" and 13.0 prints as "13".
	 */
	DecimalFormat df = new DecimalFormat("#.#");
	final Handler handler = new Handler();
	private Toolbar mTopToolbar;
	private Unbinder unbinder;
	UartService mService;

	/**
	 * mService stays null until the asynchronous bind completes, and the timer task checks for
	 * that before writing.
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			mService = ((UartService.LocalBinder) binder).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Quit on any screen comes back here with this extra.
		if (getIntent().getBooleanExtra("should_finish", false)) {
			// Stops the started service and returns before anything is bound or set up, so
			// unbinder stays null.
			stopService(new Intent(this, UartService.class));
			finish();
			return;
		}
		setContentView(R.layout.activity_main);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		unbinder = ButterKnife.bind(this);

		mTopToolbar = findViewById(R.id.toolbar);
		mTopToolbar.setTitle("FUEL STATUS");
		setSupportActionBar(mTopToolbar);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu);

		Intent service = new Intent(this, UartService.class);
		// Starting the service keeps it running when this screen unbinds; binding supplies
		// mService for writes.
		startService(service);
		bindService(service, mServiceConnection, BIND_AUTO_CREATE);
		// Fills the screen once before the first tick, which comes 500 ms after onResume.
		UpdateStatus();
	}

	@Override
	protected void onResume() {
		super.onResume();
		startTimer();
	}

	@Override
	protected void onDestroy() {
		// unbinder is null only on the should_finish path, where no timer ran and no binding was
		// made, so nothing is released.
		if (unbinder != null) {
			stoptimertask();
			unbindService(mServiceConnection);
			unbinder.unbind();
		}
		super.onDestroy();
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
	 * The null check lets this run when no timer exists.
	 */
	public void stoptimertask() {
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
	}

	public void initializeTimerTask() {
		timerTask = new TimerTask() {
			public void run() {
				// The TimerTask runs on the Timer's thread, so view and window work is posted to
				// the main-thread handler.
				handler.post(new Runnable() {
					public void run() {
						UpdateStatus();
						// For example, 61 clears keep-screen-on and 60 or less sets it again.
						TimeOutTimer = TankDataBundle.getInt("TimeOutTimer", TimeOutTimer);
						if (TimeOutTimer > 60) {
							getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						} else {
							getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						}
						// The packet SetupActivity built goes to the module once.
						if (SetupCompleted && mService != null) {
							// The flag clears only after a write is attempted, so while mService
							// is null the packet waits for a later tick.
							mService.writeRXCharacteristic(SetupActivity.RXArray);
							SetupCompleted = false;
						}
					}
				});
			}
		};
	}

	/**
	 * Copies the module's values from the bundle; a missing key keeps the value as it was.
	 */
	public void UpdateStatus() {
		// Each getInt passes the current value as its default, which is what keeps a missing key
		// from resetting the field.
		MainFuelLevel = TankDataBundle.getInt("MainFuelLevel", MainFuelLevel);
		AuxFuelLevel = TankDataBundle.getInt("AuxFuelLevel", AuxFuelLevel);
		// Converts percent to the 0 to 1 fraction the gauge draws, e.g. 60 becomes 0.6.
		MainPercentFull = MainFuelLevel / 100f;
		AuxPercentFull = AuxFuelLevel / 100f;
		TankData.MainFuelTankSize = TankDataBundle.getInt("MainFuelTankSize", TankData.MainFuelTankSize);
		// The module's keys differ from the field names: AuxTankSize sets the aux size and
		// AuxTankPartNo sets TankSelected.
		TankData.AuxFuelTankSize = TankDataBundle.getInt("AuxTankSize", TankData.AuxFuelTankSize);
		TankData.TankSelected = TankDataBundle.getInt("AuxTankPartNo", TankData.TankSelected);
		TankData.MPG = TankDataBundle.getByte("MilesPerGallon", TankData.MPG);
		TankData.DTC_Code = TankDataBundle.getInt("DTC_Code", TankData.DTC_Code);
		NewDTCData.pump_disconnected = TankDataBundle.getBoolean("PumpDisconnected", NewDTCData.pump_disconnected);

		((TextView) findViewById(R.id.mainLevel)).setText("MAIN " + level(MainFuelLevel, TankData.MainFuelTankSize));
		((TextView) findViewById(R.id.auxLevel)).setText("AUX " + level(AuxFuelLevel, TankData.AuxFuelTankSize));
		// Redraws the gauge, which reads the fractions set above.
		mFuelGauge.invalidate();
	}

	private String level(int percent, int tankSize) {
		// 1 means percent; any other value shows gallons.
		if (TankData.TankDisplayUnits == 1) {
			return percent + " %";
		}
		// Gallons are percent times size over 100, e.g. 60 % of a 26-gallon tank prints "15.6 gal"
		// and 35 % of 50 prints "17.5 gal".
		return df.format(percent * tankSize / 100.0) + " gal";
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_items_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.Quit:
				final Intent mainIntent = new Intent(this, MainActivity.class);
				new AlertDialog.Builder(this)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.popup_title)
						.setMessage(R.string.popup_message)
						.setPositiveButton(R.string.popup_yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// CLEAR_TOP brings MainActivity back with the extra, and its
								// onCreate then stops the service and finishes.
								mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								mainIntent.putExtra("should_finish", true);
								startActivity(mainIntent);
							}
						})
						.setNegativeButton(R.string.popup_no, null)
						.show();
				return true;
			// This is already the status screen, so nothing opens.
			case R.id.Status:
				return true;
			case R.id.RawData:
				startActivity(new Intent(this, DiagDataActivity.class));
				return true;
			case R.id.Connect:
				startActivity(new Intent(this, CommActivity.class));
				return true;
			case R.id.Setup:
				startActivity(new Intent(this, SetupActivity.class));
				return true;
			case R.id.Diagnostics:
				// Opens the error screen only if a DTC code is set or the pump reads disconnected.
				if (TankData.DTC_Code != 0 || NewDTCData.pump_disconnected) {
					startActivity(new Intent(this, Error1Activity.class));
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
