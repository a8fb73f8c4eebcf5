/*
 * Keeps the video play history. Each saved VideoSimpleInfo becomes a VideoPlayRecord in
 * VideoPlayRecordDao, and its id is mirrored in a HashSet so isRecorded can answer from memory.
 * The single instance is created on first use and loads every stored id once in its constructor.
 * saveRecord and clearRecords update the store and the set together so the two stay in step.
 */
package com.dallevex.sylavio.activity.video;

import com.dallevex.sylavio.MyApplication;
import com.sylavio.model.entity.video.VideoSimpleInfo;
import com.sylavio.model.persistence.VideoPlayRecord;
import com.sylavio.persistence.VideoPlayRecordDao;

import java.util.Date;
import java.util.HashSet;
import java.util.List;

public class PlayHistoryManager {

    private static PlayHistoryManager instance;

    public static PlayHistoryManager getInstance() {
        if (instance == null) {
            instance = new PlayHistoryManager();
        }
        return instance;
    }

    private VideoPlayRecordDao recordStore;

    private HashSet<Long> recordedIds;

    private PlayHistoryManager() {
        recordStore = new VideoPlayRecordDao(MyApplication.getInstance());
        recordedIds = new HashSet<Long>();
        // A null result from findAll leaves the set empty.
        List<VideoPlayRecord> records = recordStore.findAll();
        if (records != null) {
            for (VideoPlayRecord record : records) {
                recordedIds.add(record.id);
            }
        }
    }

    /**
     * A null info is ignored, and info.statPv must be non-null. viewTime is the current epoch time
     * in milliseconds. Saving an id that is already recorded leaves the set unchanged.
     */
    public void saveRecord(VideoSimpleInfo info) {
        if (info != null) {
            VideoPlayRecord record = new VideoPlayRecord();
            record.coverImage = info.coverImage;
            record.id = info.id;
            record.publishTime = info.publishTime;
            record.title = info.title;
            record.introduction = info.introduction;
            record.totalCount = info.statPv.totalCount;
            record.createTime = info.createTime;
            record.updateTime = info.updateTime;
            record.viewTime = new Date().getTime();
            if (recordStore != null) {
                recordStore.save(record);
            }
            if (recordedIds != null) {
                recordedIds.add(record.id);
            }
        }
    }

    public void clearRecords() {
        if (recordStore != null) {
            recordStore.clear();
        }
        if (recordedIds != null) {
            recordedIds.clear();
        }
    }

    /**
     * Reads only the in-memory set and never queries the store.
     */
    public boolean isRecorded(long id) {
        return recordedIds == null ? false : recordedIds.contains(id);
    }
}
