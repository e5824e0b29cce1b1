/*
 * Covers ways of leaving screens. The hospital link hands a VIEW intent to a browser, and the
 * toolbar's left area returns from a web page to the menu. Back pops a non-menu fragment, while
 * Back on the menu asks before finishing the activity. The second test walks through all of these
 * in one MainActivity, so each step starts from the state the previous step left behind.
 */
package tw.com.valrolin.ttch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.valrolin.ttch.AppDriver.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import tw.com.valrolin.ttch.Fragment.MainFragment;
import tw.com.valrolin.ttch.Fragment.WebViewFragment;
import tw.com.valrolin.ttch.PayMentActivities.query.PaymentQueryFragment;

/** The hospital link; Back and the toolbar's way home. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    @Test
    public void hospitalLinkOpensTheHospitalPageInABrowser() {
        MainActivity activity = startApp();
        activity.findViewById(R.id.layout_select_hospital).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Only the intent's action and URL are checked; nothing resolves or opens it.
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(activity.getString(R.string.link_hospital), intent.getDataString());
    }

    @Test
    public void backAsksToExitOnTheMenuPopsElsewhereAndToolbarLeadsHome() {
        MainActivity activity = startApp();
        // The first action entry is a URL, and tapMenu opens it in a WebViewFragment.
        String url = activity.getResources().getStringArray(R.array.main_menu_action_taipei)[0];

        // toolbar's left area on a web page: back to the menu
        tapMenu(activity, url);
        assertTrue(fragment(activity) instanceof WebViewFragment);
        activity.findViewById(R.id.layout_left).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(fragment(activity) instanceof MainFragment);
        // The web view has been removed from the hierarchy, not merely hidden.
        assertNull(activity.findViewById(R.id.myWebView));
        assertEquals(activity.getString(R.string.Main_Title), text(activity, R.id.toolbar_title));

        // Back on another screen pops it
        tapMenu(activity, "PaymentMain");
        // The PaymentMain menu entry first shows a dialog; only its OK leads to the payment query
        // fragment.
        tapButton(DialogInterface.BUTTON_POSITIVE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(fragment(activity) instanceof PaymentQueryFragment);
        // pressBack sends key down then key up and gives the looper a second.
        pressBack(activity);
        assertTrue(fragment(activity) instanceof MainFragment);

        // Back on the menu asks; cancel stays, OK finishes
        pressBack(activity);
        // The exit prompt is a support-library AlertDialog, and tapButton handles both kinds.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message joins the finish string, the app name and "?" with no spaces.
        assertEquals(activity.getString(R.string.dialog_Finish) + activity.getString(R.string.app_name) + "?",
                dialogMessage(ask));
        tapButton(DialogInterface.BUTTON_NEGATIVE);
        // Cancel leaves the activity running, so the next Back raises the prompt again.
        assertFalse(activity.isFinishing());
        pressBack(activity);
        tapButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }
}
