/*
 * Carries a CallType, an optional IFNCallback and string extras into CallManager.callMethod. A
 * Builder created with the type collects the rest, and build() passes its fields to a new
 * CallParams that exposes them through getters.
 */
package com.fensatec.info;

import com.fensatec.callback.IFNCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * 调用方法时传入参数
 */
public class CallParams {
    private final CallType type;
    private final IFNCallback<?> callback;
    private final Map<String, String> extraParams;

    private CallParams(Builder builder) {
        this.type = builder.type;
        this.callback = builder.callback;
        // The builder's map itself is stored, not a copy. Extras added through the same builder
        // after build() therefore also appear in params already built.
        this.extraParams = builder.extraParams;
    }

    /**
     * Returns the live map, so changes made through it are seen by later readers such as
     * showUrlDialog.
     */
    public Map<String, String> getExtraParams() {
        return extraParams;
    }

    public CallType getType() {
        return this.type;
    }

    public IFNCallback<?> getCallback() {
        return this.callback;
    }

    public static class Builder {
        private CallType type;
        private IFNCallback<?> callback;
        private final Map<String, String> extraParams = new HashMap<>();

        /**
         *
         * @param type CallParams调用类型
         */
        public Builder(CallType type) {
            this.type = type;
        }

        public Builder setCallback(IFNCallback<?> callback) {
            this.callback = callback;
            return this;
        }

        public Builder addExtraParam(String key, String value) {
            // A repeated key keeps the last value; addExtraParam("url", "a") followed by
            // addExtraParam("url", "b") leaves "b".
            this.extraParams.put(key, value);
            return this;
        }

        public CallParams build() {
            return new CallParams(this);
        }
    }

    public enum CallType {
        /**
         * This is the only constant, so every CallParams with a non-null type is routed to
         * showUrlDialog.
         */
        ShowUrlDialog // 调用Url弹窗展示，扩展字段为title: String、url:String
    }
}
