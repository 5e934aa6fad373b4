/*
 * Shares one Gson instance for turning objects into JSON and for reading a JSON array into a typed
 * list.
 */
package com.dortano.multicriteriasdk.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * gson 的 JSON 转换
 */
public class JsonUtils {
    private static final Gson GSON = new Gson();

    public static String toJsonL(Object object) {
        return GSON.toJson(object);
    }

    /**
     * JSON 数组转为 clazz 的列表
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> fromJsonList(String json, Class<T> clazz) {
        // Builds the List-of-clazz type at run time so Gson creates clazz elements, not generic
        // maps; null or empty input gives null.
        return (List<T>) GSON.fromJson(json, TypeToken.getParameterized(List.class, clazz).getType());
    }
}
