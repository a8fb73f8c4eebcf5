/*
 * Keeps a process-wide record of which posts have been read, keyed as post id, "-", then title.
 * The keys are cached as one ";"-separated string, which is loaded from ReadResourcesDao for the
 * post read type the first time it is needed. markRead builds the key and passes it to recordRead,
 * which saves a new ReadResources row and appends the key to the cache only when the key is not
 * already present. isRead checks a post's key against the cached string.
 */
package com.dallevex.sylavio.activity.community;

import com.dallevex.sylavio.MyApplication;
import com.sylavio.model.entity.community.Post;
import com.sylavio.model.persistence.ReadResources;
import com.sylavio.persistence.ReadResourcesDao;
import com.sylavio.util.StringUtil;

public class PostReadHistory {

    private static PostReadHistory instance = new PostReadHistory();

    public static PostReadHistory getInstance() {
        return instance;
    }

    private String readIds;

    private ReadResourcesDao readResourceStore;

    public String getReadIds() {
        // An empty cache is reloaded from the store on every call, so a history with no reads
        // queries the DAO each time.
        if (StringUtil.isEmpty(readIds)) {
            if (readResourceStore == null) {
                readResourceStore = new ReadResourcesDao(MyApplication.getContext());
            }
            readIds = readResourceStore.joinNamesByType(ReadResources.ResourceReadType.post.getCode());
        }
        return readIds;
    }

    public void appendReadId(String id) {
        // Keeps the cache in step with the store after a save, so later checks see the new key
        // without reloading.
        readIds += id + ";";
    }

    public void recordRead(String id) {
        if (StringUtil.isEmpty(id)) {
            return;
        }
        String ids = getReadIds();
        // Wrapping both sides in ";" makes the check match whole entries only: with the stored
        // text "4-A;42-B", the key "4-A" matches, but a key "4-" would not match inside "42-B".
        if (StringUtil.isEmpty(ids) || !(";" + ids + ";").contains(";" + id + ";")) {
            if (readResourceStore == null) {
                readResourceStore = new ReadResourcesDao(MyApplication.getContext());
            }
            ReadResources read = new ReadResources();
            read.setName(id);
            read.setCreateTime(System.currentTimeMillis());
            read.setType(ReadResources.ResourceReadType.post.getCode());

            readResourceStore.save(read);
            appendReadId(id);
        }
    }

    public boolean isRead(Post post) {
        if (post != null) {
            // Key format must match markRead: id 42 titled "Hi" gives "42-Hi". It counts as read
            // when this text occurs as a whole ";"-separated entry in the stored string.
            String resId = post.id + "-" + post.title;
            String ids = getReadIds();
            if (StringUtil.isEmpty(ids)) {
                return false;
            }
            if ((";" + ids + ";").contains(";" + resId + ";")) {
                return true;
            }
        }
        return false;
    }

    public void markRead(Post post) {
        if (post != null) {
            String resId = post.id + "-" + post.title;
            recordRead(resId);
        }
    }
}
