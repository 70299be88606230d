package com.zalravia.hutu.Adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalravia.hutu.Data.TaurenTopic;
import com.zalravia.hutu.R;

import java.util.Vector;

/**
 * 发布图片时选择话题的弹出列表，行号即话题在列表中的下标
 */
public class PopTopicAdapter extends BaseAdapter {
	Activity mAct;
	Vector<TaurenTopic> mTopics;

	public PopTopicAdapter(Activity act) {
		mTopics = new Vector<TaurenTopic>();
		mAct = act;
	}

	public void update(Vector<TaurenTopic> topics) {
		mTopics = topics;
	}

	@Override
	public int getCount() {
		return mTopics.size();
	}

	@Override
	public Object getItem(int position) {
		return mTopics.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mAct.getLayoutInflater().inflate(R.layout.item_pop_topic, null);
		}
		((TextView) convertView.findViewById(R.id.pop_topic_title)).setText(mTopics.get(position).title);
		return convertView;
	}
}
