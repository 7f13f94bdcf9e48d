/*
 * Shows one banner image in an ImageView whose size first comes from setData and whose height then
 * follows a separate banner view. setViewData applies the stored width and height, truncated to
 * int, and loads url through the inherited imageLoader. setBannerView registers a pre-draw
 * listener that, on each draw pass of that banner view, copies its measured height onto the image.
 * onDestroy removes that listener if one was registered.
 */
package com.talranix.fragment;

import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.talranix.base.BaseFragment;
import com.talranix.guojiajia.R;
import com.talranix.widget.MyBannerView;

public class BannerFragment extends BaseFragment {
    private MyBannerView mBannerView;
    private MyOnPreDrawListener myOnPreDrawListener;
    /**
     * Kept so onDestroy can unregister the listener from the same observer it was added to.
     */
    private ViewTreeObserver mViewTreeObserver;
    private ImageView iv_banner;

    private float width;
    private float height;
    private String url;

    public BannerFragment() {
    }

    /**
     * @param width  宽
     * @param height 高
     * @param url    图片链接
     */
    public void setData(float width, float height, String url) {
        this.width = width;
        this.height = height;
        this.url = url;
    }

    /**
     * @param mBannerView 设置bannerView用来获取其自适应高度
     */
    public void setBannerView(MyBannerView mBannerView) {
        this.mBannerView = mBannerView;

        // Registered right away, so the listener can fire before this fragment's view exists; the
        // null check inside onPreDraw covers that case.
        myOnPreDrawListener = new MyOnPreDrawListener();
        mViewTreeObserver = mBannerView.getViewTreeObserver();
        mViewTreeObserver.addOnPreDrawListener(myOnPreDrawListener);
    }

    class MyOnPreDrawListener implements ViewTreeObserver.OnPreDrawListener {

        @Override
        public boolean onPreDraw() {
            if (mBannerView != null) {
                int height = mBannerView.getMeasuredHeight();
                // This runs on each pre-draw, and iv_banner is only assigned in initView, so until
                // this fragment's view exists the banner view is drawn unchanged.
                if (iv_banner == null) return true;
                ViewGroup.LayoutParams lp = iv_banner.getLayoutParams();
                // Equal heights are skipped because setLayoutParams requests a new layout, so
                // writing on every pre-draw would schedule a layout on every frame.
                if (lp.height == height) return true;
                lp.height = height;
                iv_banner.setLayoutParams(lp);
                return true;
            }
            // Returning false cancels the current draw pass of the banner view.
            return false;
        }
    }

    @Override
    protected void init() {
        setLayoutRes(R.layout.fragment_banner);
    }

    @Override
    protected void initView(View rootview) {
        iv_banner = (ImageView) rootview.findViewById(R.id.iv_banner);
    }

    @Override
    protected void setViewData() {
        ViewGroup.LayoutParams lp = iv_banner.getLayoutParams();
        // The float size from setData is cast down, so 320.9 becomes 320; the height can later be
        // replaced by the banner's measured height.
        lp.width = (int) width;
        lp.height = (int) height;
        iv_banner.setLayoutParams(lp);
        imageLoader.displayImage(url, iv_banner, options, mAnimateFirstDisplayListener);
    }

    @Override
    protected void initEvent() {

    }

    @Override
    protected void getData() {

    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void handlerMessage(Message msg) {

    }

    @Override
    public void onDestroy() {
        if (mViewTreeObserver != null && myOnPreDrawListener != null) {
            mViewTreeObserver.removeOnPreDrawListener(myOnPreDrawListener);
        }
        super.onDestroy();
    }
}
