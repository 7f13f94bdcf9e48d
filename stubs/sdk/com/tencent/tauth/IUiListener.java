// Stand-in for the QQ SDK's IUiListener (the QQ share service isn't rebuilt): the three callbacks
// CommodityDetailsActivity implements.
package com.tencent.tauth;

public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError error);

	void onCancel();
}
