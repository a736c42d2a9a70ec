package com.alipay.mobilesdk.sportscore.api.sdk;

/**
 * Plain holder. When the settings query yields nothing, uid stays null and shutcatAdd stays false.
 */
class MeizuJarMock$SettInfo {
    private String uid;
    private boolean shutcatAdd;

    public MeizuJarMock$SettInfo() {
    }

    public String getUid() {
        return this.uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public boolean isShutcatAdd() {
        return this.shutcatAdd;
    }

    public void setShutcatAdd(boolean shutcatAdd) {
        this.shutcatAdd = shutcatAdd;
    }
}
