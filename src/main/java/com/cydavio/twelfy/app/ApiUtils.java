/*
 * Parses JSON into lists or objects with one shared Gson instance and serializes objects back to
 * JSON. By default the text is first passed through cleanNestedJson, which unwraps JSON that was
 * embedded as string values.
 */
package com.cydavio.twelfy.app;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ApiUtils {

	private static final Gson gson = new Gson();

	public static <T> List<T> jsonToList(String json, Class<T[]> _class) {
		return jsonToList(json, true, _class);
	}

	/**
	 * A null input gives an empty ArrayList, and other input gives a fixed-size list backed by the
	 * parsed array.
	 */
	public static <T> List<T> jsonToList(String json, boolean replaceNestedQuotes, Class<T[]> _class) {
		if(json == null) {
			return new ArrayList<>();
		}
		if(replaceNestedQuotes) {
			return Arrays.asList(gson.fromJson(cleanNestedJson(json), _class));
		}else{
			return Arrays.asList(gson.fromJson(json, _class));
		}
	}

	public static <T> T jsonToObject(String json, Class<T> _class) {
		return jsonToObject(json, true, _class);
	}

	public static <T> T jsonToObject(String json, boolean replaceNestedQuotes, Class<T> _class) {
		if(json == null) {
			return null;
		}
		if(replaceNestedQuotes) {
			return gson.fromJson(cleanNestedJson(json), _class);
		}else{
			return gson.fromJson(json, _class);
		}
	}

	/**
	 * Escaped quotes are replaced longest first so no stray backslash remains, then quotes around
	 * braces and brackets are dropped. For example, {"a":"{\"b\":1}"} becomes {"a":{"b":1}}.
	 */
	private static String cleanNestedJson(String json) {
		return json.replace("\\\\\\\"", "\"")   //\\\"
				.replace("\\\\\"", "\"")    //\\"
				.replace("\\\"", "\"")  //\"
				.replace("\"{", "{")
				.replace("\"[", "[")
				.replace("}\"", "}")
				.replace("]\"", "]");
	}

	public static String objectToJson(Object obj) {
		return gson.toJson(obj);
	}

}
