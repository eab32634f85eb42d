/*
 * Scans for Bluetooth LE devices while the page is in front, lists each address once, and on a tap
 * stops the scan and asks the bound UartService to connect to that address. The service writes the
 * connection state into the shared bundle. A once-a-second timer task, posted to the main thread
 * through the handler, shows that state and sets or clears keep-screen-on from the bundle's
 * TimeOutTimer. Scanning runs between onResume and onPause only while the permissions are held,
 * and the binding made in onCreate is released in onDestroy.
 */
package com.example.ble_uart;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Connect/Disconnect page: scans for modules, lists each by name and address, connects to the one
 * tapped through UartService and shows the connection state.
 */
public class CommActivity extends AppCompatActivity {

	/**
	 * Indexed by the ConnectionState value, so the order follows BluetoothProfile's
	 * STATE_DISCONNECTED 0, STATE_CONNECTING 1, STATE_CONNECTED 2 and STATE_DISCONNECTING 3; a
	 * stored value must lie in 0 to 3.
	 */
	private static final String[] STATES = {"Disconnected", "Connecting", "Connected", "Disconnecting"};
	/**
	 * Android 12 (API 31) and later ask for the scan and connect permissions, while earlier
	 * versions ask for fine location before an LE scan reports devices.
	 */
	private static final String[] PERMISSIONS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
			? new String[] {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
			: new String[] {Manifest.permission.ACCESS_FINE_LOCATION};

	/**
	 * Keeps the last value read, because each tick passes it as the default when the bundle lacks
	 * the key.
	 */
	int TimeOutTimer;
	Timer timer;
	TimerTask timerTask;
	final Handler handler = new Handler();
	private Toolbar mTopToolbar;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Parallel to mDevices: row i of the list shows the device whose address is at index i here,
	 * which is how a tap position becomes an address.
	 */
	private final ArrayList<String> mAddresses = new ArrayList<>();
	private ArrayAdapter<String> mDevices;
	UartService mService;

	/**
	 * mService stays null until the asynchronous bind completes, so the click handler and
	 * disconnect check it first.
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

	private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			// The posted runnable changes the list and adapter on the main thread, the thread that
			// created the handler.
			handler.post(new Runnable() {
				public void run() {
					// A scan reports the same device many times; the address check keeps one row
					// per device.
					if (!mAddresses.contains(device.getAddress())) {
						mAddresses.add(device.getAddress());
						// Adding to both lists in the same step keeps their positions aligned; a
						// device with no name shows as "null" above its address.
						mDevices.add(device.getName() + "\n" + device.getAddress());
					}
				}
			});
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comm);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		mTopToolbar = findViewById(R.id.toolbar);
		mTopToolbar.setTitle("CONNECT / DISCONNECT");
		setSupportActionBar(mTopToolbar);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu);

		mDevices = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
		ListView list = findViewById(R.id.deviceList);
		list.setAdapter(mDevices);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Scanning stops first so the list no longer grows; a tap before the service is
				// bound does only this.
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
				if (mService != null) {
					// Position works as an index into mAddresses because both lists grew together
					// in onLeScan.
					mService.connect(mAddresses.get(position));
				}
			}
		});

		// getAdapter can return null on a device without Bluetooth, which onResume and onPause
		// check for.
		mBluetoothAdapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
		// BIND_AUTO_CREATE creates UartService if it is not already running.
		bindService(new Intent(this, UartService.class), mServiceConnection, BIND_AUTO_CREATE);
		if (!hasPermissions()) {
			// Request code 1 is not read back here; the answer brings the page back through
			// onResume, where scanning starts.
			ActivityCompat.requestPermissions(this, PERMISSIONS, 1);
		}
		// Shows the state once before the first timer tick, 500 ms later.
		showState();
	}

	/**
	 * True only when every permission in PERMISSIONS is granted; one denial returns false at once.
	 */
	private boolean hasPermissions() {
		for (String permission : PERMISSIONS) {
			if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The page resumes again once the permissions are answered.
		if (mBluetoothAdapter != null && hasPermissions()) {
			// Scan results arrive in mLeScanCallback until onPause or a tap stops the scan.
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		}
		// Each resume gets a fresh timer; startTimer cancels any earlier one.
		startTimer();
	}

	@Override
	protected void onPause() {
		// Uses the same guard as onResume, so the scan is only stopped under the conditions it
		// could have been started.
		if (mBluetoothAdapter != null && hasPermissions()) {
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Releases the binding made in onCreate.
		unbindService(mServiceConnection);
		super.onDestroy();
	}

	/** Called when the user touches the Disconnect button */
	public void disconnect(View view) {
		if (mService != null) {
			mService.disconnect();
		}
	}

	private void showState() {
		// A missing key gives 0, so the page reads "Disconnected" before the service has stored
		// any state.
		int state = MainActivity.TankDataBundle.getInt("ConnectionState");
		((TextView) findViewById(R.id.connectionState)).setText(STATES[state]);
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
		// TimerTask runs on the Timer's own thread, so the window and view work is posted to the
		// main-thread handler.
		timerTask = new TimerTask() {
			public void run() {
				handler.post(new Runnable() {
					public void run() {
						showState();
						// For example, a TimeOutTimer of 61 clears keep-screen-on so the display
						// may sleep, while 60 or less sets it again.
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
				// Yes relaunches MainActivity with CLEAR_TOP and the should_finish extra, which
				// makes MainActivity stop UartService and finish.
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
			// Finishing this page shows the screen beneath it in the back stack.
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
