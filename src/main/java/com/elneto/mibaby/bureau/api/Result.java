/*
 * Parses one server reply into its code, message and data.
 */
package com.elneto.mibaby.bureau.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One server answer: {"code":"...","message":"...","data":...}. entity is the "data" value as
 * read: a JSONObject, a JSONArray, a String, or null when absent or JSON null.
 */
public class Result {

	private String code;
	private String message;
	public Object entity;

	public static Result parse(String json) throws JSONException {
		// Throws JSONException when the text is not a JSON object.
		JSONObject j = new JSONObject(json);
		Result r = new Result();
		// code stays null when the key is absent, while message falls back to an empty string.
		r.code = j.optString("code", null);
		r.message = j.optString("message", "");
		Object data = j.opt("data");
		r.entity = data == JSONObject.NULL ? null : data;
		return r;
	}

	public String getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return "Result{code=" + code + ", message=" + message + ", entity=" + entity + "}";
	}
}
