/*
 * Backs an expandable list of the user's turf entries, split into a picture group and a topic
 * group. update sorts the entries into those groups, and getGroupView titles each group by its
 * type. getChildView fills a row by the entry's turfType: a tag image for follows, a tag image
 * plus thumbnails for published or favorite pictures, and title, info, update marker, bulletin
 * icon and hot thumbnails for topics. setThumbs is the shared step that sizes and places the three
 * thumbnails, loads the images, shows new-picture badges and wires taps to ViewPhotoPagerAct.
 */
package com.zalravia.hutu.Adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.zalravia.hutu.Activity.DialogWebViewAct;
import com.zalravia.hutu.Activity.ViewPhotoPagerAct;
import com.zalravia.hutu.Data.TaurenPicture;
import com.zalravia.hutu.Data.TaurenTopic;
import com.zalravia.hutu.Data.TaurenTurfData;
import com.zalravia.hutu.General.Log;
import com.zalravia.hutu.General.TaurenSettings;
import com.zalravia.hutu.R;

import java.util.Vector;

public class TurfsAdapter extends BaseExpandableListAdapter {
    private static final String TAG = "TurfsAdapter";

    Activity mAct;

    /**
     * Groups in the order update first met them, with at most one of each type, so this holds
     * zero, one or two entries.
     */
    Vector<MyGroup> mGroups;

    private DisplayImageOptions mOptions;
    private ImageLoadingListener mImageLoadingListener;

    /**
     * Pixel size of every thumbnail; setThumbs also uses the width to place each one.
     */
    private int mThumbWidthPx = 0;
    private int mThumbHeightPx = 0;

    private float mDensity;
    
    private final static int ADAPTERVIEW_MARGIN = 16;
    private final static int THUMBVIEW_SPACING = 4;
    private final static int ITEM_PADDING = 6;

    public TurfsAdapter(Activity act) {
        mAct = act;
        mGroups = new Vector<MyGroup>();
        
        DisplayMetrics metric = act.getResources().getDisplayMetrics();
        mDensity = metric.density;
        // three thumbnails share the screen width minus the horizontal margins (in dp)
        mThumbWidthPx = (metric.widthPixels - (int)(44 * metric.density) - (int)(12 * metric.density)) / 3;
        // Height equals width, giving square thumbnails.
        mThumbHeightPx =  3*mThumbWidthPx/3;
        Log.i(TAG, "tnumbnail width="+mThumbWidthPx + "(px) height="+mThumbHeightPx+"(px)");
        
    }

    /**
     * Rebuilds the groups from scratch and only reads the passed vector, never keeping it. A group
     * is created the first time an entry of its kind appears, so group order follows input order:
     * types [2, 0, 3, 1] give a topic group holding the 2 and 3 entries, then a picture group
     * holding the 0 and 1 entries. Entries keep their input order within a group.
     */
    public void update(Vector<TaurenTurfData> turfs) {
        mGroups.clear();
        MyGroup group_image = null;
        MyGroup group_topic = null;
        for (TaurenTurfData data: turfs) {
            // types 0 (published pictures) and 1 (favorite pictures) go to the picture group
            if (data.turfType==0 || data.turfType==1) {
                if (group_image == null) {
                    group_image = new MyGroup();
                    group_image.type = MyGroup.TYPE_PIC;
                    mGroups.add(group_image);
                }
                group_image.children.add(data);
            } else {
                if (group_topic == null) {
                    group_topic = new MyGroup();
                    group_topic.type = MyGroup.TYPE_TOPIC;
                    mGroups.add(group_topic);
                }
                group_topic.children.add(data);
            }
        }
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mGroups.get(groupPosition).children.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are plain positions and repeat across groups; hasStableIds reports false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // Inflated without a parent, so the row root's XML layout params are not applied.
            convertView = mAct.getLayoutInflater().inflate(R.layout.item_turf, null);
            holder.picturesTag = (ImageView) convertView
                    .findViewById(R.id.item_turf_picturestag);
            holder.topicTitlelayout = convertView
                    .findViewById(R.id.item_turf_topictitle_layout);
            holder.topicTitle = (TextView) convertView
                    .findViewById(R.id.item_turf_topic_title);
            holder.msg_praise = (ImageView) convertView.findViewById(R.id.msg_praise);
            holder.topicInfo = (TextView)convertView
                    .findViewById(R.id.item_turf_topic_info);
            holder.topicStatus = (ImageView) convertView
                    .findViewById(R.id.item_turf_topic_status);
            // The thumbnail and badge arrays are created once per inflated row and reused on each
            // rebind.
            holder.thumbs = new ImageView[3];
            holder.thumbs[0] = (ImageView)convertView.findViewById(R.id.item_thumb_0);
            holder.thumbs[1] = (ImageView)convertView.findViewById(R.id.item_thumb_1);
            holder.thumbs[2] = (ImageView)convertView.findViewById(R.id.item_thumb_2);
            
            holder.isNews = new ImageView[3];
            holder.isNews[0] = (ImageView)convertView.findViewById(R.id.item_thumb_isnew0);
            holder.isNews[1] = (ImageView)convertView.findViewById(R.id.item_thumb_isnew1);
            holder.isNews[2] = (ImageView)convertView.findViewById(R.id.item_thumb_isnew2);
           
           
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        TaurenTurfData turfData = mGroups.get(groupPosition).children
                .get(childPosition);
        // Type 3 shows only the follow tag; no topic title, bulletin icon or thumbnails, so a
        // recycled row's thumbnails are hidden.
        if (turfData.turfType == 3) {
            holder.picturesTag.setImageResource(R.drawable.turf_tag_follow);
            holder.picturesTag.setVisibility(View.VISIBLE);
            holder.topicTitlelayout.setVisibility(View.INVISIBLE);
            holder.msg_praise.setVisibility(View.INVISIBLE);
            setThumbs(holder.thumbs, holder.isNews, new Vector<TaurenPicture>(), 0, 0);
        } else if (turfData.turfType == 0) {
            holder.picturesTag.setImageResource(R.drawable.turf_tag_publish);
            holder.picturesTag.setVisibility(View.VISIBLE);
            holder.topicTitlelayout.setVisibility(View.INVISIBLE);
            holder.msg_praise.setVisibility(View.INVISIBLE);
            // For this type turfData holds a picture vector; the cast is unchecked.
            Vector<TaurenPicture> pics =  (Vector<TaurenPicture>)turfData.turfData;
            long topicId = -1;
            int allPicCount = TaurenSettings.getInstance().publishPicCount;
            setThumbs(holder.thumbs ,holder.isNews, pics, topicId, allPicCount );
            
        } else if (turfData.turfType== 1) {
            holder.picturesTag.setImageResource(R.drawable.turf_tag_favorite);
            holder.picturesTag.setVisibility(View.VISIBLE);
            holder.topicTitlelayout.setVisibility(View.INVISIBLE);
            holder.msg_praise.setVisibility(View.INVISIBLE);
            Vector<TaurenPicture> pics =  (Vector<TaurenPicture>)turfData.turfData;
            long topicId = -2;
            int allPicCount = TaurenSettings.getInstance().favoritePicCount;
            setThumbs(holder.thumbs,holder.isNews, pics, topicId, allPicCount );
            
        } else if (turfData.turfType== 2) {
            holder.picturesTag.setVisibility(View.INVISIBLE);
            holder.topicTitlelayout.setVisibility(View.VISIBLE);
            final TaurenTopic topic = (TaurenTopic)turfData.turfData;
            holder.topicTitle.setText(topic.title);
            holder.topicInfo.setText(topic.markTopicInfo());
            
            // The status marker shows when the topic changed after the user last accessed it.
            if (topic.turfUpdateTime > topic.turfAccessTime) {
                holder.topicStatus.setVisibility(View.VISIBLE);
            } else {
                holder.topicStatus.setVisibility(View.INVISIBLE);
            }
            long topicId = topic.topicId;
            Vector<TaurenPicture> pics =  topic.hotPictures;
            int allPicCount = topic.pictureCount;
            // The bulletin icon shows only for a bulletin that is non-null, non-empty and not the
            // literal text "null".
            if (TextUtils.isEmpty(topic.bulletin) || "null".equals(topic.bulletin)
                    || topic.bulletin == null || "".equals(topic.bulletin)) {
                holder.msg_praise.setVisibility(View.INVISIBLE);
            } else {
                holder.msg_praise.setVisibility(View.VISIBLE);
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
            // setThumbs gets the topic's id and total picture count so taps open this topic's
            // pictures.
            setThumbs(holder.thumbs,holder.isNews, pics, topicId, allPicCount );
        }
       
        // A type outside 0 to 3 leaves the row as inflated or as last bound.
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mGroups.get(groupPosition).children.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mGroups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return mGroups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
            View convertView, ViewGroup parent) {

        if (convertView == null) {
            // Group headers hold only a title, so no holder is kept and the title view is looked
            // up on each bind.
            convertView = mAct.getLayoutInflater().inflate(R.layout.turf_item_group, null);
        }

        MyGroup myGroup = mGroups.get(groupPosition);
        TextView tv = (TextView) convertView.findViewById(R.id.turf_group_title);
        // The header text is picked from the group type; an unknown type leaves the text
        // unchanged.
        switch (myGroup.type) {
        case MyGroup.TYPE_PIC:
            tv.setText("我的图片");
            break;
            
        case MyGroup.TYPE_TOPIC:
            tv.setText("我的活动");
            break;

        default:
            break;
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * One header with its entries; type is TYPE_PIC or TYPE_TOPIC, as set in update.
     */
    private static class MyGroup {
        final static int TYPE_PIC = 1;
        final static int TYPE_TOPIC = 2;

        int type;
        Vector<TaurenTurfData> children;

        public MyGroup() {
            children = new Vector<TaurenTurfData>();
        }
    }

    /**
     * Holds a child row's looked-up views; the arrays always have three slots, matching the
     * layout's three thumbnails.
     */
    private class ViewHolder {
        ImageView picturesTag;
        
        View topicTitlelayout;
        TextView topicTitle;
        ImageView msg_praise;
        TextView topicInfo;
        ImageView topicStatus;
        ImageView[] isNews;
        ImageView[] thumbs;

    }
    
    // negative topicId marks the user's own picture lists (-1 published, -2 favorites)
    private void setThumbs(ImageView[] thumbs, ImageView[] isNews, Vector<TaurenPicture> pics, final long topicId, final int allPicCount) {
        int count = thumbs.length;
        for (int i=0; i<count; i++) {
            // Params are rebuilt on each call, and with no RelativeLayout rules a thumbnail is
            // placed only by its left margin.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mThumbWidthPx, mThumbHeightPx);
            // The left margin for slot i is i*(w+4dp)+2dp; at w=304 and density 3 the slots start
            // at 6, 322 and 638 px.
            params.setMargins(i * 2*(int) (2 * mDensity) + mThumbWidthPx * i + (int) (2 * mDensity),
                    0, (int) (2 * mDensity), 0);
            thumbs[i].setLayoutParams(params);
            if(pics.size() > i) {
                final TaurenPicture pic = pics.get(i);
                thumbs[i].setVisibility(View.VISIBLE);
                // The new badge shows only on the user's own picture lists (negative id) and only
                // for pictures updated after their last access; rows with a non-negative id never
                // show it.
                if (topicId <0 && pic.turfUpdateTime > pic.turfAccessTime) {
                    isNews[i].setVisibility(View.VISIBLE);
                } else {
                    isNews[i].setVisibility(View.INVISIBLE);
                }
                ImageLoader.getInstance().displayImage(pics.get(i).getPictureUrl("160s"), thumbs[i], mOptions, mImageLoadingListener);
                // The slot index goes into the tag so the click code can read back which picture
                // was tapped.
                thumbs[i].setTag(i);
                thumbs[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(mAct, ViewPhotoPagerAct.class);
                        Bundle b = new Bundle();
                        b.putLong("TopicId", topicId);
                        b.putInt("AllPictureCount", allPicCount);
                        // Position is the tapped slot read back from the tag, and TopicId carries
                        // the topic id or the -1/-2 list marker.
                        b.putInt("Position", Integer.valueOf(v.getTag().toString()));
                        // Either branch sends "hotCount", so the order type does not depend on the
                        // id's sign.
                        if (topicId >0) {
                            b.putString("OrderType", "hotCount");
                        } else {
                            b.putString("OrderType", "hotCount");
                        }
                        i.putExtras(b);
                        mAct.startActivity(i);
                    }});
                
            } else {
                // Slots beyond the picture count hide both the image and its badge.
                thumbs[i].setVisibility(View.INVISIBLE);
                isNews[i].setVisibility(View.INVISIBLE);
            }
        }
    }

}
