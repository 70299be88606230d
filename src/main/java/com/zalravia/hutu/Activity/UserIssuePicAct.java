/*
 * Shows one user's published pictures under a header with that user's avatar, nickname, fan count
 * and address, and lets the viewer follow or unfollow them. The user id comes from the launching
 * intent; cached pictures and user data are shown first. GetTurfsPic requests (refresh from a
 * fixed first-page cursor, load-more from mFromValue) bring replies to respondGetTurfsPic, which
 * updates the cursor, counts and follow icon and reloads everything from local data. The follow
 * button in the action bar sends SetTurf, whose reply toggles the icon and triggers another
 * GetTurfsPic. Responders are registered in onCreate and onStart and removed in onStop.
 */
package com.zalravia.hutu.Activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DefaultConfigurationFactory;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.zalravia.hutu.Action.ActionType;
import com.zalravia.hutu.Action.TNAction;
import com.zalravia.hutu.ActivityUtils.HandleError;
import com.zalravia.hutu.ActivityUtils.UiUtils;
import com.zalravia.hutu.Adapter.UserIssuePicAdapter;
import com.zalravia.hutu.Data.TaurenDataUtils;
import com.zalravia.hutu.Data.TaurenPicture;
import com.zalravia.hutu.Data.TaurenTopic;
import com.zalravia.hutu.Data.TaurenUser;
import com.zalravia.hutu.General.TaurenSettings;
import com.zalravia.hutu.R;
import com.zalravia.hutu.Utils.AppUtils;
import com.zalravia.hutu.Utils.BitmapUtils;
import com.zalravia.hutu.Utils.FileUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.util.Vector;

import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class UserIssuePicAct extends ActBase implements OnRefreshListener<ListView>,
OnLastItemVisibleListener,OnItemClickListener,OnClickListener{
	
	private PullToRefreshListView pulltorefresh_listview;
	private ListView mListView;
	
	private ProgressDialog mProgress;
	
	private View issuePicUserInfo;
	private ImageView userAvatar;
	private TextView  userNick;
	private TextView  fansCount;
	private TextView  address;
	
	private UserIssuePicAdapter mAdapter;
	
	private TaurenUser user;
	
	/**
	 * Pictures shown by the adapter, always reloaded in full from local data rather than appended.
	 */
	private Vector<TaurenPicture> mPhotos;
	/**
	 * Only its pictureCount is used, as the total that decides the footer's end message.
	 */
	private TaurenTopic mTopic;
	private int mFansCount;
	
	private String orderType="publish";
	private Long userId;
	private long mFromValue = 9999999999999L;
	private ImageView action;
	
	/**
	 * Created with the activity on the main thread, so posted runnables run there; the avatar
	 * thread uses it to set the image.
	 */
	private Handler handler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_issue_pic);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setTitle(R.string.user_issue_pic);
		
		TNAction.regResponder(ActionType.GetTurfsPic, this, "respondGetTurfsPic");
		TNAction.regResponder(ActionType.SetTurf, this, "respondSetTurf");

		mTopic = new TaurenTopic();
        // Read from the launching intent's userId extra; user is the locally stored record for
        // that id.
        userId = getIntent().getExtras().getLong("userId");
        user =TaurenDataUtils.getUser(userId);

		init();

	}
	
	private void init(){
		
		mProgress = UiUtils.progressDialog(this,R.string.progress_in);
		
		pulltorefresh_listview = (PullToRefreshListView) findViewById(R.id.user_home_listview);
		pulltorefresh_listview.setScrollingWhileRefreshingEnabled(true);
		pulltorefresh_listview.setMode(Mode.PULL_FROM_START);

		mListView = pulltorefresh_listview.getRefreshableView();   

		pulltorefresh_listview.setOnLastItemVisibleListener(this);

		issuePicUserInfo = getLayoutInflater().inflate(R.layout.pic_issue_userinfo,null);
		userAvatar = (ImageView) issuePicUserInfo.findViewById(R.id.user_issue_avatar);
		userNick   = (TextView)  issuePicUserInfo.findViewById(R.id.user_issue_nick);
		fansCount  = (TextView)  issuePicUserInfo.findViewById(R.id.user_issue_fans);
		address    = (TextView)  issuePicUserInfo.findViewById(R.id.user_issue_address);

		// Header and footer are added before setAdapter, which older Android versions require for
		// addHeaderView. The header is clickable, so onItemClick must filter it out.
		mListView.addHeaderView(issuePicUserInfo, null, true); 	

		UiUtils.addListFootView(getLayoutInflater(), mListView);

		pulltorefresh_listview.setOnRefreshListener(this);

		mAdapter = new UserIssuePicAdapter(this);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);

		if (mPhotos == null) {
			// Cached pictures for this user, read with -1, fill the list until the first reply
			// arrives.
			mPhotos = TaurenDataUtils.getUserPictures(userId, -1);
		}
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {  

			// Header and footer rows report id -1 through ListView's header wrapper, so this check
			// skips them. For picture rows the id is used directly as the index into mPhotos.
			if((int)id>=0){
				TaurenPicture picture = mPhotos.get((int)id);
				Intent intent  = new Intent(this,ViewUserPhotoPagerAct.class);
				Bundle b = new Bundle();
				b.putLong("UserId", userId);
				b.putInt("AllPictureCount", mPhotos.size());
				b.putInt("Position", (int) id);
				// The pager gets the total loaded, the tapped index and the next-page cursor, so
				// it can keep paging past the loaded pictures.
				b.putLong("NextFromValue", mFromValue);
				b.putSerializable("Picture", picture);
				intent.putExtras(b);
				startActivity(intent);
			}
			

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.follow, menu);
		action = (ImageView) menu.findItem(R.id.menuitem_follow).getActionView().findViewById(R.id.action);
		action.setOnClickListener(this);
		
		// Hides the follow button when the profile is the signed-in user's own. INVISIBLE keeps
		// the button's space in the bar.
		if(TaurenSettings.getInstance().userId == user.userId){
			action.setVisibility(View.INVISIBLE);
			
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		if(v == action){
		mProgress.show();
		// The request is chosen from the cached isFollow flag, and the dialog stays up until
		// respondSetTurf hides it. The second input, set or unset, is what respondSetTurf reads
		// back.
		if(!user.isFollow)
		  //关注
		TNAction.runActionAsync(ActionType.SetTurf,userId,"set",0,0,"follow");
		else
		  //取消关注
		TNAction.runActionAsync(ActionType.SetTurf,userId,"unset",0,0,"follow"); 	
		}
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;

		default:
			break;
		}
		return true;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// onStop unregisters this activity, so returning from the stopped state needs both
		// responders registered again.
		TNAction.regResponder(ActionType.GetTurfsPic, this, "respondGetTurfsPic");
		TNAction.regResponder(ActionType.SetTurf, this, "respondSetTurf");	
	}
		
	@Override
	protected void onStop() {
		super.onStop();
		TNAction.unregister(this);
	}
	
	@Override
	protected void onResume() {
		// Only when createStatus is 0, the pull-to-refresh spinner is shown 800 ms later on the
		// main thread, and the first page is asked with it.
		if (createStatus == 0)
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					pulltorefresh_listview.setRefreshing(true);
					onRefreshing();
				}
			}, 800);
		super.onResume();
		// Runs on each resume with whatever is cached, before any reply arrives.
		configView();
	}


	@Override
	protected void configView() {
		mAdapter.update(mPhotos);
		mAdapter.notifyDataSetChanged();
	
		// Only avatar URLs longer than 70 characters are downloaded; all others get the rounded
		// default image.
		if(user.getAvatarUrl().length() > 70){
		
		String temp = AppUtils.getTmpTopicPath("temp.jpg");
		// An empty temp path leads to the storage toast instead of a download.
		if(!TextUtils.isEmpty(temp)){
		File file = new File(temp);
	    File f = file.getParentFile();
	    // Clears every .jpg in the temp directory, then the directory itself (the delete works
	    // only once it is empty). The download below recreates it with mkdirs.
	    File[] files = f.listFiles(new FilenameFilter() {
	    	@Override
	    	public boolean accept(File dir, String filename) {
	    		if (filename.endsWith(".jpg"))
	    			return true;
	    		return false;
	    	}
	    });
	    	
	    if (files != null) {
	    		for (File childFile : files) {
	    			childFile.delete();
	    		}
	    }
	    f.delete();
	    
		new Thread() {
			@Override
			public void run() {
				try {
					// The avatar is cached under the MD5 of its URL, and the download runs off the
					// main thread only when that file is missing.
					String path = AppUtils.getTmpTopicPath(AppUtils.toMd5(user.getAvatarUrl()) + ".jpg");
					File f = new File(path);
					if (!f.exists()) {
					  f.getParentFile().mkdirs();
		              ImageDownloader downloader = DefaultConfigurationFactory.createImageDownloader(getBaseContext());
		              InputStream is = downloader.getStream(user.getAvatarUrl(), null);
					  FileUtils.saveStreamToFile(is, path);
					}
		                                  	          
					// The bitmap is made round here. The view is set through handler because views
					// may only be touched on the main thread.
					final Bitmap bitmap = BitmapUtils.toRoundBitmap(BitmapUtils.getBitmapFromUri(getContentResolver(),Uri.fromFile(f)));
	                handler.post(new Runnable() {
	    				@Override
						public void run() {
	    					userAvatar.setImageBitmap(bitmap);
	    				}
	    			});
	    		} catch (Exception e) {
	    			e.printStackTrace();
	    		}
	    	}	    	
	     }.start();
              }
		else
		Toast.makeText(getApplicationContext(), "SD卡内存不足，为了不影响头像的正常显示，请及时清理内存！", Toast.LENGTH_SHORT).show();
		}
		      
	     else{	   	
	    	 userAvatar.setImageBitmap(BitmapUtils.toRoundBitmap(BitmapUtils.drawableToBitmap(getResources().getDrawable(R.drawable.default_avatar))));
	     }
		     
		userNick.setText(user.nickName); 
		fansCount.setText("粉丝："+mFansCount+""); 
		if(!TextUtils.isEmpty(user.address)){
			// Keeps the text up to the first 市 and adds it back, so "A市B区" shows as "A市". An
			// address without 市 gets 市 appended to the whole string.
			String[] arr = user.address.split("市");
			address.setText("地址："+arr[0]+"市");
		}else{
			address.setText("地址："+"未知");
		}
		
		// The end message appears once the loaded pictures reach the total from the last reply.
		if(mPhotos.size() >= mTopic.pictureCount)
			((TextView) mListView.findViewById(R.id.footview_nomore_text)).setText("没有更多图片了");		
		else
			((TextView) mListView.findViewById(R.id.footview_nomore_text)).setText("");
	}
	
	private void onRefreshing(){
		// Refresh always restarts at the fixed first-page cursor with 40 pictures and orderType.
		TNAction.runActionAsync(ActionType.GetTurfsPic,orderType,9999999999999L,40,userId,TaurenSettings.getInstance().clientToken);
		pulltorefresh_listview.setRefreshingLabel("正在加载...");

	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		onRefreshing();
	}

	@Override
	public void onLastItemVisible() {
		// Load-more sends the cursor saved from the last reply.
		TNAction.runActionAsync(ActionType.GetTurfsPic,orderType,mFromValue,40,userId,TaurenSettings.getInstance().clientToken);
	}
	
	public void respondGetTurfsPic(TNAction aAction){
		// Ends the spinner before the error check, so it also stops on failures.
		pulltorefresh_listview.onRefreshComplete();
		if (HandleError.handleError(aAction, this))
			return;
		mFromValue = (Long)aAction.outputs.get(0);		
		// The child action's first output is a JSON object. optInt gives 0 for a missing key, so
		// an absent pictureCount makes the footer show the end message.
		mTopic.pictureCount = ((JSONObject) aAction.childAction.outputs.get(0)).optInt("pictureCount");
		mFansCount = ((JSONObject) aAction.childAction.outputs.get(0)).optInt("fansCount");
		// The user is reloaded so isFollow reflects the reply before the follow icon is chosen.
		user =TaurenDataUtils.getUser(userId);
		if(!user.isFollow)
		action.setImageDrawable(getResources().getDrawable(R.drawable.follow));
		else	
		action.setImageDrawable(getResources().getDrawable(R.drawable.follow_cancle));
	    mPhotos = TaurenDataUtils.getUserPictures(userId, -1);
		configView();
	} 
	
	public void respondSetTurf(TNAction aAction){
		// On error only the dialog is closed, and the icon keeps its old state.
		if (HandleError.handleError(aAction, this)) {
			mProgress.hide();
			return;
		}
		// inputs.get(1) is the set or unset string passed by onClick.
		if(aAction.inputs.get(1).equals("unset")){
			//取消关注 
			action.setImageDrawable(getResources().getDrawable(R.drawable.follow));
			Toast.makeText(getApplicationContext(), "已取消关注", Toast.LENGTH_SHORT).show();
		}else{
			//关注
			action.setImageDrawable(getResources().getDrawable(R.drawable.follow_cancle));
			Toast.makeText(getApplicationContext(), "关注成功", Toast.LENGTH_SHORT).show();

		}
		// Asks for pictures again from mFromValue, so the reply updates the fan count and the
		// follow state.
		TNAction.runActionAsync(ActionType.GetTurfsPic, orderType,mFromValue,40,userId,TaurenSettings.getInstance().clientToken);
		mProgress.hide();
	}
	
}
