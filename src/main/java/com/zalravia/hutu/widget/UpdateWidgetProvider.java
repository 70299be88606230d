/*
 * Drives a home-screen widget with two tabs, three picture slots and a banner, all through
 * ACTION_REFRESH broadcasts whose id extra names the tapped view. onReceive either switches tabs,
 * opens HomeAct for a tapped item, or starts two async fetches. Those fetches answer through
 * respondGetPictures and respondGetTopics, which are registered by name with TNAction as
 * responders. The responders reload the lists into static fields and fetch images on worker
 * threads into temp folders. Each finished set of views goes through updateView to
 * WidgetClientService for this provider's component.
 */
package com.zalravia.hutu.widget;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DefaultConfigurationFactory;
import com.zalravia.hutu.Action.ActionType;
import com.zalravia.hutu.Action.TNAction;
import com.zalravia.hutu.Activity.HomeAct;
import com.zalravia.hutu.ActivityUtils.HandleError;
import com.zalravia.hutu.Data.TaurenDataUtils;
import com.zalravia.hutu.Data.TaurenPicture;
import com.zalravia.hutu.Data.TaurenTopic;
import com.zalravia.hutu.General.Log;
import com.zalravia.hutu.General.TaurenSettings;
import com.zalravia.hutu.R;
import com.zalravia.hutu.Utils.AppUtils;
import com.zalravia.hutu.Utils.FileUtils;
import com.zalravia.hutu.service.WidgetClientService;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import telecom.mdesk.appwidget.MdeskAppWidgetClientProvider;

public class UpdateWidgetProvider extends MdeskAppWidgetClientProvider{
	
	private static final String TAG = "UpdateWidgetProvider";
	/**
	 * Set only in onReceive for ACTION_REFRESH and in onUpdate. attachClickIntents, the preference
	 * helpers, the responders and their threads all read it instead of taking a context argument.
	 */
	Context context;
	/**
	 * Static, so every instance shares it. onReceive and both responders replace it with a fresh
	 * layout, and their final updateView calls push whichever views were built last.
	 */
	private static RemoteViews remoteViews;
	private static PendingIntent pendingIntent;
	/**
	 * Every click and refresh broadcast uses this action. onReceive passes any other action to the
	 * superclass and then ignores it.
	 */
	String ACTION_REFRESH = "com.zalravia.hutu.widget.ACTION_REFRESH";
	/**
	 * The tab id last chosen on this instance, so a tap on the tab already shown does nothing. It
	 * starts at 0, which no resource id equals, so the first tab tap always redraws.
	 */
	private int selectedResId = 0;
	/**
	 * Lists from the last successful fetch, static so that later broadcasts see them. They stay
	 * null until then, and the click cases treat null as "not loaded yet".
	 */
	private static Vector<TaurenPicture> mPhotos;
	private static Vector<TaurenTopic> mTopics;
	/**
	 * 0 while the discovery tab is shown and 1 for the activity tab. Each responder shows its
	 * "already latest" toast only for its own tab. Example: after a tap on home_tab_indicator_1,
	 * biaoJi is 1, so a picture refresh with an unchanged first URL stays silent.
	 */
	private static int biaoJi = 0;
	/**
	 * The topic a banner tap opens. Both the banner case and the banner download thread write it.
	 */
	private TaurenTopic topic;
	
	public UpdateWidgetProvider() {
		Log.d(TAG, "UpdateWidgetProvider()");
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		Log.d(TAG, "进入receive");
		String action = intent.getAction();
		Log.d(TAG, "onReceive:" + action);
		
		// The responders below and attachClickIntents() all read this.context, so it must be set before they
		// are registered or any view is built.
		if (ACTION_REFRESH.equals(action)) { 
			this.context = context;
			// Registration happens on each ACTION_REFRESH, before the iv_refresh case starts the
			// actions, so the responders are in place when those actions answer.
			TNAction.regResponder(ActionType.GetPictures, this, "respondGetPictures");
			TNAction.regResponder(ActionType.GetTopics, this, "respondGetTopics");
			// A fresh layout per broadcast, so each push carries only the changes made in this
			// call plus the click intents that updateView adds.
			remoteViews = new RemoteViews(context.getPackageName(), R.layout.autoupdate_layout);
			// The id extra is the view id that attachClickIntents() attached to each click, or iv_refresh for a
			// refresh request. Unknown ids fall through the switch and do nothing.
			int id  = intent.getIntExtra( "id", 0 );
			
			switch (id) {
			//点击发现按钮
			case R.id.home_tab_indicator_0:
				Log.d(TAG, "点击发现按钮");
				// The selectedResId guard means repeat taps on the shown tab send no update.
				// biaoJi is set here for the responders' toast check.
				if (selectedResId != R.id.home_tab_indicator_0) {
					selectedResId = R.id.home_tab_indicator_0;
					biaoJi = 0;
					remoteViews.setViewVisibility(R.id.ll_discory, View.VISIBLE);
					remoteViews.setViewVisibility(R.id.topic, View.GONE);
					remoteViews.setViewVisibility(R.id.widget_tab1, View.VISIBLE);
					remoteViews.setViewVisibility(R.id.widget_tab11, View.GONE);
					remoteViews.setTextColor(R.id.home_tab_indicator_0, context.getResources().getColor(R.color.widget_black));
					remoteViews.setTextColor(R.id.home_tab_indicator_1, context.getResources().getColor(R.color.widget_gray));
					updateView(context, remoteViews);
				}
				break;
				
			//点击activity按钮	
			case R.id.home_tab_indicator_1:
				Log.d(TAG, "点击活动按钮");
				if (selectedResId != R.id.home_tab_indicator_1) {
					selectedResId = R.id.home_tab_indicator_1;
					biaoJi = 1;
					remoteViews.setViewVisibility(R.id.ll_discory, View.GONE);
					remoteViews.setViewVisibility(R.id.topic, View.VISIBLE);
					remoteViews.setViewVisibility(R.id.widget_tab1, View.GONE);
					remoteViews.setViewVisibility(R.id.widget_tab11, View.VISIBLE);
					remoteViews.setTextColor(R.id.home_tab_indicator_0, context.getResources().getColor(R.color.widget_gray));
					remoteViews.setTextColor(R.id.home_tab_indicator_1, context.getResources().getColor(R.color.widget_black));
					updateView(context, remoteViews);
					
				}
				break;
				
			//发现第一张图	
			case R.id.iv_imag21:
				// A null list means no picture response has loaded yet. The tap then asks for a
				// refresh instead, by broadcasting the same message the refresh button sends,
				// which comes back through the iv_refresh case.
				if (mPhotos == null) {
					Toast.makeText(context, "请先等待刷新完毕哦", Toast.LENGTH_SHORT).show();
					Intent refresh  = new Intent( ACTION_REFRESH );
					refresh.putExtra("id", R.id.iv_refresh);
					refresh.setData(Uri.parse("refresh://refresh"));	
					context.sendBroadcast(refresh);
					break;
				}
				// With fewer pictures than this slot needs (here one), the tap has no effect. The
				// other two slots need two and three pictures.
				if (mPhotos.size() < 1) {
					break;
				}
				// The id extra carries the tapped view id to HomeAct along with the picture.
				// FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an
				// Activity.
				intent = new Intent();
				intent.setClass(context, HomeAct.class);
				intent.putExtra("Picture", mPhotos.get(0));
				intent.putExtra("id", R.id.iv_imag21);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
				break;
			//发现第二张图	
			case R.id.iv_imag22:
				if (mPhotos == null) {
					Toast.makeText(context, "请先等待刷新完毕哦", Toast.LENGTH_SHORT).show();
					Intent refresh  = new Intent( ACTION_REFRESH );
					refresh.putExtra("id", R.id.iv_refresh);
					refresh.setData(Uri.parse("refresh://refresh"));	
					context.sendBroadcast(refresh);
					break;
				}
				// Second slot: index 1 needs a list of at least two.
				if (mPhotos.size() < 2) {
					break;
				}
				intent = new Intent();
				intent.setClass(context, HomeAct.class);
				intent.putExtra("Picture", mPhotos.get(1));
				intent.putExtra("id", R.id.iv_imag22);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
				break;
				
			//发现第三张图	
			case R.id.iv_imag23:
				Log.d(TAG, "点击发现图片");
				if (mPhotos == null) {
					Toast.makeText(context, "请先等待刷新完毕哦", Toast.LENGTH_SHORT).show();
					Intent refresh  = new Intent( ACTION_REFRESH );
					refresh.putExtra("id", R.id.iv_refresh);
					refresh.setData(Uri.parse("refresh://refresh"));	
					context.sendBroadcast(refresh);
					break;
				}
				// Third slot: index 2 needs a list of at least three.
				if (mPhotos.size() < 3) {
					break;
				}
				intent = new Intent();
				intent.setClass(context, HomeAct.class);
				intent.putExtra("Picture", mPhotos.get(2));
				intent.putExtra("id", R.id.iv_imag23);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
				break;	
			//活动的banner	
				
			case R.id.item_banner:
				Log.d(TAG, "点击活动banner");
				// Topics are checked the same way as pictures: with none loaded, the tap turns
				// into a refresh request.
				if (mTopics == null) {
					Toast.makeText(context, "请先等待刷新完毕哦", Toast.LENGTH_SHORT).show();
					Intent refresh  = new Intent( ACTION_REFRESH );
					refresh.putExtra("id", R.id.iv_refresh);
					refresh.setData(Uri.parse("refresh://refresh"));	
					context.sendBroadcast(refresh);
					break;
				}
				
				// This picks the first topic with a non-empty bannerMd5. If none has one, topic
				// keeps its earlier value, and a tap with no topic opens nothing.
				for (int i=0; i<mTopics.size(); i++) {
					if (!TextUtils.isEmpty(mTopics.get(i).bannerMd5)) {
						topic = mTopics.get(i);
						break;
					}
				}
				if (topic == null) {
					break;
				}
				intent = new Intent();
				intent.setClass(context, HomeAct.class);
				intent.putExtra("Topic", topic);
				intent.putExtra("id", R.id.item_banner);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
				break;
				
			//点击顶部栏，进入应用
			case R.id.widget_top:
				Log.d(TAG, "点击发布");
				// The top bar and the issue button both open HomeAct with only their view id and
				// no data extra.
				intent = new Intent();
				intent.setClass(context, HomeAct.class);
				intent.putExtra("id", R.id.widget_top);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
				break;
			//点击发布
			case R.id.iv_issue:
				Log.d(TAG, "点击发布");
				intent = new Intent();
				intent.setClass(context, HomeAct.class);
				intent.putExtra("id", R.id.iv_issue);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
				break;
			//点击刷新	
			case R.id.iv_refresh:
				Log.d(TAG, "点击刷新");
				Log.i(TAG, "点................................");
				// The responders recognise these requests by their inputs: 0L at index 0 and 3 at
				// index 3 for pictures, and 1 at index 1 for topics. Changing these arguments
				// means changing the checks in respondGetPictures and respondGetTopics too.
				TNAction.runActionAsync(ActionType.GetPictures, 0L, "createTime", 9999999999999L,3, TaurenSettings.getInstance().clientToken);
				TNAction.runActionAsync(ActionType.GetTopics, "orderPoint", 1, 9999999999999L, 20, TaurenSettings.getInstance().clientToken);
				
				// The spinner replaces the refresh icon until a responder builds a layout that
				// shows iv_refresh again and hides iv_refreshing.
				remoteViews.setViewVisibility(R.id.iv_refresh, View.INVISIBLE);
				remoteViews.setViewVisibility(R.id.iv_refreshing, View.VISIBLE);
				updateView(context, remoteViews);
				break;
			}
		}
	}
	
	/**
	 * Clickable views lose their handlers unless attachClickIntents() re-attaches them on every push. The
	 * request is sent by component, so every instance of this provider gets the same views.
	 */
	private void updateView(Context context, RemoteViews remoteViews) {
		Log.d(TAG, "updateView");
		// 初始化按钮的onclick

		attachClickIntents(remoteViews);
		
		Log.d(TAG, "updateView");
		// onUpdate sends the same action with CATEGORY_WIDGETIDS and an extra.ids array in place
		// of CATEGORY_COMPONENT and extra.component.
		Intent intent  = new Intent( context , WidgetClientService.class );
		intent.setAction("ACTION_UPDATE_WIDGET");
		intent.addCategory("CATEGORY_COMPONENT");
		intent.addCategory("CATEGORY_SERVICE_REQUEST");
		intent.putExtra("extra.component", new ComponentName(context, UpdateWidgetProvider.class));
		intent.putExtra("extra.remoteview", remoteViews);
		context.startService(intent);
	}
	/**
	 * Each clickable view gets its own broadcast PendingIntent carrying its id. Intents that
	 * differ only in extras match as one PendingIntent, so the request code and data URI are made
	 * distinct per view; without that, every tap would report the same id. With flags 0, a
	 * matching PendingIntent is reused with its first extras, which fits here because each view's
	 * id never changes.
	 */
	private void attachClickIntents(RemoteViews remoteViews) {
		Log.d(TAG, "attachClickIntents");
		// A local, as the download threads run this at the same time.
		PendingIntent pendingIntent;
		Intent it2    = new Intent( ACTION_REFRESH );
		it2.putExtra("id", R.id.iv_issue);
		it2.setData(Uri.parse("refresh://" + R.id.iv_issue));	
		pendingIntent = PendingIntent.getBroadcast( context , R.id.iv_issue, it2, 0 );
		remoteViews.setOnClickPendingIntent( R.id.iv_issue, pendingIntent );
		
		Intent it1   = new Intent( ACTION_REFRESH );
		it1.putExtra("id", R.id.widget_top);
		it1.setData(Uri.parse("refresh://" + R.id.widget_top));	
		pendingIntent = PendingIntent.getBroadcast( context , R.id.widget_top, it1, 0 );
		remoteViews.setOnClickPendingIntent( R.id.widget_top, pendingIntent );
		
		
		Intent it    = new Intent( ACTION_REFRESH );
		it.putExtra("id", R.id.iv_imag21);
		it.setData(Uri.parse("refresh://" + R.id.iv_imag21));	
		pendingIntent = PendingIntent.getBroadcast( context , R.id.iv_imag21, it, 0 );
		remoteViews.setOnClickPendingIntent( R.id.iv_imag21, pendingIntent );
		
		Intent it1s    = new Intent( ACTION_REFRESH );
		it1s.putExtra("id", R.id.iv_imag22);
		it1s.setData(Uri.parse("refresh://" + R.id.iv_imag22));	
		pendingIntent = PendingIntent.getBroadcast( context , R.id.iv_imag22, it1s, 0 );
		remoteViews.setOnClickPendingIntent( R.id.iv_imag22, pendingIntent );
		
		Intent it2s    = new Intent( ACTION_REFRESH );
		it2s.putExtra("id", R.id.iv_imag23);
		it2s.setData(Uri.parse("refresh://" + R.id.iv_imag23));	
		pendingIntent = PendingIntent.getBroadcast( context , R.id.iv_imag23, it2s, 0 );
		remoteViews.setOnClickPendingIntent( R.id.iv_imag23, pendingIntent );
		
		Intent it3    = new Intent( ACTION_REFRESH );
		it3.putExtra("id", R.id.item_banner);
		it3.setData(Uri.parse("refresh://" + R.id.item_banner));	
		pendingIntent = PendingIntent.getBroadcast( context , R.id.item_banner, it3, 0 );
		remoteViews.setOnClickPendingIntent( R.id.item_banner, pendingIntent );
		
		Intent it4    = new Intent( ACTION_REFRESH );
		it4.putExtra("id", R.id.iv_refresh);
		it4.setData(Uri.parse("refresh://" + R.id.iv_refresh));	
		pendingIntent = PendingIntent.getBroadcast( context , R.id.iv_refresh, it4, 0 );
		remoteViews.setOnClickPendingIntent( R.id.iv_refresh, pendingIntent );
		
		Intent it5    = new Intent( ACTION_REFRESH );
		it5.putExtra("id", R.id.home_tab_indicator_0);
		it5.setData(Uri.parse("refresh://" + R.id.home_tab_indicator_0));	
		pendingIntent = PendingIntent.getBroadcast( context , R.id.home_tab_indicator_0, it5, 0 );
		remoteViews.setOnClickPendingIntent( R.id.home_tab_indicator_0, pendingIntent );
		
		Intent it6    = new Intent( ACTION_REFRESH );
		it6.putExtra("id", R.id.home_tab_indicator_1);
		it6.setData(Uri.parse("refresh://" + R.id.home_tab_indicator_1));	
		pendingIntent = PendingIntent.getBroadcast( context , R.id.home_tab_indicator_1, it6, 0 );
		remoteViews.setOnClickPendingIntent( R.id.home_tab_indicator_1, pendingIntent );
	}

	@Override
	public void onUpdate(Context context, int[] appWidgetIds) {
		Log.d(TAG, "onUpdate2");
		super.onUpdate(context, appWidgetIds);
		this.context = context;
		// The views built here carry only click intents. The data arrives later through the
		// responders, once the refresh broadcast below is handled.
		remoteViews = new RemoteViews(context.getPackageName(), R.layout.autoupdate_layout);
		attachClickIntents(remoteViews);
		
//		发出广播触发刷新，从网络获取数据
		Intent intent  = new Intent( ACTION_REFRESH );
		intent.putExtra("id", R.id.iv_refresh);
		intent.setData(Uri.parse("refresh://refresh"));	
		context.sendBroadcast(intent);
			
		//通知更新widget
			Intent updateintent  = new Intent( context , WidgetClientService.class );
			updateintent.setAction("ACTION_UPDATE_WIDGET");
			//指定更新的widget
			updateintent.addCategory("CATEGORY_WIDGETIDS");
			updateintent.addCategory("CATEGORY_SERVICE_REQUEST");
			updateintent.putExtra("extra.ids", appWidgetIds);
			updateintent.putExtra("extra.remoteview", remoteViews);
			context.startService(updateintent);
	}
	
	private void saveWidgetPicOne(String url) {
		// Stores the first picture's URL so the next refresh can tell whether it changed. commit
		// writes synchronously.
		SharedPreferences sp	= context.getSharedPreferences("picPath", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor			= sp.edit();
		editor.putString("DIS_PIC", url);
		editor.commit();
	}
	private void saveWidgetTopBanner(String url) {
		SharedPreferences sp	= context.getSharedPreferences("picPath", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor			= sp.edit();
		editor.putString("TOP_BAN", url);
		editor.commit();
	}
	
	private String loadWidgetPicOne() {
		SharedPreferences sp	= context.getSharedPreferences("picPath", Context.MODE_PRIVATE);
		// Defaults to an empty string when nothing is saved, so url is never null at the equals
		// calls in the responders.
		String url				= sp.getString("DIS_PIC", "");
		return url;
	}
	private String loadWidgetTopBanner() {
		SharedPreferences sp	= context.getSharedPreferences("picPath", Context.MODE_PRIVATE);
		String url				= sp.getString("TOP_BAN", "");
		return url;
	}
	
	public void respondGetPictures(TNAction aAction) {
		Log.i(TAG, "respondGetPictures");
		// The casts expect the argument order used in onReceive: a Long first and an Integer at
		// index 3. Example: (0L, "createTime", 9999999999999L, 3, token) gives actionTopicId 0 and
		// orderType 3, so the branch runs and other GetPictures requests are skipped.
		long actionTopicId = (Long) aAction.inputs.get(0);
		int orderType = (Integer) aAction.inputs.get(3);
		if (orderType == 3 && actionTopicId == 0) {
			remoteViews = new RemoteViews(context.getPackageName(), R.layout.autoupdate_layout);
			remoteViews.setViewVisibility(R.id.iv_refresh, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.iv_refreshing, View.GONE);
			// A true result from handleError skips the reload. The push at the end of the branch
			// still restores the refresh icon.
			if (!HandleError.handleError(aAction, context)) {
				mPhotos = TaurenDataUtils.getPictures(0L, 3, "createTime");
				String url = loadWidgetPicOne();
				// The toast fires only on the discovery tab, and only when the first picture's
				// 160s URL equals the one saved by the previous refresh.
				if (biaoJi == 0 && mPhotos.size() > 0 && url.equals(mPhotos.get(0).getPictureUrl("160s"))) {
					Toast.makeText(context, "已经是最新图片了哦", Toast.LENGTH_SHORT).show();
				}
				if (mPhotos.size() > 0) {
					saveWidgetPicOne(mPhotos.get(0).getPictureUrl("160s"));
				}
				
				// Only the folder matters here: temp.jpg is just a name used to get the temp
				// picture path. That path's parent is emptied of .jpg files and then removed. An
				// empty path ends the method here, before the final push.
				String temp = AppUtils.getTmpPicPath("temp.jpg");
				
				if (TextUtils.isEmpty(temp)) {
					Toast.makeText(context, "SD卡内存不足，为不影响widget的正常使用，请及时清理", Toast.LENGTH_SHORT).show();
					return;
				}
				
				File file = new File(temp);
				
				File f = file.getParentFile();
				
				File[] files = f.listFiles(new FilenameFilter() {
					
					@Override
					public boolean accept(File dir, String filename) {
						return filename.endsWith(".jpg");
					}
				});
				
				if (files != null) {
					for (File childFile : files) {
						childFile.delete();
					}
				}
				
				// File.delete removes a folder only when it is empty, so any non-.jpg file keeps
				// it. The threads call mkdirs before writing in either case.
				f.delete();
				
				// Each of the three threads loads one picture into its own image view and pushes
				// its own views when done.
				new Thread() {
					@Override
					public void run() {
						RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.autoupdate_layout);
						if (mPhotos.size() > 0) {
							TaurenPicture taurenPicture = mPhotos.get(0);
							try {
								String imgUrl = taurenPicture.getPictureUrl("160s");
								// The file name is the MD5 of the URL, so an image already on disk
								// under that name is reused instead of downloaded.
								String path = AppUtils.getTmpPicPath(AppUtils.toMd5(imgUrl) + ".jpg");
								Log.d(TAG, "image1 path =" + path);
								File file = new File(path);
								
								if (!file.exists()) {
									file.getParentFile().mkdirs();
									// 从网络获取图片信息
									InputStream is = DefaultConfigurationFactory.createImageDownloader(context).getStream(imgUrl, null);
									FileUtils.saveStreamToFile(is, path);
								}
								// The slot is given the plain file path. An IOException clears the
								// slot with resource 0, and the finally block pushes the views in
								// both cases.
								remoteViews.setImageViewUri(R.id.iv_imag1, Uri.parse(path));
							} catch (IOException e) {
								e.printStackTrace();
								remoteViews.setImageViewResource(R.id.iv_imag1, 0);
							} finally {
								updateView(context, remoteViews);
							}
						} else {
							// With no picture for this slot, the image is set to resource 0 and
							// still pushed.
							remoteViews.setImageViewResource(R.id.iv_imag1, 0);
							updateView(context, remoteViews);
						}
					}
				}.start();
				
				new Thread() {
					@Override
					public void run() {
						RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.autoupdate_layout);
						// Same steps for index 1 and iv_imag2.
						if (mPhotos.size() > 1) {
							TaurenPicture taurenPicture = mPhotos.get(1);
							try {
								String imgUrl = taurenPicture.getPictureUrl("160s");
								String path = AppUtils.getTmpPicPath(AppUtils.toMd5(imgUrl) + ".jpg");
								Log.d(TAG, "image2 path =" + path);
								File file = new File(path);
								if (!file.exists()) {
									file.getParentFile().mkdirs();
									
									// 从网络获取图片信息
									InputStream is = DefaultConfigurationFactory.createImageDownloader(context).getStream(imgUrl, null);
									FileUtils.saveStreamToFile(is, path);
								}
								remoteViews.setImageViewUri(R.id.iv_imag2, Uri.parse(path));
							} catch (IOException e) {
								e.printStackTrace();
								remoteViews.setImageViewResource(R.id.iv_imag2, 0);
							} finally {
								updateView(context, remoteViews);
							}
						} else {
							remoteViews.setImageViewResource(R.id.iv_imag2, 0);
							updateView(context, remoteViews);
						}
					}
				}.start();
				
				new Thread() {
					@Override
					public void run() {
						RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.autoupdate_layout);
						// Same steps for index 2 and iv_imag3.
						if (mPhotos.size() > 2) {
							TaurenPicture taurenPicture = mPhotos.get(2);
							try {
								String imgUrl = taurenPicture.getPictureUrl("160s");
								String path = AppUtils.getTmpPicPath(AppUtils.toMd5(imgUrl) + ".jpg");
								Log.d(TAG, "image3 path =" + path);
								File file = new File(path);
								if (!file.exists()) {
									file.getParentFile().mkdirs();
									// 从网络获取图片信息
									InputStream is = DefaultConfigurationFactory.createImageDownloader(context).getStream(imgUrl, null);
									FileUtils.saveStreamToFile(is, path);
								}
								remoteViews.setImageViewUri(R.id.iv_imag3, Uri.parse(path));
							} catch (IOException e) {
								e.printStackTrace();
								remoteViews.setImageViewResource(R.id.iv_imag3, 0);
								
							} finally {
								updateView(context, remoteViews);
							}
						} else {
							remoteViews.setImageViewResource(R.id.iv_imag3, 0);
							updateView(context, remoteViews);
						}
					}
				}.start();
			}
			// Runs right after the threads start, without waiting for them, and also on the error
			// path. So the refresh icon returns before the images arrive.
			updateView(context, remoteViews);
		}
	}
	
	public void respondGetTopics(TNAction aAction) {
		// Input index 1 is the tab argument, and onReceive passes 1. Example: ("orderPoint", 1,
		// 9999999999999L, 20, token) yields tab 1, so only that request is handled here.
		int tab = (Integer) aAction.inputs.get(1);
		if (tab == 1) {
		Log.i(TAG, "respondGetTopics");
		remoteViews = new RemoteViews(context.getPackageName(), R.layout.autoupdate_layout);
		remoteViews.setViewVisibility(R.id.iv_refresh, View.VISIBLE);
		remoteViews.setViewVisibility(R.id.iv_refreshing, View.GONE);
		if (!HandleError.handleError(aAction, context)) {
			// The list is read back from TaurenDataUtils, not from the action object.
			mTopics = TaurenDataUtils.getTopics(0, "orderPoint");
			String url = loadWidgetTopBanner();
			// Only the activity tab (biaoJi 1) gets this toast, when the first topic's banner URL
			// matches the saved one.
			if (biaoJi == 1 && mTopics.size() > 0 && url.equals(mTopics.get(0).getBannerMd5Url())) {
				Toast.makeText(context, "已经是最新图片了哦", Toast.LENGTH_SHORT).show();
			}
			if (mTopics.size() > 0) {
				saveWidgetTopBanner(mTopics.get(0).getBannerMd5Url());
			}
			// The same folder clean-up as for pictures, here on the topic temp folder. An empty
			// path ends the method before the final push.
			String temp = AppUtils.getTmpTopicPath("temp.jpg");
			if (TextUtils.isEmpty(temp)) {
				Toast.makeText(context, "SD卡内存不足，为不影响widget的正常使用，请及时清理", Toast.LENGTH_LONG).show();
				return;
			}
			
			File file = new File(temp);
			
			File f = file.getParentFile();
			
			File[] files = f.listFiles(new FilenameFilter() {
				
				@Override
				public boolean accept(File dir, String filename) {
					return filename.endsWith(".jpg");
				}
			});
			
			if (files != null) {
				for (File childFile : files) {
					childFile.delete();
				}
			}
			
			f.delete();
			
			// A single thread handles the banner. It pushes its own views in each outcome: no
			// topic with a banner, a loaded image, or an IOException.
			new Thread() {
				@Override
				public void run() {
					RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.autoupdate_layout);
					// The same first-topic-with-banner rule as the banner click applies, so the
					// shown banner and the opened topic match. With none, the banner is cleared.
					topic = null;
					for (int i=0; i<mTopics.size(); i++) {
						if (!TextUtils.isEmpty(mTopics.get(i).bannerMd5)) {
							topic = mTopics.get(i);
							break;
						}
					}
					if (topic == null) {
						remoteViews.setImageViewResource(R.id.item_banner, 0);
						updateView(context, remoteViews);
						return;
					}
					try {
						String imgUrl = topic.getBannerMd5Url();
						// Named by the MD5 of the banner URL, so a banner already stored under
						// that name is reused without a download.
						String path = AppUtils.getTmpTopicPath(AppUtils.toMd5(imgUrl) + ".jpg");
						Log.d(TAG, "banner path =" + path);
						File file = new File(path);
						if (!file.exists()) {
							file.getParentFile().mkdirs();
							// 从网络获取图片信息
							InputStream is = DefaultConfigurationFactory.createImageDownloader(context).getStream(imgUrl, null);
							FileUtils.saveStreamToFile(is, path);
						}
						remoteViews.setImageViewUri(R.id.item_banner, Uri.parse(path));
					} catch (IOException e) {
						e.printStackTrace();
						remoteViews.setImageViewResource(R.id.item_banner, 0);
					} finally {
						updateView(context, remoteViews);
					}
				}
			}.start();
		
		} 
		// Pushed for every tab-1 response, including errors and before the banner thread finishes,
		// which restores the refresh icon.
		updateView(context, remoteViews);
		}
	}
}
