package com.talranix.service;

import android.content.Intent;
import android.os.IBinder;
import android.os.Message;

import com.talranix.application.MyApplication;
import com.talranix.base.BaseService;
import com.talranix.fragmentactivity.MainActivity;
import com.talranix.guojiajia.R;
import com.talranix.runnable.GetDataRunnable;
import com.talranix.utils.Resolve;

import java.util.ArrayList;
import java.util.Map;

/**
 * 通知服务：用户登录期间每 30 秒校验一次 token，账号在其他设备登录时发通知并停止
 */
public class NoticeService extends BaseService {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// A repeated start restarts the poll instead of adding a second one.
		handler.removeMessages(65537);
		// The first check runs at once; later ones follow every 30000 ms.
		handler.sendEmptyMessage(65537);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void handleMessage(Message msg) {
		switch (msg.what) {
			case 65537:// 定时校验token，与BaseFragmentActivity的轮询相同
				// With nobody logged in there is nothing to watch, so the service stops itself.
				if (!isLogin()) {
					stopSelf();
					break;
				}
				Map<String, Object> mapUser = ((MyApplication) getApplication()).getUser_2();
				String url = "CAPool/UpdClienter.aspx?token=" + mParse.isNull(mapUser.get("token"));
				// Both failure codes are -1, so a network or data failure sends nothing and only a
				// parsed reply reaches 65536.
				startRunnable(new GetDataRunnable(getApplicationContext(), url, handler, 65536, -1, -1, false));
				// Queued before the reply arrives, so a slow reply does not delay the next check.
				handler.sendEmptyMessageDelayed(65537, 30000);
				break;
			case 65536:// 接收到数据
				ArrayList<Map<String, Object>> list = Resolve.getInstance().getList(
						(Map<String, Map<String, Object>>) msg.obj, "result");
				// Only a reply whose code is not "200" rejects the token; an empty reply is ignored
				// and the next poll tries again.
				if (list.size() > 0 && !mParse.isNull(list.get(0).get("code")).equals("200")) {
					// The pending check is dropped first so nothing is queued after stopSelf.
					handler.removeMessages(65537);
					// Notification id 1: a later notice with the same id replaces this one.
					notifyCation(new Intent(getApplicationContext(), MainActivity.class), getString(R.string.app_name),
							"您的账号在其他设备登录，若不是本人操作请尽快更改密码！", 1);
					stopSelf();
				}
				break;
			default:
				break;
		}
	}
}
