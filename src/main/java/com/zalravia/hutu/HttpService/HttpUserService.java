/*
 * Carries out the user-account actions (client registration, login and sign-up, SMS codes, profile
 * updates, password changes, push ids, messages and third-party sign-in) by mapping each
 * ActionType to a method of one shared instance. Most methods read positional values from
 * aAction.inputs, build a JSON body and run an OpenUrl child action. They then read the child's
 * first output as the server reply and either finish or fail the parent, directly or through
 * HttpServiceUtils.handleResult. Results that must survive are written to the TaurenSettings
 * singleton and persisted with savePref. The Weibo, QQ and telecom methods instead call outside
 * services directly, then chain to the nickname and avatar actions.
 */
package com.zalravia.hutu.HttpService;

import android.content.Context;

import com.zalravia.hutu.Action.ActionType;
import com.zalravia.hutu.Action.TNAction;
import com.zalravia.hutu.Data.TaurenMessage;
import com.zalravia.hutu.DbHelper.PictureDbHelper;
import com.zalravia.hutu.DbHelper.TopicDbHelper;
import com.zalravia.hutu.General.Log;
import com.zalravia.hutu.General.TaurenErrorCode;
import com.zalravia.hutu.General.TaurenSettings;
import com.zalravia.hutu.Http.TaurenHttpHelper;
import com.zalravia.hutu.Http.TaurenHttpUtils;
import com.zalravia.hutu.Utils.AppUtils;
import com.zalravia.hutu.Utils.JsonUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Vector;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONObject;

import telecom.mdesk.LoginResult;
import telecom.mdesk.MdeskSdk;

public class HttpUserService {
    private static final String TAG = "HttpUserService";
    private static HttpUserService singleton = null;

    /**
     * Each regRunner call ties an action type to the method of that name on this instance, so no
     * action listed here can be dispatched until getInstance has built the object once. Register
     * and Login share the login method, which tells them apart by aAction.type.
     */
    private HttpUserService() {
        Log.i(TAG, "HttpUserService()");
        TNAction.regRunner(ActionType.RegisterClient, this, "registerClient");
        TNAction.regRunner(ActionType.Login, this, "login");
        TNAction.regRunner(ActionType.Register, this, "login");
        TNAction.regRunner(ActionType.GetSmsCode, this, "getSmsCode");
        TNAction.regRunner(ActionType.SetUserNick, this, "setUserNick");
        TNAction.regRunner(ActionType.SetUserAvatar, this, "setUserAvatar");
        TNAction.regRunner(ActionType.SetUserNickAndAvatar, this, "setUserNickAndAvatar");
        TNAction.regRunner(ActionType.Logout, this, "logout");
        TNAction.regRunner(ActionType.ChangePassword, this, "changePassword");
        TNAction.regRunner(ActionType.ForgetPassword, this, "forgetPassword");
        TNAction.regRunner(ActionType.UpdatePushId, this, "updatePushId");
        TNAction.regRunner(ActionType.TelecomLogin, this, "telecomLogin");
        TNAction.regRunner(ActionType.SetQQUserInfo, this, "setQQUserInfo");
        TNAction.regRunner(ActionType.SetSinaUserInfo, this, "setSinaUserInfo");
        TNAction.regRunner(ActionType.GetSinaUid, this, "getSinaUid");
        TNAction.regRunner(ActionType.GetMessage, this, "getMessage");
        TNAction.regRunner(ActionType.AddMessage, this, "addMessage");
    }

    /**
     * The outer null check skips locking once the instance exists, and the inner check under the
     * class lock keeps two racing first callers from both running the constructor and registering
     * the runners twice.
     */
    public static HttpUserService getInstance() {
        if(singleton==null) {
            synchronized(HttpUserService.class) {
                if(singleton==null) {
                    singleton = new HttpUserService();
                }
            }
        }
        return singleton;
    }
    
    /**
     * Sends the device description from AppUtils.getClient and, on resultCode 0, stores the
     * returned client token and its expiry time before reporting the outcome.
     */
    public void registerClient(TNAction aAction) {
        Context ctx = TaurenSettings.getInstance().appContext;
        JSONObject inputs = AppUtils.getClient(ctx);
        aAction.runChildAction(ActionType.OpenUrl, "POST", "registerClient", inputs);
        
        // The reply is read right after runChildAction returns, so this relies on the child having
        // completed by then; output 0 holds the parsed server JSON.
        JSONObject res = (JSONObject) aAction.childAction.outputs.get(0);
        int resultCode = Integer.valueOf(JsonUtils.getFromJSON(res, "resultCode").toString());
        if (resultCode == 0) {
            TaurenSettings ntSettings = TaurenSettings.getInstance();
            ntSettings.clientToken = JsonUtils.getFromJSON(res, "clientToken").toString();
            ntSettings.clientTokenExpiredTime = Long.valueOf(JsonUtils.getFromJSON(res, "expiredTime").toString());
            ntSettings.savePref();
        }

        // judge resultCode
        TaurenErrorCode errorCode = HttpServiceUtils.getErrorCode(resultCode);
        // The action finishes when the code is 20012 or has no mapped error; every other code
        // fails with its mapped error. A resultCode of 0 therefore finishes only if getErrorCode
        // maps 0 to null.
        if(resultCode == 20012 || errorCode == null){  
            aAction.finished();
        }else{
            aAction.failed(errorCode);
        }
    }

    /**
     * Inputs are loginId, password and loginType at positions 0 to 2, plus the SMS code at
     * position 3 for Register. The credentials are saved to settings before the request, so they
     * stay stored even when the login fails.
     */
    public void login(TNAction aAction) {
        TaurenSettings settings = TaurenSettings.getInstance();
        
        settings.loginId = (String) aAction.inputs.get(0);
        settings.password = (String) aAction.inputs.get(1);
        settings.loginType = (String) aAction.inputs.get(2);
        settings.savePref();

        JSONObject inputs = JsonUtils.makeJSON("loginId", settings.loginId, "password", settings.password,
                                      "loginType", settings.loginType);
        if (aAction.type == ActionType.Register) {
            JsonUtils.putToJson(inputs, "smsCode", aAction.inputs.get(3));
        } else {
            // Push ids are sent only when both are non-empty, for example after updatePushId has
            // stored them. A registration request never carries them.
            if (settings.pushChannelId.length() != 0 &&
                    settings.pushUserId.length() != 0) {
                JsonUtils.putToJson(inputs, "pushUserId", settings.pushUserId);
                JsonUtils.putToJson(inputs, "pushChannelId", settings.pushChannelId);
            }
        }
        aAction.runChildAction(ActionType.OpenUrl, "POST", "login", inputs);
        
        JSONObject res = (JSONObject) aAction.childAction.outputs.get(0);
        int resultCode = HttpServiceUtils.getResultCode(res);
        if (resultCode == 0) {
            // On success, the child's second output is passed on as the result of this action.
            aAction.finished(aAction.childAction.outputs.get(1));
        } else { 
            TaurenErrorCode ec = HttpServiceUtils.getErrorCode(resultCode);
            // For a plain Login, an invalid-SMS-code reply is reported as user-not-exist instead.
            // Register keeps the original error so the caller can ask for a new code.
            if (ec == TaurenErrorCode.InvalidSmsCode &&
                    aAction.type == ActionType.Login) {
                ec = TaurenErrorCode.Login_UserNotExist;
            }
            aAction.failed(ec);
        }
    }

    public void getSmsCode(TNAction aAction) {
        String mobile = (String) aAction.inputs.get(0);
        JSONObject inputs = JsonUtils.makeJSON("mobile", mobile);
        aAction.runChildAction(ActionType.OpenUrl, "POST", "getSmsCode", inputs);
        HttpServiceUtils.handleResult(aAction);
    }
    
    /**
     * Sends the nickname as it is; the combined nickname-and-avatar method URL-encodes it first.
     */
    public void setUserNick(TNAction aAction) {
        String nickName = (String) aAction.inputs.get(0);
        JSONObject data = JsonUtils.makeJSON("nickname", nickName);
        aAction.runChildAction(ActionType.OpenUrl, "POST", "setUserInfo", data);
        HttpServiceUtils.handleResult(aAction);
    }
    
    /**
     * "UPLOAD" with dataPath and dataKey asks the OpenUrl runner to send the file at that path
     * under the form key avatarData.
     */
    public void setUserAvatar(TNAction aAction) {
        String filePath = (String) aAction.inputs.get(0);
        JSONObject data = JsonUtils.makeJSON("dataPath", filePath, "dataKey", "avatarData");
        aAction.runChildAction(ActionType.OpenUrl, "UPLOAD", "setUserInfo", data);
        HttpServiceUtils.handleResult(aAction);
    }
    
    public void setUserNickAndAvatar(TNAction aAction) {
        String nickName = (String) aAction.inputs.get(0);
        String filePath = (String) aAction.inputs.get(1);
        // If UTF-8 encoding throws, the raw nickname is sent unchanged.
        try {
            nickName = URLEncoder.encode(nickName, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        JSONObject data = JsonUtils.makeJSON("nickname", nickName, "dataPath", filePath, "dataKey", "avatarData");
        aAction.runChildAction(ActionType.OpenUrl, "UPLOAD", "setUserInfo", data);
        HttpServiceUtils.handleResult(aAction);
    }
    
    /**
     * On resultCode 0, clears the stored access token, password and share time, then deletes
     * locally cached pictures and topics. Only after that local cleanup does handleResult report
     * the outcome to the caller.
     */
    public void logout(TNAction aAction) {
        aAction.runChildAction(ActionType.OpenUrl, "POST", "logout");
        
        JSONObject res = (JSONObject) aAction.childAction.outputs.get(0);
        int resultCode = Integer.valueOf(JsonUtils.getFromJSON(res, "resultCode").toString());
        if (resultCode == 0) {
            TaurenSettings settings = TaurenSettings.getInstance();
            settings.accessToken = "";
            settings.password = "";
            settings.shareToTelecomTime = 0;
            settings.savePref();
            PictureDbHelper.clearTurfPicture();
            TopicDbHelper.clearTopics(1);
        }
        
        HttpServiceUtils.handleResult(aAction);
    }
    
    public void changePassword(TNAction aAction) {
        String oldPwd = (String) aAction.inputs.get(0);
        String newPwd = (String) aAction.inputs.get(1);
        JSONObject data = JsonUtils.makeJSON("oldPassword", oldPwd, "newPassword", newPwd);
        aAction.runChildAction(ActionType.OpenUrl, "POST", "changePassword", data);
        
        JSONObject res = (JSONObject) aAction.childAction.outputs.get(0);
        int resultCode = Integer.valueOf(JsonUtils.getFromJSON(res, "resultCode").toString());
        // The new password replaces the stored one only after the server accepts it, so a rejected
        // change leaves the saved password as before.
        if (resultCode == 0) {
            TaurenSettings settings = TaurenSettings.getInstance();
            settings.password = newPwd;
            settings.savePref();
        }
        
        HttpServiceUtils.handleResult(aAction);
    }
    
    public void forgetPassword(TNAction aAction) {
        Object mobile = aAction.inputs.get(0);
        Object smsCode = aAction.inputs.get(1);
        Object newPsw = aAction.inputs.get(2);
        JSONObject data = JsonUtils.makeJSON("mobile", mobile, "smsCode", smsCode, "newPassword", newPsw);
        aAction.runChildAction(ActionType.OpenUrl, "POST", "forgetPassword", data);
        HttpServiceUtils.handleResult(aAction);
    }
    
    /**
     * The ids are stored and saved whatever the server replies, because settings are written
     * before handleResult runs. Later logins will send them either way.
     */
    public void updatePushId(TNAction aAction) {
        Object pushUserId = aAction.inputs.get(0);
        Object pushChannelId = aAction.inputs.get(1);
        JSONObject data = JsonUtils.makeJSON("pushUserId", pushUserId, "pushChannelId", pushChannelId);
        aAction.runChildAction(ActionType.OpenUrl, "POST", "updatePushId", data);
        TaurenSettings settings = TaurenSettings.getInstance();
        settings.pushUserId = aAction.inputs.get(0).toString();
        settings.pushChannelId = aAction.inputs.get(1).toString();
        settings.savePref();
        HttpServiceUtils.handleResult(aAction);
    }
    
    /**
     * Signs in through MdeskSdk. Success finishes with userId, display name and phone number,
     * while a non-success code or any exception ends at the TelecomLogin_Error failure below.
     */
    public void telecomLogin(TNAction aAction) {
        try {
            TaurenSettings settings = TaurenSettings.getInstance();
            MdeskSdk mdeskSdk = MdeskSdk.getInstance(settings.appContext);
            LoginResult result = mdeskSdk.login("YOUR_MDESK_APP_ID", "YOUR_MDESK_APP_SECRET", TaurenSettings.TELECOM_RSAKEY, false);
            
            Log.d(TAG, "MdeskSdk LoginResult:" + result.getResultCode() + " userId:" + result.getUserId() + " phone number:" + result.getPhoneNumber() + " userName:" + result.getUserName());
            if (result == null || result.getResultCode() != MdeskSdk.ReturnCode.SUCCESS) {
            } else {
                String phoneNum = result.getPhoneNumber();
                String userName = result.getUserName();
                // With no user name, a masked phone number is shown instead. For example,
                // "13800001111" gives "138" plus "****" plus "1111", which is "138****1111".
                if(userName == null) {
                    // mask the middle digits of the phone number
                    String beginName = phoneNum.substring(0, 3);
                    String endName = phoneNum.substring(7);
                    userName = beginName + "****" + endName;
                }
                aAction.finished(result.getUserId(), userName, phoneNum);
                return;
            }
        } catch (Exception e) {
              e.printStackTrace();
        }
        aAction.failed(TaurenErrorCode.TelecomLogin_Error);
    }
    
    /**
     * Calls the Weibo API directly rather than through an OpenUrl child. It finishes with (uid,
     * access_token), the same order setSinaUserInfo reads its inputs, so the two can be chained.
     */
    public void getSinaUid(TNAction aAction) {
        String access_token = (String) aAction.inputs.get(0);
        String uid = null;
        TaurenSettings settings = TaurenSettings.getInstance();
        TaurenHttpHelper httpHelper = new TaurenHttpHelper(settings.appContext);
        try {
            JSONObject inputs = JsonUtils.makeJSON("source", "YOUR_WEIBO_APP_KEY", "access_token", access_token);
            HttpEntity httpEntity = httpHelper.tryOpenUrl("GET", TaurenSettings.WEIBO_API + "/2/account/get_uid.json", inputs);
            JSONObject res = TaurenHttpUtils.readResultEntity(httpEntity);
            // A missing uid key or any network or parse error leaves uid null, which selects the
            // ThirdPartyLogin_Error failure.
            uid = JsonUtils.getFromJSON(res, "uid").toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        if(uid != null) {
            aAction.finished(uid, access_token);
        } else {
            aAction.failed(TaurenErrorCode.ThirdPartyLogin_Error);
        }
    }
    
    /**
     * Fetches the Weibo profile name and large avatar URL, downloads the avatar to a temp file,
     * then runs the combined update or falls back to nickname only. Exceptions thrown inside the
     * try, including one from a child run, are reported as GetThirdPartyUserInfo_Error.
     */
    public void setSinaUserInfo(TNAction aAction) {
        String uid = (String) aAction.inputs.get(0);
        String access_token = (String) aAction.inputs.get(1);
        TaurenSettings settings = TaurenSettings.getInstance();
        TaurenHttpHelper httpHelper = new TaurenHttpHelper(settings.appContext);
        try {
            JSONObject inputs = JsonUtils.makeJSON("source", "YOUR_WEIBO_APP_KEY", "access_token", access_token, "uid", uid);
            HttpEntity httpEntity = httpHelper.tryOpenUrl("GET", TaurenSettings.WEIBO_API + "/2/users/show.json", inputs);
            JSONObject res = TaurenHttpUtils.readResultEntity(httpEntity);
            String name = JsonUtils.getFromJSON(res, "name").toString();
            String avatarUrl = JsonUtils.getFromJSON(res, "avatar_large").toString();

            String avatarPath = AppUtils.getTmpPath("tmp_avatar.jpg");
            if(avatarPath != null) {
                httpEntity = httpHelper.tryOpenUrl("GET", avatarUrl, null);
                TaurenHttpUtils.readEntityToFile(httpEntity, avatarPath);
                File file = new File(avatarPath);
                // The combined update runs only if the download produced a file, and this action
                // takes on the child's result and outputs instead of calling finished.
                if (file.exists()) {
                    aAction.runChildAction(ActionType.SetUserNickAndAvatar, name, avatarPath);
                    aAction.result = aAction.childAction.result;
                    aAction.outputs = aAction.childAction.outputs;
                    return;
                }
            }
            // Reached when no temp path is available or the avatar file is absent, so at least the
            // nickname is set.
            aAction.runChildAction(ActionType.SetUserNick, name);
            aAction.result = aAction.childAction.result;
            aAction.outputs = aAction.childAction.outputs;
        } catch (Exception e) {
            e.printStackTrace();
            aAction.failed(TaurenErrorCode.GetThirdPartyUserInfo_Error);
        }
    }

    /**
     * Same flow as setSinaUserInfo, using the QQ API: the uid input is sent as openid, and the
     * name and avatar come from the nickname and figureurl_qq_2 fields.
     */
    public void setQQUserInfo(TNAction aAction) {
        String uid = (String) aAction.inputs.get(0);
        String access_token = (String) aAction.inputs.get(1);
        TaurenSettings settings = TaurenSettings.getInstance();
        TaurenHttpHelper httpHelper = new TaurenHttpHelper(settings.appContext);
        try {
            JSONObject inputs = JsonUtils.makeJSON("access_token", access_token, "oauth_consumer_key", "YOUR_QQ_APP_ID", "openid", uid);
            HttpEntity httpEntity = httpHelper.tryOpenUrl("GET", TaurenSettings.QQ_API + "/user/get_simple_userinfo", inputs);
            JSONObject res = TaurenHttpUtils.readResultEntity(httpEntity);
            String name = JsonUtils.getFromJSON(res, "nickname").toString();
            String avatarUrl = JsonUtils.getFromJSON(res, "figureurl_qq_2").toString();

            String avatarPath = AppUtils.getTmpPath("tmp_avatar.jpg");
            if(avatarPath != null) {
                httpEntity = httpHelper.tryOpenUrl("GET", avatarUrl, null);
                TaurenHttpUtils.readEntityToFile(httpEntity, avatarPath);
                File file = new File(avatarPath);
                if (file.exists()) {
                    aAction.runChildAction(ActionType.SetUserNickAndAvatar, name, avatarPath);
                    aAction.result = aAction.childAction.result;
                    aAction.outputs = aAction.childAction.outputs;
                    return;
                }
            }
            aAction.runChildAction(ActionType.SetUserNick, name);
            aAction.result = aAction.childAction.result;
            aAction.outputs = aAction.childAction.outputs;
        } catch (Exception e) {
            e.printStackTrace();
            aAction.failed(TaurenErrorCode.GetThirdPartyUserInfo_Error);
        }
    }
    
    public void getMessage(TNAction aAction){
        JSONObject data;
        // Inputs are fromValue and pageSize, with an optional third replyId that is sent only when
        // present.
        if(aAction.inputs.size() > 2) {
            data = JsonUtils.makeJSON("fromValue", aAction.inputs.get(0), "pageSize", aAction.inputs.get(1),"replyId", aAction.inputs.get(2));
        }else {
            data = JsonUtils.makeJSON("fromValue", aAction.inputs.get(0), "pageSize", aAction.inputs.get(1));
        }
        aAction.runChildAction(ActionType.OpenUrl, "POST", "getMessages", data);
        
        JSONObject res = (JSONObject) aAction.childAction.outputs.get(0);
        int resultCode = Integer.valueOf(JsonUtils.getFromJSON(res, "resultCode").toString());
        if(resultCode == 0){
            // Each entry of the messages array becomes a TaurenMessage, with numeric fields parsed
            // through toString and Long.valueOf. An empty array finishes with an empty Vector.
            JSONArray msgListInfo = (JSONArray)JsonUtils.getFromJSON(res, "messages");
            Vector<TaurenMessage> messages = new Vector<TaurenMessage>();
            for (int i=0; i<msgListInfo.length(); i++) {
                TaurenMessage msg = new TaurenMessage();
                msg.msgId = Long.valueOf(JsonUtils.getFromJSON(msgListInfo, i, "messageId").toString());
                msg.content = JsonUtils.getFromJSON(msgListInfo, i, "content").toString();
                msg.status = JsonUtils.getFromJSON(msgListInfo, i, "status").toString();
                msg.createTime = Long.valueOf(JsonUtils.getFromJSON(msgListInfo, i, "createTime").toString());
                msg.replyId = Long.valueOf(JsonUtils.getFromJSON(msgListInfo, i, "replyId").toString());
                msg.targetUserId = Long.valueOf(JsonUtils.getFromJSON(msgListInfo, i, "targetUserId").toString());
                messages.add(msg);
            }
            aAction.finished(messages);
        }else{
            TaurenErrorCode errorCode = HttpServiceUtils.getErrorCode(resultCode);
            aAction.failed(errorCode);
        }
    }
    
    public void addMessage(TNAction aAction){
        JSONObject data;
        // The positions mean different things per shape. Three inputs are targetUserId, content
        // and replyId, while two inputs are content and messageType.
        if(aAction.inputs.size() > 2) {
            data = JsonUtils.makeJSON("targetUserId", aAction.inputs.get(0), "content", aAction.inputs.get(1),"replyId", aAction.inputs.get(2));
        }else {
            data = JsonUtils.makeJSON("content", aAction.inputs.get(0), "messageType", aAction.inputs.get(1));
        }
        aAction.runChildAction(ActionType.OpenUrl, "POST", "addMessage", data);
        HttpServiceUtils.handleResult(aAction);
    }
}
