/*
 * Shared UI helpers for dialogs, toasts, notifications and launching other apps through intents.
 * Dialog helpers take a JSONObject of named parameters built with JsonUtils.makeJSON: CONTEXT,
 * TITLE, MESSAGE, VIEW, and the POS/NEU/NEG button labels with their click listeners.
 * alertDialogBuilder reads that object into a builder, and the other dialog methods add to it or
 * create and show it. Intent helpers usually go through UtilsDialog.startIntent, which first
 * checks that some activity can handle the intent.
 */
package com.zalravia.hutu.ActivityUtils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.zalravia.hutu.Action.TNAction;
import com.zalravia.hutu.General.Log;
import com.zalravia.hutu.R;
import com.zalravia.hutu.Utils.JsonUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONObject;

public class UiUtils {

	/**
	 * On SDK levels above 10 the app's dialog theme is applied; older levels get the default look.
	 * The caller must show the dialog, since this only builds it.
	 */
	public static ProgressDialog progressDialog(Context context, int msgId){
		ProgressDialog progressDialog = null;
		if(Build.VERSION.SDK_INT > 10){
			progressDialog = new ProgressDialog(context, R.style.TaurenDialogTheme);
		}else{
			progressDialog = new ProgressDialog(context);
		}
		progressDialog.setIndeterminate(true);
		progressDialog.setTitle("");
		progressDialog.setMessage(context.getString(msgId));
		return progressDialog;
	}
	@SuppressLint("NewApi")
	public static AlertDialog.Builder alertDialogBuilder(JSONObject aJson){
		Context context = (Context) JsonUtils.getFromJSON(aJson, "CONTEXT");
		Object title = JsonUtils.getFromJSON(aJson,"TITLE");
		Object msg = JsonUtils.getFromJSON(aJson, "MESSAGE");
		AlertDialog.Builder builder = null;
		if(Build.VERSION.SDK_INT > 10){
			builder = new AlertDialog.Builder(context,R.style.TaurenDialogTheme);
		}else{
			builder = new AlertDialog.Builder(context);
		}
		
		// An absent or null TITLE matches neither type check, so the dialog has no title.
		if(String.class.isInstance(title)){
			builder.setTitle((String)title);
		}else if(Integer.class.isInstance(title)){
			builder.setTitle((Integer)title);
		}
		
		if(msg != null){
			if(String.class.isInstance(msg)){
				builder.setMessage((String)msg);
			}else if(Integer.class.isInstance(msg)){
				builder.setMessage((Integer)msg);
			}
		}

		// A custom view can sit alongside MESSAGE. On SDK 10 and lower, the view is painted white
		// because the dialog theme is not applied there.
		Object view = JsonUtils.getFromJSON(aJson, "VIEW");
		if(view != null && View.class.isInstance(view)){
			builder.setView((View)view);
			if(Build.VERSION.SDK_INT <= 10) {
				((View)view).setBackgroundColor(Color.WHITE);
			}
		}
		
		DialogInterface.OnClickListener posClick = (DialogInterface.OnClickListener) JsonUtils.getFromJSON(aJson, "POS_BTN_CLICK");
		Object posBtn = JsonUtils.getFromJSON(aJson,"POS_BTN");
		// The click listener may be null. In that case the positive button still dismisses the
		// dialog but runs nothing.
		if(Integer.class.isInstance(posBtn)){
			builder.setPositiveButton((Integer)posBtn, posClick);
		}else if(CharSequence.class.isInstance(posBtn)){
			builder.setPositiveButton((CharSequence)posBtn, posClick);
		}
		
		DialogInterface.OnClickListener neuClick = (DialogInterface.OnClickListener) JsonUtils.getFromJSON(aJson, "NEU_BTN_CLICK");
		Object neuBtn = JsonUtils.getFromJSON(aJson,"NEU_BTN");
		if(Integer.class.isInstance(neuBtn)){
			builder.setNeutralButton((Integer)neuBtn, neuClick);
		}else if(CharSequence.class.isInstance(neuBtn)){
			builder.setNeutralButton((CharSequence)neuBtn, neuClick);
		}
		
		DialogInterface.OnClickListener negClick = (DialogInterface.OnClickListener) JsonUtils.getFromJSON(aJson, "NEG_BTN_CLICK");
		// Only the negative button gets a substituted listener when the caller passes none. The
		// positive and neutral buttons keep a null listener.
		if(negClick == null){
			negClick = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// resets the private mShowing flag through reflection
					try{
						Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
						field.setAccessible(true);
						field.set(dialog, true);
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			};
		}
		
		Object negBtn = JsonUtils.getFromJSON(aJson,"NEG_BTN");
		if(Integer.class.isInstance(negBtn)){
			builder.setNegativeButton((Integer)negBtn, negClick);
		}else if(CharSequence.class.isInstance(negBtn)){
			builder.setNegativeButton((CharSequence)negBtn, negClick);
		}
		
		// Attached to every dialog built here. It writes true into the mShowing field of the
		// dialog's superclass on each key event. Returning false leaves the key to normal
		// handling.
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent events) {
				try{
					Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
					field.setAccessible(true);
					field.set(dialog, true);
				}catch(Exception e){
					e.printStackTrace();
				}
				return false;
			}
		});
		
		return builder;
	}

	public static AlertDialog alertDialog(JSONObject aJson){
		AlertDialog.Builder builder  = alertDialogBuilder(aJson);
		return builder.create();
	}


	/**
	 * ITEMS and CHECKED_ITEM must both be present. A missing CHECKED_ITEM unboxes null and throws
	 * a NullPointerException.
	 */
	public static AlertDialog alertSingleChoiceDialog(JSONObject aJson){
		AlertDialog.Builder builder  = alertDialogBuilder(aJson);
		String[] items = (String[]) JsonUtils.getFromJSON(aJson, "ITEMS");
		int checkedItem = (Integer) JsonUtils.getFromJSON(aJson, "CHECKED_ITEM");
		DialogInterface.OnClickListener click = (DialogInterface.OnClickListener) JsonUtils.getFromJSON(aJson, "ITEM_CLICK");
		builder.setSingleChoiceItems(items, checkedItem, click);
		return builder.create();
	}
	
	/**
	 * Nothing is shown if the activity is finishing. The cast requires context to be an Activity.
	 */
	public static void alert(final Context context, Object str){
		if(!((Activity)context).isFinishing()){
			JSONObject jsonData = JsonUtils.makeJSON("CONTEXT", context, "MESSAGE", str, "POS_BTN", R.string.alert_OK);
			alertDialog(jsonData).show();
		}
	}
	
	public static void alert(final Context context, Object title, Object str){
		if(!((Activity)context).isFinishing()){
			JSONObject jsonData = JsonUtils.makeJSON("CONTEXT", context, "TITLE", title, "MESSAGE", str, "POS_BTN", R.string.alert_OK);
			    alertDialog(jsonData).show();
		}
	}
	
	/**
	 * Unlike alert, there is no isFinishing check. The dialog has only an OK button, and a null
	 * callback makes it a plain acknowledgement.
	 */
	public static void alertRunner(final Context context, Object str, final TNAction.TNRunner callback){
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(callback != null){
					callback.run();
				}
			}
		};
		JSONObject jsonData = JsonUtils.makeJSON("CONTEXT", context, "MESSAGE", str, "POS_BTN_CLICK", clickListener,"POS_BTN", R.string.alert_OK);
		alertDialog(jsonData).show();
	}

	/**
	 * Anything that is not an Integer is cast to String. Passing another type, such as a
	 * CharSequence builder, throws a ClassCastException.
	 */
	public static void showToast(Context context, Object str){
		if(Integer.class.isInstance(str)){
			Toast.makeText(context, (Integer)str, Toast.LENGTH_SHORT).show();
		}else{
			Toast.makeText(context, (String)str, Toast.LENGTH_SHORT).show();
		}
	}
	public static void showLongToast(Context context, Object str){
		if(Integer.class.isInstance(str)){
			Toast.makeText(context, (Integer)str, Toast.LENGTH_LONG).show();
		}else{
			Toast.makeText(context, (String)str, Toast.LENGTH_LONG).show();
		}
	}
	   /**
	    * Posts a notification that cancels itself when tapped, with a blinking blue light. Sound
	    * is added only from hour 7 up to, but not including, hour 22: for example, 21:59 plays
	    * sound and 22:00 stays silent.
	    */
	   public static void showPushNotification(Context context, Intent intent, String tickerText, String title, String msg){
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE); 
			
			Notification notification = new Notification(R.drawable.logo, tickerText, System.currentTimeMillis());
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			
			Calendar c  = Calendar.getInstance(Locale.CHINA);
			c.setTimeInMillis(System.currentTimeMillis());
			int hour = c.get(Calendar.HOUR_OF_DAY);
			Log.d("showPushNotification", "current hour:"+hour);
			if(hour >= 7 && hour < 22)
				notification.defaults = Notification.DEFAULT_SOUND;
			// Blue LED, on for 800 ms and off for 3000 ms.
			notification.ledARGB = Color.BLUE;  
			notification.ledOnMS = 800;  
			notification.ledOffMS = 3000;  
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;
			notification.audioStreamType = Notification.STREAM_DEFAULT;
			// The id is the current time in whole seconds. It serves both as the notification id
			// and as the PendingIntent request code, so two notifications posted in the same
			// second share an id and the later replaces the earlier.
			int id = (int) (System.currentTimeMillis()/1000l);
			PendingIntent contentIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_ONE_SHOT);   
			notification.setLatestEventInfo(context, title, msg, contentIntent); 
			notificationManager.notify(id, notification);  
		}
	   
		/**
		 * Passing false as the selectable argument keeps the footer from being clicked or
		 * highlighted.
		 */
		public static void addListFootView(LayoutInflater inflater, ListView listView){
			View foot = inflater.inflate(R.layout.footview_nomore, null);
			listView.addFooterView(foot, null, false);
		}
		
		public static void browserOpenUrl(Activity act, String url){
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			UtilsDialog.startIntent(act, intent, R.string.alert_CantOpenWeb);
		}
		
		public static void sendSMSToMobile(Activity act, String mobile, String smsBody){
			Intent it = new Intent(Intent.ACTION_VIEW);
			it.setType("vnd.android-dir/mms-sms");
			it.setData(Uri.parse("smsto:"+mobile));
			it.putExtra("sms_body",smsBody);
			act.startActivity(it);
		}
		
		/**
		 * Joins the numbers with commas into one smsto address: for example, ["a","b","c"] becomes
		 * "a,b,c". An empty vector sends to an empty address.
		 */
		public static void massSMS(Activity act, Vector<String> mobiles, String smsBody){
			String mobileStr = "";
			for(int i =0;i<mobiles.size();i++){
				if(i==0)
					mobileStr = mobiles.get(i);
				else
					mobileStr += "," + mobiles.get(i);
			}
			sendSMSToMobile(act, mobileStr, smsBody);
		}
		public static void callToMobile(Activity act, String mobile){
	        Uri uri = Uri.parse("tel:" + mobile); 
	        Intent it = new Intent(Intent.ACTION_DIAL, uri);
	        act.startActivity(it);  
		}
		/**
		 * A null outUri does nothing. Otherwise the camera writes its image to outUri, and the
		 * result comes back to onActivityResult with requestCode.
		 */
		public static void openCamera(Activity act,  Uri outUri, int requestCode){
			if(outUri != null){
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, outUri); 
				UtilsDialog.startIntentForResult(act, intent, R.string.alert_NoAppCanOpen, requestCode);
			}
		}
		public static void openPhoto(Activity act, int requestCode){
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			UtilsDialog.startIntentForResult(act, intent, R.string.alert_NoAppCanOpen, requestCode);
		}
		/**
		 * Sends a JPEG to one fixed package only, with an extra naming the target folder. When
		 * that package has no matching activity, a toast is shown instead of the generic no-app
		 * dialog.
		 */
		public static void shareToTelecom(Activity act, String filePath) {
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setPackage("telecom.mdesk");
			File file = new File(filePath);
			Log.e("info", "file exist=" + file.exists() + " path=" + filePath);
			i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
			i.setType("image/jpeg");
			i.putExtra("telecom.mdesk.cloudmanager.EXTRA_FOLDER_TYPE",
					"PHOTO");
			if (act.getPackageManager()
					.queryIntentActivities(i,
							PackageManager.MATCH_DEFAULT_ONLY)
					.size() > 0) {
				act.startActivity(i);
			} else {
				showToast(act,R.string.alert_openTianYiCloud_NotInstall);
			}
		}
		public static void shareText(Activity act, String msg) {
			Intent i = new Intent(Intent.ACTION_SEND);
			i.putExtra(Intent.EXTRA_TEXT, msg);
			i.setType("text/plain");
			UtilsDialog.startIntent(act, i, R.string.alert_NoAppCanOpen);
		}
		public static void sharePhoto(Activity act, String filePath){
			Intent i = new Intent(Intent.ACTION_SEND);
			i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
			i.setType("image/jpeg");
			UtilsDialog.startIntent(act, i, R.string.alert_NoAppCanOpen);
		}
}
