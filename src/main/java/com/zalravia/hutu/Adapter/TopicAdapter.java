/*
 * Feeds a list with topic rows, each showing a topic's title, its info text, a bulletin icon and
 * up to three thumbnails of its hot pictures. The constructor sizes the thumbnails once from the
 * screen metrics. update swaps in the vector that getCount, getItem and getView read. getView
 * reuses recycled rows through a ViewHolder kept in the row's tag. Tapping the bulletin icon opens
 * DialogWebViewAct with the bulletin text, and tapping a thumbnail opens ViewPhotoPagerAct at that
 * picture's slot within the topic.
 */
package com.zalravia.hutu.Adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.zalravia.hutu.Activity.DialogWebViewAct;
import com.zalravia.hutu.Activity.ViewPhotoPagerAct;
import com.zalravia.hutu.Data.TaurenTopic;
import com.zalravia.hutu.General.Log;
import com.zalravia.hutu.R;

import java.util.Vector;

public class TopicAdapter extends BaseAdapter {

    private static final String TAG = "TopicAdapter";

    /**
     * Every adapter method reads this directly, and update replaces it without copying, so it must
     * not be null.
     */
    private Vector<TaurenTopic> mTopics;
    private Activity mAct;
    private DisplayImageOptions mOptions;
    private ImageLoadingListener mImageLoadingListener;
    
    /**
     * Pixel size of each thumbnail, fixed in the constructor and applied to each newly inflated
     * row.
     */
    private int mThumbWidthPx = 0;
    private int mThumbHeightPx = 0;
    /**
     * Screen density, used to turn the 2dp thumbnail margins into pixels.
     */
    private float mDensity;
    
    private final static int ADAPTERVIEW_MARGIN = 16;
    private final static int THUMBVIEW_SPACING = 4;
    private final static int ITEM_PADDING = 6;

    public TopicAdapter(Activity act, DisplayImageOptions options, ImageLoadingListener imageLoadingListener) {
        mAct = act;
        mOptions = options;
        mImageLoadingListener = imageLoadingListener;
        mTopics = new Vector<TaurenTopic>();
        
        DisplayMetrics metric = act.getResources().getDisplayMetrics();
        mDensity = metric.density;
        // three thumbnails share the screen width minus the horizontal margins (in dp)
        mThumbWidthPx = (metric.widthPixels - (int)(44 * metric.density) - (int)(12 * metric.density)) / 3;
        // Integer 3*w/3 gives back w, so thumbnails are square; e.g. a 1080px-wide screen at
        // density 3 gives (1080-132-36)/3 = 304, so 304 by 304 px.
        mThumbHeightPx =  3*mThumbWidthPx/3;
        Log.i(TAG, "tnumbnail width="+mThumbWidthPx + "(px) height="+mThumbHeightPx+"(px)");
    
    }

    /**
     * Keeps the caller's vector itself and sends no notification; the list shows the new data
     * after notifyDataSetChanged. A null vector makes getCount throw.
     */
    public void update(Vector<TaurenTopic> topics) {
        mTopics = topics;
    }

    public int getCount() {
        return mTopics.size();
    }

    public Object getItem(int position) {
        return mTopics.get(position);
    }

    public long getItemId(int position) {
        // Uses the topic's own id as the row id rather than its position.
        return mTopics.get(position).topicId;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        final TaurenTopic topic = (TaurenTopic)getItem(position);

        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // Inflated without a parent, so the row root's XML layout params are not applied;
            // thumbnail sizes come from the code below.
            convertView = mAct.getLayoutInflater().inflate(R.layout.item_topic, null);
            
            holder.title = (TextView)convertView.findViewById(R.id.item_topic_title);
            holder.description = (TextView)convertView.findViewById(R.id.item_topic_info);
            
            holder.thumbs[0] = (ImageView)convertView.findViewById(R.id.item_thumb_0);
            holder.thumbs[1] = (ImageView)convertView.findViewById(R.id.item_thumb_1);
            holder.thumbs[2] = (ImageView)convertView.findViewById(R.id.item_thumb_2);
            holder.llItemThumb = (ViewGroup)convertView.findViewById(R.id.ll_item_thumb);
            holder.msg_praise = (ImageView) convertView.findViewById(R.id.msg_praise);
            
            int count = holder.thumbs.length;
            for (int i = 0; i < count; i++) {
                ImageView iv = holder.thumbs[i];
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(mThumbWidthPx, mThumbHeightPx);
                // A 2dp margin on both sides of each of three thumbnails adds up to the 12dp the
                // constructor subtracts, so the three fit the width reserved for them.
                params.setMargins((int)(2*mDensity), 0, (int)(2*mDensity), 0);
                iv.setLayoutParams(params);
                // The same params object goes to the ImageView and to the matching child of the
                // thumbnail row, so both take the thumbnail size.
                holder.llItemThumb.getChildAt(i).setLayoutParams(params);
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        
        // The bulletin icon shows only for a bulletin that is non-null, non-empty and not the
        // literal text "null".
        if (TextUtils.isEmpty(topic.bulletin) || "null".equals(topic.bulletin)
                || topic.bulletin == null || "".equals(topic.bulletin)) {
            holder.msg_praise.setVisibility(View.INVISIBLE);
        } else {
            holder.msg_praise.setVisibility(View.VISIBLE);
            // A fresh listener is set on each bind, so a recycled row opens the bulletin of the
            // topic it now shows.
            holder.msg_praise.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(
                            mAct, DialogWebViewAct.class);
                    intent.putExtra("bulletin", topic.bulletin);
                    mAct.startActivity(intent);
                }
            });
        }

        holder.title.setText(topic.title);
        holder.description.setText(topic.markTopicInfo());
        
        int count = holder.thumbs.length;
        for (int i=0; i<count; i++) {
            // Slots below the hot picture count are filled and the rest hidden; e.g. two pictures
            // fill slots 0 and 1 and hide slot 2.
            if(topic.hotPictures.size() > i) {
                holder.llItemThumb.getChildAt(i).setVisibility(View.VISIBLE);
                holder.thumbs[i].setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(topic.hotPictures.get(i).getPictureUrl("160s"), holder.thumbs[i], mOptions, mImageLoadingListener);
                // The slot index goes into the tag so the click code can read back which picture
                // was tapped.
                holder.llItemThumb.getChildAt(i).setTag(i);
                holder.llItemThumb.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(mAct, ViewPhotoPagerAct.class);
                        Bundle b = new Bundle();
                        b.putLong("TopicId", topic.topicId);
                        b.putInt("AllPictureCount", topic.pictureCount);
                        // Position is the tapped slot read from the tag; AllPictureCount is the
                        // topic's total, not just the three shown.
                        b.putInt("Position", Integer.valueOf(v.getTag().toString()));
                        b.putString("OrderType", "hotCount");
                        i.putExtras(b);
                        mAct.startActivity(i);
                    }});
                
            } else {
                holder.llItemThumb.getChildAt(i).setVisibility(View.INVISIBLE);
                holder.thumbs[i].setVisibility(View.INVISIBLE);
                // Clearing the listener keeps a hidden slot in a recycled row from opening a
                // picture of the row's earlier topic.
                holder.llItemThumb.getChildAt(i).setOnClickListener(null);
                
            }
        }

        
        return convertView;
    }

    /**
     * Holds a row's looked-up views so rebinding a recycled row skips findViewById.
     */
    private class ViewHolder {
        public TextView title;
        public TextView description;
        public ImageView[] thumbs = new ImageView[3];
        ViewGroup llItemThumb;
        ImageView msg_praise;
    }

}
