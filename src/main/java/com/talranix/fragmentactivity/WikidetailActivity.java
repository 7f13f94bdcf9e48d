/*
 * Shows one article whose summary map arrives in the "item" extra. The map's title and publish
 * time fill the header, and its "xml" value is fetched as the body. The result reaches
 * handlerMessage as code 32768, where the first "content" entry's "text" is run through
 * utils.parseHtml and loaded into a WebView built in code; codes 39320 and 39321 show error
 * toasts. The WebView is paused, resumed and destroyed along with the activity.
 */
package com.talranix.fragmentactivity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talranix.base.MyBaseFragmentActivity;
import com.talranix.guojiajia.R;
import com.talranix.runnable.GetDataRunnable;
import com.talranix.utils.Resolve;

import java.util.ArrayList;
import java.util.Map;

public class WikidetailActivity extends MyBaseFragmentActivity {
	private View view_status_bar, view_navigation_bar;
	private LinearLayout web_parent, ll_return;
	private WebView wv_content;
	private ProgressDialog pd;
	private TextView tv_title, tv_name, tv_time;
	private Map<String, Object> item;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_return:
			finish();
			break;
		}
	}

	@Override
	protected boolean isUserMapNull() {
		return false;
	}

	@Override
	protected boolean isToken() {
		return true;
	}

	@Override
	protected void handlerMessage(Message msg) {
		switch (msg.what) {
		case 32768:
			@SuppressWarnings("unchecked")
			Map<String, Map<String, Object>> map = (Map<String, Map<String, Object>>) msg.obj;
			ArrayList<Map<String, Object>> itemList = Resolve.getInstance().getList(map,
					"content");
            // Only the first content entry is used; an empty list shows a load-failure toast.
            if (itemList.size() > 0) {
                String html = getParse().isNull(itemList.get(0).get("text"));
                html = utils.parseHtml(html);
                // A fixed base URL is given so that relative links and resources inside the HTML
                // resolve against it.
                wv_content.loadDataWithBaseURL("http://www.company.example/", html, "text/html", "UTF-8", null);
            } else {
            	utils.showToast(getApplicationContext(), "加载数据失败");
            }
			break;
		case 39320:
			utils.showToast(getApplicationContext(), getString(R.string.data_exception_zh));
			break;
		case 39321:
			utils.showToast(getApplicationContext(), getString(R.string.network_exception));
			break;
		}
		// This runs for every message, closing the dialog shown in getData.
		if (pd != null) {
			pd.dismiss();
		}
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		setContentView(R.layout.activity_wikipedia);
		// Unchecked cast. setViewData and getNetworkData read this map without a null check, so
		// callers must always pass "item".
		item = (Map<String, Object>) getIntent().getSerializableExtra("item");
		pd = new ProgressDialog(this);
		pd.setMessage(getString(R.string.loading));
	}

	@Override
	protected void initView() {
		view_status_bar = findViewById(R.id.view_status_bar);
		view_navigation_bar = findViewById(R.id.view_navigation_bar);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_time = (TextView) findViewById(R.id.tv_time);
		web_parent = (LinearLayout) findViewById(R.id.web_parent);
		ll_return = (LinearLayout) findViewById(R.id.ll_return);
		// The WebView is created in code with the application context and added to web_parent,
		// filling it. onDestroy removes it from that parent before destroying it.
		wv_content = new WebView(getApplicationContext());
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		wv_content.setLayoutParams(lp);
		web_parent.addView(wv_content);
    }

	@Override
	protected View getStatusBarView() {
		return view_status_bar;
	}

	@Override
	protected View getBottomView() {
		return view_navigation_bar;
	}

	@Override
	protected void setViewData() {
		// The wide viewport together with overview mode zooms the page out to fit the screen
		// width.
		WebSettings wSet = wv_content.getSettings();
		wSet.setJavaScriptEnabled(true);
		wSet.setUseWideViewPort(true);
		wSet.setLoadWithOverviewMode(true);
		tv_title.setText(getParse().isNull(item.get("title")));
		// Both the title view and the name view show the item's "title".
		tv_name.setText(getParse().isNull(item.get("title")));
		// Parses pubtime with the slash pattern and writes it back as year-month-day hour:minute
		// with zero padding, dropping the seconds.
		tv_time.setText(utils.parseTime("yyyy/MM/dd HH:mm:ss", getParse().isNull(
				item.get("pubtime")), "%d-%02d-%02d %02d:%02d"));
	}

	@Override
	protected void initEvent() {
		ll_return.setOnClickListener(this);
	}

	@Override
	protected void getData() {
		pd.show();
		getNetworkData();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Forwarding the lifecycle lets the WebView pause and resume work such as animations
		// together with the activity.
		wv_content.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		wv_content.onPause();
	}

	@Override
	protected void onDestroy() {
        // 注意：调用 wv_content.destory() 之前需要将其从父控件中移除
        wv_content.removeAllViews();
        web_parent.removeAllViews();
        wv_content.destroy();
		super.onDestroy();
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}

	/**
	 * 网络获取数据
	 */
	private void getNetworkData() {
		// The item's "xml" value is used directly as the request address. The three codes passed
		// here are the ones handlerMessage handles.
		startRunnable(new GetDataRunnable(getApplicationContext(), getParse()
				.isNull(item.get("xml")), handler, 32768,
				39321, 39320));
	}
}
