/*
 * Plain holder for one message: its ids, target user, creation time, text and status.
 */
package com.zalravia.hutu.Data;

public class TaurenMessage {
	public long msgId;
	public long replyId;
	public long targetUserId;
	public long createTime;
	public String content;
	public String status;
	
}
