/*
 * Shows the return-goods rule text: on load it fetches a page as a string, puts it into a text
 * view, and shows a progress dialog until the reply arrives.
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

/**
 * 返货规则
 */
public class ReturngoodsActivity extends MyBaseFragmentActivity {

    private View view_status_bar,view_navigation_bar;

    private LinearLayout ll_return;
    private TextView tv_content;

    private ProgressDialog pd;
    private String rule;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_return://返回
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

    /**
     * On success the returned text fills the content view; on either error only a toast is shown,
     * and the progress dialog is closed in every case.
     */
    @Override
    protected void handlerMessage(Message msg) {
        switch (msg.what) {
            case 32768:
                tv_content.setText(getParse().isNull(msg.obj));
                break;
            case 39320:
                utils.showToast(getApplicationContext(), getString(R.string.data_exception_zh));
                break;
            case 39321:
                utils.showToast(getApplicationContext(), getString(R.string.network_exception));
                break;
        }

        if (pd.isShowing()){
            pd.dismiss();
        }
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_returngoods);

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
        // The rule page is requested by name, with the same success and error codes that
        // handlerMessage checks.
        String url = "CAPool/ComHtmlPage.aspx?pagename=Refund";

        startRunnable(new GetStringDataRunnable(getApplicationContext(), url,handler,32768,39321,39320));
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);// 进场动画，出场动画
    }
}
