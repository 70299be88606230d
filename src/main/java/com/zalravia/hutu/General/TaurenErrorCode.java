/*
 * Error codes carried as outputs[0] of failed actions, grouped into network, file, user and data
 * errors.
 */
package com.zalravia.hutu.General;

/**
 * 客户端错误码，失败的action在outputs[0]中带出
 */
public enum TaurenErrorCode {
	/**
	 * TNAction.run reports this when no runner is registered, or when the runner throws without a
	 * failed child.
	 */
	Unknow,

	// 网络
	Net_Unreachable,
	Net_Timeout,
	Net_UnknowError,
	Net_ParamsError,
	Net_ServerError,

	// 文件
	File_Error,
	File_NoSpace,

	// 用户
	User_NotLogin,
	Login_InvalidLoginType,
	Login_UserNotExist,
	InvalidMobile,
	InvalidPassword,
	InvalidSmsCode,
	SmsCodeExpired,
	ChangePassword_OldPasswordWrong,
	ForgetPassword_UserNotExist,
	UserSealed,
	TelecomLogin_Error,
	ThirdPartyLogin_Error,
	GetThirdPartyUserInfo_Error,

	// 数据
	SetTurf_AlreadySeted,
	Praise_TooMuch,
	Description_TooLong,
	Sensitive
}
