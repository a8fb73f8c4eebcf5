/*
 * Groups the VIP networking types: the listener contract that each VIP request task in this
 * package reports to, the result classes those tasks parse responses into, and a static observer
 * registry for app-wide VIP events. Task results go to a per-call VipApiListener. notifyVipPaid
 * fans a VipPaidResult out to every registered VipApiObserver. The observer list is shared static
 * state guarded by the class lock, since addObserver, removeObserver and notifyObservers are all
 * static synchronized.
 */
package com.sylavio.netapi;

import com.sylavio.base.AppExecutors;
import com.sylavio.model.entity.loginentity.Medal;
import com.sylavio.model.entity.vip.ApiUserVipInfo;
import com.sylavio.model.entity.vip.ApiVipCardDetailsItem;
import com.sylavio.model.entity.vip.ApiVipCardListItem;
import com.sylavio.model.entity.vip.ApiVipInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class VipApi {

    /**
     * This marker type bounds the listener's type parameter and is the payload type handed to
     * observers.
     */
    public interface VipApiResult {}

    public enum VipApiWhich {
        eVipApiVipPaid,
        eVipApiVipStateChanged
    }

    /**
     * These are app-wide subscribers registered through addObserver; notifyObservers invokes
     * onVipApiSuccess on them.
     */
    public interface VipApiObserver {
        void onVipApiSuccess(VipApiWhich which, VipApiResult result);
        void onVipApiError(VipApiWhich which, int code, String message);
    }

    /**
     * Each VIP task in this package polls isCanceled before its request and before delivery, and
     * passes its cookie map as the single extra argument in objs. The tasks hold this interface
     * raw, so T is not checked against the result they deliver.
     */
    public interface VipApiListener<T extends VipApiResult> {
        boolean isCanceled();
        void onSuccess(T result, Object... objs);
        void onError(int code, String message, Object... objs);
    }

    public static class GetPackageListResult implements VipApiResult {
        public List<VipApi.PackageInfo> items;
    }

    public static class PackageInfo {
        public String packUserId;
        public String packName;
        public List<Medal> medals;
        public List<ApiVipCardListItem> tickets;
    }

    /**
     * This result is Serializable, unlike most results here, so it can be written with Java
     * serialization along with its item list.
     */
    public static class GetCardDetailsResult implements VipApiResult, Serializable {
        public List<ApiVipCardDetailsItem> items;
    }

    public static class GetCardListResult implements VipApiResult, Serializable {
        public List<ApiVipCardListItem> items;
    }

    public static class GetVipPrivilegeListSituationTwoResult implements VipApiResult{
        public List<ApiVipInfo> apiVipInfoList;
        public String  vipSimpleTitle;
    }

    public static class GetVipPrivilegeListSituationOneResult implements VipApiResult{
        public List<ApiUserVipInfo> apiUserVipInfoList;
        public List<ApiVipInfo> apiVipInfoList;
    }

    public static class GetVipExpiredRemindMsgResult implements VipApiResult{
        public String permRemainDateMsg;
    }

    public static class GetVipUserPrivilegeInfoResult implements VipApiResult{
        public List<ApiUserVipInfo> apiUserVipInfoList;
    }

    public static class GetVipProductsResult implements VipApiResult{
        public List<VipProduct> apiVipPropsInfoList;
    }

    /**
     * The product fields from PayApi.Product (id, name, hebi, descn, link and the formatted pair)
     * are inherited; the fields declared here add the VIP-specific data.
     */
    public static class VipProduct extends PayApi.Product {
        public int objectType;
        public String briefDesc;
        public int subObjectType;
        public String explain;
        public int discount;
        public String coverImage;
        public String title;

        @Override
        public String toString() {
            // Only inherited fields are printed, in the form Product { id:..., name:..., hebi:...,
            // descn:..., link:... }; the fields declared in this class are left out.
            StringBuilder builder = new StringBuilder();
            builder.append("Product");
            builder.append(" {");
            builder.append(" ");
            builder.append("id:");
            builder.append(id);
            builder.append(", ");
            builder.append("name:");
            builder.append(name);
            builder.append(", ");
            builder.append("hebi:");
            builder.append(hebi);
            builder.append(", ");
            builder.append("descn:");
            builder.append(descn);
            builder.append(", ");
            builder.append("link:");
            builder.append(link);
            builder.append(" }");
            return builder.toString();
        }

        /**
         * Splits a brief description of the form "#tag#text" into tag and text.
         */
        @Override
        public VipProduct format() {

            // The method runs once, because a set formattedDescn makes later calls return
            // unchanged, and it does nothing when briefDesc is null. For example, "#Hot#Save more"
            // gives idx 3 within "Hot#Save more", so formattedTag becomes "Hot" and formattedDescn
            // becomes "Save more". With no second #, as in "#Hot", formattedDescn keeps the whole
            // string and formattedTag is left untouched.
            if (briefDesc != null && formattedDescn == null) {
                formattedDescn = briefDesc;
                if (briefDesc.startsWith("#")) {
                    int idx = briefDesc.substring(1).indexOf("#");
                    if (idx >= 0) {
                        formattedTag = briefDesc.substring(0, idx + 1).replace("#", "");
                        formattedDescn = briefDesc.substring(idx + 2);
                    }
                }
            }
            return this;
        }
    }

    public static class MarkPackagesResult implements VipApiResult {
    }

    private static ExecutorService executor = AppExecutors.getInstance().getExecutor();

    /**
     * Observers are notified in registration order; the list is read and written only inside
     * static synchronized methods.
     */
    private static List<VipApiObserver> observers = new ArrayList<>();

    public static synchronized void addObserver(VipApiObserver observer) {
        // Null and duplicate registrations, compared with equals, are ignored, so each observer is
        // called at most once per event.
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public static synchronized void removeObserver(VipApiObserver observer) {
        if (observer != null) {
            // Only the first equal entry is removed, and removing an observer that is not
            // registered does nothing.
            observers.remove(observer);
        }
    }

    /**
     * Callbacks run synchronously on the caller's thread while the class lock is held. Iteration
     * runs over a snapshot, so an observer may add or remove observers inside its callback.
     */
    private static synchronized void notifyObservers(VipApiWhich which, VipApiResult result) {
        for (VipApiObserver observer : new ArrayList<>(observers)) {
            // An exception thrown by an observer propagates to the notifying caller and skips the
            // observers after it.
            observer.onVipApiSuccess(which, result);
        }
    }

    public static class VipPaidResult implements VipApiResult {
        public long objectId;
        public int objectType;
    }

    /**
     * This method builds the payload and broadcasts it as eVipApiVipPaid; for example,
     * notifyVipPaid(42, 1) gives each observer a VipPaidResult with objectId 42 and objectType 1.
     */
    public static void notifyVipPaid(long objectId, int objectType) {

        VipPaidResult result = new VipPaidResult();
        result.objectId = objectId;
        result.objectType = objectType;
        notifyObservers(VipApiWhich.eVipApiVipPaid, result);
    }
}
