/*
 * Turns a finished request's JSON resultCode into the outcome of its parent TNAction. On success
 * it carries an optional paging cursor; on failure it maps the server code to a TaurenErrorCode.
 */
package com.zalravia.hutu.HttpService;

import com.zalravia.hutu.Action.TNAction;
import com.zalravia.hutu.General.TaurenErrorCode;
import com.zalravia.hutu.Utils.JsonUtils;

import org.json.JSONObject;

public class HttpServiceUtils {
	/**
	 * 获取服务端返回的错误码
	 */
	public static int getResultCode(Object result) {
		// The argument must be a JSONObject with a numeric resultCode, or the cast or the parse
		// throws.
		return Integer.valueOf(JsonUtils.getFromJSON((JSONObject) result, "resultCode").toString());
	}
	
	/**
	 * action完成，设置成功，出错并报错
	 */
	public static void handleResult(TNAction aAction) {
		// The response is read from the child action's first output, not from aAction itself.
		JSONObject result = (JSONObject) aAction.childAction.outputs.get(0);
		int resultCode = getResultCode(result);
		if(0 == resultCode) {
			if(result.has("nextFromValue")) {
				// When present, nextFromValue is parsed as a Long and handed to finished as the
				// next paging cursor.
				aAction.finished(Long.valueOf(JsonUtils.getFromJSON(result, "nextFromValue").toString()));
			} else {
				aAction.finished();
			}
		} else {
			aAction.failed(getErrorCode(resultCode));
		}
	}
	
	
	
	/**
	 * 从服务端返回的错误码转为客户端错误码
	 */
	public static TaurenErrorCode getErrorCode(int resultCode) {
		TaurenErrorCode error = null;
		// Code 0 yields null, so a null result means no error.
		if(0 == resultCode) {
			return error;
		}
		// Any code not listed below falls through to Unknow; several server codes share one client
		// code, e.g. 20022 and 20081 both give InvalidSmsCode.
		error = TaurenErrorCode.Unknow;
		switch (resultCode) {
		case 20021:
			error = TaurenErrorCode.Login_InvalidLoginType;
			break;
		case 20022:
			error = TaurenErrorCode.InvalidSmsCode;
			break;
		case 20023:
			error = TaurenErrorCode.SmsCodeExpired;
			break;
		case 20024:
			error = TaurenErrorCode.InvalidPassword;
			break;
		case 20028:
			error = TaurenErrorCode.InvalidMobile;
			break;
		case 20071:
			error = TaurenErrorCode.ChangePassword_OldPasswordWrong;
			break;
		case 20081:
			error = TaurenErrorCode.InvalidSmsCode;
			break;
		case 20082:
			error = TaurenErrorCode.SmsCodeExpired;
			break;
		case 20083:
			error = TaurenErrorCode.ForgetPassword_UserNotExist;
			break;
		case 20213:
			error = TaurenErrorCode.UserSealed;
			break;
		case 20313:
			error = TaurenErrorCode.Sensitive;
			break;
		case 20314:
			error = TaurenErrorCode.UserSealed;
			break;
		case 20414:
			error = TaurenErrorCode.SetTurf_AlreadySeted;
			break;
		case 20415:
			error = TaurenErrorCode.Praise_TooMuch;
			break;
		case 80071:
			error = TaurenErrorCode.Description_TooLong;
			break;
		default:
			break;
		}
		return error;
	}
}
