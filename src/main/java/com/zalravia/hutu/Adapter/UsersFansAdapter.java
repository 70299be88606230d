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

/**
 * Lists users, each row showing an avatar and a nickname.
 */
public class UsersFansAdapter extends BaseAdapter {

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

    public Object getItem(int postion) {
        return mUsers.get(postion);
    }

    /**
     * Item ids are positions.
     */
    public long getItemId(int postion) {
        return postion;
    }

    @Override
    public View getView(final int postion, View converView, ViewGroup patent) {
        TurfViewHolder holder;
        if (converView == null) {
            holder = new TurfViewHolder();
            converView = mAct.getLayoutInflater()
                    .inflate(R.layout.item_list_user, null);
            holder.avatar = (ImageView) converView
                    .findViewById(R.id.fans_avatar);
            holder.nickname = (TextView) converView
                    .findViewById(R.id.fans_nickname);
            converView.setTag(holder);
        } else {
            holder = (TurfViewHolder) converView.getTag();
        }
        
        final TaurenUser mUser = mUsers.get(postion);
        // a valid avatar hash is a 32-character MD5 string
        if(mUser.avatarMd5.length() == 32){
            ImageLoader.getInstance().displayImage(mUser.getAvatarUrl(), holder.avatar);
        }else {
            // The default avatar also covers any image a recycled row still shows from another
            // user.
            holder.avatar.setImageResource(R.drawable.default_avatar);
        }
        holder.nickname.setText(mUser.nickName);
        return converView;
    }

    private class TurfViewHolder {
        ImageView avatar;
        TextView nickname;
    }

}
