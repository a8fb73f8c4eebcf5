/*
 * Draws one resource row and drives its download button. doUpdate fills in the cover, title,
 * rating and dates from the bound ResourceProjectGroupItem. It then asks ResourceManager whether
 * the resource opens and asks ResourceDownloader for any existing download. setDownloadState
 * styles the button, getDownloadingState picks its text, and download listeners call
 * refreshDownloadState to update progress and finish a download. The downloadInfo field is shared
 * by the click handler, the download callbacks and refreshDownloadState.
 */
package com.dallevex.sylavio.activity.list.recyclerView;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.woblog.android.downloader.domain.DownloadInfo;

import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.resource.ResourceManager;
import com.dallevex.sylavio.download.ResourceDownloader;
import com.dallevex.sylavio.download.TaggedDownloadListener;
import com.dallevex.sylavio.activity.resource.ResourceReflashListener;
import com.sylavio.app.util.GameUtils;
import com.sylavio.app.util.ImageLoader;
import com.sylavio.model.entity.ResourceDetailEntity;
import com.sylavio.util.StringUtil;
import com.sylavio.model.entity.resourceProject.ResourceProjectGroupItem;
import com.sylavio.model.persistence.BaseResources;
import com.sylavio.util.BitmapUtil;
import com.sylavio.util.DateUtil;
import com.sylavio.util.Executable;
import com.sylavio.util.DensityUtil;
import com.sylavio.util.ToastUtil;

import java.lang.ref.SoftReference;
import java.util.List;

public class ResourceProjectDetailRecyclerItemView extends RecyclerItemView {
	ImageView ivIcon;
	ImageView ivUpdate;
	TextView tvRatingScore;
	TextView title, tvDesc, tvInctroduce, tvDate;
	TextView tvDownload;
	RelativeLayout download;
	ResourceDownloader downloadManager;
	Drawable drawable;
	ProgressBar download_progressbar;
	DownloadInfo downloadInfo;
	ResourceManager resourceManager;
	/**
	 * Starts as 8 dp and is replaced by pixels on the first doUpdate, so the conversion must run
	 * only once.
	 */
	int padding = 8;

	public ResourceProjectDetailRecyclerItemView(View itemView) {
		super(itemView);
		ivIcon = (ImageView) itemView.findViewById(R.id.iv_icon);
		ivUpdate = (ImageView) itemView.findViewById(R.id.iv_update);
		tvRatingScore = (TextView) itemView.findViewById(R.id.tv_ratingScore);
		title = (TextView) itemView.findViewById(R.id.title);
		tvDesc = (TextView) itemView.findViewById(R.id.tv_desc);
		tvDownload = (TextView) itemView.findViewById(R.id.tv_download);
		tvInctroduce = (TextView) itemView.findViewById(R.id.tv_inctroduce);
		tvDate = (TextView) itemView.findViewById(R.id.tv_date);
		download = (RelativeLayout) itemView.findViewById(R.id.download);
		download_progressbar = (ProgressBar) itemView.findViewById(R.id.download_progressbar);
	}

	@Override
	public void doUpdate() {
		try {
			// The managers are fetched on the first update, not in the constructor, because
			// fromViewType sets activity only after construction. The same guard keeps padding
			// from being converted twice.
			if (downloadManager == null) {
				downloadManager = ResourceDownloader.getInstance(activity);
				resourceManager = ResourceManager.getInstance(activity);
				padding = DensityUtil.dpToPx(MyApplication.getInstance(), padding);
			}
			if (mBoundData == null)
				return;
			if (!(mBoundData instanceof ResourceProjectGroupItem))
				return;
			final ResourceProjectGroupItem item = (ResourceProjectGroupItem) mBoundData;

			if (item == null)
				return;
			if (item.apiMcRes == null)
				return;
			final ResourceDetailEntity resources = item.apiMcRes;
			ImageLoader.loadImage(activity, resources.getCoverImage(), ivIcon, true, new ImageLoader.RoundedCornersTransformation(15.0F));
			// The update badge shows only for a positive updated value.
			ivUpdate.setVisibility(item.updated > 0 ? View.VISIBLE : View.GONE);
			tvRatingScore.setText(String.valueOf(resources.getRatingScore()));
			if (StringUtil.isEmpty(item.recommendReason)) {
				tvInctroduce.setVisibility(View.GONE);
			} else {
				tvInctroduce.setVisibility(View.VISIBLE);
				tvInctroduce.setText(item.recommendReason);
			}
			title.setText(resources.getTitle());
			// When memo is null, tvDesc is cleared so a reused holder shows no stale text.
			if (null != resources.miniWorld.memo) {
				tvDesc.setText(resources.miniWorld.memo);
			} else {
				tvDesc.setText("");
			}
			tvDate.setText(DateUtil.monthDay.format(item.createTime));
			boolean canOpen = resourceManager.canOpen(resources);
			downloadInfo = downloadManager.getDownloadInfo(resources
					.getId());
			// The first pass, with isInit true, also sets the button text from the download's
			// status.
			setDownloadState(canOpen, downloadInfo, true);

			// When a download exists and the resource cannot open yet, the row is restyled and a
			// listener is attached. The listener reaches this holder through a SoftReference, so
			// the download does not keep the view strongly reachable, and it skips the update once
			// the holder is cleared.
			if (!canOpen && downloadInfo != null) {
				setDownloadState(false, downloadInfo, false);
				downloadInfo.setDownloadListener(new TaggedDownloadListener(
						new SoftReference<Object>(this)) {

					@Override
					public void onRefresh() {
						if (this.getUserTag()!=null&&this.getUserTag().get() != null) {
							((ResourceProjectDetailRecyclerItemView) this.getUserTag()
									.get()).refreshDownloadState(resources);
						}
					}
				});
			}

			// The handler checks canOpen again at tap time, so a download that finished since
			// binding launches instead of downloading.
			download.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (resourceManager.canOpen(resources)) {
						GameUtils.launchGame(activity);
					} else {
						// With no download known, a new one starts. The Executable receives the
						// created DownloadInfo as args[0] and stores it, so the next tap takes the
						// status branch.
						if (downloadInfo == null) {
							downloadManager.download(activity, resources,
									resources.miniWorld,
									item.resourcesGroupId,
									new TaggedDownloadListener(
											new SoftReference<Object>(
													ResourceProjectDetailRecyclerItemView.this)) {

										@Override
										public void onRefresh() {
											if (this.getUserTag()!=null&&this.getUserTag().get() != null) {
												((ResourceProjectDetailRecyclerItemView) this
														.getUserTag().get())
														.refreshDownloadState(resources);
											}
										}
									}, new Executable() {
										@Override
										public void execute(Object... args) {
											if (args != null) {
												downloadInfo = (DownloadInfo) args[0];
											}
											// The view change is posted to the UI thread rather
											// than made directly inside the callback.
											activity.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													setDownloadState(false,
															downloadInfo, false);
												}
											});
										}
									});

						} else {
							if (downloadInfo != null) {
								// Statuses 0, 4 and 6 resume, 1 to 3 pause, and 5 removes the
								// download; any other status does nothing.
								switch (downloadInfo.getStatus()) {
									case 0:
									case 4:
									case 6:
										downloadManager.resume(downloadInfo);
										break;

									case 1:
									case 2:
									case 3:
										downloadManager.pause(downloadInfo);
										break;

									case 5:
										downloadManager.remove(downloadInfo);
										break;
								}
							}
						}
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void doClick() {
		super.doClick();
	}

	/**
	 * Progress is a whole percent. For example, 300 of 1200 gives 300 * 100 / 1200 = 25. A size of
	 * zero or less leaves it at 0 and avoids dividing by zero.
	 */
	public void refreshDownloadState(BaseResources bResources) {
		try {
            int progress = 0;
			if (downloadInfo == null) {
				setDownloadState(false, null, false);
			} else {
                if (downloadInfo.getSize() > 0) {
                    progress = (int) (downloadInfo.getProgress() * 100 / downloadInfo
                            .getSize());
                }
                download_progressbar.setProgress(progress);
                switch (downloadInfo.getStatus()) {
                    // The download is removed and its uri handed to ResourceManager. The open
                    // state is shown on the UI thread only if the activity is still running when
                    // the refresh callback comes back.
                    case 5:
                        downloadManager.remove(downloadInfo);
                        resourceManager.handleDownloadSuccess(downloadInfo.getUri(), bResources, new ResourceReflashListener() {
                            @Override
                            public void onReflash(List<BaseResources> res) {
                                if (activity == null || activity.isFinishing())
                                    return;
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        setDownloadState(true, null, false);
                                    }
                                });
                            }
                        });

                        break;
                    case 1:
                        tvDownload.setText("0%");
                        break;
                    case 2:
                        tvDownload.setText(progress + "%");
                        break;
                    case 6:
                        ToastUtil.showToast(activity.getApplication(), "下载失败，请重试");
                        downloadManager.remove(downloadInfo);
                        // Clearing the field sends the next tap down the new-download branch of
                        // the click handler.
                        downloadInfo = null;
                        setDownloadState(false, null, false);
                        break;
                    case 0:
                    case 4:
                        tvDownload.setText("继续");
                        break;
                }
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * canOpen true means the resource can already be opened. The downloadInfo parameter hides the field
	 * of the same name, and this method never changes the field. With isInit false, the button
	 * text is left as it is.
	 */
	public void setDownloadState(boolean canOpen, DownloadInfo downloadInfo,
			boolean isInit) {
		// The open state shows a full bar and removes the given download from the downloader when
		// one is passed.
		if (canOpen) {
			download_progressbar.setProgress(100);
			tvDownload.setText("打开");
			tvDownload.setGravity(Gravity.CENTER);
			tvDownload.setTextColor(Color.WHITE);
			tvDownload.setPadding(0, 0, 0, 0);
			tvDownload.setCompoundDrawables(null, null, null, null);
			if (downloadInfo != null)
				downloadManager.remove(downloadInfo);
		} else {
			// No download, or status 5, shows the download button with its icon and padding; any
			// other status gets the centered progress style.
			if ((downloadInfo == null)
					|| (downloadInfo.getStatus() == 5)) {
				download_progressbar.setProgress(0);
				tvDownload.setCompoundDrawables(getDownloadIcon(), null, null,
						null);
				tvDownload.setCompoundDrawablePadding(5);
				tvDownload.setPadding(padding, 0, 0, 0);
				tvDownload
						.setText("下载");
				tvDownload.setTextColor(activity.getResources().getColor(
						R.color.app_color_grey));
			} else {
				tvDownload.setCompoundDrawables(null, null, null, null);
				tvDownload.setTextColor(Color.parseColor("#703807"));
				tvDownload.setPadding(0, 0, 0, 0);
				tvDownload.setGravity(Gravity.CENTER);
				if (isInit)
					tvDownload.setText(getDownloadingState(downloadInfo));
			}
		}

	}

	/**
	 * Besides returning text, this sets the progress bar, and for status 5 the text colour as
	 * well. Statuses not in the switch, such as 0 and 1, return an empty string; status 2 at half
	 * way returns "50%".
	 */
	public String getDownloadingState(DownloadInfo info) {
		String state = "";
        int progress = 0;
        if (info.getSize() > 0) {
            progress = (int) (info.getProgress() * 100 / info.getSize());
        }
        download_progressbar.setProgress(progress);
        switch (info.getStatus()) {
            case 2:
                state = progress + "%";
                break;
            case 5:
                state = "打开";
                tvDownload.setTextColor(Color.WHITE);
                break;
            case 6:
            case 3:
                state = "重试";
                break;
            case 4:
                state = "继续";
                break;
        }
		return state;
	}

	@SuppressWarnings("deprecation")
	public Drawable getDownloadIcon() {
		// The icon is cached and reloaded only when missing or when its bitmap has been recycled.
		// Bounds are set because setCompoundDrawables draws nothing without them.
		if (drawable == null || BitmapUtil.drawableToBitmap(drawable).isRecycled()) {
			drawable = activity.getResources().getDrawable(
					R.drawable.ic_resource_download);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(),
					drawable.getMinimumHeight());
		}
		return drawable;
	}

}
