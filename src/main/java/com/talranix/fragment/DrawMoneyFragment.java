/*
 * Collects the account details and amount for a withdrawal, confirms them in a dialog and posts
 * them as a WithDraw command. The integer type from the fragment arguments picks the form: 0 shows
 * the branch field and formats the number as a spaced card number, while 1 and 2 hide the branch
 * field and take a text account. Tapping confirm runs isSubmit, then dialog builds a summary. Its
 * done button sends the request through PostDataRunnable with two message codes, and
 * handlerMessage turns the reply into a toast and hides the progress dialog shown at submit. Two
 * text watchers reshape input while typing.
 */
package com.talranix.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.talranix.application.MyApplication;
import com.talranix.base.BaseFragment;
import com.talranix.guojiajia.R;
import com.talranix.runnable.PostDataRunnable;
import com.talranix.utils.Resolve;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DrawMoneyFragment extends BaseFragment {

    private EditText et_name;
    private EditText et_bank;
    private EditText et_number;
    private EditText et_price;
    private TextView tv_confirm;
    private BankCardTextWatcher mBankCardTextWatcher;
    private PriceTextWatcher mPriceTextWatcher;

    private ProgressDialog pd;

    /**
     * Form kind from the arguments, default 0; setViewData, initEvent, isSubmit, onClick, the
     * request body and onDestroy all branch on it.
     */
    private int type;

    @Override
    protected void init() {
        setLayoutRes(R.layout.fragment_draw_money);
        type = getArguments().getInt("type", 0);

        // Not cancelable, so the user cannot dismiss it while a request runs; handlerMessage is
        // where it is hidden.
        pd = new ProgressDialog(getActivity());
        pd.setMessage("提交中...");
        pd.setCancelable(false);

        mBankCardTextWatcher = new BankCardTextWatcher();
        mPriceTextWatcher = new PriceTextWatcher();
    }

    @Override
    protected void initView(View rootview) {
        et_name = (EditText) rootview.findViewById(R.id.et_name);
        et_bank = (EditText) rootview.findViewById(R.id.et_bank);
        et_number = (EditText) rootview.findViewById(R.id.et_number);
        et_price = (EditText) rootview.findViewById(R.id.et_price);
        tv_confirm = (TextView) rootview.findViewById(R.id.tv_confirm);
    }

    @Override
    protected void setViewData() {
        // Values other than 0, 1 and 2 leave the layout's own hints and input types unchanged.
        switch (type) {
            case 0:
                et_name.setHint("请输入持卡人姓名");
                et_bank.setVisibility(View.VISIBLE);
                et_bank.setHint("请输入所属银行分行");
                et_number.setHint("请输入银行卡号");
                et_number.setInputType(EditorInfo.TYPE_CLASS_NUMBER);

                break;
            case 1:
                et_name.setHint("请输入支付宝名称");
                et_number.setHint("请输入支付宝账号");
                et_number.setInputType(EditorInfo.TYPE_CLASS_TEXT);
                et_bank.setVisibility(View.GONE);
                break;
            case 2:
                et_name.setHint("请输入微信名称");
                et_number.setHint("请输入微信账号");
                et_number.setInputType(EditorInfo.TYPE_CLASS_TEXT);
                et_bank.setVisibility(View.GONE);

                break;
        }
    }

    @Override
    protected void initEvent() {
        // The spacing watcher is attached only for card numbers, and onDestroy mirrors this switch
        // when removing it.
        switch (type) {
            case 0:
                et_number.addTextChangedListener(mBankCardTextWatcher);
                break;
        }
        et_price.addTextChangedListener(mPriceTextWatcher);
        tv_confirm.setOnClickListener(this);
    }

    @Override
    protected void getData() {

    }

    @Override
    protected void handlerMessage(Message msg) {
        switch (msg.what) {
            // This and 39319 are the two codes handed to PostDataRunnable in
            // DialogOnClickListener; here the parsed reply comes from msg.obj and its first result
            // row is checked for code "200".
            case 32770:
                Map<String, Map<String, Object>> mapXML = (Map<String, Map<String, Object>>) msg.obj;
                ArrayList<Map<String, Object>> resultList = Resolve.getInstance().getList(mapXML, "result");
                if (resultList.size() > 0) {
                    if ("200".equals(resultList.get(0).get("code"))) {
                        utils.showToast(getContext(), "提现成功");
                    } else {
                        utils.showToast(getContext(), getParse().isNull(resultList.get(0).get("msg")));
                    }
                    break;
                }
                // 无返回结果按失败处理
            case 39319:
                utils.showToast(getContext(), "提现失败");
                break;
        }
        // Runs after every message, whichever case matched, so the progress dialog shown before
        // the post is hidden once a reply or failure arrives.
        if (pd.isShowing()) {
            pd.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_confirm:
                // Each validation failure shows its own toast; only valid input reaches the
                // confirmation dialog.
                if (isSubmit()) {
                    String title = "";
                    switch (type) {
                        case 0:
                            // The amount line is reformatted to two decimals, so an entry of 5
                            // reads ￥5.00; a type outside 0 to 2 leaves the title empty.
                            title = "请仔细确认\n" +
                                    "持卡人姓名：" + et_name.getText().toString() + "\n" +
                                    "所属银行分行：" + et_bank.getText().toString() + "\n" +
                                    "银行卡号：" + et_number.getText().toString() + "\n" +
                                    "提现金额：￥" + (String.format("%.2f", getParse().parseDouble(et_price.getText().toString()))) + "\n" +
                                    "预计到账时间：3～7个工作日\n" +
                                    "确认无误请点确定！\n";
                            break;
                        case 1:
                            title = "请仔细确认\n" +
                                    "支付宝名称：" + et_name.getText().toString() + "\n" +
                                    "支付宝账号：" + et_number.getText().toString() + "\n" +
                                    "提现金额：￥" + (String.format("%.2f", getParse().parseDouble(et_price.getText().toString()))) + "\n" +
                                    "预计到账时间：3～7个工作日\n" +
                                    "确认无误请点确定！\n";
                            break;
                        case 2:
                            title = "请仔细确认\n" +
                                    "微信名称：" + et_name.getText().toString() + "\n" +
                                    "微信账号：" + et_number.getText().toString() + "\n" +
                                    "提现金额：￥" + (String.format("%.2f", getParse().parseDouble(et_price.getText().toString()))) + "\n" +
                                    "预计到账时间：3～7个工作日\n" +
                                    "确认无误请点确定！\n";
                            break;
                    }
                    dialog(title);
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Same switch as initEvent, so the card watcher is removed only from the field it was
        // added to.
        switch (type) {
            case 0:
                et_number.removeTextChangedListener(mBankCardTextWatcher);
                break;
        }
        et_price.removeTextChangedListener(mPriceTextWatcher);
        super.onDestroy();
    }

    class PriceTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s != null && s.length() != 0) {
                String str = s.toString();
                // Cuts the fractional part to two digits, so 12.345 becomes 12.34, and moves the
                // cursor to the end; setText runs this watcher again with the shortened text,
                // which needs no further cut.
                if (str.contains(".")) {
                    String[] strs = str.split("\\.");
                    if (strs.length > 1 && strs[1].length() > 2) {
                        et_price.setText(strs[0] + "." + strs[1].substring(0, 2));
                        et_price.setSelection(et_price.getText().length());
                    }
                }

                // Amounts above the max_draw_money string resource are replaced by that limit with
                // two decimals; the comparison uses str, the text before any decimal cut above.
                if (getParse().parseDouble(str) > getParse().parseDouble(getString(R.string.max_draw_money))) {
                    et_price.setText(String.format("%.2f", getParse().parseDouble(getString(R.string.max_draw_money))));
                    et_price.setSelection(et_price.getText().length());
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    class BankCardTextWatcher implements TextWatcher {
        /**
         * Set just before this watcher's own setText, so the nested onTextChanged call that
         * setText triggers is skipped instead of reformatting again.
         */
        private boolean isFormat = false;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s != null && !"".equals(s)) {
                if (!isFormat) {
                    // Spaces are stripped first, so text that is already grouped is regrouped from
                    // scratch after each edit.
                    StringBuffer sb = new StringBuffer(s.toString().replace(" ", ""));
                    if (sb.length() > 16) {
                        // Inserting from the highest index down keeps the lower indexes valid,
                        // since each space shifts only later characters; the 17 digits
                        // 12345678901234567 become 1234 5678 9012 3456 7.
                        sb.insert(16, " ").insert(12, " ").insert(8, " ").insert(4, " ");
                    } else if (sb.length() > 12) {
                        sb.insert(12, " ").insert(8, " ").insert(4, " ");
                    } else if (sb.length() > 8) {
                        sb.insert(8, " ").insert(4, " ");
                    } else if (sb.length() > 4) {
                        sb.insert(4, " ");
                    }
                    isFormat = true;
                    // The cursor position is read before setText moves it; if it was at the end of
                    // the old text it goes to the end of the new one, otherwise it keeps its old
                    // index.
                    int selection = et_number.getSelectionStart();
                    et_number.setText(new String(sb));
                    if (selection == s.length()) {
                        et_number.setSelection(et_number.getText().length());
                    } else {
                        et_number.setSelection(selection);
                    }
                } else {
                    // Clears the flag in the nested call so the next real edit is formatted.
                    isFormat = false;
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    //检测提交的数据
    private boolean isSubmit() {
        // Checks run in a fixed order and stop at the first failure with a toast; for empty fields
        // the message is the field's hint set in setViewData.
        if (et_name.getText() == null || et_name.getText().length() == 0) {
            utils.showToast(getContext(), et_name.getHint().toString());
            return false;
        } else if (type == 0 && (et_bank.getText() == null || et_bank.getText().length() == 0)) {
            utils.showToast(getContext(), et_bank.getHint().toString());
            return false;
        } else if (et_number.getText() == null || et_number.getText().length() == 0) {
            utils.showToast(getContext(), et_number.getHint().toString());
            return false;
        } else if (type ==0 &&et_number.getText().toString().replace(" ", "").length() < 16) {
            utils.showToast(getContext(), "请输入正确的银行卡号");
            return false;
        } else if (et_price.getText() == null || et_price.getText().length() == 0) {
            utils.showToast(getContext(), "请输入提现金额");
            return false;
        } else if (getParse().parseDouble(et_price.getText().toString()) <= 0) {
            // Zero and negative amounts are rejected here, before the balance check.
            utils.showToast(getContext(), "提现金额有误");
            return false;
        } else if (getParse().parseDouble(et_price.getText().toString()) > getParse().parseDouble(((MyApplication) getActivity().getApplication()).getUser_2().get("balance"))) {
            utils.showToast(getContext(), "账户余额不足本次提现");
            return false;
        }
        return true;
    }

    class DialogOnClickListener implements View.OnClickListener {
        /**
         * The dialog this listener closes after either button is handled.
         */
        private DialogInterface dialog;

        public DialogOnClickListener(DialogInterface dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onClick(View v) {
            // Only the done button sends the request; cancel goes straight to the dismissal below.
            switch (v.getId()) {
                case R.id.tv_done:
                    try {
                        Map<String, String> map = new HashMap<>();
                        map.put("cmd", "WithDraw");
                        JSONObject jo = new JSONObject();
                        jo.put("name", et_name.getText().toString());
                        if (type == 0) {
                            // Non-card types send an empty branch value, so the JSON always has
                            // the same keys.
                            jo.put("banktype", et_bank.getText().toString());
                        } else {
                            jo.put("banktype", "");
                        }
                        // For card numbers this is the text with its grouping spaces, as the
                        // watcher left it.
                        jo.put("account", et_number.getText().toString());
                        // The amount is sent as a two-decimal string, the same figure shown in the
                        // confirmation dialog.
                        jo.put("money", String.format("%.2f", getParse().parseDouble(et_price.getText().toString())));
                        jo.put("usersid", getParse().isNull(((MyApplication) getActivity().getApplication()).getUser_2().get("sid")));
                        // Form type 0, 1 or 2 is sent as "1", "2" or "3".
                        jo.put("type", "" + (type + 1));
                        map.put("data", jo.toString());
                        // Shown before the runnable starts, so it is already up when
                        // handlerMessage, which dismisses it, receives the reply.
                        pd.show();
                        startRunnable(new PostDataRunnable("AMAPI/SimplePlanCmd.aspx", map, handler, 32770, 39319));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
            dialog.dismiss();
        }
    }

    private void dialog(String title) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog, null);
        TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
        TextView tv_cancel = (TextView) view.findViewById(R.id.tv_cancel);
        TextView tv_done = (TextView) view.findViewById(R.id.tv_done);

        tv_title.setText(title);
        // Left gravity keeps the multi-line summary aligned as a list of fields.
        tv_title.setGravity(Gravity.LEFT);

        // Not cancelable, so back presses and outside taps do nothing and the dialog closes only
        // through its two buttons.
        DialogInterface dialog = new AlertDialog.Builder(getActivity())
                .setView(view)
                .setCancelable(false)
                .show();

        // One listener serves both buttons and holds the shown dialog so it can dismiss it.
        DialogOnClickListener
                mDialogOnClickListener = new DialogOnClickListener(dialog);
        tv_cancel.setOnClickListener(mDialogOnClickListener);
        tv_done.setOnClickListener(mDialogOnClickListener);
    }
}
