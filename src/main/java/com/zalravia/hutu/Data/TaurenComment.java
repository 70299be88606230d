package com.zalravia.hutu.Data;

/**
 * Plain data holder for one picture comment; fields are public, unchecked.
 */
public class TaurenComment {
	public long commentId;
	// 评论所属图片
	public long pictureId;
	// 评论被指定话题
	public long topicId;
	// 评论用户
	public long userId;
	// 评论目标，表示把这条评论写给谁
	public long targetUserId;
	// 评论内容
	public String content;
	// 评论时间
	public long createTime;
	// 评论用户信息
	public TaurenUser user;
}
