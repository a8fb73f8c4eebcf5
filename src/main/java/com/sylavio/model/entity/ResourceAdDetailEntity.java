package com.sylavio.model.entity;

/**
 * An ad shown as an entry of a resource list; it carries the same ad fields as HeadlineAdEntity.
 */
public class ResourceAdDetailEntity extends ResourceDetailEntity {
    public int showType;
    public int adCode;
    public int position;
    public String brief;
    public String imgUrl;
    public String linkUrl;
}
