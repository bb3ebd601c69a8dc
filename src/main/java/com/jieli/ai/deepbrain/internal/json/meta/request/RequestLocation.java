/*
 * Carries the city name of one request; set only.
 */
package com.jieli.ai.deepbrain.internal.json.meta.request;

/**
 * 请求位置
 */
public class RequestLocation {
    private String cityName;

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }
}
