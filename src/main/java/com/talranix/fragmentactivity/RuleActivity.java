/*
 * Fetches one text page from the server and shows it in tv_content. getData shows the progress
 * dialog pd and starts GetStringDataRunnable on a fixed page URL. The runnable reports back
 * through handler, and handlerMessage either puts the text in place or shows a data or network
 * failure toast, then closes the dialog. pd is created in init, so init must run before getData or
 * handlerMessage touch it.
 */
package com.talranix.fragmentactivity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talranix.base.MyBaseFragmentActivity;
import com.talranix.guojiajia.R;
import com.talranix.runnable.GetStringDataRunnable;

public class RuleActivity extends MyBaseFragmentActivity {
    private ProgressDialog pd;

    private LinearLayout ll_return;
    private TextView tv_content;
    private String rule;

    private View view_status_bar;
    private View view_navigation_bar;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_return:
                finish();
                break;
            default:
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
            case 32770:
                // Success code, the first of the three codes passed to GetStringDataRunnable in
                // getData.
                tv_content.setText(getParse().isNull(msg.obj));
                break;
            case 39320:
                utils.showToast(getApplicationContext(), "数据异常，数据获取失败。");
                break;
            case 39321:
                utils.showToast(getApplicationContext(), "网络异常，数据获取失败。");
                break;
        }
        // Runs after every message code, including codes no case matches, so the dialog shown in
        // getData is always closed.
        if (pd.isShowing()) {
            pd.dismiss();
        }
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_rule);

        pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.loading));
    }

    @Override
    protected void initView() {
        view_status_bar = findViewById(R.id.view_status_bar);
        view_navigation_bar = findViewById(R.id.view_navigation_bar);
        ll_return = (LinearLayout) findViewById(R.id.ll_return);
        tv_content = (TextView) findViewById(R.id.tv_content);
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

    }

    @Override
    protected void initEvent() {
        ll_return.setOnClickListener(this);
    }

    @Override
    protected void getData() {
        pd.show();
        String url = "CAPool/ComHtmlPage.aspx?pagename=IntRule";
        // The codes are passed in the order success, network failure, data failure, and each
        // matches a case in handlerMessage.
        startRunnable(new GetStringDataRunnable(getApplicationContext(), url, handler, 32770, 39321, 39320));
    }

    @Override
    public void finish() {
        super.finish();
        // Plays the reverse slide on every close, including the one from ll_return, to mirror the
        // right_in/left_out slide other screens use to open.
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }
}
