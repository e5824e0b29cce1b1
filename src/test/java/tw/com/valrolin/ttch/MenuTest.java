package tw.com.valrolin.ttch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;


import tw.com.valrolin.ttch.Fragment.MainFragment;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    @Test
    public void launcherShowsMenuGridAfterSplash() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ShadowLooper.idleMainLooper(4, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof MainFragment);
        RecyclerView list = activity.findViewById(R.id.list);
        String[] titles = activity.getResources().getStringArray(R.array.main_menu_title_taipei);
        assertEquals(titles.length, list.getAdapter().getItemCount());
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        TextView first = list.getChildAt(0).findViewById(R.id.menu_title);
        assertEquals(titles[0], first.getText().toString());
    }
}
