package com.example.ble_uart;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * What the tests share: the app's static state reset before each test, and UartService run and
 * bound as Android would, with the Bluetooth permissions granted.
 */
public abstract class AppHost {

    protected final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<?>> started = new ArrayList<>();
    /** The running UartService that the screens bind to. */
    protected UartService service;

    @Before
    public void resetAppState() {
        MainActivity.TankDataBundle.clear();
        MainActivity.SetupCompleted = false;
        MainActivity.NewDTCData = new DTCData();
        TankData.MainFuelTankSize = 0;
        TankData.AuxFuelTankSize = 0;
        TankData.TankSelected = 16063;
        TankData.MPG = 0;
        TankData.DTC_Code = 0;
        TankData.TankDisplayUnits = 0;
        SetupActivity.RXArray = null;
        service = bindUartService(app);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    }

    /** Destroys the screens a test started, so no MainActivity timer outlives its test. */
    @After
    public void destroyScreens() {
        for (ActivityController<?> controller : started) {
            controller.pause().stop().destroy();
        }
    }

    <T extends Activity> T start(Class<T> screen) {
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        started.add(controller);
        idle();
        return controller.get();
    }

    /** Runs UartService and answers bindService with it, as Android would. */
    static UartService bindUartService(Application app) {
        UartService service = Robolectric.setupService(UartService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, UartService.class), service.onBind(null));
        return service;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
