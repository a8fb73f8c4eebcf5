/*
 * Lists the videos stored in the local play-record table, opens a video's detail page when its row
 * is tapped, and offers a toolbar button that clears the history. loadRecords copies each stored
 * record into a VideoSimpleInfo and hands the list to the adapter, keeping the same list in the
 * records field so tap positions map to video ids.
 */
package com.dallevex.sylavio.activity.video;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.base.BaseActionBarActivity;
import com.sylavio.model.entity.video.VideoPvInfo;
import com.sylavio.model.entity.video.VideoSimpleInfo;
import com.sylavio.model.persistence.VideoPlayRecord;
import com.sylavio.persistence.VideoPlayRecordDao;
import com.sylavio.util.DensityUtil;

import java.util.ArrayList;
import java.util.List;

public class VideoPlayRecordsActivity extends BaseActionBarActivity {

    ListView recordsList;
    VideoListAdapter adapter;
    /**
     * Holds the same list the adapter shows, so position n in the ListView is records.get(n).
     */
    ArrayList<VideoSimpleInfo> records;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_history);

        addCustomRightButton(R.drawable.ic_remove_all, DensityUtil.dpToPx(this, 5), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing goes through PlayHistoryManager, after which both the held list and the
                // adapter's list are emptied.
                PlayHistoryManager.getInstance().clearRecords();
                records = null;
                adapter.setVideoList(null);
            }
        });

        recordsList = (ListView) findViewById(R.id.list_video_records);
        adapter = new VideoListAdapter();
        adapter.setShowWatched(false);
        recordsList.setAdapter(adapter);
        recordsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position indexes the held list to find the id of the video to open.
                VideoDetailActivity.start(VideoPlayRecordsActivity.this, records.get(position).id);
            }
        });

        loadRecords();
    }

    void loadRecords() {
        VideoPlayRecordDao dao = new VideoPlayRecordDao(this);
        // A null result from the DAO gives an empty list instead of skipping the adapter update.
        List<VideoPlayRecord> records = dao.findAll();
        ArrayList<VideoSimpleInfo> infos = new ArrayList<VideoSimpleInfo>();
        if (records != null) {
            for (VideoPlayRecord record : records) {
                VideoSimpleInfo info = new VideoSimpleInfo();
                info.id = record.id;
                info.title = record.title;
                info.coverImage = record.coverImage;
                // The time the record was viewed is placed in publishTime, so the list shows when
                // the video was watched rather than when it was published.
                info.publishTime = record.viewTime;
                info.introduction = record.introduction;
                info.statPv = new VideoPvInfo();
                info.statPv.totalCount = record.totalCount;
                infos.add(info);
            }
        }

        this.records = infos;

        adapter.setVideoList(infos);
    }
}
