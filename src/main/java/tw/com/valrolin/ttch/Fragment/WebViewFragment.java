/*
 * Shows a web page inside the activity's fragment container, with a progress bar that tracks
 * loading. newInstance stores the address and title as arguments, and onCreate copies them into
 * fields. onCreateView runs after onCreate and uses those fields to set the toolbar title and
 * start the load. The two inner clients share one progress bar: the page client resets it on each
 * in-page navigation, and the chrome client advances it and fades it out at 100. handleBackKey
 * steps back through page history and pops the fragment when there is none.
 */
package tw.com.valrolin.ttch.Fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import tw.com.valrolin.ttch.R;
import tw.com.valrolin.ttch.util.AlertDialogHelper;

public class WebViewFragment
		extends
			Fragment {
	private WebView webView;
	private static String ARG_URL = "url";
	private static String ARG_TITLE = "web_title";

	private String url;

	private AlertDialogHelper dialogHelper;

	private String title;

	private static int ANIMATION_DURATION_MS = 300;

	public static WebViewFragment newInstance(String url,String title) {
		WebViewFragment fragment = new WebViewFragment();
		Bundle args = new Bundle();
		args.putString(ARG_URL, url);
		args.putString(ARG_TITLE, title);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
		// Set title bar
		TextView titleBar = (TextView) getActivity()
				.findViewById(R.id.toolbar_title);
		// Views owned by the activity are looked up by id and may be absent, so each is
		// null-checked before use.
		if (titleBar != null) {
			titleBar.setText(title);
		}

		// Set right navigation view
		AppCompatTextView rightView = (AppCompatTextView) getActivity()
				.findViewById(R.id.nv_right);

		if (rightView != null) {
			// Hides the right toolbar item while the page is shown.
			rightView.setVisibility(View.INVISIBLE);
		}

		dialogHelper = new AlertDialogHelper(this.getContext());
		FrameLayout containerLayout = (FrameLayout) getActivity()
				.findViewById(R.id.layout_left);
		if (containerLayout != null) {
			// Shows the left toolbar area while the page is shown.
			containerLayout.setVisibility(View.VISIBLE);
		}

		View rootview = inflater.inflate(
				R.layout.fragment_webview,
				container,
				false);

		webView = (WebView) rootview
				.findViewById(R.id.myWebView);

		// A transparent background lets the layout behind show until the page draws.
		webView.setBackgroundColor(Color.TRANSPARENT);

		final ProgressBar progressBar = (ProgressBar) rootview
				.findViewById(R.id.myProgressBar);
		// Any exception during setup is only printed, and the view is still returned, possibly
		// without a page loading.
		try {
			WebSettings settings = webView.getSettings();
			settings.setSupportZoom(true);
			settings.setBuiltInZoomControls(true);
			settings.setUseWideViewPort(true);
			settings.setLoadWithOverviewMode(true);
			settings.setAllowFileAccess(true);
			settings.setAllowContentAccess(true);
			settings.setJavaScriptEnabled(true);
			// No cache, so each load goes to the network.
			settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
			webView.setWebViewClient(new ProgressWebViewClient(
					progressBar));
			webView.setWebChromeClient(new ProgressChromeClient(
					progressBar));
			webView.setVerticalScrollBarEnabled(true);
			webView.loadUrl(url);
			// Starts the bar at 0; the chrome client raises it from there.
			progressBar.setProgress(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rootview;
	}

	/**
	 * Only the back key with page history moves the WebView back. Any other case pops the back
	 * stack, which undoes the replace made from the menu.
	 */
	public void handleBackKey(int keyCode,KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& webView.canGoBack()) {
			webView.goBack();
		} else {
			getFragmentManager().popBackStack();
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments, url and title stay null.
		if (getArguments() != null) {
			url = getArguments().getString(ARG_URL);
			title = getArguments().getString(ARG_TITLE);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.v("","");
	}

	/**
	 * Custom WebChromeClient with a progressBar
	 */
	private class ProgressChromeClient
	 extends WebChromeClient {
		ProgressBar progressBar;

		private ProgressChromeClient(
				ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		@Override
		public void onProgressChanged(WebView view,int newProgress) {
			progressBar.setVisibility(View.VISIBLE);
			progressBar.setProgress(newProgress);
			// At 100 the bar fades over ANIMATION_DURATION_MS (300 ms). The end listener then
			// hides it and restores alpha to 1, so the next load, which sets it VISIBLE again,
			// shows it opaque.
			if (newProgress == 100) {

				// Hide progress bar with animation once
				// completed
				progressBar.animate()
						.alpha(0f)
						.setDuration(ANIMATION_DURATION_MS)
						.setListener(
								new AnimatorListenerAdapter() {
									@Override
									public void onAnimationEnd(
											Animator animation) {
										super.onAnimationEnd(animation);
										progressBar.setVisibility(View.GONE);
										progressBar.setAlpha(1.0f);
									}
								});
			}
			super.onProgressChanged(view,newProgress);
		}
	}

	/**
	 * Custom WebViewClient with a progressBar
	 */
	private class ProgressWebViewClient
		 extends WebViewClient {
		ProgressBar progressBar;

		private ProgressWebViewClient(
				ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		@Override
		public void onReceivedSslError(WebView view,final SslErrorHandler sslHandler,SslError error) {
			String errorMsg = "";
			// When error is null, an empty message is logged.
			if (error != null) {
				errorMsg=error.toString();
			}
			Log.v("onReceivedSslError",errorMsg);
			// After logging, the default handling applies, and WebViewClient's default cancels the
			// load.
			super.onReceivedSslError(view,sslHandler,error);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view,String url) {
			// Open the url directly in the webview
			view.loadUrl(url);

			// Show progress bar again when url is changed
			progressBar.setVisibility(View.VISIBLE);
			progressBar.setProgress(0);
			// Returning true after loading here keeps links inside this WebView, and the bar is
			// shown again from 0.
			return true;
		}
	}
}
