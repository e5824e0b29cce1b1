package tw.com.valrolin.ttch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

import tw.com.valrolin.ttch.Fragment.MainFragment;
import tw.com.valrolin.ttch.Fragment.WebViewFragment;

/** J2: a menu entry whose action is a web address. */
@RunWith(RobolectricTestRunner.class)
public class WebPageTest {

    private MainActivity activity;
    private String title, url;

    private void startAndTapWebEntry() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        String[] actions = activity.getResources().getStringArray(R.array.main_menu_action_taipei);
        int pos = 0;
        while (!actions[pos].startsWith("http")) pos++;
        title = activity.getResources().getStringArray(R.array.main_menu_title_taipei)[pos];
        url = actions[pos];
        RecyclerView list = activity.findViewById(R.id.list);
        list.findViewHolderForAdapterPosition(pos).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void pressBack() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private String toolbarTitle() {
        return ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString();
    }

    @Test
    public void webEntryShowsPageWithProgressAndBackWalksHistoryThenMenu() {
        startAndTapWebEntry();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof WebViewFragment);
        assertEquals(title, toolbarTitle());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_left).getVisibility());
        WebView webView = activity.findViewById(R.id.myWebView);
        ShadowWebView page = shadowOf(webView);
        assertEquals(url, page.getLastLoadedUrl());
        page.pushEntryToHistory(url);

        // the page loads: the bar shows the progress, then fades out
        ProgressBar bar = activity.findViewById(R.id.myProgressBar);
        page.getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(40, bar.getProgress());
        page.getWebChromeClient().onProgressChanged(webView, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, bar.getVisibility());

        // a link on the page opens in the same view
        String link = url + "news.html";
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(webView, link));
        assertEquals(link, page.getLastLoadedUrl());
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(0, bar.getProgress());
        page.pushEntryToHistory(link);

        pressBack();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof WebViewFragment);
        assertEquals(url, webView.getUrl());

        pressBack();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof MainFragment);
        assertNull(activity.findViewById(R.id.myWebView));
        assertEquals(activity.getString(R.string.Main_Title), toolbarTitle());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_left).getVisibility());
    }

    @Test
    public void withoutNetworkOnlyTheMessageShows() {
        ConnectivityManager cm = (ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        startAndTapWebEntry();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.dialog_msg_internet_disabled), message.getText().toString());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof MainFragment);
    }
}
