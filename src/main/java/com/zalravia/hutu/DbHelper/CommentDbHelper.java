/*
 * Stores comments in the Comment table through the instance returned by TaurenDb.getInstance(),
 * with each method running one parameterized statement that binds its arguments by position.
 * Comments are written one at a time, from separate values or from a JSON object, and are read or
 * deleted as a group by pictureId.
 */
package com.zalravia.hutu.DbHelper;

import com.zalravia.hutu.Database.TaurenDb;
import com.zalravia.hutu.Utils.JsonUtils;

import java.util.Vector;

import org.json.JSONObject;

public class CommentDbHelper {

	public static void addComment(Object commentId, Object topicId, Object pictureId, Object userId, Object content, Object createTime,Object targetUserId) {
		TaurenDb.getInstance().execSQL(
				"INSERT INTO `Comment` " +
				"(`commentId`, `topicId`, `pictureId`, `userId`, `content`, `createTime`,`targetUserId`) " +
				"VALUES(?, ?, ?, ?, ?, ?, ?)", commentId, topicId, pictureId, userId, content, createTime,targetUserId);
	}

	/**
	 * Arguments bind in placeholder order, so commentId is passed last to fill the WHERE clause
	 * even though it is the first parameter, and the stored commentId itself never changes.
	 */
	public static void updateComment(Object commentId, Object topicId, Object pictureId, Object userId, Object content, Object createTime,Object targetUserId) {
		TaurenDb.getInstance().execSQL(
				"UPDATE `Comment` " +
				"SET `topicId` = ?, `pictureId` = ?, `userId` = ?, `content` = ?, `createTime` = ? ," +
				" `targetUserId` = ?" +
				"WHERE `commentId` = ? ", topicId, pictureId, userId, content, createTime, targetUserId,commentId);
	}

	public static void clearCommentByPicture(Object pictureId) {
		TaurenDb.getInstance().execSQL(
				"DELETE FROM `Comment` " +
				"WHERE `pictureId` = ? ", pictureId);
	}

	@SuppressWarnings("unchecked")
	public static Vector<Vector<String>> getCommentsByPicture(Object pictureId) {
		return (Vector<Vector<String>>)TaurenDb.getInstance().execSQL(
				"SELECT `commentId`, `topicId`, `userId`, `content`, `createTime`, `targetUserId` " +
				"FROM `Comment` " +
				"WHERE `pictureId` = ?", pictureId);
	}

	public static void addComment(JSONObject data) {
		addComment(
				JsonUtils.getFromJSON(data, "commentId"),
				JsonUtils.getFromJSON(data, "topicId"),
				JsonUtils.getFromJSON(data, "pictureId"),
				JsonUtils.getFromJSON(data, "userId"),
				JsonUtils.getFromJSON(data, "content"),
				JsonUtils.getFromJSON(data, "createTime"),
				JsonUtils.getFromJSON(data, "targetUserId"));
	}
}
