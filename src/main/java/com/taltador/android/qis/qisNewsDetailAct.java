/*
 * Shows one bulletin's full content in a WebView. The id and an optional source tag are read from
 * the launching intent in onCreate, and each onResume fetches the bulletin again, wraps its HTML
 * with assembleUrl1 and loads it into the view. When the source tag is "push", resuming clears the
 * news count, and leaving may open the desktop activity as well as closing this screen.
 */
package com.taltador.android.qis;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.BaseNavigator;
import com.taltador.android.qis.news.R;
import com.taltador.android.qis.push.NotifyHelper;
import com.taltador.android.qis.service.NewsService;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.vo.Bulletin;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;

/**
 * 资讯详情
 *
 */
public class qisNewsDetailAct extends AppActivity {

	private static final String KEY_ID = "bulletinId";

	private WebView mWebView;
	private String bulletinId;
	private TextView tvTitle,tvStoreAddress,tvTime;

	private String where;
	private NewsService newsService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_news_detail);
		initView();
	}

	private void initView() {
		setBarBackOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backKeyCallBack();
			}
		});
		// Read once here; every later fetch in initData sends this value.
		bulletinId = getIntent().getStringExtra(KEY_ID);
		where =  getIntent().getStringExtra("where");
		mWebView = (WebView) findViewById(R.id.webView_news);
	}

	private void initData() {
		showWaitingProgress();
		// Service proxy is created on the first fetch and kept for later resumes.
		if (newsService == null) newsService = RESTfulClient.getInstance().getClientProxy(NewsService.class);
		
		addOperation(newsService.getBulletinDetails(bulletinId, new AsyncCallback() {
			
			@Override
			public void success(Object result, Object id) {
				closeProgress();
				if (!SsoCheckUtil.isLoginOtherPhone(result)) {
					Bulletin entry = Bulletin.parseBulletin(result);
					if (entry.isSuccess()) {
						WebSettings webSettings = mWebView.getSettings();
						webSettings.setJavaScriptEnabled(true);//支持js
						webSettings.setSupportZoom(false);//不支持缩放
						webSettings.setUseWideViewPort(false);//setUseWideViewPort/setLoadWithOverviewMode 这两个方法必须同时使用,缩小到屏幕
						webSettings.setLoadWithOverviewMode(true);
						// Links open inside this WebView by loading the URL here and returning
						// true.
						mWebView.setWebViewClient(new WebViewClient() {
							@Override
							public boolean shouldOverrideUrlLoading(WebView view, String url) {
								view.loadUrl(url);
								// 返回true---webview就不跳转浏览器了,而是在本WebView中显示；
								return true;
							}
						});
						
						// Empty base URL; the wrapped page is loaded as UTF-8 text/html.
						mWebView.loadDataWithBaseURL("", assembleUrl1(entry.getHtml()),"text/html", "UTF-8", "");
					} else {
						toast(entry.getRespDesc());
					}
				}
			}

			@Override
			public void error(Exception ex, Object id) {
				App.toastNetworkNotAvailable();
				closeProgress();
			}
		}));
	}



	/**
	 * Wraps a bulletin's HTML fragment in a full page of gray, left-aligned text that breaks long
	 * words, followed by a script. The fragment is inserted as is, and a null one becomes the text
	 * "null" through string concatenation. The script comes after the content, so when it runs
	 * every table and div already exists and has its width and height reset to auto, letting
	 * fixed-size blocks fit the view.
	 */
	public static String assembleUrl1(String arrVo){
		StringBuilder data=new StringBuilder(
				"<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">"
		+"<body width='auto';>");
		data.append("<center><p style=\"word-break:break-all;text-align:left;\" >")
			.append("<font color=\"#808080\">"+arrVo+"</font>")
			.append("</p></center><br/>");
		data.append("<script language=\"javascript\">" +
				"var tables = document.getElementsByTagName('table');" +
				"for(var i = 0; i<tables.length; i++){" +
				"tables[i].style.width = 'auto';" +
				"tables[i].style.height = 'auto';" +
				"}" +
				"var divs = document.getElementsByTagName('div');" +
				"for(var i = 0; i<divs.length; i++){" +
				"divs[i].style.width = 'auto';" +
				"divs[i].style.height = 'auto';" +
				"}" +
				"</script>");
		data.append("</body></html>");
		return data.toString();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so returning to this screen fetches and reloads the bulletin.
		initData();
		if ("push".equals(where)) {
			NotifyHelper.clearNewsCount(this);
		}
	}
	
	@Override
	protected void backKeyCallBack() {
		finish();
		// When opened from a push and App.isStartApp() reports false, the desktop activity is
		// opened after this screen finishes.
		if ("push".equals(where) && !App.isStartApp()) {
			// 跳回标签页
			BaseNavigator.gotoDesktopActivity();
		}
	}

	/**
	 * @param bulletinId 资讯ID
	 * @param where 记录页面的来源，用于推送进入的页面的处理
	 */
	public static Intent createIntent(Context context, String bulletinId, String where) {
		// Extras use the keys read in initView; passing "push" as where turns on the push handling
		// in onResume and backKeyCallBack.
		Intent intent = new Intent(context, qisNewsDetailAct.class);
		intent.putExtra(KEY_ID, bulletinId);
		intent.putExtra("where", where);
		
		return intent;
	}

}
