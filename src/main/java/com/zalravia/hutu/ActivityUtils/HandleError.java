/*
 * Maps a failed action's error code to a localized message and shows it to the user. The static
 * table pairs error codes with string resources, and isAlert picks between a modal dialog and a
 * long toast. handleError reads the action's result and error code, builds the text, and calls the
 * UiUtils display helpers. It returns false only when the action finished, so callers can go on to
 * process the output.
 */
package com.zalravia.hutu.ActivityUtils;

import android.content.Context;

import com.zalravia.hutu.Action.TNAction;
import com.zalravia.hutu.General.TaurenErrorCode;
import com.zalravia.hutu.R;

import java.util.Hashtable;

public class HandleError {
	/**
	 * Built once in the static block. Several network codes (UnknowError, ParamsError,
	 * ServerError) share one generic message. Codes absent from the table fall back to the enum's
	 * own name in handleError.
	 */
	private static Hashtable<TaurenErrorCode, Integer> errorMsgMap;
	static{
		errorMsgMap = new Hashtable<TaurenErrorCode, Integer>();
		errorMsgMap.put(TaurenErrorCode.Unknow, R.string.errorMsg_Unkown);
		errorMsgMap.put(TaurenErrorCode.Net_Unreachable, R.string.errorMsg_Net_Unreachable);
		errorMsgMap.put(TaurenErrorCode.Net_Timeout, R.string.errorMsg_Net_Timeout);
		errorMsgMap.put(TaurenErrorCode.Net_UnknowError, R.string.errorMsg_Net_UnknownError);
		errorMsgMap.put(TaurenErrorCode.Net_ParamsError, R.string.errorMsg_Net_UnknownError);
		errorMsgMap.put(TaurenErrorCode.Net_ServerError, R.string.errorMsg_Net_UnknownError);
		errorMsgMap.put(TaurenErrorCode.File_Error, R.string.errorMsg_FileError);
		errorMsgMap.put(TaurenErrorCode.Login_UserNotExist, R.string.errorMsg_Login_UserNotExist);
		errorMsgMap.put(TaurenErrorCode.InvalidMobile, R.string.errorMsg_InvalidMobile);
		errorMsgMap.put(TaurenErrorCode.InvalidPassword, R.string.errorMsg_InvalidPassword);
		errorMsgMap.put(TaurenErrorCode.InvalidSmsCode, R.string.errorMsg_InvalidSmsCode);
		errorMsgMap.put(TaurenErrorCode.SmsCodeExpired, R.string.errorMsg_SmsCodeExpired);
		errorMsgMap.put(TaurenErrorCode.ChangePassword_OldPasswordWrong, R.string.errorMsg_OldPasswordWrong);
		errorMsgMap.put(TaurenErrorCode.ForgetPassword_UserNotExist, R.string.errorMsg_UserNotExist);
		errorMsgMap.put(TaurenErrorCode.User_NotLogin, R.string.errorMsg_User_NotLogin);
		errorMsgMap.put(TaurenErrorCode.File_NoSpace, R.string.errorMsg_File_NoSpace);
		errorMsgMap.put(TaurenErrorCode.ThirdPartyLogin_Error, R.string.errorMsg_ThirdPartyLogin_Error);
		errorMsgMap.put(TaurenErrorCode.GetThirdPartyUserInfo_Error, R.string.errorMsg_GetThirdPartyUserInfo_Error);
		errorMsgMap.put(TaurenErrorCode.SetTurf_AlreadySeted, R.string.errorMsg_SetTurf_AlreadySeted);
		errorMsgMap.put(TaurenErrorCode.Praise_TooMuch, R.string.errorMsg_Praise_TooMuch);
		errorMsgMap.put(TaurenErrorCode.Description_TooLong, R.string.errorMsg_Description_TooLong);
		errorMsgMap.put(TaurenErrorCode.Sensitive, R.string.errorMsg_Sensitive);
		errorMsgMap.put(TaurenErrorCode.UserSealed, R.string.errorMsg_UserSealed);
	}
	/**
	 * The 14 codes listed here get a dialog that must be dismissed. Every other code gets a long
	 * toast, including Unknow, all Net_* codes, GetThirdPartyUserInfo_Error, SetTurf_AlreadySeted,
	 * Praise_TooMuch and unmapped codes.
	 */
	private static boolean isAlert(TaurenErrorCode errorCode){
		if(errorCode == TaurenErrorCode.File_Error 
				|| errorCode == TaurenErrorCode.InvalidSmsCode
				|| errorCode == TaurenErrorCode.SmsCodeExpired
				|| errorCode == TaurenErrorCode.ChangePassword_OldPasswordWrong
				|| errorCode == TaurenErrorCode.ForgetPassword_UserNotExist
				|| errorCode == TaurenErrorCode.User_NotLogin
				|| errorCode == TaurenErrorCode.File_NoSpace
				|| errorCode == TaurenErrorCode.ThirdPartyLogin_Error
				|| errorCode == TaurenErrorCode.Login_UserNotExist
				|| errorCode == TaurenErrorCode.InvalidPassword
				|| errorCode == TaurenErrorCode.InvalidMobile
				|| errorCode == TaurenErrorCode.Description_TooLong
				|| errorCode == TaurenErrorCode.Sensitive
				|| errorCode == TaurenErrorCode.UserSealed ){
			return true;
		}else{
			return false;
		}
	}
	/**
	 * Returns true for Failed, Cancelled and any other result, and false only for Finished. For
	 * Failed, the message is wrapped in the alert_action_failed format either way. The alert path
	 * casts act to Activity in UiUtils.alert, so act must be an Activity whenever the code is an
	 * alert code.
	 */
	public static boolean handleError(TNAction aAction, Context act){
		boolean handled = true;
		if(aAction.result == TNAction.TNActionResult.Failed){
			// Precondition: a failed action carries its TaurenErrorCode as the first output. Any
			// other first element fails this cast.
			TaurenErrorCode errorCode = (TaurenErrorCode) aAction.outputs.get(0);
			Integer msgId = errorMsgMap.get(errorCode);
			// Default text. For example, a code with no table entry is shown by its enum name,
			// while a mapped code is replaced by its resource string.
			String msg = errorCode.toString();
			if(msgId != null){
				msg = act.getString(msgId);
			}
			if(isAlert(errorCode))
				UiUtils.alert(act, act.getString(R.string.alert_action_failed, msg));
			else
				UiUtils.showLongToast(act, act.getString(R.string.alert_action_failed, msg));
		}else if(aAction.result == TNAction.TNActionResult.Finished){
			handled = false;
		}else if(aAction.result == TNAction.TNActionResult.Cancelled){
		}
		return handled;
	}
}
