/*
 * Plain data types for charge-ranking responses: three result wrappers share the
 * ChargeRankingApiResult marker and hold a list of periods, a list of ranking entries, or a single
 * user position. Every type here is Serializable, so the wrappers and their items can be passed
 * whole.
 */
package com.sylavio.netapi;

import com.sylavio.base.AppExecutors;
import com.sylavio.model.entity.loginentity.UserInfo;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class ChargeRankingApi {
    private static ExecutorService executor = AppExecutors.getInstance().getExecutor();



    /**
     * Marker interface with no methods; it only groups the three result wrappers under one type.
     */
    public interface ChargeRankingApiResult extends Serializable {}

    public static class PeriodsListResult implements ChargeRankingApiResult {
        public List<PeriodsItem> items;
    }

    public static class RankingListResult implements ChargeRankingApiResult {
        public List<RankingItem> items;
    }

    public static class UserPosResult implements ChargeRankingApiResult {
        public UserPosItem item;
    }


    public static class PeriodsItem implements Serializable {
        public int id;
        public String periodsName;
        public int isDelete;
        public String startDate;
        public String endDate;
        public long createTime;
        public long lastUpdateTime;
    }

    /**
     * Pairs a user's Ranking with that user's UserInfo; UserPosItem carries only the Ranking.
     */
    public static class RankingItem implements Serializable {
        public Ranking rank;
        public UserInfo userMini;
    }

    public static class UserPosItem implements Serializable {
        public Ranking rank;
    }

    public static class Ranking implements Serializable {
        public int hebi;
        public int curRank;
        public String curRankFormat;
        public int prevRank;
        public int rankChange;
        public String descn;
    }



}
