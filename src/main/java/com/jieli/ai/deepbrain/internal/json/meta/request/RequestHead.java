/*
 * Groups the account and token objects sent at the head of a request. Both are set only and kept
 * by reference, so later changes to them show through.
 */
package com.jieli.ai.deepbrain.internal.json.meta.request;

import com.jieli.ai.deepbrain.internal.json.meta.ApiAccount;
import com.jieli.ai.deepbrain.internal.json.meta.SecurityToken;

/**
 * 请求头：账户与签名
 */
public class RequestHead {
    private ApiAccount apiAccount;
    private SecurityToken accessToken;

    public void setApiAccount(ApiAccount apiAccount) {
        this.apiAccount = apiAccount;
    }

    public void setAccessToken(SecurityToken accessToken) {
        this.accessToken = accessToken;
    }
}
