package com.galtenor.kxqp.model;

/** Newest clone-engine (VM) build on the server. */
public class VmInfo {
    private int versionCode;
    private String downloadUrl;

    public int getVersionCode() {
        return versionCode;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }
}
