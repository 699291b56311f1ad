/*
 * Shows a web page in a dialog with a loading bar and tells the engine when the dialog closes. The
 * constructor wires a WebView that keeps links inside itself, a progress bar driven by the page
 * load, and a dismiss listener. showWebDialog, or setUrl, loads a url and shows the dialog,
 * stretching it over the whole screen when fullScreen was set.
 */
package com.valvatix.common.ui.widget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.brasalia.publicpoker.qpw.R;

import org.cocos2dx.util.GameUtilJni;

/**
 * 网页对话框：显示一个网页，关闭时通知引擎
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebDialog extends Dialog {
	private final boolean fullScreen;
	private WebView webView;
	private ProgressBar progress;

	public WebDialog(Context context, int theme) {
		this(context, theme, false, 0);
	}

	/** fullScreen: the dialog fills the screen; type: the kind of page, for the log */
	public WebDialog(Context context, int theme, boolean fullScreen, int type) {
		super(context, theme);
		this.fullScreen = fullScreen;
		setContentView(R.layout.webview_dialog);
		webView = (WebView) findViewById(R.id.dialog_webView);
		progress = (ProgressBar) findViewById(R.id.dialog_progress);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				progress.setProgress(newProgress);
				// The bar is shown while the page loads and hidden once progress reaches 100.
				progress.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
			}
		});
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Blanking the page on dismiss stops whatever it was running before the engine
				// learns the dialog closed.
				webView.loadUrl("about:blank");
				GameUtilJni.closeWebDialog();
			}
		});
		Log.d("WebDialog", "type=" + type + " fullScreen=" + fullScreen);
	}

	/** shows the dialog with this page */
	public void showWebDialog(String url) {
		webView.loadUrl(url);
		show();
		if (fullScreen) {
			getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
	}

	/** the same, for the online service */
	public void setUrl(String url) {
		showWebDialog(url);
	}
}
