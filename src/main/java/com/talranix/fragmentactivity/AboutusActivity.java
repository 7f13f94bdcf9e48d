/*
 * Shows the about screen: setViewData puts the app version name into tv_version, and getData shows
 * a progress dialog and starts a GetStringDataRunnable for the AboutUS page. The runnable reports
 * back through the shared handler into handlerMessage. On the success code, the returned text goes
 * into tv_content. On either failure code, a toast is shown. Every path ends with the progress
 * dialog dismissed.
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
 * 关于我们 页面
 */
public class AboutusActivity extends MyBaseFragmentActivity {
    private View view_status_bar;
    private View view_navigation_bar;

    private LinearLayout ll_return;
    private TextView tv_version;
    private TextView tv_content;
    /**
     * Created only in init, so getData and handlerMessage rely on init having run first; otherwise
     * pd is null and show or isShowing would throw.
     */
    private ProgressDialog pd;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_return: // return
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
            case 32770: // 获取数据成功
                if (pd.isShowing()) {
                    pd.dismiss();
                }
                // The payload is passed through getParse().isNull before display rather than being
                // cast straight to a String.
                tv_content.setText(getParse().isNull(msg.obj));
                break;
            case 39320: // 数据异常
                utils.showToast(getApplicationContext(), "数据异常，数据获取失败。");
                break;
            case 39321: // 网络异常
                utils.showToast(getApplicationContext(), "网络异常，数据获取失败。");
                break;
        }
        // This shared dismiss covers the two failure codes and any unexpected code; after success
        // the dialog is already gone, so the isShowing check skips it.
        if (pd.isShowing()) {
            pd.dismiss();
        }
    }

    @Override
    protected void init(Bundle arg0) {
        setContentView(R.layout.activity_aboutus);

        pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.loading));
    }

    @Override
    protected void initView() {
        view_status_bar = findViewById(R.id.view_status_bar);
        view_navigation_bar = findViewById(R.id.view_navigation_bar);
        ll_return = (LinearLayout) findViewById(R.id.ll_return);
        tv_version = (TextView) findViewById(R.id.tv_version);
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
        tv_version.setText(utils.getVersionName(getApplicationContext()));
    }

    @Override
    protected void initEvent() {
        ll_return.setOnClickListener(this);
    }

    @Override
    protected void getData() {
        pd.show();
        String url = "CAPool/ComHtmlPage.aspx?pagename=AboutUS";
        // The three codes set which msg.what the runnable posts, in the order success, network
        // failure, data failure, matching the cases in handlerMessage.
        startRunnable(new GetStringDataRunnable(getApplicationContext(), url, handler, 32770, 39321, 39320));
    }

    @Override
    public void finish() {
        super.finish();
        // The slide-back animation runs on every finish, including the one triggered by the return
        // button.
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }
}
