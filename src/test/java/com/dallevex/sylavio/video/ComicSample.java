package com.dallevex.sylavio.video;

/**
 * A comic as an article page's script hands it to the reader: two chapters, the reader last in
 * the first image of the second.
 */
final class ComicSample {
    private ComicSample() {
    }

    static final String JSON = "{\"objectId\":7702,\"curSerialNum\":2,\"curImageIndex\":1,"
            + "\"share\":{\"shareUrl\":\"http://share.example/box/article/share/7702.html\",\"coverImage\":\"http://img-cdn.example/comic/7702/cover.jpg\",\"introduction\":\"Steve and the lost village\"},"
            + "\"tuji\":{\"serialNum\":2,\"total\":2,\"title\":\"The village\"},"
            + "\"images\":[{\"imageUrl\":\"/comic/7702/2-1.jpg\"},{\"imageUrl\":\"/comic/7702/2-2.jpg\"}],"
            + "\"all\":["
            + "{\"tuji\":{\"serialNum\":1,\"total\":3,\"title\":\"The cave\"},\"images\":[{\"imageUrl\":\"/comic/7702/1-1.jpg\"},{\"imageUrl\":\"/comic/7702/1-2.jpg\"},{\"imageUrl\":\"/comic/7702/1-3.jpg\"}]},"
            + "{\"tuji\":{\"serialNum\":2,\"total\":2,\"title\":\"The village\"},\"images\":[{\"imageUrl\":\"/comic/7702/2-1.jpg\"},{\"imageUrl\":\"/comic/7702/2-2.jpg\"}]}"
            + "]}";
}
