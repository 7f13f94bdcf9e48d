/*
 * Loads one HTML page from the server as a string and shows it in a WebView. initView builds the
 * WebView in code and adds it to ll_parent; setViewData then configures it, so it relies on
 * running after initView. handlerMessage cleans the string with utils.parseHtml and loads it. The
 * lifecycle overrides pass pause, resume and destroy on to the WebView.
 */
package com.talranix.fragment.details;

import android.app.ProgressDialog;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.talranix.base.BaseFragment;
import com.talranix.guojiajia.R;
import com.talranix.runnable.GetStringDataRunnable;

public class FindFragment41 extends BaseFragment {

	private LinearLayout ll_parent;
	private WebView wv_content;
	private ProgressDialog pd;

	@Override
	public void onClick(View v) {

	}

	@Override
	protected void init() {

		setLayoutRes(R.layout.fragment_findhbj);

		pd = new ProgressDialog(getActivity());
		pd.setMessage(getString(R.string.loading));

		isFirst = true;

	}

	@Override
	protected void initView(View rootview) {

		ll_parent = (LinearLayout) rootview.findViewById(R.id.ll_parent);

		// Built with the application context and added in code, so onDestroy can detach it from
		// ll_parent.
		wv_content = new WebView(getActivity().getApplicationContext());
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		wv_content.setLayoutParams(lp);
		ll_parent.addView(wv_content);

	}

	@Override
	protected void setViewData() {

		WebSettings settings = wv_content.getSettings();
		// JavaScript is enabled, and the wide viewport with overview mode scales the page to fit
		// the screen width.
		settings.setJavaScriptEnabled(true);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);

	}

	@Override
	protected void initEvent() {

	}

	@Override
	protected void getData() {

		String url = "CAPool/ComHtmlPage.aspx?pagename=GreenHouse";

		pd.show();

		startRunnable(new GetStringDataRunnable(getContext(), url, handler,
				32768, 39321, 39320));

	}

	@Override
	protected void handlerMessage(Message msg) {
		// 32768: success, 39320: data exception, 39321: network exception
		switch (msg.what) {
		case 32768:

			String html = getParse().isNull(msg.obj);
			html = utils.parseHtml(html);
			// Relative links and resources in the HTML resolve against this base URL; no history
			// URL is recorded.
			wv_content.loadDataWithBaseURL("http://www.media-host.example/",
					html, "text/html", "UTF-8", null);

			break;

		case 39320:
			// Failures only show a toast; the WebView keeps whatever it showed before.
			utils.showToast(getActivity(), "数据异常，数据获取失败。");
			break;

		case 39321:
			utils.showToast(getActivity(), "网络异常，数据获取失败。");
			break;

		}

		if (pd.isShowing())
			pd.dismiss();
	}

	@Override
	public void onResume() {
		super.onResume();
		wv_content.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		wv_content.onPause();
	}

	@Override
	public void onDestroy() {
		// The WebView is detached from its parent before destroy is called, and super.onDestroy
		// runs last.
		wv_content.removeAllViews();
		ll_parent.removeAllViews();
		wv_content.destroy();
		super.onDestroy();
	}

}
