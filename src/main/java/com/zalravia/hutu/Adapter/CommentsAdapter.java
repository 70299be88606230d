/*
 * Binds a list of comment records to ListView rows, each showing the author's avatar, nickname,
 * relative time and HTML content with smiley spans. update swaps in the caller's vector, and
 * getView reads from that vector on every bind. When a comment has no author loaded, getView
 * fetches the author by user id and stores it back on the comment, so later binds reuse it. For a
 * reply, the target's nickname is found by scanning the same vector for a comment written by that
 * user.
 */
package com.zalravia.hutu.Adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalravia.hutu.Activity.LoginAct;
import com.zalravia.hutu.Activity.UserIssuePicAct;
import com.zalravia.hutu.Data.TaurenComment;
import com.zalravia.hutu.Data.TaurenDataUtils;
import com.zalravia.hutu.General.TaurenSettings;
import com.zalravia.hutu.R;
import com.zalravia.hutu.Utils.AppUtils;
import com.zalravia.hutu.Utils.SmileyParser;

import java.util.Vector;

public class CommentsAdapter extends BaseAdapter {
	Activity mAct;
	/**
	 * Held by reference from update, not copied; getView indexes it directly by list position.
	 */
	Vector<TaurenComment> mComments;

	public CommentsAdapter(Activity act) {
		mAct = act;
		mComments = new Vector<TaurenComment>();
	}

	/**
	 * Replaces the backing vector by reference and does not notify observers, so the caller has to
	 * trigger a refresh for the list to redraw. A null argument would make getCount throw.
	 */
	public void update(Vector<TaurenComment> comments) {
		mComments = comments;
	}

	@Override
	public int getCount() {
		return mComments.size();
	}

	@Override
	public Object getItem(int position) {
		return mComments.get(position);
	}

	@Override
	public long getItemId(int position) { return position; }

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// Inflates the row and looks up its children once; a reused convertView already carries
		// its ViewHolder in its tag.
		if(convertView == null) {
			holder = new ViewHolder();
			convertView = mAct.getLayoutInflater().inflate(R.layout.item_comment, null);
			holder.avatar = (ImageView)convertView.findViewById(R.id.comment_avatar);
			holder.nick = (TextView)convertView.findViewById(R.id.comment_nick);
			holder.date = (TextView)convertView.findViewById(R.id.comment_date);
			holder.content = (TextView)convertView.findViewById(R.id.comment_content);
			holder.comment_answer_nick = (TextView) convertView.findViewById(R.id.comment_answer_nick);
			holder.comment_answer_show = (TextView) convertView.findViewById(R.id.comment_answer_show);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		final TaurenComment comment = mComments.get(position);
		// Loads the author lazily and caches it on the comment, because the nickname, avatar and
		// click handler below all read comment.user.
		if(comment.user == null) comment.user = TaurenDataUtils.getUser(comment.userId);

		// The listener is replaced on every bind, so a recycled row opens the profile of the
		// comment it shows now, not the one it was first built for.
		holder.avatar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Logged-out users go to the login screen. Otherwise the user's picture list opens
				// with the id, nickname and avatar URL as extras.
				if (!TaurenSettings.getInstance().isLogined()) {
					mAct.startActivity(new Intent(mAct, LoginAct.class));
				} else {
					Intent intent = new Intent(mAct, UserIssuePicAct.class);
					Bundle data = new Bundle();
					data.putLong("userId", comment.userId);
					data.putString("nickName", comment.user.nickName);
					data.putString("avatar", comment.user.getAvatarUrl());
					intent.putExtras(data);
					mAct.startActivity(intent);
				}
			}
		});
		if(comment.targetUserId==0) {//非回复评论
			// Both branches set visibility explicitly because a recycled row may still show the
			// reply labels of the comment it held before.
			holder.comment_answer_nick.setVisibility(View.INVISIBLE);
			holder.comment_answer_show.setVisibility(View.INVISIBLE);
		} else {//回复评论
			holder.comment_answer_nick.setVisibility(View.VISIBLE);
			holder.comment_answer_show.setVisibility(View.VISIBLE);
			String targetNick = null;
			// Linear scan for the first comment whose author is the reply's target, caching that
			// author the same way as above. Each reply row therefore costs one pass over the
			// vector per bind.
			for (int i = 0; i < mComments.size(); i++) {
				TaurenComment tmpComment = mComments.get(i);
				if (tmpComment.userId == comment.targetUserId) {
					if(tmpComment.user==null)
						tmpComment.user = TaurenDataUtils.getUser(tmpComment.userId);
					targetNick = tmpComment.user.nickName;
					break;
				}
			}
			if (targetNick == null) { //已回复评论链中无用户昵称
				holder.comment_answer_nick.setVisibility(View.INVISIBLE);
				holder.comment_answer_show.setVisibility(View.INVISIBLE);
			}else{
				holder.comment_answer_nick.setText(targetNick);
			}
		}
		holder.nick.setText(comment.user.nickName);

		holder.date.setText(AppUtils.formatTimeToTime(mAct, comment.createTime));
		// Content is parsed as HTML. An img src that is not a drawable resource id of this build
		// gets Html's default image.
		holder.content.setText(SmileyParser.getInstance().addSmileySpans(Html.fromHtml(comment.content, new Html.ImageGetter() {
			@Override
			public Drawable getDrawable(String source) {
				Drawable d;
				try {
					int id = Integer.parseInt(source);
					d = mAct.getResources().getDrawable(id);
				} catch (Exception e) {
					return null;
				}
				// Html draws an image within its bounds, so the drawable is given its intrinsic
				// size here; without bounds it would not show.
				d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
				return d;
			}
		}, null)));

		// An md5 of exactly 32 characters loads the avatar from its URL. Any other length sets the
		// bundled default, which also replaces an image left over from a recycled row.
		if(comment.user.avatarMd5.length() == 32) {
			ImageLoader.getInstance().displayImage(comment.user.getAvatarUrl(), holder.avatar);
		} else {
			holder.avatar.setImageResource(R.drawable.default_avatar);
		}
		return convertView;
	}

	/**
	 * Child views looked up once per inflated row and stored in the row's tag.
	 */
	private class ViewHolder {
		ImageView avatar;
		TextView nick;
		TextView date;
		TextView content;
		TextView comment_answer_nick;
		TextView comment_answer_show;
	}
}
