package com.elvilor.s520watch.entity;

import com.elvilor.s520watch.utils.JSONHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * One page of an EasyUI grid answer: {"total": n, "rows": [...]}.
 */
public class EasyUIDataGrid<T> {

	private int total;
	private List<T> rows;

	/** Reads total and rows (as cls); a null jo changes nothing. */
	public void setValue(JSONObject jo, Class<T> cls) {
		if (jo != null) {
			total = jo.optInt("total");
			rows = (List<T>) JSONHelper.parseCollection(jo.optJSONArray("rows"), ArrayList.class, cls);
		}
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public List<T> getRows() {
		return rows;
	}

	public void setRows(List<T> rows) {
		this.rows = rows;
	}
}
