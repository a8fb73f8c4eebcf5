package com.sylavio.model.entity.community;

import java.io.Serializable;

/**
 * Result of updating a fan group's attribute. No member is read; callers only look at the code.
 */
public class ForumResult implements Serializable {
}
