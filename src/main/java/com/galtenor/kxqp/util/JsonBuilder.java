/*
 * Wraps a JSONObject for chained key/value puts that print errors instead of throwing. newBuilder
 * returns an instance with no object, so init must run before any put or toJsonString call.
 * newInitializedBuilder does that step for you.
 */
package com.galtenor.kxqp.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于创建Json数据{key: value}
 */
public class JsonBuilder {
    private JSONObject json;

    private JsonBuilder() {
    }

    /**
     * 创建一个新的Builder
     */
    public static JsonBuilder newBuilder() {
        return new JsonBuilder();
    }

    /**
     * 创建一个新的Builder,已赋初值
     */
    public static JsonBuilder newInitializedBuilder() {
        return new JsonBuilder().init();
    }

    /**
     * 把对应的值放到对应的key上
     */
    public JsonBuilder putValue(String key, Object value) {
        // A null key or a non-finite number makes put throw. The error is printed, and the builder
        // is returned without the entry.
        try {
            json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * 把对应的String值放到对应的key上
     */
    public JsonBuilder putString(String key, String value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * 获取对应的json字符串
     */
    public String toJsonString() {
        return json.toString();
    }

    /**
     * 初始化
     */
    public JsonBuilder init() {
        // Calling init again throws away every entry added so far.
        json = new JSONObject();
        return this;
    }
}
