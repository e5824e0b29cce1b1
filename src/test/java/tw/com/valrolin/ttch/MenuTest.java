/*
 * Checks MainActivity's launch. First it shows the splash fragment with the toolbar hidden. After
 * 3 s of looper time it shows the menu fragment with the toolbar, the main title and a grid whose
 * titles equal the Taipei menu title array in order. The second test destroys the activity while
 * the splash timer is still pending, then advances the clock; it passes as long as nothing throws.
 */
package tw.com.valrolin.ttch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.valrolin.ttch.AppDriver.*;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Arrays;

import tw.com.valrolin.ttch.Fragment.MainFragment;
import tw.com.valrolin.ttch.Fragment.SplashFragment;

/** The app's start, from the launcher to the menu grid. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    @Test
    public void launcherShowsSplashThenMenuGrid() {
        // No idling after setup: the looper clock has not moved yet, so the splash is still up.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MyApp set up its libraries (the LeakCanary check let them through)
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> "Fabric".equals(l.tag) && l.msg.contains("Crashlytics")));

        assertTrue(fragment(activity) instanceof SplashFragment);
        assertEquals(View.GONE, activity.findViewById(R.id.my_toolbar).getVisibility());

        // Exactly the splash delay. startApp waits 4 s, but 3 s are enough for the switch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.my_toolbar).getVisibility());
        assertTrue(fragment(activity) instanceof MainFragment);
        assertEquals(activity.getString(R.string.Main_Title), text(activity, R.id.toolbar_title));
        // The top screen has nothing to go back to, so the toolbar's left area is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.layout_left).getVisibility());

        RecyclerView list = activity.findViewById(R.id.list);
        // Reads only the child views currently attached. Equality with the whole array therefore
        // means every menu entry is laid out at once.
        String[] shown = new String[list.getChildCount()];
        for (int i = 0; i < shown.length; i++) {
            shown[i] = text(list.getChildAt(i), R.id.menu_title);
        }
        assertEquals(Arrays.asList(activity.getResources().getStringArray(R.array.main_menu_title_taipei)),
                Arrays.asList(shown));
    }

    /** Leaving during the splash: its timer fires with no host and does nothing. */
    @Test
    public void leavingDuringTheSplashIsQuiet() {
        ActivityController<MainActivity> launch = Robolectric.buildActivity(MainActivity.class).setup();
        // Ends the lifecycle while the splash timer is pending; the idle below then fires it with
        // no host. An exception there would fail the test, which has no assertions.
        launch.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }
}
