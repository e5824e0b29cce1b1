package tw.com.valrolin.ttch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Arrays;

import tw.com.valrolin.ttch.Fragment.MainFragment;
import tw.com.valrolin.ttch.Fragment.SplashFragment;

/** J1: the app's start, from the launcher to the menu grid. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    @Test
    public void launcherShowsSplashThenMenuGrid() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MyApp set up its libraries (the LeakCanary check let them through)
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> "Fabric".equals(l.tag) && l.msg.contains("Crashlytics")));

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof SplashFragment);
        assertEquals(View.GONE, activity.findViewById(R.id.my_toolbar).getVisibility());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.my_toolbar).getVisibility());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof MainFragment);
        assertEquals(activity.getString(R.string.Main_Title),
                ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_left).getVisibility());

        RecyclerView list = activity.findViewById(R.id.list);
        String[] shown = new String[list.getChildCount()];
        for (int i = 0; i < shown.length; i++) {
            shown[i] = ((TextView) list.getChildAt(i).findViewById(R.id.menu_title)).getText().toString();
        }
        assertEquals(Arrays.asList(activity.getResources().getStringArray(R.array.main_menu_title_taipei)),
                Arrays.asList(shown));
    }
}
