package com.zalravia.hutu.Adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalravia.hutu.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 历史位置列表，行号即地址在列表中的下标
 */
public class LocationAddressAdapter extends BaseAdapter {
	Activity mAct;
	List<String> mAddresses;

	public LocationAddressAdapter(Activity act) {
		mAddresses = new ArrayList<String>();
		mAct = act;
	}

	public void update(List<String> addresses) {
		mAddresses = addresses;
	}

	@Override
	public int getCount() {
		return mAddresses.size();
	}

	@Override
	public Object getItem(int position) {
		return mAddresses.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mAct.getLayoutInflater().inflate(R.layout.item_location_address, null);
		}
		((TextView) convertView.findViewById(R.id.location_address)).setText(mAddresses.get(position));
		return convertView;
	}
}
