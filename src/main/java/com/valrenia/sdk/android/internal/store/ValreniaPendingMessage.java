/*
 * Holds one queued message as an immutable value. The constructor turns any null string argument
 * into an empty string, so the getters and toJson never see null. toJson builds a flat JSON object
 * by hand.
 */
package com.valrenia.sdk.android.internal.store;

import com.valrenia.sdk.android.internal.util.JsonEscaper;

public final class ValreniaPendingMessage {
    private final String key;
    private final String payload;
    private final int retryCount;
    private final String messageType;
    private final String correlationId;

    /**
     * retryCount is kept exactly as given, with no range check, so zero or negative values pass
     * through.
     */
    public ValreniaPendingMessage(String key, String payload, int retryCount, String messageType, String correlationId) {
        this.key = key == null ? "" : key;
        this.payload = payload == null ? "" : payload;
        this.retryCount = retryCount;
        this.messageType = messageType == null ? "" : messageType;
        this.correlationId = correlationId == null ? "" : correlationId;
    }

    public String getKey() {
        return key;
    }

    public String getPayload() {
        return payload;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public String getMessageType() {
        return messageType;
    }

    public String getCorrelationId() {
        return correlationId;
    }

    public String toJson() {
        // Each string field is passed through JsonEscaper.escape and wrapped in quotes, while
        // retryCount is written as a bare number. For key "a", payload "p", retryCount 2 and empty
        // type and id, this gives
        // {"key":"a","payload":"p","retryCount":2,"messageType":"","correlationId":""}.
        return "{\"key\":\"" + JsonEscaper.escape(key)
                + "\",\"payload\":\"" + JsonEscaper.escape(payload)
                + "\",\"retryCount\":" + retryCount
                + ",\"messageType\":\"" + JsonEscaper.escape(messageType)
                + "\",\"correlationId\":\"" + JsonEscaper.escape(correlationId) + "\"}";
    }
}
