/*
 * Binds the app's remote data calls to runner methods. The private constructor registers each
 * method by name with TNAction under its ActionType, and getInstance creates that one instance on
 * first use, so registration happens once. A typical runner reads positional values from
 * aAction.inputs and packs them under fixed JSON keys with JsonUtils.makeJSON. It then runs an
 * OpenUrl child action with a transfer mode and a server command name, and passes the parent to
 * HttpServiceUtils.handleResult. A few runners do more: addPicture writes a temporary JPEG,
 * getTurfs chains two registered actions, getNewCount stores counters, and checkAppUpdate posts to
 * its own URL.
 */
package com.zalravia.hutu.HttpService;

import android.content.pm.PackageInfo;
import android.graphics.Bitmap;

import com.zalravia.hutu.Action.ActionType;
import com.zalravia.hutu.Action.TNAction;
import com.zalravia.hutu.General.Log;
import com.zalravia.hutu.General.TaurenErrorCode;
import com.zalravia.hutu.General.TaurenSettings;
import com.zalravia.hutu.Http.TaurenHttpHelper;
import com.zalravia.hutu.Http.TaurenHttpUtils;
import com.zalravia.hutu.Utils.AppUtils;
import com.zalravia.hutu.Utils.JsonUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.json.JSONArray;
import org.json.JSONObject;

import telecom.mdesk.LoginResult;
import telecom.mdesk.MdeskSdk;

public class HttpDataService {
	private static final String TAG = "HttpDataService";
	/**
	 * Stays null until the first getInstance call, so no runner is registered for any ActionType
	 * before then.
	 */
	private static HttpDataService singleton = null;

	/**
	 * Private so getInstance is the only way to build it, which keeps each ActionType bound to a
	 * single instance.
	 */
	private HttpDataService() {
		Log.i(TAG, "HttpPictureService()");

		// Each string is the exact name of a public one-argument method below, so renaming a
		// method means changing its string here as well.
		TNAction.regRunner(ActionType.GetTopics, this, "getTopics");							// 获取话题
		TNAction.regRunner(ActionType.AddPicture, this, "addPicture");							// 添加图片
		TNAction.regRunner(ActionType.DeletePicture, this, "deletePicture");					// 删除图片
		TNAction.regRunner(ActionType.GetPictures, this, "getPictures");						// 获取图片
		TNAction.regRunner(ActionType.GetUserPictures, this, "getUserPictures");				// 取个人的图片
		TNAction.regRunner(ActionType.GetAllPictures, this, "getAllPictures");					// 获取全站图片
		
		TNAction.regRunner(ActionType.SetTurf, this, "setTurf");								// 设置关注／喜欢的用户，话题，图片
		TNAction.regRunner(ActionType.GetTurfsPic, this, "getTurfsPic");						// 取关注／喜欢图片
		TNAction.regRunner(ActionType.GetTurfsTopic, this, "getTurfsTopic");					// 取关注／喜欢的话题
		TNAction.regRunner(ActionType.GetTurfsUser, this, "getTurfsUser");                     // 获得关注喜欢某话题或者某用户的用户
		TNAction.regRunner(ActionType.GetUsers, this, "getUsers");								// 取用户数据
		TNAction.regRunner(ActionType.GetTurfsHome, this, "getTurfsHome");						// 取关注／喜欢工作区数据
		TNAction.regRunner(ActionType.GetTurfs, this, "getTurfs");								// 取关注／喜欢数据
		
		// After a successful call, getNewCount also copies its counters into TaurenSettings.
		TNAction.regRunner(ActionType.GetNewCount, this, "getNewCount");						// 取消息数据
		
		TNAction.regRunner(ActionType.GetSplashes, this, "getSplashes");						// 获取引导图片列表
		TNAction.regRunner(ActionType.GetSplash, this, "getSplash");							// 获取引导图片
		
		TNAction.regRunner(ActionType.GetLeftAds, this, "getLeftAds");							// 获取左边广告图片数据
		TNAction.regRunner(ActionType.ClickLeftAd, this, "clickLeftAd");						// 点击左边广告
		TNAction.regRunner(ActionType.GetFloatAds, this, "getFloatAds");						// 取浮动广告数据
		TNAction.regRunner(ActionType.ClickFloatAd, this, "clickFloatAd");						// 点击浮动广告
		TNAction.regRunner(ActionType.ShowFloatAd, this, "showFloatAd");						// 显示浮动广告
		
		TNAction.regRunner(ActionType.AddComment, this, "addComment");							// 添加评论
		TNAction.regRunner(ActionType.GetComments, this, "getComments");						// 获取评论
		TNAction.regRunner(ActionType.ReportLbs, this, "reportLbs");							// 位置信息上报
		TNAction.regRunner(ActionType.QueryNearby, this, "queryNearby");						// 查询周边的图片
		TNAction.regRunner(ActionType.SetCommentStatus, this, "setCommentStatus");				// 设置评论状态
		TNAction.regRunner(ActionType.CheckAppUpdate, this, "checkAppUpdate");					// 检查更新
		
		// Bound like the rest, so the Test action reaches the login call in test.
		TNAction.regRunner(ActionType.Test, this, "test");
		
	}
	
	/**
	 * Double-checked creation: the outer check skips the lock once the instance exists, and the
	 * inner check stops a thread that waited on the lock from building and registering a second
	 * instance.
	 */
	public static HttpDataService getInstance() {
		if (singleton == null) {
			synchronized (HttpDataService.class) {
				if (singleton == null) {
					singleton = new HttpDataService();
				}
			}
		}
		return singleton;
	}
	
	/**
	 * 获取话题
	 */
	public void getTopics(TNAction aAction) {
		Object orderType = aAction.inputs.get(0);					// 0：本周日新最多；1：单周日新最多；2：本周新话题；3：单周新话题
		Object hotPicCount = aAction.inputs.get(1);                // 返回的话题的图片数量
		Object fromValue = aAction.inputs.get(2);					// 本页的开始值，第一次传9999999999999（服务器当前时间指标）
		Object pageSize = aAction.inputs.get(3);					// 返回的结果个数
		
		// Values pass through as the caller boxed them, so their JSON types follow the caller; the
		// keys are the request's field names.
		JSONObject inputs = JsonUtils.makeJSON("orderType", orderType, "hotPicCount", hotPicCount, "fromValue", fromValue, "pageSize", pageSize);
		// The first two arguments pick the transfer mode and the server command; the simple
		// runners below all use this shape.
		aAction.runChildAction(ActionType.OpenUrl, "POST", "getTopics", inputs);
		// The parent is concluded by HttpServiceUtils.handleResult only after the OpenUrl child
		// has run.
		HttpServiceUtils.handleResult(aAction);
	}
	
	/**
	 * 添加图片
	 */
	public void addPicture(TNAction aAction) {
		// Input 0 must be a non-null Long and input 2 a Bitmap: an Integer in slot 0 fails the
		// cast before any file work starts.
		long topicId = (Long)aAction.inputs.get(0);						// 所属话题的ID，为0或空表示不属于任何话题
		String description = (String)aAction.inputs.get(1);				// 描述
		Bitmap bitmap = (Bitmap)aAction.inputs.get(2);
		
		// A fixed file name, so each upload overwrites the same temporary JPEG. A null path is
		// reported as File_NoSpace.
		String tmpPath = AppUtils.getTmpPath("tmp_upload.jpg");	
		if (tmpPath == null) {
			aAction.failed(TaurenErrorCode.File_NoSpace);
			return;
		}
		try {
			File tmpFile = new File(tmpPath);
			// Builds the missing directory chain so that the FileOutputStream below can create the
			// file.
			if (!tmpFile.getParentFile().exists()) {
				tmpFile.getParentFile().mkdirs();
			}
			FileOutputStream fos = new FileOutputStream(tmpPath);
			// JPEG at quality 90 of 100. What the upload sends is the file on disk that dataPath
			// names, not the Bitmap.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
			// A write failure ends the action with File_Error before any network call is made.
			aAction.failed(TaurenErrorCode.File_Error);
			return;
		}  
		
		try {
			// UTF-8 URL encoding: a space becomes "+" and each Chinese character becomes three %XX
			// escapes. If the encoding is refused, the text goes out as it was.
			description = URLEncoder.encode(description, "utf-8");			// 描述需先做URL编码再上传
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
        // Unlike the POST runners, the request also carries the path of the temporary file and the
        // part name "pictureData".
        JSONObject inputs = JsonUtils.makeJSON("topicId", topicId, 
        		                               "description", description, 
        		                               "dataPath", tmpPath, 
        		                               "dataKey", "pictureData");
        // UPLOAD mode rather than POST, because this request carries file data.
        aAction.runChildAction(ActionType.OpenUrl, "UPLOAD", "addPicture", inputs);
        HttpServiceUtils.handleResult(aAction);
	}
	
	/**
	 * 删除图片
	 */
	public void deletePicture(TNAction aAction) {
		Object pictureId = aAction.inputs.get(0);					// 要删除的图片ID
		
		// Deletion is a status change: it uses the setPictureStatus command with status "deleted"
		// and has no delete command of its own.
		JSONObject inputs = JsonUtils.makeJSON("pictureId", pictureId, "status", "deleted");
        aAction.runChildAction(ActionType.OpenUrl, "POST", "setPictureStatus", inputs);
        HttpServiceUtils.handleResult(aAction);
	}
	
	/**
	 * 位置信息上报
	 */
	public void reportLbs(TNAction aAction) {
		Object clientToken = aAction.inputs.get(0);				// 客户端标识
		Object accessToken = aAction.inputs.get(1);				// 当前用户
		Object latitude = aAction.inputs.get(2);				// 维度，以度为单位的纬度值。位于北纬的纬度为正，位于南纬的纬度为负
		Object longitude = aAction.inputs.get(3);				// 经度，以度为单位的经度值。位于东经的经度为正，位于西经的经度为负
		Object address = aAction.inputs.get(4);					// 地址描述
		
		// Coordinates are sent as given; no range or sign check is made here.
		JSONObject inputs = JsonUtils.makeJSON("clientToken", clientToken, "accessToken", accessToken, "latitude", latitude, "longitude", longitude, "address", address);
		aAction.runChildAction(ActionType.OpenUrl, "POST", "reportLbs", inputs);
		HttpServiceUtils.handleResult(aAction);
	}

	/**
	 * 查询周边的图片
	 */
	public void queryNearby(TNAction aAction) {
		Object clientToken = aAction.inputs.get(0);				// 客户端标识
		Object accessToken = aAction.inputs.get(1);				// 当前用户
		Object latitudeMin = aAction.inputs.get(2);				// 纬度最小值
		Object latitudeMax = aAction.inputs.get(3);				// 纬度最大值
		Object longitudeMin = aAction.inputs.get(4);			// 经度最小值
		Object longitudeMax = aAction.inputs.get(5);			// 经度最大值
		Object fromValue = aAction.inputs.get(6);					// 返回结果从这里开始
		Object pageSize = aAction.inputs.get(7);					// 返回结果个数
		
		// The four bounds are sent as given; nothing here checks that each minimum is below its
		// maximum.
		JSONObject inputs = JsonUtils.makeJSON("clientToken", clientToken, "accessToken", accessToken, "latitudeMin", latitudeMin, "latitudeMax", latitudeMax, "longitudeMin", longitudeMin, "longitudeMax", longitudeMax, "fromValue", fromValue, "pageSize", pageSize);
		aAction.runChildAction(ActionType.OpenUrl, "POST", "queryNearby", inputs);
		HttpServiceUtils.handleResult(aAction);
	}
	
	/**
	 * 获取图片
	 */
	public void getPictures(TNAction aAction) {
		Object topicId = aAction.inputs.get(0);						// 话题ID
		Object orderType = aAction.inputs.get(1);					// 取数据的类型
		Object fromValue = aAction.inputs.get(2);					// 返回结果从这里开始
		Object pageSize = aAction.inputs.get(3);					// 返回结果个数
		Object clientToken = aAction.inputs.get(4);				// 客户端标识
		
		JSONObject inputs = JsonUtils.makeJSON("topicId", topicId, "orderType", orderType, "fromValue", fromValue, "pageSize", pageSize, "clientToken", clientToken);
		aAction.runChildAction(ActionType.OpenUrl, "POST", "getPictures", inputs);
		HttpServiceUtils.handleResult(aAction);
	}
	
	/**
	 * 取个人的图片
	 */
	public void getUserPictures(TNAction aAction) {
		Object userId = aAction.inputs.get(0);						// 用户ID
		Object orderType = aAction.inputs.get(1);					// 1为自己上传图按上传时间最新优先，2为自己上传图按上传时间最老优先/3为自己收藏图按上传时间最新优先/4为自己收藏图按上传时间最老优先，缺省为1
		Object fromValue = aAction.inputs.get(2);					// 返回结果从这里开始
		Object pageSize = aAction.inputs.get(3);					// 返回结果个数
		Object clientToken = aAction.inputs.get(4);				// 客户端标识
		
		JSONObject inputs = JsonUtils.makeJSON("userId", userId, "orderType", orderType, "fromValue", fromValue, "pageSize", pageSize, "clientToken", clientToken);
		aAction.runChildAction(ActionType.OpenUrl, "POST", "getUserPictures", inputs);
		HttpServiceUtils.handleResult(aAction);
	}
	
	/**
	 * 获取全站图片
	 */
	public void getAllPictures(TNAction aAction) {
		Object orderType = aAction.inputs.get(0);						// 0为最新图//1为热迷图，2为热图，3因果图
		JSONObject inputs;
		// The number of inputs picks the layout. With five, timeRange sits at index 1 and shifts
		// the rest; with four it is left out. Example: (1, 2, from, 20, token) sends timeRange 2,
		// while (1, from, 20, token) sends none.
		if (aAction.inputs.size() > 4) {
			Object timeRange = aAction.inputs.get(1);					// 1为周,2为日
			Object fromValue = aAction.inputs.get(2);					// 返回结果从这里开始
			Object pageSize = aAction.inputs.get(3);					// 返回结果个数
			Object clientToken = aAction.inputs.get(4);				// 客户端标识
			
			inputs = JsonUtils.makeJSON("orderType", orderType, "timeRange", timeRange, "fromValue", fromValue, "pageSize", pageSize, "clientToken", clientToken);
		} else {
			Object fromValue = aAction.inputs.get(1);					// 返回结果从这里开始
			Object pageSize = aAction.inputs.get(2);					// 返回结果个数
			Object clientToken = aAction.inputs.get(3);				// 客户端标识
			
			inputs = JsonUtils.makeJSON("orderType", orderType, "fromValue", fromValue, "pageSize", pageSize, "clientToken", clientToken);
		}
		aAction.runChildAction(ActionType.OpenUrl, "POST", "getAllPictures", inputs);
		HttpServiceUtils.handleResult(aAction);
	}
	
	/**
	 * 设置关注／喜欢用户，话题，图片
	 */
	public void setTurf(TNAction aAction) {
		JSONObject inputs;
		// More than four inputs means targetUserId comes first. With four, the request has no
		// targetUserId, so the caller's count must match its layout or every field shifts by one.
		if (aAction.inputs.size() > 4) {
			Object targetUserId = aAction.inputs.get(0);				// 喜欢的用户
			Object setType = aAction.inputs.get(1);					// 0为取消，1为设置
			Object topicId = aAction.inputs.get(2);						// 话题标识，缺省为0
			Object pictureId = aAction.inputs.get(3);					// 图片标识，缺省为0
			Object turfType = aAction.inputs.get(4);					// 1为关注//2为喜欢，缺省为2
			
			inputs = JsonUtils.makeJSON("targetUserId", targetUserId, "setType", setType, "topicId", topicId, "pictureId", pictureId, "turfType", turfType);
		} else {
			Object setType = aAction.inputs.get(0);			// 0为取消，1为设置
			Object topicId = aAction.inputs.get(1);						// 话题标识，缺省为0
			Object pictureId = aAction.inputs.get(2);					// 图片标识，缺省为0
			Object turfType = aAction.inputs.get(3);					// 1为关注//2为喜欢，缺省为2
			
			inputs = JsonUtils.makeJSON("setType", setType, "topicId", topicId, "pictureId", pictureId, "turfType", turfType);
		}
		aAction.runChildAction(ActionType.OpenUrl, "POST", "setTurf", inputs);
		HttpServiceUtils.handleResult(aAction);
	}
	
	/**
	 * 取关注／喜欢图片
	 */
	public void getTurfsPic(TNAction aAction) {
		JSONObject inputs;
		// Five or more inputs put targetUserId at index 3, ahead of clientToken; with four, it is
		// left out of the request.
		if (aAction.inputs.size() >= 5) {
			Object turfType = aAction.inputs.get(0);					// 1为关注//2为喜欢
			Object fromValue = aAction.inputs.get(1);					// 返回结果从这里开始
			Object pageSize = aAction.inputs.get(2);					// 返回结果个数
			Object targetUserId = aAction.inputs.get(3);				// 喜欢的用户
			Object clientToken = aAction.inputs.get(4);				// 客户端标识
			
			inputs = JsonUtils.makeJSON("turfType", turfType, "fromValue", fromValue, "pageSize", pageSize, "targetUserId", targetUserId, "clientToken", clientToken);
		} else {
			Object turfType = aAction.inputs.get(0);					// 1为关注//2为喜欢
			Object fromValue = aAction.inputs.get(1);					// 返回结果从这里开始
			Object pageSize = aAction.inputs.get(2);					// 返回结果个数
			Object clientToken = aAction.inputs.get(3);				// 客户端标识
			
			inputs = JsonUtils.makeJSON("turfType", turfType, "fromValue", fromValue, "pageSize", pageSize, "clientToken", clientToken);
		}
		aAction.runChildAction(ActionType.OpenUrl, "POST", "getTurfsPic", inputs);
		HttpServiceUtils.handleResult(aAction);
	}
	
	/**
	 * 取关注／喜欢工作区数据
	 */
	public void getTurfs(TNAction aAction) {
		// Input 0 must be a Long and input 1 an Integer; other boxed types fail these casts.
		long fromValue = (Long)aAction.inputs.get(0);					// 返回结果从这里开始
		int pageSize = (Integer)aAction.inputs.get(1);					// 返回结果个数
		
		// First page only: the starting value 9999999999999 also fetches the home summary through
		// GetTurfsHome. Its counts are 3 published, 3 liked pictures, 0 liked topics, 3 hot and 3
		// followed users. Its data is not kept; only its failure matters.
		if (fromValue == 9999999999999L) {
			aAction.runChildAction(ActionType.GetTurfsHome, 3, 3, 0, 3, 3, TaurenSettings.getInstance().clientToken);
			
			// A failed summary fails the whole action with the child's first output, and the topic
			// request is skipped.
			if (aAction.childAction.result != TNAction.TNActionResult.Finished) {
				aAction.failed(aAction.childAction.outputs.get(0));
				return;
			}
		}
		
		// Asks for three pictures per topic. childAction now refers to this second child, so the
		// check below sees only its result.
		aAction.runChildAction(ActionType.GetTurfsTopic, fromValue, pageSize, 3, TaurenSettings.getInstance().clientToken);

		if (aAction.childAction.result == TNAction.TNActionResult.Finished) {
			// The action's result is the topic list alone, on the first page as on later ones.
			aAction.finished(aAction.childAction.outputs.get(0));
		} else {
			aAction.failed(aAction.childAction.outputs.get(0));
		}
	}
	
	/**
	 * 取关注／喜欢的话题
	 */
	public void getTurfsTopic(TNAction aAction) {
		Object fromValue = aAction.inputs.get(0);					// 返回结果从这里开始
		Object pageSize = aAction.inputs.get(1);					// 返回结果个数
		Object hotPicCount = aAction.inputs.get(2);					// 每个话题返回的图片数量
		Object clientToken = aAction.inputs.get(3);				// 客户端标识
		
		JSONObject inputs = JsonUtils.makeJSON("fromValue", fromValue, "pageSize", pageSize, "hotPicCount", hotPicCount, "clientToken", clientToken);
		aAction.runChildAction(ActionType.OpenUrl, "POST", "getTurfsTopic", inputs);
		HttpServiceUtils.handleResult(aAction);
	}
	
	/**
	 * Five positional inputs and no optional layout; this is the only runner here that sends
	 * accessToken together with paging fields.
	 */
	public void getTurfsUser(TNAction aAction) {
		Object fromValue = aAction.inputs.get(0);
		Object pageSize = aAction.inputs.get(1);
		Object turfType = aAction.inputs.get(2);
		Object clientToken = aAction.inputs.get(3);
		Object accessToken = aAction.inputs.get(4);
		
		JSONObject inputs = JsonUtils.makeJSON("fromValue", fromValue, "pageSize", pageSize, "turfType", turfType, "clientToken", clientToken, "accessToken", accessToken);
		aAction.runChildAction(ActionType.OpenUrl, "POST", "getTurfsUser", inputs);
		HttpServiceUtils.handleResult(aAction);
	}
	
	/**
	 * 取用户数据
	 */
	public void getUsers(TNAction aAction) {
		JSONObject inputs;
		// The same count rule as getAllPictures: a fifth input adds timeRange at index 3, ahead of
		// clientToken.
		if (aAction.inputs.size() > 4) {
			Object fromValue = aAction.inputs.get(0);					// 返回结果从这里开始
			Object pageSize = aAction.inputs.get(1);					// 返回结果个数
			Object orderType = aAction.inputs.get(2);					// 0为活跃用户//1为热迷用户/2为最新用户/3因果用户
			Object timeRange = aAction.inputs.get(3);					// 1为一周内有新图者/2为一天内有新图者
			Object clientToken = aAction.inputs.get(4);				// 客户端标识
			
			inputs = JsonUtils.makeJSON("fromValue", fromValue, "pageSize", pageSize, "orderType", orderType, "timeRange", timeRange, "clientToken", clientToken);
		} else {
			Object fromValue = aAction.inputs.get(0);					// 返回结果从这里开始
			Object pageSize = aAction.inputs.get(1);					// 返回结果个数
			Object orderType = aAction.inputs.get(2);					// 0为活跃用户//1为热迷用户/2为最新用户/3因果用户
			Object clientToken = aAction.inputs.get(3);				// 客户端标识
			
			inputs = JsonUtils.makeJSON("fromValue", fromValue, "pageSize", pageSize, "orderType", orderType, "clientToken", clientToken);
		}
		aAction.runChildAction(ActionType.OpenUrl, "POST", "getUsers", inputs);
		HttpServiceUtils.handleResult(aAction);
	}
	
	/**
	 * 取关注／喜欢工作区数据
	 */
	public void getTurfsHome(TNAction aAction) {
		// Six required positional inputs; getTurfs calls this with 3, 3, 0, 3, 3 and the stored
		// clientToken.
		Object publishCount = aAction.inputs.get(0);				// 发布图片个数
		Object favoritePicCount = aAction.inputs.get(1);			// 喜欢图片个数
		Object favoriteTopicCount = aAction.inputs.get(2);		// 喜欢话题个数
		Object hotPicCount = aAction.inputs.get(3);				// 热门图片个数
		Object followUserCount = aAction.inputs.get(4);			// 关注的用户个数
		Object clientToken = aAction.inputs.get(5);				// 客户端标识
		
		JSONObject inputs = JsonUtils.makeJSON("publishCount", publishCount, "favoritePicCount", favoritePicCount, "favoriteTopicCount", favoriteTopicCount,
				"hotPicCount", hotPicCount, "followUserCount", followUserCount, "clientToken", clientToken);
		aAction.runChildAction(ActionType.OpenUrl, "POST", "getTurfsHome", inputs);
		HttpServiceUtils.handleResult(aAction);
	}

	/**
	 * 获取消息数量
	 */
	public void getNewCount(TNAction aAction) {
		// Sent with no request fields, only the mode and the command.
		aAction.runChildAction(ActionType.OpenUrl, "POST", "getNewCount");
		// The child's first output is read as the parsed reply before handleResult runs, so
		// settings are updated before the parent is concluded.
		JSONObject result = (JSONObject)aAction.childAction.outputs.get(0);

		// Counters change only when the result code is 0; any other code leaves the earlier values
		// in TaurenSettings.
		int rcd = HttpServiceUtils.getResultCode(result);
		if (rcd == 0) {
			TaurenSettings settings = TaurenSettings.getInstance();
			// Read through toString and then Integer.valueOf, so the field parses whether the
			// reply holds it as a number or as a string.
			settings.newMsgCount = Integer.valueOf(JsonUtils.getFromJSON(result, "newMessageCount").toString());
			settings.newTurfCount = Integer.valueOf(JsonUtils.getFromJSON(result, "newTurfCount").toString());
			// Called once, after both counters are set, so they are saved together.
			settings.savePref();
		}
		HttpServiceUtils.handleResult(aAction);
	}

	
	/**
	 * 获取引导图片列表
	 */
	public void getSplashes(TNAction aAction) {
		aAction.runChildAction(ActionType.OpenUrl, "POST", "getSplashes");
		HttpServiceUtils.handleResult(aAction);
	}
	
	/**
	 * 获取引导图片
	 */
	public void getSplash(TNAction aAction) {
		Object md5 = aAction.inputs.get(0);                // 要获取图片的MD5
		Object clientToken = aAction.inputs.get(1);		   // 客户端标识
		JSONObject inputs = JsonUtils.makeJSON("md5", md5, "clientToken", clientToken);
		// Named after the MD5 plus ".jpg", so each splash image gets its own temporary file.
		String tmpPath = AppUtils.getTmpPath(md5 + ".jpg");
		// The only runner that gives OpenUrl a fifth argument, the local path for the reply.
		aAction.runChildAction(ActionType.OpenUrl, "POST", "getSplash", inputs, tmpPath);
		HttpServiceUtils.handleResult(aAction);
	}
	
	/**
	 * 取左边广告图片
	 */
	public void getLeftAds(TNAction aAction) {
		aAction.runChildAction(ActionType.OpenUrl, "POST", "getLeftAds");
		HttpServiceUtils.handleResult(aAction);
	}
	
	/**
	 * 点击左边广告
	 */
	public void clickLeftAd(TNAction aAction) {
		Object md5 = aAction.inputs.get(0);                // 点击的广告MD5
		
		JSONObject inputs = JsonUtils.makeJSON("md5", md5);
		// The click is reported by the ad's MD5 alone; no user or client field is sent.
		aAction.runChildAction(ActionType.OpenUrl, "POST", "clickLeftAd", inputs);
		HttpServiceUtils.handleResult(aAction);
	}
	
	/**
	 * 取浮动广告
	 */
	public void getFloatAds(TNAction aAction) {
		aAction.runChildAction(ActionType.OpenUrl, "POST", "getFloatAds");
		HttpServiceUtils.handleResult(aAction);
	}
	
	/**
	 * 点击浮动广告
	 */
	public void clickFloatAd(TNAction aAction) {
		Object md5 = aAction.inputs.get(0);                 // 点击的广告MD5
		
		JSONObject inputs = JsonUtils.makeJSON("md5", md5);
		aAction.runChildAction(ActionType.OpenUrl, "POST", "clickFloatAd", inputs);
		HttpServiceUtils.handleResult(aAction);
	}
	
	/**
	 * 显示浮动广告
	 */
	public void showFloatAd(TNAction aAction) {
		Object md5 = aAction.inputs.get(0);                 // 图片的MD5
		
		JSONObject inputs = JsonUtils.makeJSON("md5", md5);
		// Same shape as the click report, but with the showFloatAd command.
		aAction.runChildAction(ActionType.OpenUrl, "POST", "showFloatAd", inputs);
		HttpServiceUtils.handleResult(aAction);
	}
	
	
	/**
	 * The content is sent as given, with no URL encoding, unlike the description in addPicture.
	 */
	public void addComment(TNAction aAction) {
		Object pictureId = aAction.inputs.get(0);					// 图片标识
		Object targetUserId = aAction.inputs.get(1);				// 评论对象用户标识
		Object content = aAction.inputs.get(2);					// 评论内容
		
		JSONObject inputs = JsonUtils.makeJSON("pictureId", pictureId, "targetUserId", targetUserId, "content", content);
		aAction.runChildAction(ActionType.OpenUrl, "POST", "addComment", inputs);
		HttpServiceUtils.handleResult(aAction);
	}
	
	public void getComments(TNAction aAction) {
		Object pictureId = aAction.inputs.get(0);					// 图片标识
		Object orderType = aAction.inputs.get(1);					// 取数据的类型，0为最新评论//1为最热评论//缺省为0
		Object fromValue = aAction.inputs.get(2);					// 返回结果从这里开始
		Object pageSize = aAction.inputs.get(3);					// 返回结果个数
		
		JSONObject inputs = JsonUtils.makeJSON("pictureId", pictureId, "orderType", orderType, "fromValue", fromValue, "pageSize", pageSize);
		aAction.runChildAction(ActionType.OpenUrl, "POST", "getComments", inputs);
		HttpServiceUtils.handleResult(aAction);
	}
	
	public void setCommentStatus(TNAction aAction) {
		Object commentId = aAction.inputs.get(0);					// 评论标识
		Object status = aAction.inputs.get(1);					// normal/deleted//缺省为normal
		
		JSONObject inputs = JsonUtils.makeJSON("commentId", commentId, "status", status);
		aAction.runChildAction(ActionType.OpenUrl, "POST", "setCommentStatus", inputs);
		HttpServiceUtils.handleResult(aAction);
	}
	
	/**
	 * 检查更新
	 */
	public void checkAppUpdate(TNAction aAction) {
		try {
			// Reads the installed versionCode and versionName; flags 0 request no extra package
			// data. A failed lookup lands in the general catch below.
			PackageInfo local_package = TaurenSettings.getInstance().appContext.getPackageManager().getPackageInfo(TaurenSettings.getInstance().appContext.getPackageName(), 0);
			///1.生成参数array 
			JSONArray array = new JSONArray();
			// Describes this app as one array entry with a fixed package name, its version code
			// and its version name.
			JSONObject versioninfo = JsonUtils.makeJSON("dt", "app", "package", "com.zalravia.hutu", "vercode", local_package.versionCode, "vername", local_package.versionName);
			array.put(versioninfo);				
			
			///2.生成data参数
			JSONObject data = JsonUtils.makeJSON("dt", "array", "array", array);		
			///3.RR服务请求
			JSONObject json = JsonUtils.makeJSON("cmd", "get app ext", "cmdtype", "", "token", "", "data", data);
			// OpenUrl and handleResult are not used here: the update service has its own URL and
			// its own cmd/data envelope, so the request is sent and read here.
			TaurenHttpHelper theHelper = new TaurenHttpHelper(TaurenSettings.getInstance().appContext);
			// Sent with mode POST_STRING to TaurenSettings.UPDATE_URL instead of the normal
			// command endpoint.
			HttpEntity entity = theHelper.tryOpenUrl("POST_STRING", TaurenSettings.UPDATE_URL, json);
			JSONObject result = TaurenHttpUtils.readResultEntity(entity); 	
			
			// A null result falls through to the Net_Timeout failure at the end, the same way a
			// thrown exception does.
			if(result != null) {
				// rcd 0 is success; any other code fails the action with Net_ServerError.
				int rcd = Integer.valueOf(JsonUtils.getFromJSON(result, "rcd").toString());
				///4.生成最新的app信息
				if(rcd == 0) {
					if (result.has("data")) {
						JSONObject outdata = (JSONObject)JsonUtils.getFromJSON(result, "data");
						if (outdata.has("array")) {
							 JSONArray latest_versions = (JSONArray)JsonUtils.getFromJSON(outdata, "array");						 
							 ///5.获取最新的app信息
							if(latest_versions.length() > 0) {
								// Only the first entry is read. Example: data.array = [{vercode
								// 12, vername, latestapkurl, releaseNotes}] finishes with 12 and
								// those three strings.
								JSONObject latest_version = (JSONObject)JsonUtils.getFromJSON(latest_versions, 0);
								Log.d(TAG,"versin info:" + latest_version);
								int vercode = Integer.valueOf(JsonUtils.getFromJSON(latest_version, "vercode").toString());
								String vername = JsonUtils.getFromJSON(latest_version, "vername").toString();
								String downloadUrl = JsonUtils.getFromJSON(latest_version, "latestapkurl").toString();
								String info = JsonUtils.getFromJSON(latest_version, "releaseNotes").toString();
								// No comparison with the installed version happens here; the
								// server's version is returned even when it matches the installed
								// one.
								aAction.finished(vercode, vername, downloadUrl, info);
								return;
							}
						}//outdata.has("array")
					}//result.has("data")
					// no newer version listed: the installed one is the latest
					aAction.finished(local_package.versionCode, local_package.versionName, "", "");
					return;
				} else {
					aAction.failed(TaurenErrorCode.Net_ServerError);
					return;
				}//rcd
			} //result != null
		} catch (TaurenHttpHelper.RestHttpException e) {			
			e.printStackTrace();
		} catch (HttpException e) {			
			e.printStackTrace();
		} catch (Exception e) {			
			e.printStackTrace();
		}
		// Reached only on a null result or an exception; the success and rcd-error paths have
		// already returned.
		aAction.failed(TaurenErrorCode.Net_Timeout);
	}
	
	public void test(TNAction aAction) {
		try {
			// Logs in through MdeskSdk and writes the result code, phone number, user id and user
			// name to the log.
			LoginResult result = MdeskSdk.getInstance(
					TaurenSettings.getInstance().appContext).login(
					"YOUR_APP_ID", "YOUR_APP_SECRET",
					"YOUR_PUBLIC_KEY",
					false);
			Log.e("info", result.getResultCode() + "");
			Log.e("info", result.getPhoneNumber() + "");
			Log.e("info", result.getUserId() + "");
			Log.e("info", result.getUserName() + "");
		} catch (MdeskSdk.ParameterFormatFailedException e) {
			e.printStackTrace();
		} catch (MdeskSdk.HttpClientRequestFailed e) {
			e.printStackTrace();
		} catch (MdeskSdk.EncryptedFailedException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Finishes with no outputs whether or not the login succeeded, so the result says nothing
		// about the login.
		aAction.finished();
	}

}
