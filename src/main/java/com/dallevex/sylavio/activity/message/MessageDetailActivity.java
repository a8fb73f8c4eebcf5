package com.dallevex.sylavio.activity.message;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.base.BaseActionBarActivity;
import com.sylavio.model.persistence.MessageOfficialList;
import com.sylavio.util.DateUtil;

public class MessageDetailActivity extends BaseActionBarActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_message);

        setActionBarTitle("我的消息");
        loadMessage();
    }

    private void loadMessage() {
        Intent intent = this.getIntent();
        if (intent != null) {
            MessageOfficialList message = (MessageOfficialList)intent.getSerializableExtra("msg");
            if (message == null) {
                return;
            }

            if (message.title != null) {
                ((TextView) this.findViewById(R.id.title)).setText(message.title);
            }
            if (message.content != null) {
                ((TextView) this.findViewById(R.id.content)).setText(message.content);
            }
            ((TextView) this.findViewById(R.id.time)).setText(DateUtil.formatMonthDay(message.sendDate));
        }
    }

}
