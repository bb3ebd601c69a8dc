/*
 * Read-only reply holding a status head and the command data; either may be null when absent.
 */
package com.jieli.ai.deepbrain.internal.json.meta.response;

/**
 * 语义应答：应答头及指令数据
 */
public class ServiceResponse {
    private ResponseHead responseHead;
    private CommandData commandData;

    public ResponseHead getResponseHead() {
        return responseHead;
    }

    public CommandData getCommandData() {
        return commandData;
    }

    /**
     * Keeps the status code under its own head object.
     */
    public static class ResponseHead {
        private String statusCode;

        public String getStatusCode() {
            return statusCode;
        }
    }
}
