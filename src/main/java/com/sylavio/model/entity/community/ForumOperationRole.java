package com.sylavio.model.entity.community;

import java.io.Serializable;

/**
 * One permitted operation, e.g. "delete_tie" or "lock_tie".
 */
public class ForumOperationRole implements Serializable {
    public String operationCode;
}
