/*
 * Lists the user's published pictures. Each row shows the thumbnail, the name of the topic it
 * belongs to, comment and praise counts, the description and the creation time. update swaps in
 * the vector that getView reads. getView reuses rows through a ViewHolder and looks up the
 * picture's topic through TaurenDataUtils.getTopic, both for the label and for a tap on it, which
 * opens TopicPhotosAct with that topic.
 */
package com.zalravia.hutu.Adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalravia.hutu.Activity.TopicPhotosAct;
import com.zalravia.hutu.Data.TaurenDataUtils;
import com.zalravia.hutu.Data.TaurenPicture;
import com.zalravia.hutu.R;
import com.zalravia.hutu.Utils.AppUtils;

import java.util.Vector;

public class UserIssuePicAdapter extends BaseAdapter {

    Activity mAct;
    Vector<TaurenPicture> mPictures;

    public UserIssuePicAdapter(Activity act) {
        mAct = act;
        mPictures = new Vector<TaurenPicture>();
    }

    /**
     * Keeps the caller's vector itself; the list shows it after the adapter is notified.
     */
    public void update(Vector<TaurenPicture> pictures) {
        mPictures = pictures;
    }

    @Override
    public int getCount() {
        return mPictures.size();
    }

    @Override
    public Object getItem(int position) {
        return mPictures.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are plain positions.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mAct.getLayoutInflater().inflate(
                    R.layout.item_user_issue, null);
            holder.issue_pic = (ImageView) convertView
                    .findViewById(R.id.issue_pic);
            holder.topic_name = (TextView) convertView
                    .findViewById(R.id.topic_name);
            holder.comment_count = (TextView) convertView
                    .findViewById(R.id.comment_count);
            holder.praise_count = (TextView) convertView
                    .findViewById(R.id.praise_count);
            holder.pic_describle = (TextView) convertView
                    .findViewById(R.id.pic_describle);
            holder.pic_date = (TextView) convertView
                    .findViewById(R.id.pic_date);
            // The rotate animation is loaded once per inflated row and kept in the holder;
            // fill-after keeps the view at the animation's end state.
            holder.mAnimationRight = AnimationUtils.loadAnimation(mAct,
                    R.anim.rotate_right);
            holder.mAnimationRight.setFillAfter(true);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final TaurenPicture picture = mPictures.get(position);
        ImageLoader.getInstance().displayImage(picture.getPictureUrl("160s"),
                holder.issue_pic);
        // A topic titled "Discovery" gets a fixed Chinese label in place of its title; any other
        // title is shown as it is.
        if("Discovery".equals(TaurenDataUtils.getTopic(picture.topicId, 0).title)) {
            holder.topic_name.setText("发现");
        }else {
            holder.topic_name.setText(TaurenDataUtils.getTopic(
                    picture.topicId, 0).title);
        }
        // Counts are joined to "" because TextView.setText with an int would treat it as a string
        // resource id.
        holder.comment_count.setText("" + picture.commentCount);
        holder.praise_count.setText("" + picture.praiseCount);
        holder.pic_describle.setText(picture.description);
        holder.pic_date.setText(AppUtils.formatTimeToTime(mAct,
                picture.createTime));
        // The listener is replaced on each bind so it carries this row's picture, and the topic is
        // fetched again when the label is tapped.
        holder.topic_name.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(mAct, TopicPhotosAct.class);
                Bundle b = new Bundle();
                b.putSerializable("Topic",
                        TaurenDataUtils.getTopic(picture.topicId, 0));
                i.putExtras(b);
                mAct.startActivity(i);
            }
        });
        // Attaches the row's rotate animation to the topic name on each bind.
        holder.topic_name.setAnimation(holder.mAnimationRight);

        return convertView;
    }

    private class ViewHolder {
        ImageView issue_pic;
        TextView topic_name;
        TextView comment_count;
        TextView praise_count;
        TextView pic_describle;
        TextView pic_date;
        Animation mAnimationRight;
    }
}
