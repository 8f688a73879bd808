/*
 * Runs the app once under Robolectric with Bluetooth on and a DollyStandIn in range, waits until
 * the dolly has connected, then draws the window into a PNG. MainActivityTest reuses launch() and
 * waitFor(). launch builds the launcher activity through its full setup, and waitFor pumps the
 * main looper so that messages from the connection threads get handled.
 */
package gap.enekow.dlappse;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

/**
 * Starts the app under Robolectric, its host here (README: mvn test -Dtest=Launcher), with the
 * stand-in dolly in range, and writes a screenshot to target/. Not a test: surefire's default
 * patterns leave it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    /** Starts the activity that the manifest gives Android's launcher. */
    @SuppressWarnings("unchecked")
    static ActivityController<MainActivity> launch() throws ClassNotFoundException {
        Context ctx = RuntimeEnvironment.getApplication();
        Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        // The class comes from the manifest's launcher entry, so the activity launched follows the
        // manifest; the cast assumes it is MainActivity.
        Class<MainActivity> activity = (Class<MainActivity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(activity, intent).setup();
    }

    /** Runs what other threads post to the main looper until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Runs at most 300 rounds of 10 ms, about 3 s of sleep, and stops as soon as the condition
        // holds.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checks once more, so a condition that is still false after the last round fails the
        // caller.
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void start() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Context ctx = RuntimeEnvironment.getApplication();
        // Created before launch so that its socket and reader thread exist. It answers discovery
        // only after launch, once the app has started searching.
        DollyStandIn dolly = new DollyStandIn(ctx.getString(R.string.pref_dollyName_defaultName), true);
        MainActivity activity = launch().get();
        dolly.answerDiscovery(ctx);
        // The dolly connects on another thread
        waitFor(() -> activity.findViewById(R.id.btn_aStartStop).isEnabled());

        View screen = activity.getWindow().getDecorView();
        // The decor view must already be laid out, because a zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
