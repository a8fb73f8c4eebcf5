package com.dallevex.sylavio.activity.message;

/**
 * A Umeng push message as Gson reads it: body.custom is itself a JSON string holding a
 * {@link Custom}.
 */
public class ResultPush {
    public Body body;

    public static class Body {
        public String custom;
        public String text;
    }

    public static class Custom {
        public int type;
        public int subType;
        public String title;
        public long receiveUserId;
        public long sendUserId;
        public String sendUserNickName;
        public int mcMsgId;
    }
}
