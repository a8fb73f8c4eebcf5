/*
 * Maps an ORMLite row in tb_read_resources. Callers set name, type and createTime; id is
 * read-only, and name is the only column with both a getter and a setter.
 */
package com.sylavio.model.persistence;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Marks one post or article (name holds its id) as read. The database generates id on insert (0 until then).
 */
@DatabaseTable(tableName = "tb_read_resources")
public class ReadResources {
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private String name;
    @DatabaseField
    private int type;
    @DatabaseField
    private long createTime;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Stores the raw int because the column holds no enum. Pass ResourceReadType.getCode(), for
     * example 2 for post.
     */
    public void setType(int type) {
        this.type = type;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    /**
     * Maps each read kind to its stored code: script is 1 and post is 2.
     */
    public enum ResourceReadType {
        script(1), post(2);

        private int code;

        ResourceReadType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
