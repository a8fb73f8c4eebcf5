/*
 * Shows a user's medals in a grid with a footer. The user id comes from the launching intent, as a
 * long or else as a parsed string, and the action bar title depends on whether it equals the
 * logged-in user's id. loadMedals fetches the list when the network is up and rebuilds the shared
 * medals list with earned medals, marked got, before unearned ones, then refreshes the adapter and
 * the tip text. When the app-report preference is 1, a background task counts two listed installed
 * packages; a count above the stored one triggers a token fetch, an encrypted report, an update of
 * the stored count and a reload.
 */
package com.dallevex.sylavio.activity.user;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.base.BaseActionBarActivity;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.app.util.ImageLoader;
import com.sylavio.app.widget.GridViewWithHeaderAndFooter;
import com.sylavio.base.AppExecutors;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.core.channel.AppPrefs;
import com.sylavio.model.entity.loginentity.SelbeZoTokenResult;
import com.sylavio.model.entity.loginentity.Medal;
import com.sylavio.model.entity.loginentity.MedalListResult;
import com.sylavio.netapi.response.ApiResponse;
import com.sylavio.util.CipherUtil;
import com.sylavio.util.NetToolUtil;
import com.sylavio.util.SecretHolder;
import com.sylavio.util.StringUtil;
import com.sylavio.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class MedalActivity extends BaseActionBarActivity {
    private Context context;
    private long userId;
    GridViewWithHeaderAndFooter gridView;
    private MedalAdapter adapter;
    List<Medal> medals = new ArrayList<Medal>();
    private LayoutInflater inflater;
    TextView tipView;
    private View loadingView;
    private ImageView loadingImage;
    private LinearLayout connectView;
    private TextView connectDescView;
    private int installedAppCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.medal_activity);
        context = this;
        inflater = LayoutInflater.from(context);
        // A value of -1 means no long extra was given, so the string extra under the same key is
        // tried next; the default passed to the parser is also -1, and a null result leaves userId
        // unchanged.
        userId = getIntent().getLongExtra("userId", -1);
        if (userId == -1) {
            String userIdText = getIntent().getStringExtra("userId");
            if (!StringUtil.isEmpty(userIdText)) {
                Long parsed = StringUtil.parseLongOrDefault(userIdText, Long.valueOf(-1));
                if (parsed != null) {
                    userId = parsed;
                }
            }
        }
        // Viewing one's own medals gets a fixed "my medals" title; another user's medals use the
        // passed userName, or a generic title when the name is missing or empty.
        if (userId == MyApplication.getInstance().getLoginUserId()) {
            setActionBarTitle("我的勋章");
        } else {
            String userName = getIntent().getStringExtra("userName");
            if (!StringUtil.isEmpty(userName)) {
                setActionBarTitle(String.format("%s的勋章", userName));
            } else {
                setActionBarTitle("TA的勋章");
            }

        }
        initViews();
        // The package scan runs on an executor thread because it walks every installed package,
        // and only the submission is posted back to the UI thread.
        if (AppPrefs.getAppReportOpen(context) == 1) {
            AppExecutors.getInstance().getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    installedAppCount = countInstalledGameApps();
                    // A report is sent only when more matching packages are installed than the
                    // stored count records; for example, with a stored count of 0 and one match
                    // found, it submits 1. The stored count changes only after a successful
                    // report, so a failed step leaves the same report due on the next launch.
                    if (installedAppCount > AppPrefs.getAppInstalledCounts(context)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The package list sent to the server names the same two packages
                                // that countInstalledGameApps counts.
                                submitMedalWithToken(installedAppCount, "com.kk.kkyuwen,com.kk.yingyu100k");
                            }
                        });
                    }
                }
            });
        }

    }

    private void initViews() {
        tipView = (TextView) findViewById(R.id.tip);
        connectView = (LinearLayout) findViewById(R.id.connect_view);
        connectDescView = (TextView) findViewById(R.id.connnet_desc);
        if (connectDescView != null) {
            connectDescView.setText(context.getResources().getString(R.string.no_wifi_map));
        }
        findViewById(R.id.reflash).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadMedals();
            }
        });
        TextView des = (TextView) findViewById(R.id.connnet_desc);
        des.setText(getResources().getString(R.string.no_wifi_map));
        findViewById(R.id.reflash).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (medals.size() < 1) {
                    showLoading();
                }
                loadMedals();
            }
        });

        gridView = (GridViewWithHeaderAndFooter) findViewById(R.id.gridview);
        View footerView = inflater.inflate(R.layout.medal_footer, null, true);
        gridView.addFooterView(footerView);
        adapter = new MedalAdapter();
        gridView.setAdapter(adapter);
        // The first load happens here; the refresh button and a successful report call loadMedals
        // again.
        loadMedals();
    }

    /**
     * This is the second step of the report chain and runs only after submitMedalWithToken has
     * obtained and encrypted a token. Failures are ignored, so the stored count stays as it was.
     */
    private void submitMedal(final int installedAppCount, String appPackages, String token) {
        ApiHolder.getUserApi().reportApps(installedAppCount, appPackages, token, new ApiCallback2<ApiResponse>() {
            @Override
            public void onApiSuccess(ApiResponse response) {
                handleSubmitResponse(response);
            }

            @Override
            public void onApiFailure(int errorCode, String message) {
            }

            @Override
            public boolean isCanceled() {
                // Reports the callback as cancelled once the activity is finishing.
                return isFinishing();
            }

            private void handleSubmitResponse(ApiResponse response) {
                // The field holds the same number as the reported count, because the only call
                // path passes this field through submitMedalWithToken into submitMedal. Reloading
                // afterwards shows any medal the report earned.
                AppPrefs.setAppInstalledCounts(context, MedalActivity.this.installedAppCount);
                loadMedals();
            }
        });
    }

    /**
     * This is the first step of the report chain: it fetches a token and passes the count and
     * package list on to submitMedal only when a usable token arrives.
     */
    private void submitMedalWithToken(final int installedAppCount, final String appPackages) {
        ApiHolder.getUserApi().getBoxToken(new ApiCallback2<ApiResponse<SelbeZoTokenResult>>() {
            @Override
            public void onApiSuccess(ApiResponse<SelbeZoTokenResult> response) {
                handleTokenResponse(response);
            }

            @Override
            public void onApiFailure(int errorCode, String message) {

            }

            @Override
            public boolean isCanceled() {
                return isFinishing();
            }

            private void handleTokenResponse(ApiResponse<SelbeZoTokenResult> response) {
                if (response != null) {
                    SelbeZoTokenResult result = response.getResult();
                    // Nothing is reported when the response, its result or the token is missing or
                    // empty.
                    if (result != null && !StringUtil.isEmpty(result.selbezoToken)) {
                        // The token is encrypted with the secret from SecretHolder before
                        // submitMedal sends it.
                        String token = CipherUtil.encrypt(result.selbezoToken, SecretHolder.getSecret());
                        submitMedal(installedAppCount, appPackages, token);
                    }
                }
            }
        });
    }

    private class MedalAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The count comes from the shared medals list, which only handleMedalList replaces,
            // followed by notifyDataSetChanged.
            return medals.size();
        }

        public Medal getMedal(int position) {
            return medals.get(position);
        }

        @Override
        public Object getItem(int position) {
            return getMedal(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MedalItemHolder holder;
            // Views are recycled through a holder kept in the view's tag, so findViewById runs
            // only when a cell is first inflated.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.medal_item, null, true);
                holder = new MedalItemHolder();
                holder.iconView = (ImageView) convertView.findViewById(R.id.image);
                holder.nameView = (TextView) convertView.findViewById(R.id.name);
                convertView.setTag(holder);
            } else {
                holder = (MedalItemHolder) convertView.getTag();
            }

            Medal medal = getMedal(position);
            if (medal != null) {
                String uri = null;
                // Earned medals show their big icon and unearned ones their unavailable icon; an
                // empty URL hides the icon instead of leaving a stale image in a recycled cell.
                if (medal.got) {
                    uri = medal.bigIconUrl;
                } else {
                    uri = medal.unavailableIconUrl;
                }
                if (!StringUtil.isEmpty(uri)) {
                    holder.iconView.setVisibility(View.VISIBLE);
                    ImageLoader.loadImage(MedalActivity.this, uri, holder.iconView, true);
                } else {
                    holder.iconView.setVisibility(View.GONE);
                }
                if (!StringUtil.isEmpty(medal.name)) {
                    // Earned names use a dark colour and unearned names a light one, matching the
                    // icon choice above.
                    if (medal.got) {
                        holder.nameView.setTextColor(0xFF724319);
                    } else {
                        holder.nameView.setTextColor(0xFFCCB8A1);
                    }
                    holder.nameView.setText(medal.name);
                } else {
                    // Clearing the text stops a recycled cell from showing the previous medal's
                    // name.
                    holder.nameView.setText("");
                }
            }

            // Items consume clicks without further action
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            return convertView;
        }

        private class MedalItemHolder {
            private ImageView iconView;
            private TextView nameView;
        }
    }


    private void loadMedals() {
        // When offline, the connect view with its refresh button is shown and the spinner hidden,
        // so the refresh button can retry this method later.
        if (NetToolUtil.isNetworkAvailable(this)) {
            connectView.setVisibility(View.GONE);
            showLoading();
            ApiHolder.getUserApi().getMedalList(userId, new ApiCallback2<ApiResponse<MedalListResult>>() {

                @Override
                public void onApiSuccess(ApiResponse<MedalListResult> response) {
                    handleMedalList(response);
                }

                @Override
                public void onApiFailure(int errorCode, String message) {
                    hideLoading();
                }

                @Override
                public boolean isCanceled() {
                    return isFinishing();
                }

                public void handleMedalList(ApiResponse<MedalListResult> response) {
                    hideLoading();
                    // The medals list is cleared only when the response succeeds and carries a
                    // result; otherwise the grid keeps its previous contents and only the spinner
                    // is hidden.
                    if (response != null && response.isSuccess()) {
                        if (response.getResult() != null) {
                            medals.clear();
                            // For example, three reached and five unreached medals give eight
                            // cells with the three earned ones first, and the tip reports 3.
                            if (response.getResult().reachItems != null && response.getResult().reachItems.size() > 0) {
                                for (Medal medal : response.getResult().reachItems) {
                                    // The got flag is set here on the client because the adapter
                                    // uses it to pick the icon and name colour; unreached items
                                    // are added as they arrive.
                                    medal.got = true;
                                    medals.add(medal);
                                }
                                if(userId == MyApplication.getInstance().getLoginUserId()) {
                                    tipView.setText(String.format("恭喜你，已获得%d枚盒子勋章", response.getResult().reachItems.size()));
                                }else {
                                    tipView.setText(String.format("已获得%d枚盒子勋章", response.getResult().reachItems.size()));
                                }
                            } else {
                                // This tip appears when the reached list is null or empty, though
                                // unreached medals are still added below.
                                tipView.setText("暂未获得盒子勋章");
                            }
                            if (response.getResult().unreachItems != null && response.getResult().unreachItems.size() > 0) {
                                medals.addAll(response.getResult().unreachItems);
                            }
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            });
        } else {
            connectView.setVisibility(View.VISIBLE);
            hideLoading();
            ToastUtil.showSingleToastResId(getApplicationContext(), R.string.connect_net);
        }
    }

    @Override
    public void showLoading() {
        // The loading views are looked up once and cached; if the layout has no loading view,
        // nothing is shown. The rotation restarts on every call.
        if (loadingView == null) {
            loadingView = findViewById(R.id.loading);
            loadingImage = (ImageView) findViewById(R.id.img);
        }
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.round_loading);
            animation.setInterpolator(new LinearInterpolator());
            loadingImage.startAnimation(animation);
        }
    }

    @Override
    public void hideLoading() {
        // This does nothing until showLoading has found the loading view.
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
            loadingImage.clearAnimation();
        }
    }

    // Counts the listed packages among the installed non-system apps
    private int countInstalledGameApps() {
        List<PackageInfo> packages = getPackageManager().getInstalledPackages(0);
        int i = 0;
        int gameCount = 0;
        for (i = 0; i < packages.size(); i++) {
            PackageInfo packageInfo = packages.get(i);
            // System apps are skipped, and only the two listed package names are counted, so the
            // result is between 0 and 2.
            if ((packageInfo.applicationInfo.flags &
                    android.content.pm.ApplicationInfo.FLAG_SYSTEM) > 0) {
                continue;
            }
            String packageName = packageInfo.applicationInfo.packageName;
            if ("com.kk.kkyuwen".equals(packageName)
                    || "com.kk.yingyu100k".equals(packageName)) {
                gameCount++;
            }
        }
        return gameCount;
    }

}
