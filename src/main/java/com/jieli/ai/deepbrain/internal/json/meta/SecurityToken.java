/*
 * Carries a request's nonce, creation time and private key. The nonce and time can be read back,
 * while privateKey has only a setter and is never read in this class.
 */
package com.jieli.ai.deepbrain.internal.json.meta;

/**
 * 请求签名：随机串、创建时间及其摘要
 */
public class SecurityToken {
    private String nonce;
    private String createdTime;
    private String privateKey;

    public String getNonce() {
        return nonce;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public String getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(String createdTime) {
        this.createdTime = createdTime;
    }

    public void setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
    }
}
