/*
 * Describes one info query for FNQueryInfoManager: a QueryType, an optional IFNQueryInfoCallback
 * and string extras. These are assembled through Builder and read through getters. Within
 * FNQueryInfoManager the type appears only in error messages. Which query runs is decided by the
 * manager method called, so the type and that method should match.
 */
package com.fensatec.info;

import java.util.HashMap;
import java.util.Map;

public class QueryParams {
    public enum QueryType {
        GET_FB_FRIENDS,
        GET_ZONE_REGION,
        GET_GOOGLE_DMA,
        CHECK_MSG_CONTENT,
        GET_PUSH_INFO,
        AD_SOURCE_NAME,
        GET_SHARE_INFO,
        QUERY_INVITE_INFO,
        GET_DEEPLINK_QUERY,
    }

    private final Map<String, String> extraParams;
    private final QueryType type;
    private final IFNQueryInfoCallback<?> callback;

    private QueryParams(Builder builder) {
        // The builder's map is kept by reference, so later addExtraParam calls on the same builder
        // change params already built.
        this.extraParams = builder.extraParams;
        this.type = builder.type;
        this.callback = builder.callback;
    }

    public Map<String, String> getExtraParams() {
        return extraParams;
    }

    public QueryType getType() {
        return this.type;
    }

    public IFNQueryInfoCallback<?> getCallback() {
        return this.callback;
    }

    @Override
    public String toString() {
        // The callback is printed through its own toString, next to the type and the extras map.
        return "QueryParams{" +
                "type=" + type +
                ", extraParams=" + extraParams +
                ", callback=" + callback +
                '}';
    }

    public static class Builder {
        /**
         * This field has no default. Params built without setType carry a null type, which shows
         * as "null" in error messages.
         */
        private QueryType type;
        private IFNQueryInfoCallback<?> callback;
        private final Map<String, String> extraParams = new HashMap<>();

        public Builder addExtraParam(String key, String value) {
            // Adding the same key again overwrites the value; scene "1" then scene "3" leaves "3".
            this.extraParams.put(key, value);
            return this;
        }

        public Builder setType(QueryType type) {
            this.type = type;
            return this;
        }

        /**
         * Sets the callback that every FNQueryInfoManager method reports to. If it is left unset,
         * the local queries return without any report.
         */
        public Builder setSDKInfoCallback(IFNQueryInfoCallback<?> callback) {
            this.callback = callback;
            return this;
        }

        public QueryParams build() {
            return new QueryParams(this);
        }
    }
}
