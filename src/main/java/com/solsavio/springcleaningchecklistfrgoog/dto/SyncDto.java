/*
 * Forms the root of the sync JSON: toJson writes it using the dto classes' converters, and
 * fromJson fills it from an answer. ListDto uses the same generic array helpers and Writer and
 * Reader interfaces for its nested lists.
 */
package com.solsavio.springcleaningchecklistfrgoog.dto;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The sync payload the app sends and the answer it applies: a global sync status and the lists.
 * In JSON each property is a key of its own and each value is text; unset properties are left out.
 */
public class SyncDto {
	private String syncStatus;
	private List<ListDto> myLists;

	public String getSyncStatus() {
		return syncStatus;
	}

	public List<ListDto> getMyLists() {
		return myLists;
	}

	public void setMyLists(List<ListDto> myLists) {
		this.myLists = myLists;
	}

	/**
	 * JSONException is rethrown as IllegalStateException, so callers handle no checked exception.
	 */
	public String toJson() {
		try {
			JSONObject json = new JSONObject();
			json.putOpt("syncStatus", syncStatus);
			json.putOpt("myLists", toJsonArray(myLists, ListDto::toJsonObject));
			return json.toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Reads the properties of this object from the JSON that toJson writes. */
	public void fromJson(String syncContent) {
		// Both fields are replaced, so a key missing from the answer clears an earlier value to
		// null. Bad JSON, a root that is not an object, or a list element that is not an object
		// becomes an IllegalArgumentException carrying the full content.
		try {
			JSONObject json = new JSONObject(syncContent);
			syncStatus = json.optString("syncStatus", null);
			myLists = fromJsonArray(json.optJSONArray("myLists"), ListDto::fromJsonObject);
		} catch (JSONException e) {
			throw new IllegalArgumentException("Not a sync answer: " + syncContent, e);
		}
	}

	/**
	 * These are separate functional interfaces because the java.util.function types cannot throw
	 * the checked JSONException.
	 */
	interface Writer<T> {
		JSONObject write(T dto) throws JSONException;
	}

	interface Reader<T> {
		T read(JSONObject json) throws JSONException;
	}

	static <T> JSONArray toJsonArray(List<T> dtos, Writer<T> writer) throws JSONException {
		if (dtos == null) {
			return null;
		}
		JSONArray array = new JSONArray();
		for (T dto : dtos) {
			array.put(writer.write(dto));
		}
		return array;
	}

	static <T> List<T> fromJsonArray(JSONArray array, Reader<T> reader) throws JSONException {
		if (array == null) {
			return null;
		}
		List<T> dtos = new ArrayList<T>();
		for (int i = 0; i < array.length(); i++) {
			dtos.add(reader.read(array.getJSONObject(i)));
		}
		return dtos;
	}
}
