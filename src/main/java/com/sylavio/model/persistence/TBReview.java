package com.sylavio.model.persistence;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A resource waiting for review; verify holds the server's review state, -1 when the server no
 * longer knows the id. The id is the resource id, not generated.
 */
@DatabaseTable(tableName = "tb_review")
public class TBReview {
    @DatabaseField(id = true)
    private Long id;
    @DatabaseField
    private long databaseTime;
    @DatabaseField
    public Integer verify;

    public Long getId() {
        return id;
    }

    public long getDatabaseTime() {
        return databaseTime;
    }

    public void setDatabaseTime(long databaseTime) {
        this.databaseTime = databaseTime;
    }
}
