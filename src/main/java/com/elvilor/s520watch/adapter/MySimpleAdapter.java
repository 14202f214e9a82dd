package com.elvilor.s520watch.adapter;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * A SimpleAdapter whose rows can be replaced.
 */
public class MySimpleAdapter extends SimpleAdapter {

	private final List<Map<String, Object>> data;

	public MySimpleAdapter(Context context, List<Map<String, Object>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		this.data = data;
	}

	/** Copies list into the list the adapter shows (SimpleAdapter keeps its list private). */
	public void setList(List<Map<String, Object>> list) {
		if (list != data) {
			data.clear();
			data.addAll(list);
		}
	}
}
