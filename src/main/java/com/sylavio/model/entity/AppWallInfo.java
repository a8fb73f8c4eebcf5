package com.sylavio.model.entity;

import java.io.Serializable;

/**
 * One app of the app wall. code is the package name; exitApp (whether the app is installed)
 * and isDownloading are set on the client.
 */
public class AppWallInfo implements Serializable {
    public boolean isDownloading;

    private int id;
    private String code;
    private String name;
    private String imgUrl;
    private String orgUrl;
    private String mcDesc;
    private String size;
    private boolean exitApp;

    public int getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getOrgUrl() {
        return orgUrl;
    }

    public String getMcDesc() {
        return mcDesc;
    }

    public String getSize() {
        return size;
    }

    public boolean isInstalled() {
        return exitApp;
    }

    public void setInstalled(boolean installed) {
        this.exitApp = installed;
    }
}
