/*
 * Feeds a list of address strings to a list view, one item_location_address row per entry.
 */
package com.zalravia.hutu.Adapter;

import android.app.Activity;
import android.widget.ArrayAdapter;

import com.zalravia.hutu.R;

import java.util.List;

/**
 * 历史位置列表，行号即地址在列表中的下标
 */
public class LocationAddressAdapter extends ArrayAdapter<String> {
	public LocationAddressAdapter(Activity act) {
		super(act, R.layout.item_location_address, R.id.location_address);
	}

	public void update(List<String> addresses) {
		// clear then addAll replaces the whole list, and ArrayAdapter notifies the attached view
		// of the change.
		clear();
		addAll(addresses);
	}
}
