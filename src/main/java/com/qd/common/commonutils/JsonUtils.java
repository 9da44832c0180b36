/*
 * Wraps one shared Gson instance and Android's org.json classes to turn objects into JSON text, to
 * parse JSON text back into objects, and to read single named fields from a JSON object string.
 * Every method catches its parse exception, prints the stack trace and returns a fallback (null,
 * an empty array or 0) instead of throwing, so callers must check what comes back. The Gson
 * instance is built once in the static block before any method can use it.
 */
package com.qd.common.commonutils;

import com.google.gson.Gson;
import com.google.gson.JsonNull;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

	private static Gson gson;

	private JsonUtils() {
	}

	static {
		gson = new Gson();
	}

	/**
	 * convert java bean to json string
	 *
	 * @param object
	 * @return
	 */
	public static String toJson(final Object object) {

		// A null object is serialized as the JSON null literal, so the caller still gets text
		// rather than a null reference.
		if (object == null) {
			return gson.toJson(JsonNull.INSTANCE);
		}

		try {
			return gson.toJson(object);
		} catch (JsonSyntaxException e) {
            e.printStackTrace();
		}

		return null;
	}

	public static JSONObject stringToJSONObject(String str){
		// Null input returns null without parsing, and text that is not a JSON object also ends as
		// null through the catch below.
		if(str == null){
			return null;
		}
		JSONObject temp;
		try {
			temp = new JSONObject(str);
		} catch (JSONException e) {
			temp = null;
			e.printStackTrace();
		}
		return temp;
	}

	public static JSONArray  stringToJSONArray(String str){
		// Starts as an empty array so that text which fails to parse returns an empty array rather
		// than null.
		JSONArray temp = new JSONArray();
		try {
			temp = new JSONArray(str);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return temp;
	}

	/**
	 * convert json string to java bean
	 *
	 * @param json
	 * @param clazz
	 * @return
	 */
	public static <T> Object fromJson(final String json, Class<T> clazz) {

		Object result = null;

		try {
			result = gson.fromJson(json, (Type) clazz);
		} catch (JsonSyntaxException e) {
            e.printStackTrace();
		}

		return result;

	}

	/**
	 * Gson 泛型处理
	 * @param json
	 * @param type
	 * @return
	 */
	public static Object fromJson(final String json, Type type) {

		Object result = null;

		try {
			result = gson.fromJson(json, type);
		} catch (JsonSyntaxException e) {
            e.printStackTrace();
		}

		return result;

	}

	/**
	 * 根据给定的参数在json字符串中获得对应的值
	 *
	 * @param json
	 * @param param
	 * @return
	 */
	public static String getValue(String json, String param) {
		String value = null;
		try {
			// Returns null when the text is not a JSON object or the key is absent, since both
			// throw and are caught here.
			JSONObject jsonObj = new JSONObject(json);
			value = jsonObj.getString(param);
		} catch (Exception e) {
            e.printStackTrace();
		}
		return value;
	}

	/**
	 * 根据map convert to bean之后的list集合
	 * @param json
	 * @return
     */
	public static String getListValue(String json) {
		try {
			JSONObject jsonObj = new JSONObject(json);
			return jsonObj.getString("list");

		} catch (Exception e) {
            e.printStackTrace();
			return null;
		}
	}

	/**
	 * 根据给定的参数在json字符串中获得对应的值
	 *
	 * @param json
	 * @param param
	 * @return
	 */
	public static String getListValue(String json, String param) {
		try {
			JSONObject jsonObj = new JSONObject(json);
			return jsonObj.getString(param);

		} catch (Exception e) {
            e.printStackTrace();
			return null;
		}
	}

	/**
	 * 根据给定的参数在json字符串中获得对应的值
	 *
	 * @param json
	 * @param param
	 * @return
	 */
	public static Double getDoubleValue(String json, String param) {
		try {
			JSONObject jsonObj = new JSONObject(json);
			// The primitive is boxed to Double so that a missing key or bad text can fall through
			// to return null.
			return jsonObj.getDouble(param);
		} catch (Exception e) {
            e.printStackTrace();
		}
		return null;
	}

	/**
	 * 根据给定的参数在json字符串中获得对应的值
	 *
	 * @param json
	 * @param param
	 * @return
	 */
	public static int getIntValue(String json, String param) {
		// Defaults to 0, so a missing key or bad text cannot be told apart from a stored 0.
		int value = 0;
		try {
			JSONObject jsonObj = new JSONObject(json);
			value = jsonObj.getInt(param);
		} catch (Exception e) {
            e.printStackTrace();
		}
		return value;
	}
}
