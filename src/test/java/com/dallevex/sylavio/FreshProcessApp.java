/*
 * Runs entirely in the constructor, which follows the base class's constructor and comes before
 * the platform calls the application's onCreate. It nulls cached instances, empties static maps
 * and caches, and sets static flags back to their starting values. Private fields are reached by
 * name through Robolectric's ReflectionHelpers, and public fields are assigned directly.
 */
package com.dallevex.sylavio;

import android.os.Looper;

import com.dallevex.sylavio.activity.StarActivity;
import com.dallevex.sylavio.activity.baiduvideo.VideoReadyHandler;
import com.dallevex.sylavio.activity.caricature.CaricatureProgressManager;
import com.dallevex.sylavio.activity.headlines.HeadlineHandler;
import com.dallevex.sylavio.activity.message.MessageBroadCastReceiver;
import com.dallevex.sylavio.activity.message.PrivateChatMainActivity;
import com.dallevex.sylavio.activity.mycomment.MyCommentActivity;
import com.dallevex.sylavio.activity.resource.ResourceManager;
import com.dallevex.sylavio.activity.video.PlayHistoryManager;
import com.dallevex.sylavio.download.ResourceDownloader;
import com.j256.ormlite.dao.DaoManager;
import com.dallevex.sylavio.oss.OssManager;
import com.dallevex.sylavio.oss.OssUploader;
import com.squareup.picasso.Picasso;
import com.sylavio.app.util.GameUtils;
import com.sylavio.core.channel.AppPrefs;
import com.sylavio.persistence.DatabaseHelper;
import com.sylavio.util.ToastUtil;
import com.umeng.message.PushAgent;
import com.umeng.socialize.controller.UMServiceFactory;
import com.yy.android.udbopensdk.OpenUdbSdk;

import java.util.Map;

import cn.woblog.android.downloader.DownloadService;
import minitool.MiniTool;

import org.robolectric.util.ReflectionHelpers;

/**
 * The application as a new process starts it. Robolectric runs every test in one process, where
 * the singletons of the previous test's application would outlive it; they are set back to a new
 * process's values before this test's application starts (named in robolectric.properties).
 */
public class FreshProcessApp extends MyApplication {
    public FreshProcessApp() {
        // The Picasso and YY resets are skipped when no main looper exists yet. The two maps are
        // cleared in place, so the map objects themselves stay the same.
        if (Looper.getMainLooper() != null) {
            // Nulling Picasso's static singleton means the next Picasso.with call builds a new
            // instance for this test's application.
            ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
            // the YY sign-in's saved accounts and tickets (its main-thread handler needs the looper)
            ((Map<?, ?>) ReflectionHelpers.getField(OpenUdbSdk.INSTANCE, "accounts")).clear();
            ((Map<?, ?>) ReflectionHelpers.getField(OpenUdbSdk.INSTANCE, "tickets")).clear();
        }
        ReflectionHelpers.setStaticField(PushAgent.class, "instance", null);
        ReflectionHelpers.setStaticField(OssUploader.class, "instance", null);
        ReflectionHelpers.setStaticField(OssManager.class, "instance", null);
        // The helper and ORMLite's DAO cache go together: DaoManager caches DAOs per connection
        // source, so the old test's DAOs would otherwise keep pointing at the old database helper.
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
        DaoManager.clearCache();
        ReflectionHelpers.setStaticField(PlayHistoryManager.class, "instance", null);
        ReflectionHelpers.setStaticField(CaricatureProgressManager.class, "instance", null);
        // Toasts are held in static fields, so a toast kept from a previous test would belong to
        // that test's context.
        ReflectionHelpers.setStaticField(ToastUtil.class, "toast", null);
        ReflectionHelpers.setStaticField(ToastUtil.class, "shortToast", null);
        ReflectionHelpers.setStaticField(MyCommentActivity.class, "toast", null);
        // This flag starts as true, not null, so it is set back to true.
        ReflectionHelpers.setStaticField(PrivateChatMainActivity.class, "canSend", true);
        MessageBroadCastReceiver.notificationManager = null;
        MessageBroadCastReceiver.isForeground = false;
        // All four game paths and versions go back to null, as in a process that has not looked at
        // the game yet.
        GameUtils.dataPath = null;
        GameUtils.gameDataDir = null;
        GameUtils.gamePackage = null;
        GameUtils.gameVersion = null;
        ResourceManager.instance = null;
        ResourceDownloader.instance = null;
        // Unlike the other singletons, this one is replaced with a new instance rather than
        // nulled.
        HeadlineHandler.instance = new HeadlineHandler();
        ReflectionHelpers.setStaticField(DownloadService.class, "downloadManager", null);
        StarActivity.canShowSplash = true;
        AppPrefs.initialized = false;
        VideoReadyHandler.libsLoaded = false;
        ((Map<?, ?>) ReflectionHelpers.getStaticField(UMServiceFactory.class, "services")).clear();
        // The MiniTool base path is cleared so the next run computes it again.
        ReflectionHelpers.setStaticField(MiniTool.class, "basePath", null);
    }
}
