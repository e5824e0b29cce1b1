/*
 * Two Robolectric tests tap the first menu entry whose action starts with http. With a network,
 * the page shows in WebViewFragment, and the progress bar follows the WebChromeClient. Links stay
 * in the same WebView, and back walks the web history before returning to MainFragment. Without a
 * network, only a message shows. The tests push history entries and call the shadow's clients
 * themselves.
 */
package tw.com.valrolin.ttch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.valrolin.ttch.AppDriver.*;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

import tw.com.valrolin.ttch.Fragment.MainFragment;
import tw.com.valrolin.ttch.Fragment.WebViewFragment;

/** A menu entry whose action is a web address. */
@RunWith(RobolectricTestRunner.class)
public class WebPageTest {

    private MainActivity activity;
    /**
     * Set by startAndTapWebEntry from the same index of the title and action arrays.
     */
    private String title, url;

    private void startAndTapWebEntry() {
        activity = startApp();
        String[] actions = activity.getResources().getStringArray(R.array.main_menu_action_taipei);
        int pos = 0;
        while (!actions[pos].startsWith("http")) pos++;
        title = activity.getResources().getStringArray(R.array.main_menu_title_taipei)[pos];
        url = actions[pos];
        tapMenu(activity, url);
    }

    @Test
    public void webEntryShowsPageWithProgressAndBackWalksHistoryThenMenu() {
        startAndTapWebEntry();
        assertTrue(fragment(activity) instanceof WebViewFragment);
        assertEquals(title, text(activity, R.id.toolbar_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_left).getVisibility());
        WebView webView = activity.findViewById(R.id.myWebView);
        ShadowWebView page = shadowOf(webView);
        assertEquals(url, page.getLastLoadedUrl());
        // Pushing the page into the shadow's history gives the first back press an entry to return
        // to.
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
        // Returning true tells the WebView the app handled the URL itself. The app loads the link,
        // so it becomes the last loaded URL and the bar restarts at 0.
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(webView, link));
        assertEquals(link, page.getLastLoadedUrl());
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(0, bar.getProgress());
        page.pushEntryToHistory(link);

        pressBack(activity);
        assertTrue(fragment(activity) instanceof WebViewFragment);
        assertEquals(url, webView.getUrl());

        // The history is now back at its first entry, so this back leaves the page and removes the
        // WebView with its fragment.
        pressBack(activity);
        assertTrue(fragment(activity) instanceof MainFragment);
        assertNull(activity.findViewById(R.id.myWebView));
        assertEquals(activity.getString(R.string.Main_Title), text(activity, R.id.toolbar_title));
        assertEquals(View.GONE, activity.findViewById(R.id.layout_left).getVisibility());
    }

    @Test
    public void withoutNetworkOnlyTheMessageShows() {
        ConnectivityManager cm = (ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection; it has to be set before the entry
        // is tapped.
        shadowOf(cm).setActiveNetworkInfo(null);
        startAndTapWebEntry();
        assertEquals(activity.getString(R.string.dialog_msg_internet_disabled), shownMessage());
        assertTrue(fragment(activity) instanceof MainFragment);
    }
}
