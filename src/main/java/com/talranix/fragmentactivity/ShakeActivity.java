/*
 * Runs a shake-to-draw screen: an accelerometer listener, registered in onResume and removed in
 * onPause, turns any axis reading above 19 m/s² into a 200 ms vibration and a SENSOR_SHAKE message
 * for handlerMessage. That handler posts a draw request with the user's sid and routes the reply
 * to one of three result dialogs, chosen by the remaining count read from tv_no. Each dialog calls
 * onPause on opening, so shakes stop while it is visible. Its ll_shake button calls onResume again
 * and rewrites the count. The drawing flag drops shake samples while a draw request is pending,
 * and getData asks for the remaining count only when a user map exists.
 */
package com.talranix.fragmentactivity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talranix.application.MyApplication;
import com.talranix.base.MyBaseFragmentActivity;
import com.talranix.contants.OnDialogChildClickListener;
import com.talranix.dialog.YaoYiYaoDialog;
import com.talranix.dialog.YaoYiYaoDialog1;
import com.talranix.dialog.YaoYiYaoDialog2;
import com.talranix.guojiajia.R;
import com.talranix.runnable.GetDataRunnable;
import com.talranix.runnable.PostDataRunnable;
import com.talranix.utils.Resolve;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 摇一摇抽奖界面
 */
public class ShakeActivity extends MyBaseFragmentActivity{


    //设置views
    private View view_status_bar, view_navigation_bar, layout;

    //返回
    private ImageView iv_back;
    //剩余摇奖次数
    private TextView tv_no;
    //用户信息
    private Map<String, Object> user;
    // 重力感应器
    private SensorManager sensorManager;
    // 手机振动
    private Vibrator vibrator;
    //奖品名称
    private TextView tv_p;
    //展示剩余次数
    private int drawsLeft;

    // 摇动感应
    private static final int SENSOR_SHAKE = 10;
    //标记
    private static final String TAG = "ShakeActivity";

    /**
     * price holds the last prize name taken from the GiftInf rows; no holds the remaining-count
     * string from the "rate" field of the 4096 reply.
     */
    private String price,URL,no;


    //对话框的类
    private YaoYiYaoDialog shakeAgainDialog;
    /**
     * Each show method replaces these fields with a new dialog, and the click listeners dismiss
     * through the field, so they act on the dialog created last.
     */
    private YaoYiYaoDialog1 prizeDialog;
    private YaoYiYaoDialog2 noDrawsLeftDialog;

    /**
     * Created in init without a message; handlerMessage dismisses it after each message that
     * reaches the end of the switch, if it is showing.
     */
    private ProgressDialog pd;

    // 抽奖请求进行中：一次摇动的多个采样只抽一次
    private boolean drawing;

    /**
     * Only iv_back reacts here: the screen finishes with the left_in/right_out animation, and
     * every other id falls to default.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                overridePendingTransition(R.anim.left_in, R.anim.right_out);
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

    /**
     * One handler receives both sensor shakes and network replies. The early returns in the 32770
     * branch skip the progress-dialog dismissal at the end, while every break reaches it.
     */
    @Override
    protected void handlerMessage(Message msg) {
        switch (msg.what) {
            case SENSOR_SHAKE:
                // Further samples of the same shake arrive while its draw is pending; they draw
                // nothing.
                if (drawing) {
                    break;
                }
                // Without a non-empty user map, no request is sent and drawing stays false, so
                // each further shake sample above the threshold shows the login toast again.
                if (user != null && user.size() > 0) {
                    // drawsLeft is read back from the on-screen count just before each draw, so the
                    // branches under 32770 compare against the value shown when the phone was
                    // shaken.
                    drawsLeft = getParse().parseInt(tv_no.getText().toString());
                    // The draw request body carries a single field, the user's sid under
                    // ClienterSid.
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("ClienterSid", getParse().isNull(user.get("sid")));

                    // Set before the request starts so that shake messages already queued behind
                    // this one are dropped; both the 32770 and 39319 branches clear it again.
                    drawing = true;
                    startRunnable(new PostDataRunnable("AMAPI/LuckDraw.aspx", map, handler, 32770, 39319));
                } else {
                    utils.showToast(getApplicationContext(), "亲，登录之后才能摇奖哟");
                }
                break;

            // Reply to getDataThread. The first "surplus" row's rate becomes the shown count,
            // while a missing or empty list leaves tv_no unchanged.
            case 4096:
                Map<String, Map<String, Object>> map = (Map<String, Map<String, Object>>) msg.obj;
                ArrayList<Map<String, Object>> itemList = Resolve.getInstance().getList(map, "surplus");
                if (itemList != null && itemList.size() != 0) {
                    //rate 获得剩余摇奖次数
                    no = getParse().isNull(itemList.get(0).get("rate"));
                    tv_no.setText(no);
                }

                break;

            case 32770:
                // Cleared before the reply is inspected, so even an unusable reply lets the next
                // shake draw again.
                drawing = false;
                Map<String, Map<String, Object>> mapXML = (Map<String, Map<String, Object>>) msg.obj;
                ArrayList<Map<String, Object>> resultList = Resolve.getInstance().getList(mapXML, "result");

                if (resultList != null && resultList.size() > 0) {
                    // The code 200 and code 100 handling is the same for drawsLeft values 3, 2 and
                    // 1. drawsLeft equal to 0 only handles code 200. Any other value shows nothing.
                    if ((drawsLeft == 3)) {
                        // Example: tv_no shows "3" and the reply code is 200, so the shake-again
                        // dialog opens and the method returns. Pressing ll_shake then lowers
                        // drawsLeft to 2 and shows "2".
                        if ("200".equals(resultList.get(0).get("code"))) {
                            showShakeAgainDialog();
                            return;
                        } else if ("100".equals(resultList.get(0).get("code"))) {
                            // A code 100 reply without GiftInf rows opens no dialog, leaves the
                            // sensor registered and falls through to the break.
                            ArrayList<Map<String, Object>> prize = Resolve.getInstance().getList(mapXML, "GiftInf");
                            if (prize != null && prize.size() > 0) {
                                price = getParse().isNull(prize.get(0).get("gname"));
                                // showPrizeDialog assigns tv_p from the shown dialog, so it has to run
                                // before tv_p.setText; otherwise tv_p would still be null on the
                                // first win.
                                showPrizeDialog();
                                tv_p.setText(getParse().isNull(price));
                            }
                        }
                    } else if (drawsLeft == 2) {

                        if ("200".equals(resultList.get(0).get("code"))) {
                            showShakeAgainDialog();
                            return;
                        } else if ("100".equals(resultList.get(0).get("code"))) {
                            ArrayList<Map<String, Object>> prize = Resolve.getInstance().getList(mapXML, "GiftInf");
                            if (prize != null && prize.size() > 0) {
                                price = getParse().isNull(prize.get(0).get("gname"));
                                showPrizeDialog();
                                tv_p.setText(getParse().isNull(price));
                            }
                        }
                    } else if (drawsLeft == 1) {

                        if ("200".equals(resultList.get(0).get("code"))) {
                            showShakeAgainDialog();
                            return;
                        } else if ("100".equals(resultList.get(0).get("code"))) {
                            ArrayList<Map<String, Object>> prize = Resolve.getInstance().getList(mapXML, "GiftInf");
                            if (prize != null && prize.size() > 0) {
                                price = getParse().isNull(prize.get(0).get("gname"));
                                showPrizeDialog();
                                tv_p.setText(getParse().isNull(price));
                            }
                        }
                    } else if (drawsLeft == 0) {
                        //当返回的时候code=200才弹出一个次数用完的提示框，当返回code=100的时候，不需要弹框
                        if ("200".equals(resultList.get(0).get("code"))) {
                            // This dialog's button rewrites tv_no with the unchanged drawsLeft, so
                            // "0" stays on screen.
                            showNoDrawsLeftDialog();
                            return;
                        }
                    }

                } else {
                    // This branch runs only when resultList is null or empty, so there is no msg
                    // to show.
                    utils.showToast(getApplicationContext(), getString(R.string.data_exception_zh));
                }
                break;

            // Failure of the draw request: clearing drawing lets the next shake retry, and the
            // sensor stays registered because no dialog called onPause.
            case 39319:
                drawing = false;
                utils.showToast(getApplicationContext(), "网络异常");
                break;
            default:
                break;
        }
        if (pd.isShowing()) {
            pd.dismiss();
        }
    }

    /**
     * Sets up the sensor and vibrator services, the user map and the progress dialog.
     */
    @Override
    protected void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_shake);
        //获取感应器
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // 摇一摇之后振动提示
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // The user map is read again in every onResume, so this copy is replaced whenever the
        // screen comes back to the front.
        user = getParse().parseMap(((MyApplication) getApplication()).getUser_2());
        pd = new ProgressDialog(this);
    }

    @Override
    protected void initView() {
        view_status_bar = findViewById(R.id.view_status_bar);
        view_navigation_bar = findViewById(R.id.view_navigation_bar);
        iv_back = (ImageView) findViewById(R.id.iv_back);
        tv_no = (TextView) findViewById(R.id.tv_no);
    }

    @Override
    protected View getStatusBarView() {
        return view_status_bar;
    }

    @Override
    protected View getBottomView() {
        return view_navigation_bar;
    }

    /**
     * With no user the count shows "0"; otherwise tv_no keeps its layout text until the 4096 reply
     * sets it.
     */
    @Override
    protected void setViewData() {
        if ((user == null) || user.size() <= 0) {
            //如果user为null，则tv_no为0，表示没有值
            tv_no.setText("0");
        }
    }

    @Override
    protected void initEvent() {
        iv_back.setOnClickListener(this);

    }

    /**
     * Skipped without a user, in which case tv_no keeps the "0" set in setViewData and shakes only
     * show the login toast.
     */
    @Override
    protected void getData() {
        if ((user != null) && user.size() > 0) {
            getDataThread();
        }
    }

    /**
     * 请求剩余摇奖次数
     */
    private void getDataThread() {
        // The sid travels as the CeltSid query parameter of a GET request.
        String url = "AMAPI/YjSurplus.aspx?CeltSid=" + getParse().isNull(user.get("sid"));
        // Of the three codes given here, only 4096 has a case in handlerMessage; the other two
        // reach default and only dismiss the progress dialog.
        startRunnable(new GetDataRunnable(getApplicationContext(), url, handler, 4096, 39321, 39320, false));
    }

    /**
     * Also called directly by each dialog's ll_shake button, which re-reads the user map and
     * registers the listener again after the dialog's onPause removed it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        user = getParse().parseMap(((MyApplication) getApplication()).getUser_2());
        // A null manager means no shake can ever reach the handler, so the toast is the only
        // feedback.
        if (sensorManager != null) {
            sensorManager.registerListener(sensorEventListener, sensorManager
                    .getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_NORMAL);
        } else {
            utils.showToast(getApplicationContext(), "该手机不存在重力传感器，不能使用摇一摇功能");
        }
    }

    /**
     * Also called directly by each show method so that no shake is handled while a result dialog
     * is open.
     */
    @Override
    protected void onPause() {
        super.onPause();
// 取消监听
        if (sensorManager != null) {
            sensorManager.unregisterListener(sensorEventListener);
        }
    }

    // 重力感应器类对象
    private SensorEventListener sensorEventListener = new SensorEventListener() {
        // Readings include gravity, about 9.8 m/s² on the downward axis at rest, so one axis must
        // pass 19 for a shake to count. Example: (3, 20.5, 9) passes on y, while (12, 12, 12)
        // passes on no axis.
        @Override
        public void onSensorChanged(SensorEvent event) {

// 加速度传感器提供的加速度值（m/s^2）
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];
            Log.i(TAG, "x轴方向的重力加速度" + x + "；y轴方向的重力加速度" + y + "；z轴方向的重力加速度" + z);

//摇晃加速度值
            int mediumValue = 19;
// 当三个方向当中任何一个方向的加速值大于19，就判断用户是在摇晃手机
            if (Math.abs(x) > mediumValue || Math.abs(y) > mediumValue
                    || Math.abs(z) > mediumValue) {
//振动200毫秒
                vibrator.vibrate(200);

//向Handler发送摇晃的Message
                Message msg = new Message();
                // Each qualifying sample posts its own message; handlerMessage relies on the
                // drawing flag to turn a burst of them into one request.
                msg.what = SENSOR_SHAKE;
                handler.sendMessage(msg);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    /*
    摇奖结果对话框
     */
    protected void showShakeAgainDialog() {
        // This inflated layout and its tv_btntishi listener are separate from the dialog built
        // below, which is the one shown.
        layout = getLayoutInflater().inflate(R.layout.dialog_result1, null);
        onPause();
        TextView tv_btntishi = (TextView) layout.findViewById(R.id.tv_btntishi);
        tv_btntishi.setOnClickListener(this);
        //打开再摇一摇提示的对话框
        shakeAgainDialog = new YaoYiYaoDialog(this, R.style.dialog);
        // ll_shake closes the dialog, re-registers the sensor and counts one draw as used.
        // Example: drawsLeft 1 becomes 0, and the next shake that gets code 200 opens the no-draws
        // dialog.
        shakeAgainDialog.setOnDialogChildClickListener(new OnDialogChildClickListener() {
            @Override
            public void dialogChildClick(Dialog dialog, View v) {
                switch (v.getId()) {
                    case R.id.ll_shake:
                        //关闭对话框
                        shakeAgainDialog.dismiss();
                        //再次开启重力感应器
                        onResume();
                        //展示已经摇过一次的次数
                        drawsLeft = drawsLeft - 1;
                        //设置剩余摇奖次数
                        tv_no.setText(getParse().isNull(drawsLeft));
                        break;
                    default:
                        break;
                }
            }
        });
        shakeAgainDialog.show();

    }

    /*
    中奖对话框
     */
    protected void showPrizeDialog() {
        // Same flow as showShakeAgainDialog, but it uses the prize dialog and also hands its
        // tv_price view back through tv_p for the caller to fill.
        layout = getLayoutInflater().inflate(R.layout.dialog_result2, null);
        onPause();
        TextView tv_btntishi = (TextView) layout.findViewById(R.id.tv_btntishi);
        tv_btntishi.setOnClickListener(this);
        //打开再摇一摇提示的对话框
        prizeDialog = new YaoYiYaoDialog1(this, R.style.dialog);
        prizeDialog.setOnDialogChildClickListener(new OnDialogChildClickListener() {
            @Override
            public void dialogChildClick(Dialog dialog, View v) {
                switch (v.getId()) {

                    // A win also uses up a draw: drawsLeft drops by one and the new number is
                    // shown.
                    case R.id.ll_shake:
                        //关闭对话框
                        prizeDialog.dismiss();
                        //再次开启重力感应器
                        onResume();
                        //展示已经摇过一次的次数
                        drawsLeft = drawsLeft - 1;
                        //设置剩余摇奖次数
                        tv_no.setText(getParse().isNull(drawsLeft));
                        break;
                    default:
                        break;
                }
            }
        });
        prizeDialog.show();
        //奖品名称
        tv_p = (TextView) prizeDialog.findViewById(R.id.tv_price);
    }


    /*
    次数用完的提示框
     */
    protected void showNoDrawsLeftDialog() {
        layout = getLayoutInflater().inflate(R.layout.dialog_result3, null);
        onPause();
        TextView tv_btntishi = (TextView) layout.findViewById(R.id.tv_btntishi);
        tv_btntishi.setOnClickListener(this);
        // Unlike the other two dialogs, its button does not lower drawsLeft.
        noDrawsLeftDialog = new YaoYiYaoDialog2(this, R.style.dialog);
        noDrawsLeftDialog.setOnDialogChildClickListener(new OnDialogChildClickListener() {
            @Override
            public void dialogChildClick(Dialog dialog, View v) {
                switch (v.getId()) {

                    case R.id.ll_shake:
                        //关闭对话框
                        noDrawsLeftDialog.dismiss();
                        // Re-registers the sensor, so a later shake reads "0" again and sends
                        // another draw request.
                        onResume();
                        //设置剩余摇奖次数
                        tv_no.setText(getParse().isNull(drawsLeft));
                        break;
                    default:
                        break;
                }
            }
        });
        noDrawsLeftDialog.show();
    }


}
