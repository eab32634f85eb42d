/*
 * Connects UartService to a UartModule, has the module send four tank values, launches the app's
 * launcher activity from the manifest intent, and draws its screen into a 720 by 1280 bitmap saved
 * as target/screen.png.
 */
package com.example.ble_uart;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric, its host here: the module stand-in is connected and reports
 * its tank levels, MainActivity is launched from the manifest's launcher intent with UartService
 * bound, and the screen is written to target/screen.png. Run by `mvn test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart extends AppHost {

    @Test
    public void start() throws Exception {
        UartModule module = new UartModule(app, "TRAX4", "00:11:22:33:44:55");
        service.connect(module.device.getAddress());
        // Runs main-looper work queued by connect before the values are sent.
        idle();
        // With units reset to gallons, the main screen should read 15.6 gal for MAIN and 17.5 gal
        // for AUX.
        module.send("MainFuelTankSize=26", "AuxTankSize=50", "MainFuelLevel=60", "AuxFuelLevel=35");

        // Resolving the manifest's launcher intent starts whichever activity the app declares, not
        // a hard-coded class.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().visible().get();
        idle();

        View screen = activity.getWindow().getDecorView();
        // Exact specs fix the view at 720 by 1280 px, which is the 360 by 640 dp screen at xhdpi's
        // 2x density.
        screen.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // Quality 100 is ignored by PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(activity.getClass().getSimpleName() + " started; screen written to " + png.getAbsolutePath());
    }
}
