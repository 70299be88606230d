/*
 * Receives broadcasts from the push service and turns them into app actions. A message broadcast
 * carries a JSON payload that handleActionMsg turns into a notification. The notification's tap
 * target depends on custom_content: a one-picture viewer for comment or praise messages, the
 * message screen, or the home screen. A receive broadcast reporting a successful bind passes its
 * content to handleBindMsg. That method compares the channel and user ids with those stored in
 * TaurenSettings and starts an UpdatePushId action only when either differs; notification clicks
 * are only logged.
 */
package com.zalravia.hutu.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zalravia.hutu.Action.ActionType;
import com.zalravia.hutu.Action.TNAction;
import com.zalravia.hutu.ActivityUtils.UiUtils;
import com.zalravia.hutu.Data.TaurenPicture;
import com.zalravia.hutu.General.Log;
import com.zalravia.hutu.General.TaurenSettings;
import com.zalravia.hutu.Utils.JsonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushMessageReceiver extends BroadcastReceiver {
	public static final String TAG = "PushMessageReceiver";
	
	/**
	 * The three broadcast actions this receiver dispatches on; any other action matches no branch
	 * and does nothing.
	 */
	private static final String ACTION_MESSAGE = "com.baidu.android.pushservice.action.MESSAGE";
	private static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";
	private static final String ACTION_RECEIVER_NOTIFICATION_CLICK = "com.baidu.android.pushservice.action.notification.CLICK";
	
	public PushMessageReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "<<<onReceive:--------------------------------------");
		if (intent.getAction().equals(ACTION_MESSAGE)) {
			//获取消息内容
			String message = intent.getExtras().getString("message_string");
			if(message != null) {
				//用户业务处理
				Log.i(TAG, "onMessage: " + message);
				
				try {
					// A payload that fails to parse as JSON ends in this catch, so no notification
					// is shown for it.
					handleActionMsg(context, message);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else {
				Log.e(TAG, "onMessage:Null");
			}
		}
		else if (intent.getAction().equals(ACTION_RECEIVE)) {
			//处理绑定等方法的返回数据
			String method = intent.getStringExtra("method");
			// A missing error_msg extra defaults to 0, which the check below treats as success.
			int errorcode = intent.getIntExtra("error_msg", 0);
			String content = new String(intent.getByteArrayExtra ("content"));
			Log.d(TAG, "onMessage: method : " + method);
			Log.d(TAG, "onMessage: result : " + errorcode);
			Log.d(TAG, "onMessage: content : " + content);
			
			
			// Only a successful bind is acted on; results of other methods or non-zero codes are
			// just logged above.
			if(errorcode == 0 && "method_bind".equals(method)) {
				handleBindMsg(content);
			}
		}
		else if (intent.getAction().equals(ACTION_RECEIVER_NOTIFICATION_CLICK)) {
			Log.e(TAG, "ACTION_RECEIVER_NOTIFICATION_CLICK");
		}
	}

	/**
	 * Title and description always come from the payload; only the Intent varies. For example,
	 * {title, description, custom_content:{msgType:"message"}} gives a notification that opens
	 * MessageAct.
	 */
	private void handleActionMsg(Context context, String msg) throws JSONException {
		JSONObject jsObject = new JSONObject(msg);
		String text = JsonUtils.getFromJSON(jsObject, "description")
				.toString();
		String title = JsonUtils.getFromJSON(jsObject, "title").toString();
		// Stays null when custom_content has a msgType other than comment, praise or message, and
		// is passed to showPushNotification as null.
		Intent intent = null;
		if (jsObject.has("custom_content")) {
			JSONObject content = (JSONObject) JsonUtils.getFromJSON(
					jsObject, "custom_content");
			String msgType = content.optString("msgType");
			if ("comment".equals(msgType) || "praise".equals(msgType)) {
				// Set only once a picture has been built; otherwise a comment or praise
				// notification falls back to HomeAct.
				boolean isGo = false;
				if (content.has("pictures")) {
					JSONArray pics = (JSONArray) JsonUtils.getFromJSON(
							content, "pictures");
					if (pics.length() > 0) {
						// Only the first picture is used; each numeric field is taken as a string
						// and parsed, so it may arrive as a JSON number or as a numeric string.
						JSONObject item = (JSONObject) JsonUtils
								.getFromJSON(pics, 0);
						TaurenPicture picture = new TaurenPicture();
						picture.pictureId = Long.valueOf(JsonUtils
								.getFromJSON(item, "pictureId").toString());
						picture.commentCount = Integer.valueOf(JsonUtils
								.getFromJSON(item, "commentCount")
								.toString());
						picture.createTime = Long.valueOf(JsonUtils
								.getFromJSON(item, "createTime").toString());
						picture.description = JsonUtils.getFromJSON(item,
								"description").toString();
						// isFavorite and isPraise are true only for the value 1; any other number
						// maps to false.
						picture.isFavorite = Integer.valueOf(JsonUtils
								.getFromJSON(item, "isFavorite").toString()) == 1;
						picture.isPraise = Integer.valueOf(JsonUtils
								.getFromJSON(item, "isPraise").toString()) == 1;
						picture.praiseCount = Integer.valueOf(JsonUtils
								.getFromJSON(item, "praiseCount")
								.toString());
						picture.topicId = Long.valueOf(JsonUtils
								.getFromJSON(item, "topicId").toString());
						picture.turfAccessTime = Long.valueOf(JsonUtils
								.getFromJSON(item, "turfAccessTime")
								.toString());
						picture.turfUpdateTime = Long.valueOf(JsonUtils
								.getFromJSON(item, "turfUpdateTime")
								.toString());
						picture.userId = Long.valueOf(JsonUtils
								.getFromJSON(item, "userId").toString());
						// Defaults to empty so the picture has a name when users is absent or
						// empty; otherwise the first user's nickname is used.
						picture.userName = "";
						if (content.has("users")) {
							JSONArray users = (JSONArray) JsonUtils
									.getFromJSON(content, "users");
							if (users.length() > 0) {
								picture.userName = JsonUtils.getFromJSON(
										users, 0, "nickname").toString();
							}
						}
						isGo = true;
						intent = new Intent(context,
								ViewPhotoPagerAct.class);
						Bundle bundle = new Bundle();
						// Comment messages also carry TopicId -3; praise messages leave TopicId
						// unset.
						if ("comment".equals(msgType)) {
							bundle.putLong("TopicId", -3);
						}
						// The extras describe a one-picture list at position 0, with the parsed
						// picture passed as a Serializable.
						bundle.putInt("AllPictureCount", 1);
						bundle.putInt("Position", 0);
						bundle.putLong("NextFromValue", 0);
						bundle.putString("OrderType", "createTime");
						bundle.putSerializable("Picture", picture);
						intent.putExtras(bundle);
					}
				}
				if (!isGo) {
					intent = new Intent(context, HomeAct.class);
				}
			} else if ("message".equals(msgType)) {
				intent = new Intent(context,
						MessageAct.class);
			}
		}
		else {
			intent = new Intent(context,
					HomeAct.class);
		}
		UiUtils.showPushNotification(context, intent, text, title, text);
	}
	
	/**
	 * Reads channel_id and user_id from response_params; if either is missing, the error is logged
	 * and the method returns without comparing or updating anything.
	 */
	private void handleBindMsg(String content) {
		String pushChannelId = null;
		String pushUserId = null;
		
		try {
			JSONObject jsonContent = new JSONObject(content);
			JSONObject params = jsonContent.getJSONObject("response_params");
			
			pushChannelId = params.getString("channel_id");	
			pushUserId = params.getString("user_id");			
		}
		catch (JSONException e) {
			Log.e(TAG, "Parse bind json infos error: " + e);
			return;
		}
		
		TaurenSettings settings = TaurenSettings.getInstance();
		
		Log.d(TAG, "Bind Success:\r\n" + 
			"current={channel_id=" + pushChannelId + ", user_id=" + pushUserId + "}\r\n" + 
			"original={channel_id=" + settings.pushChannelId + ", user_id=" + settings.pushUserId + "}"); 	
		
		// 判断是否已经绑定成功，若未绑定成功，则进行绑定操作
		if(pushChannelId.equals(settings.pushChannelId) && pushUserId.equals(settings.pushUserId)) {
			Log.d(TAG, "channel_id and user_id not change");
		}
		else {
			// Arguments go as user id then channel id, the reverse of the logging order; the
			// stored ids are not changed in this method.
			TNAction.runActionAsync(ActionType.UpdatePushId, pushUserId, pushChannelId);
		}
	}
}
