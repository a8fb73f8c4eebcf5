/*
 * Describes one mark attached to a HeadlineEntity through its marks list: an icon path, an
 * attribute code, id and name, a base type id and a parent id, all behind plain accessors.
 */
package com.sylavio.model.entity.headline;

import java.io.Serializable;

public class HeadlineMarksItem implements Serializable {

    private static final long serialVersionUID = 5156568195210428199L;
    /**
     * Unlike the HeadlineEntity cover images, getIconPath returns this path exactly as stored,
     * with no Constant.ImgUrl prefix.
     */
    private String iconPath;
    private String attributeCode;
    /**
     * attributeId, baseTypeId and parentId are boxed Integers, so each stays null when absent
     * instead of defaulting to 0, and unboxing one then throws NullPointerException.
     */
    private Integer attributeId;
    private String attributeName;
    private Integer baseTypeId;
    private Integer parentId;

    public String getIconPath() {
        return iconPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public Integer getAttributeId() {
        return attributeId;
    }

    public void setAttributeId(Integer attributeId) {
        this.attributeId = attributeId;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public void setAttributeName(String attributeName) {
        this.attributeName = attributeName;
    }

    public Integer getBaseTypeId() {
        return baseTypeId;
    }

    public void setBaseTypeId(Integer baseTypeId) {
        this.baseTypeId = baseTypeId;
    }

    public String getAttributeCode() {
        return attributeCode;
    }

    public void setAttributeCode(String attributeCode) {
        this.attributeCode = attributeCode;
    }

    public Integer getParentId() {
        return parentId;
    }

    public void setParentId(Integer parentId) {
        this.parentId = parentId;
    }
}
