/*
 * Binds message records to reply rows that show the time, the text and a nickname. The nickname is
 * not read from the message. Every row shows the nickname currently held by the settings
 * singleton.
 */
package com.zalravia.hutu.Adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalravia.hutu.Data.TaurenMessage;
import com.zalravia.hutu.General.TaurenSettings;
import com.zalravia.hutu.R;
import com.zalravia.hutu.Utils.AppUtils;

import java.util.Vector;

public class ReplyMessageAdapter extends BaseAdapter {
	Activity mAct;
	Vector<TaurenMessage> mMesgs;

	public ReplyMessageAdapter(Activity act) {
		mMesgs = new Vector<TaurenMessage>();
		mAct = act;
	}

	/**
	 * Replaces the backing vector by reference, so the list redraws only after the caller notifies
	 * the adapter.
	 */
	public void update(Vector<TaurenMessage> messages) {
		mMesgs = messages;
	}

	@Override
	public int getCount() {
		return mMesgs.size();
	}

	@Override
	public Object getItem(int position) {
		return mMesgs.get(position);
	}

	@Override
	public long getItemId(int position) { return mMesgs.get(position).msgId; }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if(convertView == null) {
			holder = new ViewHolder();
			convertView = mAct.getLayoutInflater().inflate(R.layout.item_message_answer, null);
			holder.nick = (TextView)convertView.findViewById(R.id.answer_user_nick);
			holder.content = (TextView)convertView.findViewById(R.id.answer_content);
			holder.date = (TextView)convertView.findViewById(R.id.answer_date);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}

		final TaurenMessage msg = mMesgs.get(position);
		holder.date.setText(AppUtils.formatTimeToTime(mAct, msg.createTime));

		// Read on every bind, so a changed nickname in settings appears on rows drawn after the
		// change.
		String nickName = TaurenSettings.getInstance().nickName;
		holder.nick.setText(nickName);
		holder.content.setText(msg.content);

		return convertView;
	}

	private class ViewHolder {
		TextView date;
		TextView content;
		TextView nick;
	}
}
