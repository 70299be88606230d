/*
 * Binds message records to list rows showing the relative time, the text, an unread marker and a
 * reply button. The backing vector comes from update by reference, and row ids are message ids
 * rather than positions. Tapping the reply button opens an answer dialog activity that carries the
 * message's target user and message id.
 */
package com.zalravia.hutu.Adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalravia.hutu.Activity.DialogAnswerMessageAct;
import com.zalravia.hutu.Data.TaurenMessage;
import com.zalravia.hutu.R;
import com.zalravia.hutu.Utils.AppUtils;

import java.util.Vector;

public class MessageAdapter extends BaseAdapter {
	Activity mAct;
	Vector<TaurenMessage> mMesgs;

	public MessageAdapter(Activity act) {
		mMesgs = new Vector<TaurenMessage>();
		mAct = act;
	}

	/**
	 * Swaps in the caller's vector without copying it or notifying observers, so the caller has to
	 * refresh the list afterwards.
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
			convertView = mAct.getLayoutInflater().inflate(R.layout.item_message, null);
			holder.date = (TextView)convertView.findViewById(R.id.item_message_date);
			holder.content = (TextView)convertView.findViewById(R.id.item_message_content);
			holder.isNew = (ImageView) convertView.findViewById(R.id.item_message_isnew);
			holder.item_answer = (ImageView) convertView.findViewById(R.id.item_answer);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}

		final TaurenMessage msg = mMesgs.get(position);
		holder.date.setText(AppUtils.formatTimeToTime(mAct, msg.createTime));

		holder.content.setText(msg.content);

		// Only the exact status string "new" shows the marker, and status must be non-null or
		// equals throws. Both branches set visibility because recycled rows keep whatever state
		// they had before.
		if (msg.status.equals("new")) {
			holder.isNew.setVisibility(View.VISIBLE);
		} else {
			holder.isNew.setVisibility(View.INVISIBLE);
		}

		// msg is final, so the listener captures the message bound now. Replacing the listener on
		// each bind keeps a recycled row from replying to an earlier message.
		holder.item_answer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mAct, DialogAnswerMessageAct.class);
				intent.putExtra("targetUserId", msg.targetUserId);
				intent.putExtra("messageId", msg.msgId);
				mAct.startActivity(intent);
			}
		});
		return convertView;
	}

	private class ViewHolder {
		TextView date;
		TextView content;
		ImageView isNew;
		ImageView item_answer;
	}
}
