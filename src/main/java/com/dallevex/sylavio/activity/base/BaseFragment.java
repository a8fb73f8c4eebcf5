/*
 * Gives fragments toast helpers and three overlays (loading, no network and no result) that are
 * placed inside the fragment's own root view. Each show method inflates a fresh overlay when none
 * is cached or when the cached one is no longer a child of the current root, for example after the
 * fragment's view has been recreated. It then adds the overlay through addView and makes it
 * visible. addView chooses layout params to match the root's type, so the overlay fills the root
 * in each supported container.
 */
package com.dallevex.sylavio.activity.base;

import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dallevex.sylavio.R;
import com.sylavio.util.ToastUtil;

public class BaseFragment extends Fragment {

    protected void showShortToast(int resId) {
        // Needs the fragment to be attached, since it goes through getActivity().
        ToastUtil.showSingleToastResId(getActivity().getApplicationContext(), resId);
    }

    protected void showNoNetToast() {
        ToastUtil.showSingleToastResId(getActivity().getApplicationContext(), R.string.connect_net);
    }

    private ImageView imgLoading;
    private View loadingView;

    public void showLoading() {

        // The parent check catches an overlay left in an earlier root view. In that case a new one
        // is inflated instead of moving the old one.
        if (loadingView == null || loadingView.getParent() != getView()) {
            loadingView = LayoutInflater.from(getContext()).inflate(R.layout.loading_view, null);
            imgLoading = (ImageView) loadingView.findViewById(R.id.img);
            addView(loadingView);
        }
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
            Animation operatingAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.round_loading);
            LinearInterpolator lin = new LinearInterpolator();
            operatingAnim.setInterpolator(lin);
            imgLoading.startAnimation(operatingAnim);
        }

    }

    public void hideLoading() {
        // Only hides the overlay. It stays in the root to be reused.
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
            imgLoading.clearAnimation();
        }
    }

    /***全局未连接网络情况下处理**/
    private View unConnectView;
    private Button retryBtn;

    public void showUnConnectView(View.OnClickListener onClickListener){

        if(unConnectView == null || unConnectView.getParent() != getView()){
            unConnectView = LayoutInflater.from(getContext()).inflate(R.layout.connect_layout, null);
            retryBtn = (Button)unConnectView.findViewById(R.id.btn_connect);
            // The listener is attached only when the view is inflated. Later listeners are ignored.
            retryBtn.setOnClickListener(onClickListener);
            addView(unConnectView);
        }
        if(unConnectView != null){
            unConnectView.setVisibility(View.VISIBLE);
        }
    }

    public void hideUnConnectView(){
        if(unConnectView != null){
            unConnectView.setVisibility(View.GONE);
        }
    }

    private TextView unFindTxt;
    private View unFindView;

    public void showCannotFindView(String str){

        if(unFindView == null || unFindView.getParent() != getView()){
            unFindView = LayoutInflater.from(getContext()).inflate(R.layout.cannot_find_result_layout, null);;
            unFindTxt = (TextView) unFindView.findViewById(R.id.empty_text);
            addView(unFindView);
        }

        if(unFindTxt != null){
            // Unlike the activity's version, str is passed as the argument of the cannot_find_str
            // format string through String.format.
            unFindTxt.setText(String.format(getContext().getResources().getString(R.string.cannot_find_str), str));
        }

        if(unFindView != null){
            unFindView.setVisibility(View.VISIBLE);
        }

    }

    public void hideCannotFindView(){
        if(unFindView != null){
            unFindView.setVisibility(View.GONE);
        }
    }

    /**
     * A root of any other type gets nothing added. The show methods then inflate again on every
     * call, because the new view's parent stays null and so differs from getView().
     */
    public void addView(View view) {
        View container = getView();
        if (container instanceof RelativeLayout) {
            RelativeLayout layout = (RelativeLayout) container;
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            // Pinned to the top and added last, so it draws above the other children.
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            view.setLayoutParams(params);
            layout.addView(view);
        } else if (container instanceof LinearLayout) {
            LinearLayout layout = (LinearLayout) container;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            view.setLayoutParams(params);
            // Inserted at index 0 at full size, so in a LinearLayout it comes before the existing
            // children instead of covering them.
            layout.addView(view, 0);
        } else if (container instanceof FrameLayout) {
            FrameLayout layout = (FrameLayout) container;
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            view.setLayoutParams(params);
            layout.addView(view);
        }
    }
}
