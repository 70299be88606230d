/*
 * Dialog-based flows built on UiUtils: network checks, confirmations that run an action or
 * callback, and guarded intent launches. Each builds a JSONObject of dialog parameters, hands it
 * to UiUtils.alertDialog, and shows the result. startIntent and startIntentForResult resolve the
 * intent before launching and show an alert when nothing can handle it.
 */
package com.zalravia.hutu.ActivityUtils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zalravia.hutu.Action.ActionType;
import com.zalravia.hutu.Action.TNAction;
import com.zalravia.hutu.R;
import com.zalravia.hutu.Utils.AppUtils;
import com.zalravia.hutu.Utils.JsonUtils;

import java.lang.reflect.Field;

import org.json.JSONObject;

public class UtilsDialog {

	/**
	 * Returns true when a network is available and does nothing else. Otherwise it returns false
	 * after showing either a dialog with Settings and Cancel buttons or a short toast.
	 */
	public static boolean alertCheckNetWork(final Context context, boolean isAlert){
		if(!AppUtils.isNetWork(context)){
			if(isAlert){
				DialogInterface.OnClickListener posBtnClickListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent;
					   	// Above SDK 10 the generic settings action is used. Older levels name the
					   	// Settings component directly.
					   	if(Build.VERSION.SDK_INT>10){
					   		intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
					   	}else{
					   		intent = new Intent();
					   		ComponentName comp = new ComponentName("com.android.settings", "com.android.settings.Settings");				
					   		intent.setComponent(comp);
					   		intent.setAction("android.intent.action.VIEW");
					   	}
					   	context.startActivity(intent);
					}
				};
				JSONObject json = JsonUtils.makeJSON("CONTEXT", context, "MESSAGE", R.string.alert_NoNetWork, "POS_BTN_CLICK", posBtnClickListener,"POS_BTN", R.string.alert_Setting, "NEG_BTN", R.string.alert_Cancel);
				UiUtils.alertDialog(json).show();
			}else{
				UiUtils.showToast(context,R.string.toast_NoNetWork);
			}
			return false;
		}else
			return true;

	}
	/**
	 * Pressing OK starts the action asynchronously with params, then runs callback if it is not
	 * null. Cancel gets the default listener from UiUtils.alertDialogBuilder.
	 */
	public static void alertRunAction(Activity act, final TNAction.TNRunner callback, final ActionType actionType, Object title, Object msg, final Object ...params){
		DialogInterface.OnClickListener posBtnClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				TNAction.runActionAsync(actionType, params);
				if(callback != null){
					callback.run();
				}
			}
		};
		JSONObject json = JsonUtils.makeJSON("CONTEXT", act, "MESSAGE", msg , "POS_BTN_CLICK", posBtnClickListener,"POS_BTN", R.string.alert_OK, "NEG_BTN", R.string.alert_Cancel);
		// TITLE is added only when given, so a null title leaves the dialog without one.
		if(title != null){
			JsonUtils.putToJson(json, "TITLE", title);
		}
		UiUtils.alertDialog(json).show();
	}
	
	/**
	 * Same as UiUtils.alertRunner but with an added Cancel button that does not run the callback.
	 */
	public static void alertRunner(Context context, Object str, final TNAction.TNRunner callback){
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(callback != null){
					callback.run();
				}
			}
		};
		JSONObject jsonData = JsonUtils.makeJSON("CONTEXT", context, "MESSAGE", str, "POS_BTN_CLICK", clickListener,"POS_BTN", R.string.alert_OK, "NEG_BTN", R.string.alert_Cancel);
		UiUtils.alertDialog(jsonData).show();
	}
	
	/**
	 * Launches only when the package manager finds at least one matching default activity.
	 * Otherwise it shows msgId through UiUtils.alert, which stays silent if act is finishing.
	 */
	public static void startIntentForResult(Activity act, Intent intent, int msgId, int requestCode){
		if(act.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size()>0) {
			act.startActivityForResult(intent, requestCode);
		}else{
			UiUtils.alert(act, msgId);
		}
	}
	public static void startIntent(Activity act, Intent intent, int msgId){
		if(act.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size()>0) {
			act.startActivity(intent);
		}else{
			UiUtils.alert(act, msgId);
		}
	}
	/**
	 * Looks up mShowing on the dialog's direct superclass. Any failure, such as the field not
	 * existing there, is only printed, and the call returns normally.
	 */
	public static void setDialogCancelable(DialogInterface dialog, boolean cancelable){
		// sets the private mShowing flag through reflection
		try{
			Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
			field.setAccessible(true);
			field.set(dialog, cancelable);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Fills the inflated layout's text view with the version name prefixed by V, the update notes,
	 * and download instructions. OK opens url through browserOpenUrl, which shows
	 * alert_CantOpenWeb when no app can open it.
	 */
	public static void alertUpdateSoftware(final Activity act, String updateInfo, String versionName,final String url){
		LayoutInflater factory = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = factory.inflate(R.layout.team_updatesoftware_info,null);
		  DialogInterface.OnClickListener posBtnClickListener = new DialogInterface.OnClickListener() {
			  @Override
			  public void onClick(DialogInterface dialog, int which) {
				  
		    		UiUtils.browserOpenUrl(act, url);
			  }
		  };
	   	  String msg = "V"+versionName + "版新特性:\n\n"+updateInfo+"\n\n点击“确定”开始下载，下载完成后点击安装!";
	   	  TextView infoTV = (TextView) view.findViewById(R.id.team_updatesoftware_info);
	   	  infoTV.setText(msg);
		  JSONObject json = JsonUtils.makeJSON("CONTEXT", act, "TITLE", "发现新版本", "VIEW",view, "POS_BTN_CLICK", posBtnClickListener,"POS_BTN", R.string.alert_OK, "NEG_BTN", R.string.alert_Cancel);
		  UiUtils.alertDialog(json).show();
	}
}
