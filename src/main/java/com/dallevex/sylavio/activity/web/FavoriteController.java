/*
 * Wraps three favorite requests to the game API: remove, check and add. Each method reads the
 * cookies, token and login user id from the application instance, then passes an ApiCallback2
 * whose cancellation check defers to the caller's listener. Failures show the server message as a
 * toast, while the check call reports its outcome through onFavorited.
 */
package com.dallevex.sylavio.activity.web;

import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.util.ToastUtil;

import java.util.Map;

import org.json.JSONObject;

public class FavoriteController {

    /**
     * Package-private base of the three listener types; its answer is forwarded as each API
     * callback's isCanceled, so the request layer can ask the caller whether to cancel.
     */
    interface CancelListener {
        /**
         * 是否取消调用
         * @return
         */
        boolean isCanceled();
    };

    public interface FavoriteCheckListener extends CancelListener {
        /**
         * 是否已收藏
         * @param favorite
         */
        void onFavorited(boolean favorite);
    };

    public interface FavoriteListener extends CancelListener {
        /**
         * 收藏成功
         */
        void onSuccess();
    }

    public interface FavoriteCancelListener extends CancelListener {
        /**
         * 取消收藏成功
         */
        void onSuccess();
    }

    /**
     * 取消收藏
     * @param objectId
     * @param resourceType
     */
    public void postFavCancel(String objectId, String resourceType, final FavoriteCancelListener listener) {
        Map<String, String> screen_map = MyApplication.getInstance().getCookies();
        String tk = MyApplication.getInstance().getToken();
        long userId = MyApplication.getInstance().getLoginUserId();
        // objectId and resourceType are forwarded unchanged along with the session values read
        // above.
        ApiHolder.getGameApi().removeFavorite(screen_map, tk, userId, objectId, resourceType,
                new ApiCallback2<JSONObject>() {
            @Override
            public boolean isCanceled() {
                // A null listener never cancels.
                return listener != null ? listener.isCanceled() : false;
            }

            @Override public void onApiFailure(int code, String msg) {
                if (MyApplication.getInstance() != null) {
                    ToastUtil.showToast(MyApplication.getInstance(),msg);//服务器错误
                }
            }

            @Override public void onApiSuccess(JSONObject result) {
                // The toast and the listener are both skipped when the application instance is
                // null, so onSuccess is not called in that case.
                if (MyApplication.getInstance() != null) {
                    ToastUtil.showToast(MyApplication.getInstance(), MyApplication.getInstance().getResources().getString(R.string.favorite_cancel_success_toast));
                    if (listener != null) listener.onSuccess();
                }
            }
        });
    }

    /**
     * 检测资源是否被收藏
     * @param objectId
     * @param resourceType
     */
    public void postFavCheck(String objectId, String resourceType, final FavoriteCheckListener listener) {
        Map<String, String> screen_map = MyApplication.getInstance().getCookies();
        String tk = MyApplication.getInstance().getToken();
        long userId = MyApplication.getInstance().getLoginUserId();
        ApiHolder.getGameApi().checkFavorite(screen_map, tk, userId, objectId, resourceType,
                new ApiCallback2<JSONObject>() {
            @Override
            public boolean isCanceled() {
                return listener != null ? listener.isCanceled() : false;
            }

            @Override public void onApiFailure(int code, String msg) {
                // Code 201 arrives on the failure path but means the resource is already
                // favorited, so it becomes true with no toast; any other code shows the server
                // message and the listener hears nothing.
                if (code == 201) {
                    if (listener != null) listener.onFavorited(true);
                } else {
                    if (MyApplication.getInstance() != null) {
                        ToastUtil.showToast(MyApplication.getInstance(), msg);//服务器错误
                    }
                }
            }

            @Override public void onApiSuccess(JSONObject result) {
                // A successful check means the resource is not favorited yet, so the listener gets
                // false.
                if (listener != null) listener.onFavorited(false);
            }
        });
    }

    /**
     * 收藏
     * @param objectId
     * @param resourceType
     * @param dataJson
     */
    public void postFavSubmit(String objectId, String resourceType, String dataJson, final FavoriteListener listener) {
        Map<String, String> screen_map = MyApplication.getInstance().getCookies();
        String tk = MyApplication.getInstance().getToken();
        long userId = MyApplication.getInstance().getLoginUserId();
        // Only this request carries dataJson, passed through as given.
        ApiHolder.getGameApi().addFavorite(screen_map, tk, userId, objectId, resourceType, dataJson,
                new ApiCallback2<JSONObject>() {
            @Override
            public boolean isCanceled() {
                return listener != null ? listener.isCanceled() : false;
            }

            @Override public void onApiFailure(int code, String msg) {
                if (MyApplication.getInstance() != null) {
                    ToastUtil.showToast(MyApplication.getInstance(), msg);//服务器错误
                }
            }

            @Override public void onApiSuccess(JSONObject result) {
                // As with removal, the success toast and the listener callback both require the
                // application instance.
                if (MyApplication.getInstance() != null) {
                    ToastUtil.showToast(MyApplication.getInstance(), MyApplication.getInstance().getResources().getString(R.string.favorite_success_toast));
                    if (listener != null) listener.onSuccess();
                }
            }
        });
    }
}
