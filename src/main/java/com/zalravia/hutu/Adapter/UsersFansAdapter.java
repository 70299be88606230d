/*
 * Lists users with an avatar and a nickname per row. update swaps in a new user vector, and
 * getView binds each user to a recycled or newly inflated row, with the views held in a
 * TurfViewHolder kept in the row's tag.
 */
package com.zalravia.hutu.Adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalravia.hutu.Data.TaurenUser;
import com.zalravia.hutu.R;

import java.util.Vector;

public class UsersFansAdapter extends BaseAdapter {

    /**
     * Every adapter method reads this, and update replaces it.
     */
    private Vector<TaurenUser> mUsers;
    private Activity mAct;

    public UsersFansAdapter(Activity act) {
        mAct = act;
        mUsers = new Vector<TaurenUser>();
    }

    /**
     * The held vector is cleared before another one replaces it, so the list passed in the
     * previous call is left empty. The same vector passed again is kept as it is.
     */
    public void update(Vector<TaurenUser> users) {
        if (mUsers != users)
            mUsers.clear();
        mUsers = users;
    }

    public int getCount() {
        return mUsers.size();
    }

    public Object getItem(int position) {
        return mUsers.get(position);
    }

    public long getItemId(int position) {
        // Row ids are plain positions.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        TurfViewHolder holder;
        if (convertView == null) {
            holder = new TurfViewHolder();
            convertView = mAct.getLayoutInflater()
                    .inflate(R.layout.item_list_user, null);
            holder.avatar = (ImageView) convertView
                    .findViewById(R.id.fans_avatar);
            holder.nickname = (TextView) convertView
                    .findViewById(R.id.fans_nickname);
            convertView.setTag(holder);
        } else {
            holder = (TurfViewHolder) convertView.getTag();
        }
        
        final TaurenUser user = mUsers.get(position);
        // a valid avatar hash is a 32-character MD5 string
        if(user.avatarMd5.length() == 32){
            ImageLoader.getInstance().displayImage(user.getAvatarUrl(), holder.avatar);
        }else {
            // Any other value gets the bundled default avatar, so a recycled row does not keep the
            // previous user's picture.
            holder.avatar.setImageResource(R.drawable.default_avatar);
        }
        holder.nickname.setText(user.nickName);
        return convertView;
    }

    private class TurfViewHolder {
        ImageView avatar;
        TextView nickname;
    }

}
