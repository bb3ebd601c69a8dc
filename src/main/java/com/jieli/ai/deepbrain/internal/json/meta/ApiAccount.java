/*
 * Holds the four account identifiers sent with a request. They are set through setters only;
 * nothing in this class reads them back.
 */
package com.jieli.ai.deepbrain.internal.json.meta;

/**
 * 请求账户信息
 */
public class ApiAccount {
    private String appId;
    private String robotId;
    private String deviceId;
    private String userId;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setRobotId(String robotId) {
        this.robotId = robotId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
