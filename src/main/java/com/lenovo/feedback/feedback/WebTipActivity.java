/*
 * Shows the service terms page in a WebView, choosing the page language from the device locale's
 * country code. onCreate builds the URL, wires the WebView clients through setWebSettings, and
 * loads the page only when a network is connected and the DialogModel callback continues. Load
 * errors and HTTP auth requests both lead to dealError, which shows a toast, blanks the view and
 * steps back in history.
 */
package com.lenovo.feedback.feedback;

import android.os.Bundle;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.ex.chips.R;
import com.lenovo.feedback.BaseActivity;
import com.lenovo.feedback.model.DialogModel;
import com.lenovo.feedback.util.LogUtil;
import com.lenovo.feedback.util.NetworkUtil;
import com.lenovo.feedback.util.ToastUtil;

import java.util.Locale;

public class WebTipActivity extends BaseActivity {
	private ProgressBar progressBar;
	private WebView mWebView;
	private String mServiceTipUrl = "";

	@Override
	protected void onResume() {
		super.onResume();
		LogUtil.log(getClass(), "onResume()");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.configTheme();
		setContentView(R.layout.fb_activity_tip_webview);
		super.configActionBar();
		LogUtil.log(getClass(), "进入服务协议界面WebTipActivity");
		Locale locale = getResources().getConfiguration().locale;
		// The country code is used, not the language: zh_TW gives TW and lang=tw, en_US falls
		// through to lang=en.
		String regionLanguage = locale.getCountry();
		String host = System.getProperty("com.lenovo.feedback.service.host", "http://appservice.example");
		if ("CN".equalsIgnoreCase(regionLanguage)) {
			mServiceTipUrl = host + "/bless/common/service?lang=cn";
		} else if ("TW".equalsIgnoreCase(regionLanguage)) {
			mServiceTipUrl = host + "/bless/common/service?lang=tw";
		} else {
			mServiceTipUrl = host + "/bless/common/service?lang=en";
		}
		setTitle(getString(R.string.fb_service_tip));
		showBackButton();
		LogUtil.log(getClass(), "url:" + mServiceTipUrl);

		mWebView = (WebView) findViewById(R.id.webView);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);

		// Must run after both views are looked up, since it uses the progressBar and mWebView
		// fields.
		setWebSettings();
		// 检查网络
		if (!NetworkUtil.isNetworkConnected(mContext)) {
			ToastUtil.showNotNet(mContext);
		} else {
			
			new DialogModel(mContext).isConfirmFlowSubmit("isNoWarnFlowWebTip", new DialogModel.DialogListener() {
						@Override
						public void onNotConfirmContinue() {
							mWebView.loadUrl(mServiceTipUrl);
							progressBar.setVisibility(View.VISIBLE);
						}
						@Override
						public void onCancel() {

						}
					});
			
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Passing true also clears cached files on disk, not only the in-memory cache.
		mWebView.clearCache(true);
		mWebView.clearHistory();
	}

	private void setWebSettings() {
		// Hidden until a load actually starts in the dialog callback.
		progressBar.setVisibility(View.GONE);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				LogUtil.error(getClass(), "onReceivedError(),  , failingUrl:" + failingUrl + "errorCode: "+ errorCode  + " , description:" + description);
				dealError();
			}

			@Override
			public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
				// The default handling cancels the auth request, so any credentials challenge is
				// treated as a load failure.
				super.onReceivedHttpAuthRequest(view, handler, host, realm);
				LogUtil.error(getClass(), "onReceivedHttpAuthRequest()，401认证失败");
				dealError();
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every link opens inside this same WebView rather than being handed to another
				// app.
				view.loadUrl(url);
				return true;
			}
		});

		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// Activity progress runs from 0 to 10000, so the WebView's 0 to 100 is scaled: 45
				// becomes 4500.
				WebTipActivity.this.setProgress(progress * 100);
				if (progress == 100) {
					progressBar.setVisibility(View.GONE);
				}
			}
		});
	}

    private void dealError() {
        Toast.makeText(getBaseContext(), R.string.fb_load_fail, Toast.LENGTH_LONG).show();
        try {
            mWebView.stopLoading();
            mWebView.loadUrl("about:blank");// 避免出现默认的错误界面
        } catch (Exception e) {
            LogUtil.error(getClass(), "stopLoading(),clearView()", e);
        }
        // Goes back to the previous page when there is one; on a first failed load there is none
        // and the blank page stays.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        }
    }
	}
