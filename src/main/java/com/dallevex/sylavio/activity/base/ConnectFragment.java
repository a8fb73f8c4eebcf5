/*
 * Drives a no-network panel that already exists in the fragment's layout under the connect id,
 * instead of inflating one. The panel and its description and retry views are looked up when first
 * needed and cached in fields. onDestroyView clears that cache, so a recreated view is searched
 * again. showConnectView sets the message, hides loading and shows the panel. The retry listener
 * can be set before or after that call.
 */
package com.dallevex.sylavio.activity.base;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallevex.sylavio.R;
import com.sylavio.util.ToastUtil;

public class ConnectFragment extends Fragment {
    private View loadingView;
    private ImageView loadingImg;
    private View connectLayout;
    private TextView connectDesc;
    private View retryButton;

    protected void showNoNetToast() {
        ToastUtil.showSingleToastResId(getActivity().getApplicationContext(), R.string.connect_net);
    }

    public void hideLoading() {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
            loadingImg.clearAnimation();
        }
    }

    /**
     * Calls getView() without a guard, so the fragment's view must exist.
     */
    protected View getConnectLayout() {
        if (connectLayout == null) {
            connectLayout = getView().findViewById(R.id.connect);
        }
        return connectLayout;
    }

    public void showDefaultConnectView() {
        showConnectView(null);
    }

    public void showConnectView(final String info) {
        if (connectLayout == null && getView() != null) {
            connectLayout = getView().findViewById(R.id.connect);
        }
        if (connectLayout != null) {
            if (connectDesc == null) {
                connectDesc = (TextView) connectLayout.findViewById(R.id.connect_desc);
            }
            if (connectDesc != null) {
                // Null info selects the default no_wifi_map string. Any other value, including an
                // empty string, is shown as given.
                if (info == null) {
                    connectDesc.setText(R.string.no_wifi_map);
                } else {
                    connectDesc.setText(info);
                }
            }
            if (retryButton == null) {
                retryButton = connectLayout.findViewById(R.id.btn_connect);
            }
            // Loading is hidden first so that it never shows together with the panel.
            hideLoading();
            connectLayout.setVisibility(View.VISIBLE);
        }
    }


    public void hideConnectView() {
        if (connectLayout != null) {
            connectLayout.setVisibility(View.GONE);
        }
    }

    public void setRetryListener(View.OnClickListener onClickListener) {
        // Finds the panel and button itself when showConnectView has not run yet, so the listener
        // can be set first.
        if (retryButton == null) {
            if (connectLayout == null) {
                connectLayout = getView().findViewById(R.id.connect);
            }

            if (connectLayout != null) {
                retryButton = connectLayout.findViewById(R.id.btn_connect);
            }
        }

        if (retryButton != null)
            retryButton.setOnClickListener(onClickListener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The cached views belong to the destroyed view, so they are cleared and the next call
        // looks them up in the new one.
        connectLayout = null;
        connectDesc = null;
        retryButton = null;
    }

}
