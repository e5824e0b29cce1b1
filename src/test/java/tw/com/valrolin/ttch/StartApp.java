/*
 * Starts two servers through AppDriver and launches the app's launcher activity under Robolectric
 * with native graphics on a 360 by 640 dp xxhdpi screen. It then reports the visible texts and a
 * PNG of the window. The finally block stops the servers even when launching or drawing throws.
 */
package tw.com.valrolin.ttch;

import static org.robolectric.Shadows.shadowOf;
import static tw.com.valrolin.ttch.AppDriver.*;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import standin.BankPaymentServer;
import standin.PatientQueryServer;

/**
 * The README's start command, not a test (surefire's default includes skip it):
 * mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 * Starts the stand-in servers, starts the app from its launcher, waits past the splash, prints
 * what the screen shows and writes it to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        PatientQueryServer patientQuery = startPatientQueryServer();
        BankPaymentServer bankPayment = startBankServer();
        try {
            // The launcher's intent names the activity to start.
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            // The launch intent names its activity only as a string, so the class is loaded by
            // name; asSubclass throws ClassCastException if that class is not an Activity.
            Class<? extends Activity> launcher =
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            // past the 3 s splash
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

            // The decor view is the root of the whole activity window, so the toolbar and the
            // content both appear in the text list and in the picture.
            View decor = activity.getWindow().getDecorView();

            System.out.println("patient-query stand-in: " + patientQuery.baseUrl());
            System.out.println("bank-payment stand-in:  " + bankPayment.baseUrl());
            System.out.println("Screen texts:");
            printTexts(decor);

            // The bitmap takes the decor's laid-out size; createBitmap throws
            // IllegalArgumentException if either side is zero.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            // The path is relative to the working directory, and FileOutputStream throws
            // FileNotFoundException if target does not exist there.
            File png = new File("target/start-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality value 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen picture: " + png.getAbsolutePath());
        } finally {
            // The servers stop in the reverse order of their start.
            stopBankServer(bankPayment);
            stopPatientQueryServer(patientQuery);
        }
    }

    /**
     * Walks the views depth first. A view that is not VISIBLE is skipped along with all its
     * children. Only non-empty TextView texts are printed, which includes buttons and edit fields.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
