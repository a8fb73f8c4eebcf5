/*
 * Shows one downloadable map resource: its name, notes, author card, summary bar and a download
 * area. The download area switches between a progress bar and a row of download, open and score
 * buttons. The entity arrives through newInstance's arguments and is read in onActivityCreated,
 * which then runs initViews to fetch the ResourceDownloader and ResourceManager singletons and
 * fill the views. loadData looks up any existing download by resource id and attaches
 * downloadListener. Most listener callbacks, like handleDownloadClick, lead to
 * refreshDownloadState, which maps the downloadInfo field and install state onto the views.
 * Scoring and following call the friend and user APIs and touch views only while the fragment is
 * still added.
 */
package com.dallevex.sylavio.activity.resource;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.woblog.android.downloader.callback.DownloadListener;
import cn.woblog.android.downloader.domain.DownloadInfo;
import cn.woblog.android.downloader.exception.DownloadException;

import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.base.LazyLoadFragment;
import com.dallevex.sylavio.activity.dialog.DialogHelper;
import com.dallevex.sylavio.activity.user.UserHomePageActivity;
import com.dallevex.sylavio.download.ResourceDownloader;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.app.util.AppCommonUtil;
import com.sylavio.app.util.CommonUtils;
import com.sylavio.app.util.GameUtils;
import com.sylavio.app.util.ImageLoader;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.core.channel.DeviceToolUtils;
import com.sylavio.model.Constant;
import com.sylavio.model.entity.ResourceDetailEntity;
import com.sylavio.model.entity.UserRelativeResult;
import com.sylavio.model.persistence.BaseResources;
import com.sylavio.model.persistence.MiniWorldEntity;
import com.sylavio.model.result.CommentRateSubmitResult;
import com.sylavio.netapi.response.ApiResponse;
import com.sylavio.util.Executable;
import com.sylavio.util.ToastUtil;

import java.util.List;
import java.util.Map;

/**
 * 工具详情界面
 * 显示工具介绍和下载栏
 */
public class ResourceDetailFragment extends LazyLoadFragment implements View.OnClickListener {

    //地图信息实体类
    private MiniWorldEntity miniWorld;

    //资源下载工具
    private ResourceDownloader downloadManager;

    //下载进度信息
    private DownloadInfo downloadInfo;

    /**
     * The resource being shown, set once in onActivityCreated and passed to the downloader, the
     * install checks and both APIs.
     */
    private ResourceDetailEntity resourceEntity;

    private Button downloadButton;

    private Button scoreButton;

    private ProgressBar progressBar;

    private TextView statusText;

    private TextView sizeText;

    private LinearLayout buttonLayout;

    //工具安装管理类
    private ResourceManager resourceManager;

    //关注布局，编号等
    private Button attentionButton;

    private RelativeLayout attentionLayout;

    private ImageView authorImage;

    private TextView nickNameText;

    private TextView miniText;


    /**
     * Stores the entity under the "resource" key that onActivityCreated reads back; a fragment
     * built any other way has no arguments there.
     */
    public static ResourceDetailFragment newInstance(ResourceDetailEntity resourceDetailEntity) {

        Bundle args = new Bundle();

        args.putSerializable("resource", resourceDetailEntity);
        ResourceDetailFragment fragment = new ResourceDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    //用来更新下载进度时回调的类
    DownloadListener downloadListener = new DownloadListener() {

        @Override
        public void onStart() {
            refreshDownloadState();
        }

        @Override
        public void onWaited() {
            refreshDownloadState();
        }

        @Override
        public void onPaused() {
            refreshDownloadState();
        }

        @Override
        public void onDownloading(long downloadSize, long totalSize) {
            refreshDownloadState();
        }

        @Override
        public void onRemoved() {
        }

        @Override
        public void onDownloadSuccess() {
            // The bar sits at 98 while the file is handed to ResourceManager; the download area
            // changes again only when the reflash callback clears downloadInfo and refreshes.
            progressBar.setProgress(98);

            if (downloadInfo != null) {

                //删除下载管理记录
                downloadManager.remove(downloadInfo);

                // For a map (base type 1) the import reports back through onReflash, which is what
                // finally clears the record and redraws.
                resourceManager.handleDownloadSuccess(downloadInfo.getUri(), resourceEntity, new ResourceReflashListener() {
                    @Override
                    public void onReflash(List<BaseResources> baseResources) {
                        if (ResourceDetailFragment.this.isAdded()) {
                            // The update is posted to the UI thread, and isAdded is checked again
                            // inside because the fragment can detach between posting and running.
                            ResourceDetailFragment.this.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (ResourceDetailFragment.this.isAdded()) {
                                        ResourceDetailFragment.this.downloadInfo = null;

                                        refreshDownloadState();
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }

        @Override
        public void onDownloadFailed(DownloadException e) {
            // On failure the stored record is removed and the field cleared, so the next click in
            // handleDownloadClick starts a fresh download from offset 0 instead of resuming.
            if (ResourceDetailFragment.this.isAdded()) {
                ToastUtil.showToast(getActivity(), "下载失败，请重试" + e.getMessage());

                downloadManager.remove(downloadInfo);
                ResourceDetailFragment.this.downloadInfo = null;
                refreshDownloadState();
            }
        }


    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.resource_detail_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // miniWorld taken from the entity may be null; each view that reads it below is guarded.
        resourceEntity = (ResourceDetailEntity) getArguments().get("resource");

        assert resourceEntity != null;

        miniWorld = resourceEntity.miniWorld;

        // initViews needs resourceEntity and miniWorld set first, and it obtains downloadManager
        // and resourceManager, which loadData, refreshDownloadState and handleDownloadClick all
        // use.
        initViews();
    }

    @Override
    public void onPause() {
        super.onPause();

        //当界面不可见时移除等待中的下载任务
        if (downloadInfo != null && downloadInfo.getStatus() == 1) {
            // Only status 1 is removed here; the field keeps its reference, so the next
            // refreshDownloadState still reads that record.
            downloadManager.remove(downloadInfo);
        }
    }

    @Override
    public boolean loadData(boolean isPull) {
        // A non-pull load re-reads the downloader's record for this resource id and reattaches the
        // listener so its callbacks drive this fragment's views; a pull load only redraws.
        if (!isPull) {
            downloadInfo = downloadManager.getDownloadInfo(resourceEntity.getId());

            if (downloadInfo != null) {
                downloadInfo.setDownloadListener(downloadListener);
            }
        }

        refreshDownloadState();

        // Reports true for both pull and non-pull loads.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so the follow button is re-checked against the server each time
        // the fragment returns to the foreground.
        refreshAttentionState();
    }

    private void initViews() {
        downloadManager = ResourceDownloader.getInstance(getActivity());
        resourceManager = ResourceManager.getInstance(getActivity());

        View root = getView();
        assert root != null;

        if (miniWorld != null) {
            ((TextView) root.findViewById(R.id.text_name_value)).setText(String.format("地图原名：%s", miniWorld.name));
            ((TextView) root.findViewById(R.id.text_desc_value)).setText(String.format("作者的话：%s", miniWorld.memo));
        }
        ((TextView) root.findViewById(R.id.text_brief_value)).setText(resourceEntity.getDescription());


        // These views are bound only here, so refreshDownloadState must not run before initViews.
        buttonLayout = (LinearLayout) root.findViewById(R.id.btn_ly);
        downloadButton = (Button) root.findViewById(R.id.btn_download);
        scoreButton = (Button) root.findViewById(R.id.score_btn);
        statusText = (TextView) root.findViewById(R.id.tv_name);
        sizeText = (TextView) root.findViewById(R.id.tv_size);
        progressBar = (ProgressBar) root.findViewById(R.id.download_progressbar);
        // The progress bar takes clicks too, so pausing and resuming go through the same
        // handleDownloadClick as the button.
        progressBar.setOnClickListener(this);
        downloadButton.setOnClickListener(this);
        scoreButton.setOnClickListener(this);

        //下面初始化关注布局
        attentionLayout = (RelativeLayout) root.findViewById(R.id.rl_attention);
        authorImage = (ImageView) root.findViewById(R.id.iv_author_img);
        nickNameText = (TextView) root.findViewById(R.id.tv_nick_name);
        miniText = (TextView) root.findViewById(R.id.tv_mini);
        attentionButton = (Button) root.findViewById(R.id.btn_attention);

        // The author card appears only when the author id, the user summary and miniWorld are all
        // present; otherwise it keeps the layout's own visibility and neither the card nor the
        // follow button gets a click listener.
        if (resourceEntity.authorUserId != null && resourceEntity.userSimple != null && miniWorld != null) {
            attentionLayout.setVisibility(View.VISIBLE);

            miniText.setText(String.format("迷你号：%s", miniWorld.uin));
            if (resourceEntity.userSimple.avatarUrl != null) {
                ImageLoader.loadProfile(getContext(), resourceEntity.userSimple.avatarUrl, authorImage);
            }
            nickNameText.setText(miniWorld.uin_name);
            attentionButton.setOnClickListener(this);
            attentionLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Any exception while building or starting the home-page intent is only
                    // printed, so the tap then does nothing.
                    try {
                        Intent intent = new Intent(getContext(), UserHomePageActivity.class);
                        intent.putExtra("userId", resourceEntity.userSimple.getUserId());
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        }

        View summaryBar = root.findViewById(R.id.summary_bar);
        // The summary bar is optional in the layout and also needs miniWorld; a missing download
        // stat shows a count of 0.
        if (summaryBar != null && miniWorld != null) {
            ((TextView) summaryBar.findViewById(R.id.text_title)).setText(resourceEntity.getTitle());
            ((TextView) summaryBar.findViewById(R.id.text_author)).setText(String.format("作者：%s", miniWorld.uin_name));
            ((TextView) summaryBar.findViewById(R.id.text_account)).setText(String.format("迷你号：%s", miniWorld.uin));

            ((TextView) summaryBar.findViewById(R.id.text_download))
                    .setText(GameUtils.formatCount(resourceEntity.getStatDl() == null ? 0 : resourceEntity.getStatDl().getTotalCount(), "%1$s"));
            ((TextView) summaryBar.findViewById(R.id.text_score)).setText(String.valueOf(resourceEntity.getRatingScore()));

            // Up to four attribute labels are filled from the first four entries: a list of 2
            // shows attrs1 and attrs2, entries past the fourth are ignored, and unused labels keep
            // the layout's visibility.
            if (resourceEntity.attrs != null) {
                if (resourceEntity.attrs.size() >= 1) {
                    TextView attrs1 = (TextView) summaryBar.findViewById(R.id.attrs1);
                    attrs1.setText(resourceEntity.attrs.get(0).getAttributeName());
                    attrs1.setVisibility(View.VISIBLE);
                }

                if (resourceEntity.attrs.size() >= 2) {
                    TextView attrs2 = (TextView) summaryBar.findViewById(R.id.attrs2);
                    attrs2.setText(resourceEntity.attrs.get(1).getAttributeName());
                    attrs2.setVisibility(View.VISIBLE);
                }

                if (resourceEntity.attrs.size() >= 3) {
                    TextView attrs3 = (TextView) summaryBar.findViewById(R.id.attrs3);
                    attrs3.setText(resourceEntity.attrs.get(2).getAttributeName());
                    attrs3.setVisibility(View.VISIBLE);
                }

                if (resourceEntity.attrs.size() >= 4) {
                    TextView attrs4 = (TextView) summaryBar.findViewById(R.id.attrs4);
                    attrs4.setText(resourceEntity.attrs.get(3).getAttributeName());
                    attrs4.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * There are three outcomes. An openable resource launches the game. With no downloadInfo, a
     * new download starts at offset 0L and the Executable stores the DownloadInfo it receives as
     * params[0]. Otherwise the record's status picks resume or pause. Any exception is printed and
     * the click is dropped.
     */
    public void handleDownloadClick() {
        try {
            if (isAdded()) {
                if (resourceManager.canOpen(resourceEntity)) {
                    GameUtils.launchGame(getContext());
                } else {
                    if (downloadInfo == null) {

                        downloadManager.download(getActivity(), resourceEntity, miniWorld, 0L, downloadListener, new Executable() {
                            @Override
                            public void execute(Object... params) {
                                if (params != null) {
                                    ResourceDetailFragment.this.downloadInfo = (DownloadInfo) params[0];
                                }
                            }
                        });
                    } else {
                        if (downloadInfo != null) {
                            // Statuses 0, 4 and 6 resume, restoring the listener if the record has
                            // none; 1, 2 and 3 pause; other statuses are ignored. The views change
                            // only when the listener reports back.
                            switch (downloadInfo.getStatus()) {
                                case 0:
                                case 4:
                                case 6:
                                    if (downloadInfo.getDownloadListener() == null)
                                        downloadInfo.setDownloadListener(downloadListener);

                                    if (downloadManager != null) {
                                        downloadManager.resume(downloadInfo);
                                    }
                                    break;
                                case 1:
                                case 2:
                                case 3:
                                    downloadManager.pause(downloadInfo);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onClick(View v) {
        // The button and the progress bar share the download path; the score and follow buttons
        // have their own branches.
        if (v.equals(downloadButton) || v.equals(progressBar)) {
            handleDownloadClick();
        } else if (v.equals(scoreButton)) {
            // Scoring needs a login; guests are sent to the login screen instead.
            if (((MyApplication) getActivity().getApplication()).isLoggedIn()) {
                DialogHelper.showCommentDialog(getActivity(), new Executable() {
                    @Override
                    public void execute(Object... params) {
                        // The dialog's first param is doubled before sending, so a choice of 4
                        // submits 8; a non-numeric value makes Integer.valueOf throw
                        // NumberFormatException.
                        if (params != null)
                            submitScore(Integer.valueOf(params[0].toString()) * 2);
                    }
                });
            } else {
                CommonUtils.gotoLogin(getActivity(), null, "社区-关注列表");
            }
        } else if (v.equals(attentionButton)) {
            followAuthor();
        }

    }


    private void submitScore(int score) {
        // The request carries the application's cookie map, a device id and the logged-in user id;
        // the resource id goes as a string with the resource subject type constant.
        Map<String, String> headParams = ((MyApplication) getActivity().getApplicationContext()).getCookies();
        String guid = AppCommonUtil.getUniqueId(getActivity().getApplicationContext());

        long loginUserId = ((MyApplication) getActivity().getApplicationContext()).getLoginUserId();
        String resourceId = String.valueOf(resourceEntity.getId());
        int type = Constant.TYPE_SUBJECTTYPE_RES;
        ApiHolder.getFriendApi().rateComment(headParams, guid, loginUserId, resourceId, type, score, new ApiCallback2<CommentRateSubmitResult>() {
            @Override
            public void onApiSuccess(CommentRateSubmitResult response) {
                if (isAdded()) {
                    ToastUtil.showSingleToast(getActivity(), "打分成功");
                }
            }

            // isCanceled reports true once the fragment is detached, and both result callbacks
            // check isAdded before using getActivity().
            @Override
            public boolean isCanceled() {
                return !isAdded();
            }

            @Override
            public void onApiFailure(int i, String msg) {
                if (isAdded()) {
                    ToastUtil.showSingleToast(getActivity().getApplicationContext(), msg);
                }
            }
        });
    }

    /**
     * 刷新下载状态
     */
    public void refreshDownloadState() {
        // There are two modes. A live record (any status but 5) replaces the button row with the
        // progress area. Otherwise the button row shows, labelled by whether the resource can
        // already be opened.
        if (downloadInfo != null && downloadInfo.getStatus() != 5) {
            buttonLayout.setVisibility(View.GONE);
            int progress = 0;
            if (downloadInfo.getSize() > 0) {
                // The percentage is computed in long arithmetic before the cast: 512 of 2048 bytes
                // gives 51200 / 2048 = 25. A size of 0 or less leaves progress at 0 instead of
                // dividing by zero.
                progress = (int) (downloadInfo.getProgress() * 100 / downloadInfo.getSize());
            }
            progressBar.setProgress(progress);

            progressBar.setVisibility(View.VISIBLE);
            sizeText.setVisibility(View.VISIBLE);
            statusText.setVisibility(View.VISIBLE);
            // Statuses 0, 4 and 6 share the resume label, but 6 leaves the size text as it was;
            // unlisted statuses keep whatever texts were already shown.
            switch (downloadInfo.getStatus()) {
                default:
                    break;
                case 0:
                case 4:
                    sizeText.setText(DeviceToolUtils.formatSize(downloadInfo.getProgress()) + "/" + DeviceToolUtils.formatSize(downloadInfo.getSize()));
                    statusText.setText("继续");
                    break;
                case 2:
                    statusText.setText("下载");
                    sizeText.setText(DeviceToolUtils.formatSize(downloadInfo.getProgress()) + "/" + DeviceToolUtils.formatSize(downloadInfo.getSize()));
                    break;
                case 1:
                    sizeText.setText(DeviceToolUtils.formatSize(downloadInfo.getProgress()) + "/" + DeviceToolUtils.formatSize(downloadInfo.getSize()));
                    statusText.setText("等待中");
                    break;
                case 5:
                    progressBar.setVisibility(View.GONE);
                    sizeText.setVisibility(View.GONE);
                    statusText.setVisibility(View.GONE);
                    buttonLayout.setVisibility(View.VISIBLE);
                    scoreButton.setVisibility(View.VISIBLE);
                    downloadButton.setText("已下载");
                    break;
                case 6:
                    statusText.setText("继续");
                    break;
            }
        } else {
            progressBar.setVisibility(View.GONE);
            sizeText.setVisibility(View.GONE);
            statusText.setVisibility(View.GONE);
            // With no live record, an openable resource gets the open label and the score button.
            // Otherwise the download label shows, scoring is hidden, and the stored record is
            // removed and the field cleared so the next click starts a new download.
            if (resourceManager.canOpen(resourceEntity)) {
                buttonLayout.setVisibility(View.VISIBLE);
                downloadButton.setText("打开游戏");
                scoreButton.setVisibility(View.VISIBLE);
            } else {
                buttonLayout.setVisibility(View.VISIBLE);
                downloadButton.setText("下载");
                scoreButton.setVisibility(View.GONE);
                downloadManager.remove(downloadInfo);
                downloadInfo = null;
            }
        }
    }

    private void refreshAttentionState() {
        // The lookup runs when logged in, or when the follow button is currently not visible;
        // without a user summary nothing is requested.
        if ((MyApplication.getInstance().isLoggedIn()) || attentionButton.getVisibility() != View.VISIBLE) {

            if (resourceEntity.userSimple != null) {
                // Queries the author's relation by user id; failures are ignored and leave the
                // button as it is.
                ApiHolder.getUserApi().getRelatives(resourceEntity.userSimple.userId, new ApiCallback2<ApiResponse<UserRelativeResult>>() {
                    @Override
                    public void onApiFailure(int i, String msg) {
                    }

                    @Override
                    public boolean isCanceled() {
                        return !ResourceDetailFragment.this.isAdded();
                    }

                    @Override
                    public void onApiSuccess(ApiResponse<UserRelativeResult> response) {
                        if (isAdded()) {
                            if (response.isSuccess()) {
                                UserRelativeResult resultEntity = response.getResult();
                                if (resultEntity != null && resultEntity.userRelaWrap != null && resultEntity.userRelaWrap.userRela != null) {
                                    // attend of 1 hides the follow button and any other value
                                    // shows it; a response without the nested relation leaves the
                                    // button unchanged.
                                    if (resultEntity.userRelaWrap.userRela.attend == 1) {
                                        attentionButton.setVisibility(View.GONE);
                                    } else {
                                        attentionButton.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        }
                    }
                });
            }
        }

    }

    /**
     * The follow request is always sent with 1. On success the button is hidden, and only
     * refreshAttentionState can show it again.
     */
    private void followAuthor() {
        // Guests are sent to the login screen; on any response the toast shows the server's
        // message, whether or not the response reports success.
        if (MyApplication.getInstance().isLoggedIn()) {
            if (resourceEntity.userSimple != null) {
                ApiHolder.getUserApi().followUser(1, resourceEntity.userSimple.userId, new ApiCallback2<ApiResponse>() {

                    @Override
                    public void onApiSuccess(ApiResponse response) {
                        if (isAdded()) {
                            if (response.isSuccess()) {
                                attentionButton.setVisibility(View.GONE);
                            }
                            ToastUtil.showToast(getActivity().getApplicationContext(), response.getMsg());
                        }
                    }

                    @Override
                    public boolean isCanceled() {
                        return !isAdded();
                    }

                    @Override
                    public void onApiFailure(int i, String msg) {
                        if (isAdded()) {
                            ToastUtil.showToast(getActivity().getApplicationContext(), msg);
                        }
                    }
                });
            }
        } else {
            CommonUtils.gotoLogin(getContext(), null, "系统设置");
        }
    }

}
