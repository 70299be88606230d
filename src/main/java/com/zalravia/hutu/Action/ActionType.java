/*
 * Constants that key TNAction's registries: each value maps to at most one runner method and any
 * number of responder methods, and ActionUtils.isRunning matches in-flight actions by comparing
 * these values with ==.
 */
package com.zalravia.hutu.Action;

/**
 * 所有动作类型，每种类型注册一个runner，可注册多个responder
 */
public enum ActionType {
	OpenUrl,
	Test,

	// 用户
	RegisterClient,
	Login,
	Register,
	GetSmsCode,
	SetUserNick,
	SetUserAvatar,
	SetUserNickAndAvatar,
	Logout,
	ChangePassword,
	ForgetPassword,
	UpdatePushId,
	TelecomLogin,
	SetQQUserInfo,
	SetSinaUserInfo,
	GetSinaUid,
	GetMessage,
	AddMessage,

	// 数据
	GetTopics,
	AddPicture,
	DeletePicture,
	GetPictures,
	GetUserPictures,
	GetAllPictures,
	SetTurf,
	GetTurfsPic,
	GetTurfsTopic,
	GetTurfsUser,
	GetUsers,
	GetTurfsHome,
	GetTurfs,
	GetNewCount,
	GetSplashes,
	GetSplash,
	GetLeftAds,
	ClickLeftAd,
	GetFloatAds,
	ClickFloatAd,
	ShowFloatAd,
	AddComment,
	GetComments,
	ReportLbs,
	QueryNearby,
	SetCommentStatus,
	CheckAppUpdate
}
