package tw.com.valrolin.ttch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

import tw.com.valrolin.ttch.Fragment.MainFragment;
import tw.com.valrolin.ttch.Fragment.WebViewFragment;
import tw.com.valrolin.ttch.PayMentActivities.query.PaymentQueryFragment;

/** J3: the hospital link; J4: Back and the toolbar's way home. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    private MainActivity activity;

    private void startToMenu() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    }

    private void tapMenu(String action) {
        int pos = Arrays.asList(activity.getResources().getStringArray(R.array.main_menu_action_taipei)).indexOf(action);
        RecyclerView list = activity.findViewById(R.id.list);
        list.findViewHolderForAdapterPosition(pos).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void pressBack() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private Object shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    @Test
    public void hospitalLinkOpensTheHospitalPageInABrowser() {
        startToMenu();
        activity.findViewById(R.id.layout_select_hospital).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(activity.getString(R.string.link_hospital), intent.getDataString());
    }

    @Test
    public void backAsksToExitOnTheMenuPopsElsewhereAndToolbarLeadsHome() {
        startToMenu();
        String url = activity.getResources().getStringArray(R.array.main_menu_action_taipei)[0];

        // toolbar's left area on a web page: back to the menu
        tapMenu(url);
        assertTrue(shown() instanceof WebViewFragment);
        activity.findViewById(R.id.layout_left).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shown() instanceof MainFragment);
        assertNull(activity.findViewById(R.id.myWebView));
        assertEquals(activity.getString(R.string.Main_Title),
                ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());

        // Back on another screen pops it
        tapMenu("PaymentMain");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shown() instanceof PaymentQueryFragment);
        pressBack();
        assertTrue(shown() instanceof MainFragment);

        // Back on the menu asks; cancel stays, OK finishes
        pressBack();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.dialog_Finish) + activity.getString(R.string.app_name) + "?",
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        pressBack();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
