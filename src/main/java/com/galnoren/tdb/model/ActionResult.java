package com.galnoren.tdb.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One answer of the server: success flag, message, the data as a map (object) or a list of maps
 * (array), and the total row count of a paged list.
 */
public class ActionResult {

	private boolean success;
	private String message;
	private Map<String, String> mapList = new HashMap<String, String>();
	private List<Map<String, String>> resultList = new ArrayList<Map<String, String>>();
	private int total;

	public ActionResult() {
	}

	public ActionResult(boolean success, String message) {
		this.success = success;
		this.message = message;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Map<String, String> getMapList() {
		return mapList;
	}

	public void setMapList(Map<String, String> mapList) {
		this.mapList = mapList;
	}

	public List<Map<String, String>> getResultList() {
		return resultList;
	}

	public void setResultList(List<Map<String, String>> resultList) {
		this.resultList = resultList;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}
}
