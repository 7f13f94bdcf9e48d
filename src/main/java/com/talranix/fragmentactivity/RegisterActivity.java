/*
 * Runs the first registration step: it checks a phone number, requests an SMS code, and passes the
 * number and the typed code on to SetpswActivity. A 60-second CountDownTimer locks the phone field
 * and the get-code button after each request, and resetGetCode unlocks them when the timer ends or
 * when the server refuses the request. If the next screen returns RESULT_OK, this activity passes
 * that result back to its caller and closes.
 */
package com.talranix.fragmentactivity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talranix.base.MyBaseFragmentActivity;
import com.talranix.guojiajia.R;
import com.talranix.runnable.GetMSGCodeRunnable;

/**
 * 注册
 */
public class RegisterActivity extends MyBaseFragmentActivity {

    private View view_status_bar, view_navigation_bar;

    private LinearLayout ll_return, ll_sarea;
    private EditText et_username, et_captcha;
    private TextView tV_getcode, tv_next;//获取验证码button，下一步

    private String phoneNo, vCode;

    private TimeCount timeCount;//验证码倒计时

    @Override
    public void onClick(View v) {
        Intent intent;
        String phoneNumber;

        switch (v.getId()) {
            case R.id.ll_return://返回
                finish();
                break;
            case R.id.tV_getcode://获取验证码
                // The keyboard is hidden first so the toasts below are not covered.
                setKeyBoardGone();

                phoneNumber = getParse().isNull(et_username.getText());

                // An empty number and a number that does not match isMobileNO are rejected before
                // any request is sent.
                if (phoneNumber == null || phoneNumber.length() == 0) {
                    utils.showToast(getApplicationContext(), "请填写手机号");
                    return;
                }

                if (!isMobileNO(phoneNumber)) {
                    utils.showToast(getApplicationContext(), "手机号格式不正确");
                    return;
                }

                // The message template is filled with the literal "$vcode$" placeholder, and the
                // reply comes back to handlerMessage as code 32772.
                startRunnable(new GetMSGCodeRunnable(handler, 32772, phoneNumber, String.format(getString(R.string.regist_phone_msg_zh), "$vcode$"), "reg"));
                // The countdown starts as soon as the request is sent, without waiting for the
                // reply.
                timeCount.start();
                break;
            case R.id.tv_next://下一步
                if (isRegister()) {
                    phoneNo = et_username.getText().toString();
                    intent = new Intent(getApplicationContext(), SetpswActivity.class).putExtra("phoneno", phoneNo)
                            .putExtra("code", getParse().isNull(et_captcha.getText()));
                    // Request code 1 is the one onActivityResult waits for to finish registration.
                    startActivityForResult(intent, 1);
                    overridePendingTransition(R.anim.right_in, R.anim.left_out);
                }
                break;
            case R.id.ll_sarea:
                intent = new Intent(getApplicationContext(), SareaActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
                break;
        }
    }

    @Override
    protected boolean isUserMapNull() {
        return false;
    }

    @Override
    protected boolean isToken() {
        return false;
    }

    @Override
    protected void handlerMessage(Message msg) {
        switch (msg.what) {
            case 32772://接收验证码
                // The reply is a string: null means a network error, "EXCEPTION" means a data
                // error, and "Y" and "500" stop the countdown at once.
                vCode = getParse().isNull(msg.obj);

                if (vCode == null) {
                    utils.showToast(getApplicationContext(), getString(R.string.network_exception));
                } else if ("EXCEPTION".equals(vCode)) {
                    utils.showToast(getApplicationContext(), getString(R.string.data_exception_zh));
                } else if ("Y".equals(vCode)) {
                    utils.showToast(getApplicationContext(), "此手机号已注册");
                    timeCount.cancel();
                    resetGetCode();
                } else if ("500".equals(vCode)) {
                    utils.showToast(getApplicationContext(), "服务器异常");
                    timeCount.cancel();
                    resetGetCode();
                } else {
                    utils.showToast(getApplicationContext(), "验证码已发送，请注意查收短信");
                }
                break;
        }
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_register);
    }

    @Override
    protected void initView() {
        view_status_bar = findViewById(R.id.view_status_bar);
        view_navigation_bar = findViewById(R.id.view_navigation_bar);
        ll_return = (LinearLayout) findViewById(R.id.ll_return);
        et_username = (EditText) findViewById(R.id.et_username);
        et_captcha = (EditText) findViewById(R.id.et_captcha);
        tV_getcode = (TextView) findViewById(R.id.tV_getcode);
        tv_next = (TextView) findViewById(R.id.tv_next);
        ll_sarea = (LinearLayout) findViewById(R.id.ll_sarea);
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
        // 60000 ms total with a tick every 1000 ms, so the button counts down from about 60
        // seconds.
        timeCount = new TimeCount(60000, 1000);
    }

    @Override
    protected void initEvent() {
        ll_return.setOnClickListener(this);
        tV_getcode.setOnClickListener(this);
        tv_next.setOnClickListener(this);
        ll_sarea.setOnClickListener(this);
    }

    @Override
    protected void getData() {

    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);// 进场动画，出场动画
    }

    @Override
    protected void onDestroy() {
        // Cancels the timer so its callbacks do not touch views after the activity is destroyed.
        timeCount.cancel();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1 && resultCode == RESULT_OK) {
            // Passes the success on to whoever started registration, then closes this screen.
            setResult(resultCode);
            finish();
        }
    }

    /**
     * 判断填写的内容
     */
    private boolean isRegister() {
        if (et_username.getText() == null || et_username.getText().toString().length() == 0) {
            utils.showToast(getApplicationContext(), "请输入手机号码");
            return false;
        }

        // This step checks only for 11 characters; the isMobileNO pattern is applied only when a
        // code is requested.
        if (et_username.getText().toString().length() != 11) {
            utils.showToast(getApplicationContext(), "请输入11位的手机号码");
            return false;
        }

        if (et_captcha.getText() == null || et_captcha.getText().toString().length() == 0) {
            utils.showToast(getApplicationContext(), "请输入验证码");
            return false;
        }

        return true;
    }

    /**
     * 恢复获取验证码按钮
     */
    public void resetGetCode() {
        // Restores the state that onTick changes: the field is editable and the button is
        // clickable with its normal text and background.
        et_username.setEnabled(true);
        tV_getcode.setText("获取验证码");
        tV_getcode.setClickable(true);
        tV_getcode.setBackgroundResource(R.drawable.round);
    }

    /**
     * 验证手机号是不是手机号
     */
    public static boolean isMobileNO(String mobiles) {
        // Accepts exactly 11 digits that start with 1 followed by 3 to 9; for example,
        // "13912345678" passes and "12912345678" fails.
        String telRegex = "[1][3-9]\\d{9}";
        if (TextUtils.isEmpty(mobiles)) return false;
        else return mobiles.matches(telRegex);
    }

    //隐藏键盘
    private void setKeyBoardGone() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Both fields are hidden from the input method, since either may hold focus.
        imm.hideSoftInputFromWindow(et_username.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(et_captcha.getWindowToken(), 0);
    }

    /**
     * 验证码倒计时
     */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            // 总共的时间 和 每次倒计时的间隔
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            resetGetCode();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Shows whole seconds left through integer division; for example, 59400 ms displays
            // "重新获取(59s)".
            et_username.setEnabled(false);
            tV_getcode.setClickable(false);// 不可点击
            tV_getcode.setBackgroundResource(R.drawable.orage);// 设置背景
            tV_getcode.setText("重新获取(" + millisUntilFinished / 1000 + "s)");// 设置倒计时时间
        }
    }
}
