/*
 * Lists TaurenTopic items in the topic popup, showing each topic's title in item_pop_topic rows.
 */
package com.zalravia.hutu.Adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalravia.hutu.Data.TaurenTopic;
import com.zalravia.hutu.R;

import java.util.Vector;

/**
 * 发布图片时选择话题的弹出列表，行号即话题在列表中的下标
 */
public class PopTopicAdapter extends ArrayAdapter<TaurenTopic> {
	public PopTopicAdapter(Activity act) {
		super(act, R.layout.item_pop_topic, R.id.pop_topic_title);
	}

	public void update(Vector<TaurenTopic> topics) {
		clear();
		// Elements are added into the adapter's own list, so later changes to the passed Vector do
		// not show.
		addAll(topics);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		((TextView) view.findViewById(R.id.pop_topic_title)).setText(getItem(position).title);
		return view;
	}
}
