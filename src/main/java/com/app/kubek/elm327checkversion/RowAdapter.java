/*
 * Backs the device list: each Row in the given array is drawn through one layout resource, its
 * title into R.id.title and its description into R.id.description, reusing a recycled row view
 * when the list offers one.
 */
package com.app.kubek.elm327checkversion;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Shows each Row through the given layout: the device's name and its address.
 */
public class RowAdapter extends ArrayAdapter<Row> {

	private int layoutResourceId;
	private Row[] data;

	public RowAdapter(Context context, int layoutResourceId, Row[] data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.data = data;
	}

	public Row[] getData() {
		return data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view already holds both text fields, so a row is inflated only when none is
		// offered; position indexes straight into data.
		View row = convertView;
		if (row == null) {
			row = LayoutInflater.from(getContext()).inflate(layoutResourceId, parent, false);
		}
		((TextView) row.findViewById(R.id.title)).setText(data[position].getTitle());
		((TextView) row.findViewById(R.id.description)).setText(data[position].getDescription());
		return row;
	}
}
