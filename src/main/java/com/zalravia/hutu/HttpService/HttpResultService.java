/*
 * Applies a successful server JSON response, held at index 0 of a TNAction's outputs, to local
 * state. Scalar values go into the TaurenSettings singleton and are persisted with savePref, while
 * list payloads are written to the database through the DbHelper classes. Every public handler
 * first parses resultCode and changes nothing unless it is 0. Paged handlers read the request
 * parameters from inputs index 2. When fromValue equals 9999999999999L, they clear the matching
 * cached rows before inserting, all inside one TaurenDb transaction. The private handle_Output_*
 * helpers walk the users, topics, pictures and comments arrays for the handlers.
 */
package com.zalravia.hutu.HttpService;

import com.baidu.android.pushservice.PushManager;
import com.zalravia.hutu.Action.TNAction;
import com.zalravia.hutu.Database.TaurenDb;
import com.zalravia.hutu.DbHelper.CommentDbHelper;
import com.zalravia.hutu.DbHelper.PictureDbHelper;
import com.zalravia.hutu.DbHelper.TopicDbHelper;
import com.zalravia.hutu.DbHelper.UserDbHelper;
import com.zalravia.hutu.General.TaurenSettings;
import com.zalravia.hutu.Utils.JsonUtils;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpResultService {

	/**
	 * Stores the session token, its expiry and the push token, along with the identity of the
	 * first entry in users, then starts push registration with that push token.
	 */
	public static void handle_Login(TNAction aAction) {
		JSONObject result = (JSONObject) aAction.outputs.get(0);
		// Integer.valueOf throws NumberFormatException if resultCode is not numeric, and any
		// nonzero code leaves settings untouched.
		int resultCode = Integer.valueOf(JsonUtils.getFromJSON(result, "resultCode").toString());
		if(0 == resultCode) {
			JSONArray userArray = (JSONArray) JsonUtils.getFromJSON(result, "users");
			TaurenSettings pref = TaurenSettings.getInstance();
			pref.accessToken = JsonUtils.getFromJSON(result, "accessToken").toString();
			// Only element 0 of the users array is read, so the response must carry at least one
			// user.
			pref.userId = Long.valueOf(JsonUtils.getFromJSON(userArray, 0, "userId").toString());
			pref.nickName = JsonUtils.getFromJSON(userArray, 0, "nickname").toString();
			pref.avatarMd5 = JsonUtils.getFromJSON(userArray, 0, "avatarMd5").toString();
			pref.accessTokenExpiredTime = Long.valueOf(JsonUtils.getFromJSON(result, "expiredTime").toString());
			pref.pushAccessToken = JsonUtils.getFromJSON(result, "pushAccessToken").toString();
			// The isRegister flag is appended to outputs as a string after the response object,
			// for callers to read back from the action.
			aAction.outputs.add(JsonUtils.getFromJSON(result, "isRegister").toString());
			pref.savePref();
			// register for push using the access token
			PushManager.startWork(pref.appContext, 1, pref.pushAccessToken);
		}
	}

	/**
	 * Updates the stored nickname and avatar from the first returned user, then removes the local
	 * file named by the request's dataPath, if one was given.
	 */
	public static void handle_SetUserInfo(TNAction aAction) {
		JSONObject result = (JSONObject) aAction.outputs.get(0);
		int resultCode = Integer.valueOf(JsonUtils.getFromJSON(result, "resultCode").toString());
		if(0 == resultCode) {
			JSONArray userArray = (JSONArray) JsonUtils.getFromJSON(result, "users");
			TaurenSettings pref = TaurenSettings.getInstance();
			pref.nickName = JsonUtils.getFromJSON(userArray, 0, "nickname").toString();
			pref.avatarMd5 = JsonUtils.getFromJSON(userArray, 0, "avatarMd5").toString();
			pref.savePref();
			
			// Index 2 of inputs holds the request parameters as a JSONObject; the same layout is
			// assumed by every handler below that reads inputs.
			JSONObject inputs = (JSONObject)aAction.inputs.get(2);
			if(inputs.has("dataPath")) {
				String dataPath = JsonUtils.getFromJSON(inputs, "dataPath").toString();
				File file = new File(dataPath);
				// The file is deleted only after the server reports success, and a missing path is
				// skipped rather than treated as an error.
				if(file.exists()) {
					file.delete();
				}
				
			}
		}
	}

	public static void handle_GetSplashes(TNAction aAction) {
		JSONObject result = (JSONObject) aAction.outputs.get(0);
		int resultCode = Integer.valueOf(JsonUtils.getFromJSON(result, "resultCode").toString());
		if(0 == resultCode) {
			TaurenSettings pref = TaurenSettings.getInstance();
			// The splashes value is kept as its JSON text, not parsed, in the md5sJson setting.
			pref.md5sJson = JsonUtils.getFromJSON(result, "splashes").toString();
			pref.savePref();
		}
	}

	public static void handle_GetLeftAds(TNAction aAction) {
		JSONObject result = (JSONObject) aAction.outputs.get(0);
		int resultCode = Integer.valueOf(JsonUtils.getFromJSON(result, "resultCode").toString());
		if (0 == resultCode) {
			TaurenSettings pref = TaurenSettings.getInstance();
			pref.leftAds = JsonUtils.getFromJSON(result, "leftAds").toString();
			pref.savePref();
		}
	}

	public static void handle_GetFloatAds(TNAction aAction) {
		JSONObject result = (JSONObject) aAction.outputs.get(0);
		int resultCode = Integer.valueOf(JsonUtils.getFromJSON(result, "resultCode").toString());
		if (0 == resultCode) {
			TaurenSettings pref = TaurenSettings.getInstance();
			pref.floatAds = JsonUtils.getFromJSON(result, "floatAds").toString();
			// Unlike floatAds, which is kept as text, floatAdTimes must parse as an integer or the
			// handler throws before savePref.
			pref.floatAdTimes = Integer.valueOf(JsonUtils.getFromJSON(result, "floatAdTimes").toString());
			pref.savePref();
		}
	}

	/**
	 * Stores users, topics and pictures for one topic's picture list, replacing that topic's
	 * cached pictures when fromValue is the sentinel.
	 */
	public static void handle_GetPictures(TNAction aAction) {
		JSONObject result = (JSONObject) aAction.outputs.get(0);
		int resultCode = Integer.valueOf(JsonUtils.getFromJSON(result, "resultCode").toString());
		if (0 == resultCode) {
			JSONObject inputs = (JSONObject) aAction.inputs.get(2);
			long fromValue = Long.valueOf(JsonUtils.getFromJSON(inputs, "fromValue").toString());
			TaurenDb.beginTransaction();
			try {
				// Only the sentinel fromValue clears existing rows; any other value merges the new
				// page into what is already cached.
				if (9999999999999L == fromValue) {
					// The direct (Long) cast requires topicId to be stored as a Long in the inputs
					// object.
					long topicId = (Long) JsonUtils.getFromJSON(inputs, "topicId");
					PictureDbHelper.clearTopicPicture(topicId, 0);
				}
				handle_Outputs(result);
				// Reached only when every step above returned normally, so a throw skips the
				// success mark before endTransaction runs.
				TaurenDb.setTransactionSuccessful();
			} finally {
				TaurenDb.endTransaction();
			}
		}
	}

	/**
	 * Like handle_GetPictures but across all pictures; the total picCount is saved before the
	 * transaction, so it persists even if the database writes fail.
	 */
	public static void handle_GetAllPictures(TNAction aAction) {
		JSONObject result = (JSONObject) aAction.outputs.get(0);
		int resultCode = Integer.valueOf(JsonUtils.getFromJSON(result, "resultCode").toString());
		if (0 == resultCode) {
			JSONObject inputs = (JSONObject) aAction.inputs.get(2);
			long fromValue = Long.valueOf(JsonUtils.getFromJSON(inputs, "fromValue").toString());
			TaurenSettings pref = TaurenSettings.getInstance();
			pref.picCount = Integer.valueOf(JsonUtils.getFromJSON(result, "picCount").toString());
			pref.savePref();
			TaurenDb.beginTransaction();
			try {
				if (9999999999999L == fromValue) {
					PictureDbHelper.clearAllPicture();
				}
				handle_Outputs(result);
				TaurenDb.setTransactionSuccessful();
			} finally {
				TaurenDb.endTransaction();
			}
		}
	}

	public static void handle_GetTopics(TNAction aAction) {
		JSONObject result = (JSONObject) aAction.outputs.get(0);
		int resultCode = Integer.valueOf(JsonUtils.getFromJSON(result, "resultCode").toString());
		if (0 == resultCode) {
			JSONObject inputs = (JSONObject) aAction.inputs.get(2);
			long fromValue = Long.valueOf(JsonUtils.getFromJSON(inputs, "fromValue").toString());
			TaurenDb.beginTransaction();
			try {
				if (9999999999999L == fromValue) {
					TopicDbHelper.clearTopics(0);
				}
				handle_Outputs(result);
				TaurenDb.setTransactionSuccessful();
			} finally {
				TaurenDb.endTransaction();
			}
		}
	}

	/**
	 * Saves fansCount, then refreshes the picture list for the turf type named in the request,
	 * writing pictures with flag 1.
	 */
	public static void handle_GetTurfsPic(TNAction aAction) {
		JSONObject result = (JSONObject) aAction.outputs.get(0);
		int resultCode = Integer.valueOf(JsonUtils.getFromJSON(result, "resultCode").toString());
		if (0 == resultCode) {
			JSONObject inputs = (JSONObject) aAction.inputs.get(2);
			long fromValue = Long.valueOf(JsonUtils.getFromJSON(inputs, "fromValue").toString());
			TaurenSettings pref = TaurenSettings.getInstance();
			pref.fansCount = Integer.valueOf(JsonUtils.getFromJSON(result, "fansCount").toString());
			pref.savePref();
			TaurenDb.beginTransaction();
			try {
				if (9999999999999L == fromValue) {
					String turfType = JsonUtils.getFromJSON(inputs, "turfType").toString();
					// Only publish and favoritePic clear anything; any other turfType just merges
					// the new rows even on the sentinel.
					if (turfType.equals("publish")) {
						PictureDbHelper.clearUserPicture(TaurenSettings.getInstance().userId, 1);
					} else if (turfType.equals("favoritePic")) {
						PictureDbHelper.clearFavoritedPicture(1, 1);
					}
				}
				// Users and topics are stored with the same calls as handle_Outputs, but pictures
				// get flag 1 instead of 0.
				handle_Output_Users(result);
				handle_Output_Topics(result, 0);
				handle_Output_Pictures(result, 1);
				TaurenDb.setTransactionSuccessful();
			} finally {
				TaurenDb.endTransaction();
			}
		}
	}

	/**
	 * Topic counterpart of the turf picture list: topics are written with flag 1 and pictures with
	 * 0, and users in the response are ignored.
	 */
	public static void handle_GetTurfsTopic(TNAction aAction) {
		JSONObject result = (JSONObject) aAction.outputs.get(0);
		int resultCode = Integer.valueOf(JsonUtils.getFromJSON(result, "resultCode").toString());
		if (0 == resultCode) {
			JSONObject inputs = (JSONObject) aAction.inputs.get(2);
			long fromValue = Long.valueOf(JsonUtils.getFromJSON(inputs, "fromValue").toString());
			TaurenDb.beginTransaction();
			try {
				if (9999999999999L == fromValue) {
					TopicDbHelper.clearTopics(1);
				}
				handle_Output_Topics(result, 1);
				handle_Output_Pictures(result, 0);
				TaurenDb.setTransactionSuccessful();
			} finally {
				TaurenDb.endTransaction();
			}
		}
	}

	/**
	 * Saves userCount, then stores users plus any topics and pictures, clearing all cached users
	 * on the sentinel.
	 */
	public static void handle_GetTurfsUser(TNAction aAction) {
		JSONObject result = (JSONObject) aAction.outputs.get(0);
		int resultCode = Integer.valueOf(JsonUtils.getFromJSON(result, "resultCode").toString());
		if (0 == resultCode) {
			JSONObject inputs = (JSONObject) aAction.inputs.get(2);
			long fromValue = Long.valueOf(JsonUtils.getFromJSON(inputs, "fromValue").toString());
			TaurenSettings pref = TaurenSettings.getInstance();
			pref.userCount = Integer.valueOf(JsonUtils.getFromJSON(result, "userCount").toString());
			pref.savePref();
			TaurenDb.beginTransaction();
			try {
				if (9999999999999L == fromValue) {
					UserDbHelper.clearUsers();
				}
				handle_Output_Users(result);
				handle_Output_Topics(result, 0);
				handle_Output_Pictures(result, 0);
				TaurenDb.setTransactionSuccessful();
			} finally {
				TaurenDb.endTransaction();
			}
		}
	}

	/**
	 * Same as handle_GetTurfsUser except that only the users array is stored.
	 */
	public static void handle_GetUsers(TNAction aAction) {
		JSONObject result = (JSONObject) aAction.outputs.get(0);
		int resultCode = Integer.valueOf(JsonUtils.getFromJSON(result, "resultCode").toString());
		if (0 == resultCode) {
			JSONObject inputs = (JSONObject) aAction.inputs.get(2);
			long fromValue = Long.valueOf(JsonUtils.getFromJSON(inputs, "fromValue").toString());
			TaurenSettings pref = TaurenSettings.getInstance();
			pref.userCount = Integer.valueOf(JsonUtils.getFromJSON(result, "userCount").toString());
			pref.savePref();
			TaurenDb.beginTransaction();
			try {
				if (9999999999999L == fromValue) {
					UserDbHelper.clearUsers();
				}
				handle_Output_Users(result);
				TaurenDb.setTransactionSuccessful();
			} finally {
				TaurenDb.endTransaction();
			}
		}
	}

	/**
	 * Like handle_GetUsers, but it does not touch userCount in settings.
	 */
	public static void handle_QueryNearby(TNAction aAction) {
		JSONObject result = (JSONObject) aAction.outputs.get(0);
		int resultCode = Integer.valueOf(JsonUtils.getFromJSON(result, "resultCode").toString());
		if (0 == resultCode) {
			JSONObject inputs = (JSONObject) aAction.inputs.get(2);
			long fromValue = Long.valueOf(JsonUtils.getFromJSON(inputs, "fromValue").toString());
			TaurenDb.beginTransaction();
			try {
				if (9999999999999L == fromValue) {
					UserDbHelper.clearUsers();
				}
				handle_Output_Users(result);
				TaurenDb.setTransactionSuccessful();
			} finally {
				TaurenDb.endTransaction();
			}
		}
	}

	/**
	 * Saves the turf totals and the first message text, then replaces the turf pictures with this
	 * response.
	 */
	public static void handle_GetTurfsHome(TNAction aAction) {
		JSONObject result = (JSONObject) aAction.outputs.get(0);
		int resultCode = Integer.valueOf(JsonUtils.getFromJSON(result, "resultCode").toString());
		if (0 == resultCode) {
			JSONObject turfTotal = (JSONObject) JsonUtils.getFromJSON(result, "turfTotal");
			JSONArray messages = (JSONArray) JsonUtils.getFromJSON(result, "messages");
			// Only the first message is used; its content becomes pref.content.
			JSONObject message = (JSONObject) JsonUtils.getFromJSON(messages, 0);
			TaurenSettings pref = TaurenSettings.getInstance();
			pref.favoriteTopicCount = Integer.valueOf(JsonUtils.getFromJSON(turfTotal, "favoriteTopic").toString());
			pref.publishPicCount = Integer.valueOf(JsonUtils.getFromJSON(turfTotal, "publish").toString());
			pref.favoritePicCount = Integer.valueOf(JsonUtils.getFromJSON(turfTotal, "favoritePic").toString());
			pref.fansCount = Integer.valueOf(JsonUtils.getFromJSON(turfTotal, "fansCount").toString());
			// A null message yields an empty string, so content is never left from a previous
			// call.
			pref.content = (null==message)?"" : JsonUtils.getFromJSON(message, "content").toString();
			Object followUserCount = JsonUtils.getFromJSON(turfTotal, "followUserCount");
			// followUserCount is optional and defaults to 0, while the other four totals must be
			// present and numeric.
			pref.followUserCount = (null==followUserCount)?0:Integer.valueOf(followUserCount.toString());
			pref.savePref();
			TaurenDb.beginTransaction();
			try {
				// Cleared on every call, not just on a sentinel fromValue, since this handler is
				// not paged.
				PictureDbHelper.clearTurfPicture();
				handle_Output_Users(result);
				handle_Output_Pictures(result, 1);
				if (result.has("hotPictures")) {
					JSONArray hotPictures = (JSONArray) JsonUtils.getFromJSON(result, "hotPictures");
					for (int i = 0; i < hotPictures.length(); ++i) {
						JSONObject picture = (JSONObject) JsonUtils.getFromJSON(hotPictures, i);
						// Hot pictures are stored with flag 0, while the main pictures array above
						// uses flag 1.
						PictureDbHelper.addOrUpdatePicture(picture, 0);
					}
				}
				TaurenDb.setTransactionSuccessful();
			} finally {
				TaurenDb.endTransaction();
			}
		}
	}

	/**
	 * Stores the comment page for one picture with its authors and picture rows, clearing that
	 * picture's comments on the sentinel.
	 */
	public static void handle_GetComments(TNAction aAction) {
		JSONObject result = (JSONObject) aAction.outputs.get(0);
		int resultCode = Integer.valueOf(JsonUtils.getFromJSON(result, "resultCode").toString());
		if (0 == resultCode) {
			JSONObject inputs = (JSONObject) aAction.inputs.get(2);
			long fromValue = Long.valueOf(JsonUtils.getFromJSON(inputs, "fromValue").toString());
			TaurenDb.beginTransaction();
			try {
				if (9999999999999L == fromValue) {
					CommentDbHelper.clearCommentByPicture(JsonUtils.getFromJSON(inputs, "pictureId"));
				}
				// Users are written before comments and pictures, the same order used by the other
				// handlers.
				handle_Output_Users(result);
				handle_Output_Comments(result);
				handle_Output_Pictures(result, 0);
				TaurenDb.setTransactionSuccessful();
			} finally {
				TaurenDb.endTransaction();
			}
		}
	}

	/**
	 * Stores the topics and pictures returned after a turf change, both with flag 0, without
	 * clearing anything first.
	 */
	public static void handle_SetTurf(TNAction aAction) {
		JSONObject result = (JSONObject) aAction.outputs.get(0);
		int resultCode = Integer.valueOf(JsonUtils.getFromJSON(result, "resultCode").toString());
		if (0 == resultCode) {
			TaurenDb.beginTransaction();
			try {
				handle_Output_Topics(result, 0);
				handle_Output_Pictures(result, 0);
				TaurenDb.setTransactionSuccessful();
			} finally {
				TaurenDb.endTransaction();
			}
		}
	}

	/**
	 * Removes the picture locally only when the requested status is deleted; other statuses change
	 * nothing here and no transaction is opened.
	 */
	public static void handle_SetPictureStatus(TNAction aAction) {
		JSONObject result = (JSONObject) aAction.outputs.get(0);
		int resultCode = Integer.valueOf(JsonUtils.getFromJSON(result, "resultCode").toString());
		if (0 == resultCode) {
			JSONObject inputs = (JSONObject) aAction.inputs.get(2);
			String status = JsonUtils.getFromJSON(inputs, "status").toString();
			if (status.equals("deleted")) {
				PictureDbHelper.deletePicture(JsonUtils.getFromJSON(inputs, "pictureId"));
			}
		}
	}

	/**
	 * Shared default path: users, then topics and pictures with flag 0.
	 */
	private static void handle_Outputs(JSONObject result) {
		handle_Output_Users(result);
		handle_Output_Topics(result, 0);
		handle_Output_Pictures(result, 0);
	}
	
	/**
	 * A missing users key is a no-op; each entry is passed to addOrUpdateUser in array order.
	 */
	private static void handle_Output_Users(JSONObject result) {
		if(result.has("users")) {
			JSONArray userArray = (JSONArray) JsonUtils.getFromJSON(result, "users");
			for (int i = 0; i < userArray.length(); ++i) {
				JSONObject user = (JSONObject) JsonUtils.getFromJSON(userArray, i);
				UserDbHelper.addOrUpdateUser(user);
			}
		}
		
	}

	/**
	 * isTurf is passed unchanged to addOrUpdateTopic for every topic in the array.
	 */
	private static void handle_Output_Topics(JSONObject result, int isTurf) {
		if(result.has("topics")) {
			JSONArray topicArray = (JSONArray) JsonUtils.getFromJSON(result, "topics");
			for (int i = 0; i < topicArray.length(); ++i) {
				JSONObject topic = (JSONObject) JsonUtils.getFromJSON(topicArray, i);
				TopicDbHelper.addOrUpdateTopic(topic, isTurf);
			}
		}
		
	}
	/**
	 * isTurf is passed unchanged to addOrUpdatePicture for every picture; a missing pictures key
	 * writes nothing.
	 */
	private static void handle_Output_Pictures(JSONObject result, int isTurf) {
		if(result.has("pictures")) {
			JSONArray pictureArray = (JSONArray) JsonUtils.getFromJSON(result, "pictures");
			for (int i = 0; i < pictureArray.length(); ++i) {
				JSONObject pic = (JSONObject) JsonUtils.getFromJSON(pictureArray, i);
				PictureDbHelper.addOrUpdatePicture(pic, isTurf);
			}
			
		}
	}
	
	/**
	 * Uses addComment rather than an addOrUpdate call, unlike the other helpers.
	 */
	private static void handle_Output_Comments(JSONObject result) {
		if(result.has("comments")) {
			JSONArray commentsArray = (JSONArray) JsonUtils.getFromJSON(result, "comments");
			for (int i = 0; i < commentsArray.length(); ++i) {
				JSONObject comment = (JSONObject) JsonUtils.getFromJSON(commentsArray, i);
				CommentDbHelper.addComment(comment);
			}
			
		}
	}
	
}
