/*
 * Shows a paged, pull-to-refresh list of the user's orders for the order kind in spendingType, and
 * lets the user open, pay for, confirm receipt of, cancel or delete an order. Each network request
 * goes through startRunnable with the shared handler and its own pair or triple of message codes.
 * handlerMessage dispatches on those codes, updates dataAll and the adapter, finishes the refresh
 * or load-more animation, and then hides the progress dialog. The page counter pos is raised
 * before each list request and lowered again when a page comes back empty or fails. Confirm and
 * cancel store the row index in position before posting, so the reply can patch that row in place.
 */
package com.talranix.fragmentactivity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talranix.adapter.MyOrderAdapter;
import com.talranix.application.MyApplication;
import com.talranix.base.MyBaseFragmentActivity;
import com.talranix.contants.OnItemClickListener;
import com.talranix.contants.OnItemLongClickListener;
import com.talranix.guojiajia.R;
import com.talranix.pullableview.PullToRefreshLayout;
import com.talranix.pullableview.PullableListView;
import com.talranix.runnable.GetDataRunnable;
import com.talranix.runnable.PostDataRunnable;
import com.talranix.utils.Resolve;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ShoppingOrderFragmentActivity extends MyBaseFragmentActivity implements OnItemClickListener,PullToRefreshLayout.OnRefreshListener,OnItemLongClickListener{

	/**刷新控件*/
	private PullToRefreshLayout refresh_view;
	/**
	 * List that hosts mAdapter; setAdapter checks whether it already has an adapter.
	 */
	private PullableListView content_view;
	/**返回控件*/
	private LinearLayout ll_return;
	/**
	 * Shared progress dialog for the first load and for every order update; handlerMessage
	 * dismisses it and makes it cancelable again after any message.
	 */
	private ProgressDialog pd;
	private TextView tv_title;

	/**
	 * Created lazily by the first setAdapter call.
	 */
	private MyOrderAdapter mAdapter;
	/**0为购物订单，2为兑换订单*/
	private int spendingType;
	/**
	 * All loaded rows in page order: refresh replies replace them, load-more replies append to
	 * them, and confirm, cancel and payment results edit single rows by index.
	 */
	private ArrayList<Map<String, Object>> dataAll=new ArrayList<Map<String,Object>>();

	/**
	 * Last page number requested. getNetworkData pre-increments it, so the first request after it
	 * is 0 asks for page 1.
	 */
	private int pos=0;
	private int type=0;
	/**是否是刷新*/
	private boolean isRefresh=false;
	/**是否是加载更多*/
	private boolean isLoadMore=false;
	/**
	 * Index of the row whose confirm, cancel or payment result is pending; it is written by
	 * itemClick and the dialog listeners, and read by handlerMessage and onActivityResult.
	 */
	private int position;
	private View view_status_bar;
	private View view_navigation_bar;
	
	/**
	 * Image options handed to the adapter; init sets them only when spendingType is 0 or 2,
	 * otherwise they stay null.
	 */
	private DisplayImageOptions mOptions;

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
		return true;
	}
	@Override
	protected boolean isToken() {
		return true;
	}
	@Override
	protected void handlerMessage(Message msg) {
		// Codes come in groups matching the runnables started here: 32768/39321/39320 for the
		// list, 17154/17155 for confirm receipt, 17152/17153 for cancel, and 32770/39319 for
		// delete.
		switch (msg.what) {
		case 32768:
			@SuppressWarnings("unchecked")
			Map<String, Map<String,Object>> map=(Map<String, Map<String,Object>>) msg.obj;
			ArrayList<Map<String, Object>> itemList = Resolve.getInstance().getList(map, "item");
			// A refresh reply replaces the list, so old rows are cleared before the new page is
			// appended.
			if (isRefresh) {
				dataAll.clear();
			}
			if (itemList.size()>0) {
				dataAll.addAll(itemList);
			}else {
				// An empty page undoes the increment made in getNetworkData, so the next load-more
				// asks for the same page again. For example, if page 3 is empty, pos drops back to
				// 2 and the next request is for page 3 again.
				pos--;
				utils.showToast(getApplicationContext(), "没有更多数据了");
			}
			// Runs even when nothing was added, so an empty refresh still shows the cleared list.
			setAdapter(dataAll);
			if(isRefresh){
				isRefresh=false;
				refresh_view.refreshFinish(0);
			}
			if(isLoadMore){
				isLoadMore=false;
				refresh_view.loadmoreFinish(0);
			}
			break;
		case 39321:
			utils.showToast(getApplicationContext(), getString(R.string.network_exception));
			// A failed request also rolls pos back. A failed refresh empties the list as well,
			// while a failed load-more keeps the rows already shown.
			pos--;
			if(isRefresh){
				isRefresh=false;
				refresh_view.refreshFinish(1);
				dataAll.clear();
				setAdapter(dataAll);
			}
			if(isLoadMore){
				isLoadMore=false;
				refresh_view.loadmoreFinish(1);
			}
			break;
		case 39320:
			utils.showToast(getApplicationContext(), getString(R.string.data_exception_zh));
			pos--;
			if(isRefresh){
				isRefresh=false;
				refresh_view.refreshFinish(1);
				dataAll.clear();
				setAdapter(dataAll);
			}
			if(isLoadMore){
				isLoadMore=false;
				refresh_view.loadmoreFinish(1);
			}
			break;
		case 17154:
			@SuppressWarnings("unchecked")
			Map<String, Map<String,Object>> orderMap=(Map<String, Map<String,Object>>) msg.obj;
			ArrayList<Map<String, Object>> orderList = Resolve.getInstance().getList(orderMap, "result");
			if (orderList.size()>0) {
				// The code is compared as the string "200". On success the row is marked 50
				// locally instead of reloading the list.
				if ("200".equals(orderList.get(0).get("code"))) {
					utils.showToast(getApplicationContext(),"确认收货成功");
					// The bounds check covers the case where a refresh shrank dataAll while the
					// request was in flight.
					if (dataAll!=null&&dataAll.size()>position) {
						dataAll.get(position).put("status",50);
						setAdapter(dataAll);
					}
				}else {
					utils.showToast(getApplicationContext(),getParse().isNull(orderList.get(0).get("msg")));
				}
			}else {
				utils.showToast(getApplicationContext(),"确认收货失败");
			}
			break;
		case 17155:
			utils.showToast(getApplicationContext(),"确认收货失败");
			break;
		case 17152:
			@SuppressWarnings("unchecked")
			Map<String, Map<String,Object>> cancelMap=(Map<String, Map<String,Object>>) msg.obj;
			ArrayList<Map<String, Object>> cancelList = Resolve.getInstance().getList(cancelMap, "result");
			if (cancelList.size()>0) {
				if ("200".equals(cancelList.get(0).get("code"))) {
					utils.showToast(getApplicationContext(),"订单取消成功");
					if (dataAll!=null&&dataAll.size()>position) {
						// Status 70 is one of the values that itemLongClick offers to delete.
						dataAll.get(position).put("status",70);
						setAdapter(dataAll);
					}
				}else {
					utils.showToast(getApplicationContext(),getParse().isNull(cancelList.get(0).get("msg")));
				}
			}else {
				utils.showToast(getApplicationContext(),"订单取消失败");
			}
			break;
		case 17153:
			utils.showToast(getApplicationContext(),"订单取消失败");
			break;
		case 32770:
			@SuppressWarnings("unchecked")
			Map<String, Map<String,Object>> deleteMap=(Map<String, Map<String,Object>>) msg.obj;
			ArrayList<Map<String, Object>> deleteList = Resolve.getInstance().getList(deleteMap, "result");
			if (deleteList.size()>0) {
				String code = getParse().isNull(deleteList.get(0).get("code"));
				if ("200".equals(code)) {
					utils.showToast(getApplicationContext(),"订单删除成功");
					// Deletion reloads the whole list instead of removing a row, since the delete
					// request carries only the order sid and not a row index.
					refresh_view.autoRefresh();
				}else {
					utils.showToast(getApplicationContext(),getParse().isNull(deleteList.get(0).get("msg")));
				}
			}else {
				utils.showToast(getApplicationContext(),"订单删除失败");
			}
			break;
		case 39319:
			utils.showToast(getApplicationContext(),"订单删除失败");
			break;
		default:
			break;
		}
		// Runs after every message, including ones that never showed the dialog. It also undoes
		// the non-cancelable state set by the dialog listeners during updates.
		if(pd.isShowing()){
			pd.dismiss();
		}
		pd.setCancelable(true);
	}
	@Override
	protected void init(Bundle arg0) {
		setContentView(R.layout.activity_shopping_order);
		pd=new ProgressDialog(this);
		pd.setMessage(getString(R.string.loading));
		// A missing extra defaults to 0. Value 0 builds options with a placeholder for loading,
		// empty and failed images, memory and disk caching and RGB_565 bitmaps; value 2 reuses the
		// inherited options.
		spendingType=getIntent().getIntExtra("spendingType",0);
		if (spendingType==0) {
			mOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.user_default_img)
			.showImageForEmptyUri(R.drawable.user_default_img)
			.showImageOnFail(R.drawable.user_default_img)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.considerExifParams(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();
		}else if(spendingType==2){
			mOptions=options;
		}
	}
	@Override
	protected void initView() {
		view_status_bar=findViewById(R.id.view_status_bar);
		view_navigation_bar=findViewById(R.id.view_navigation_bar);
		ll_return=(LinearLayout) findViewById(R.id.ll_return);
		tv_title=(TextView) findViewById(R.id.tv_title);
		refresh_view=(PullToRefreshLayout) findViewById(R.id.refresh_view);
		content_view=(PullableListView) findViewById(R.id.content_view);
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
		if (spendingType==0) {
			tv_title.setText("购物订单");
		}else if(spendingType==2){
			tv_title.setText("兑换订单");
		}
	}
	@Override
	protected void initEvent() {
		refresh_view.setOnRefreshListener(this);
		ll_return.setOnClickListener(this);
	}
	@Override
	protected void getData() {
		// pos is still 0 at this point, so this first load asks for page 1.
		pd.show();
		getNetworkData(spendingType);
	}
	@Override
	public void finish() {
		super.finish();
		// Plays the reverse of the slide-in animation used when opening screens from here.
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Request code 1 is the payment screen started from itemClick. On RESULT_OK the stored row
		// becomes status 10 and takes the payway extra from the result.
		case 1:
			if (resultCode==RESULT_OK) {//支付成功后
				if (content_view!=null&&dataAll!=null&&dataAll.size()>position) {
					dataAll.get(position).put("status",10);
					dataAll.get(position).put("payway", data.getStringExtra("payway"));
					setAdapter(dataAll);
				}
			}
			break;

		default:
			break;
		}
	}
	/**
	 * 刷新监听器
	 */
	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
		isRefresh=true;
		// Resetting pos makes the request ask for page 1, and isRefresh makes the reply replace
		// dataAll.
		pos=0;
		getNetworkData(spendingType);
	}
	/**
	 * 加载更多监听器
	 */
	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
		// pos is left as it is, so the request asks for the page after the last one loaded.
		isLoadMore=true;
		getNetworkData(spendingType);
	}

	@Override
	public void itemClick(View v, ArrayList<Map<String, Object>> list,int position) {
		switch (v.getId()) {
		case R.id.ll_parent:
			Intent intent=new Intent(getApplicationContext(), OrderdetailActivity.class);
			intent.putExtra("spendingType", spendingType);
			intent.putExtra("item", (Serializable)list.get(position));
			startActivity(intent);
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
			break;
		case R.id.tv_state:
			// Status 40 opens the confirm-receipt dialog; any other status opens payment. Only the
			// payment path stores position here, because the confirm listener stores it itself
			// when confirmed.
			if (40==getParse().parseInt(list.get(position).get("status"))) {//确认收货
				confirmReceipt(getParse().isNull(list.get(position).get("id")),position);
			} else {
				this.position=position;
				Intent paymentIntent=new Intent(getApplicationContext(), PaymentActivity.class);
				paymentIntent.putExtra("item", (Serializable)list.get(position));
				startActivityForResult(paymentIntent, 1);
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}
			break;
		case R.id.ll_phone_no:
			String tel=getParse().isNull(list.get(position).get("pstel"));
			// The placeholder text for an unknown number shows a toast instead of dialing.
			if ("不详".equals(tel))utils.showToast(getApplicationContext(), "号码不详");
			else startPhone(tel);
			break;
		default:
			break;
		}
	}

	@Override
	public void itemLongClick(View v, ArrayList<Map<String, Object>> list, int position) {
		switch (v.getId()) {
		case R.id.ll_parent:
			int state=getParse().parseInt(list.get(position).get("status"));
			// Statuses 0 and 5 offer cancellation by order id, 50, 60 and 70 offer deletion by
			// sid, and any other status ignores the long press.
			switch (state) {
			case 0:
			case 5://取消订单
				cancelOrder(getParse().isNull(list.get(position).get("id")),position);
				break;
			case 50://收货完成
			case 60:
			case 70://订单已取消
				delOrder("是否删除该订单？",getParse().isNull(list.get(position).get("sid")));
				break;
			default:
				break;
			}
			break;
		case R.id.ll_exchange_parent:
			// Exchange rows always offer deletion, with a warning text in place of the plain
			// question.
			delOrder("请先确定该订单是否已完成？如果未完成，删除该订单会导致订单失效，积分不返还。",getParse().isNull(list.get(position).get("sid")));
			break;
		default:
			break;
		}
	}

	/**获取网络上的数据*/
	private void getNetworkData(int spendingType) {
		/**获取用户sid**/
		String userSid=getParse().isNull(((MyApplication) getApplication()).getUser_2().get("sid"));
		// Builds the list request with a fixed page size of 16, the user sid and spendingType
		// embedded in AppType. For example, with pos 0 and spendingType 2 it becomes pos=1 and
		// ends in byPayWay2.
		String url=String.format("AMAPI/DataListCenter.aspx?pos=%d&psize=16&AppType=recharge_byKHID%s_byPayWay%d",++pos,userSid,spendingType);
		startRunnable(new GetDataRunnable(getApplicationContext(), url, handler, 
				32768, 39321, 39320));
	}

	private void confirmReceipt(String orderID,int position) {
		dialogConfirmReceipt(orderID, position);
	}
	private void cancelOrder(String orderID,int position) {
		dialogCancel(orderID, position);
	}
	private void delOrder(String title,String orderSID){
		dialogDel(title, orderSID);
	}
	private void dialogDel(String title,String orderSID) {
		// One listener serves both buttons of the generic dialog, so the dialog closes whichever
		// is pressed.
		View view=getLayoutInflater().inflate(R.layout.dialog, null);
		TextView tv_title=(TextView) view.findViewById(R.id.tv_title);
		TextView tv_cancel=(TextView) view.findViewById(R.id.tv_cancel);
		TextView tv_done=(TextView) view.findViewById(R.id.tv_done);
		tv_title.setText(title);
		tv_cancel.setText("否");
		tv_done.setText("是");
		DialogInterface dialog=new AlertDialog.Builder(this).setView(view).show();
		DialogDelOnClickListener mDialogDelOnClickListener=new DialogDelOnClickListener(dialog, orderSID);
		tv_cancel.setOnClickListener(mDialogDelOnClickListener);
		tv_done.setOnClickListener(mDialogDelOnClickListener);
	}
	
	/**
	 * 删除一个订单
	 */
	class DialogDelOnClickListener implements View.OnClickListener{
		
		/**
		 * Dialog to close after a button press.
		 */
		private DialogInterface dialog;
		private String orderSID;
		
		public DialogDelOnClickListener(DialogInterface dialog,String orderSID){
			this.dialog=dialog;
			this.orderSID=orderSID;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tv_done:
				try {
					Map<String,String> map=new HashMap<String, String>();
					map.put("cmd","DeleteOrder");//删除订单是DeleteOrder
					JSONObject jo=new JSONObject();
					jo.put("sid",orderSID);
					jo.put("usersid", getParse().isNull(((MyApplication) getApplication()).getUser_2().get("sid")));
					map.put("data", jo.toString());
					pd.setMessage("订单删除中...");
					// Stays non-cancelable until handlerMessage restores it after the reply.
					pd.setCancelable(false);
					pd.show();
					startRunnable(new PostDataRunnable("AMAPI/SimplePlanCmd.aspx", 
							map, handler, 32770, 39319));
				} catch (JSONException e) {
					e.printStackTrace();
					sendHandler(39319, null);
				}
				break;

			default:
				break;
			}
			dialog.dismiss();
		}
		
	}
	
	private void dialogConfirmReceipt(final String orderID,final int position) {
		// Both buttons share one listener that dismisses the dialog after handling the press.
		View layout=getLayoutInflater().inflate(R.layout.dialog_suregoods, null);
		TextView tv_cancel=(TextView) layout.findViewById(R.id.tv_cancel);
		TextView tv_call=(TextView) layout.findViewById(R.id.tv_call);
		DialogInterface dialog=new AlertDialog.Builder(this).setView(layout).show();
		DialogConfirmReceiptOnClickListener mDialogConfirmReceiptOnClickListener=new DialogConfirmReceiptOnClickListener(dialog, orderID,position);
		tv_cancel.setOnClickListener(mDialogConfirmReceiptOnClickListener);
		tv_call.setOnClickListener(mDialogConfirmReceiptOnClickListener);
	}
	/**
	 * 确认收货
	 */
	class DialogConfirmReceiptOnClickListener implements View.OnClickListener{

		private DialogInterface dialog;
		private String orderID;
		private int position;

		public DialogConfirmReceiptOnClickListener(DialogInterface dialog,String orderID,int position){
			this.dialog=dialog;
			this.orderID=orderID;
			this.position=position;
		}
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tv_call:
				// Written to the outer field because handlerMessage reads that field when the
				// 17154 reply arrives.
				ShoppingOrderFragmentActivity.this.position=position;
				Map<String,String> map=new HashMap<String, String>();
				map.put("ReId", orderID);
				// Sets field_8 to "50" for this ReId, the same value handlerMessage writes into
				// the row on success.
				map.put("field_8", "50");
				pd.setCancelable(false);
				pd.setMessage("确认收货中...");
				pd.show();
				startRunnable(new PostDataRunnable("AMAPI/UpdRecharge.aspx", 
						map, handler, 17154, 17155));
				break;
			default:
				break;
			}
			dialog.dismiss();
		}

	}

	private void dialogCancel(String orderID,int position) {
		// Same pattern as dialogConfirmReceipt, but for the cancel-order dialog.
		View layout=getLayoutInflater().inflate(R.layout.dialog_delorder, null);
		TextView tv_no=(TextView) layout.findViewById(R.id.tv_no);
		TextView tv_yes=(TextView) layout.findViewById(R.id.tv_yes);
		DialogInterface dialog=new AlertDialog.Builder(this).setView(layout).show();
		DialogCancelOnClickListener mDialogCancelOnClickListener=new DialogCancelOnClickListener(dialog, orderID,position);
		tv_no.setOnClickListener(mDialogCancelOnClickListener);
		tv_yes.setOnClickListener(mDialogCancelOnClickListener);
	}

	/**
	 * 取消订单
	 */
	class DialogCancelOnClickListener implements View.OnClickListener{

		private DialogInterface dialog;
		private String orderID;
		private int position;

		public DialogCancelOnClickListener(DialogInterface dialog,String orderID,int position){
			this.dialog=dialog;
			this.orderID=orderID;
			this.position=position;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tv_yes:
				ShoppingOrderFragmentActivity.this.position=position;
				Map<String,String> map=new HashMap<String, String>();
				map.put("ReId", orderID);
				// Sets field_8 to "70", matching the status that handlerMessage writes into the
				// row after a successful cancel.
				map.put("field_8", "70");
				pd.setCancelable(false);
				pd.setMessage("取消订单中...");
				pd.show();
				startRunnable(new PostDataRunnable("AMAPI/UpdRecharge.aspx", 
						map, handler, 17152, 17153));
				break;

			default:
				break;
			}
			dialog.dismiss();
		}

	}

	/**给adapter增加数据**/
	private void setAdapter(ArrayList<Map<String, Object>> list){
		// The first call creates the adapter with both click listeners and attaches it; later
		// calls only pass the list again. Callers always pass dataAll.
		if (content_view.getAdapter()==null) {
			if (mAdapter==null) {
				mAdapter=new MyOrderAdapter(list, getApplicationContext(), imageLoader,mOptions,spendingType);
				mAdapter.setOnItemClickListener(this);
				mAdapter.setOnItemLongClickListener(this);
			}else {
				mAdapter.setData(list);
			}
			content_view.setAdapter(mAdapter);
		}else {
			mAdapter.setData(list);
		}
	}
}
