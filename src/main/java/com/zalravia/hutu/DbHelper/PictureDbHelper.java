/*
 * Stores picture records in the Picture table through TaurenDb.getInstance(), where one pictureId
 * may have separate rows told apart by the isTurf column. Queries return rows as vectors of
 * strings in SELECT column order, and the methods that take an order string return null for any
 * name they do not handle. addOrUpdatePicture is the JSON entry point: it looks up the stored rows
 * for a pictureId, updates them, and inserts a further row when the requested isTurf value is not
 * yet present. The clear methods delete by picture, topic, user, favorite flag, isTurf or all
 * rows.
 */
package com.zalravia.hutu.DbHelper;

import com.zalravia.hutu.Database.TaurenDb;
import com.zalravia.hutu.Utils.JsonUtils;

import java.util.Vector;

import org.json.JSONObject;

public class PictureDbHelper {

	/**
	 * Thirteen values bind in column order; isTurf is the one column set here that updatePicture
	 * leaves untouched.
	 */
	public static void addPicture(Object pictureId, Object userId, Object topicId, Object description, Object commentCount, Object praiseCount, Object isPraise, Object isFavorite, Object createTime, Object turfAccessTime, Object turfUpdateTime, Object isTurf,Object hotCount) {
		TaurenDb.getInstance().execSQL(
				"INSERT INTO `Picture` " +
				"(`pictureId`, `userId`, `topicId`, `description`, `commentCount`, `praiseCount`, `isPraise`, `isFavorite`, `createTime`," +
				" `turfAccessTime`, `turfUpdateTime`, `isTurf`, `hotCount` ) " +
				"VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", pictureId, userId, topicId,
				description, commentCount, praiseCount, isPraise, isFavorite, createTime, turfAccessTime, turfUpdateTime, isTurf,hotCount);
	}

	/**
	 * pictureId is the last parameter because it fills the WHERE placeholder after the eleven SET
	 * values, and the update reaches every row with that pictureId whatever its isTurf.
	 */
	public static void updatePicture(Object userId, Object topicId, Object description, Object commentCount, Object praiseCount, Object isPraise, Object isFavorite, Object createTime, Object turfAccessTime, Object turfUpdateTime, Object hotCount, Object pictureId) {
		TaurenDb.getInstance().execSQL(
				"UPDATE `Picture` " +
				"SET `userId` = ?, `topicId` = ?, `description` = ?, `commentCount` = ?, `praiseCount` = ?, `isPraise` = ?, `isFavorite` = ?, `createTime` = ?, `turfAccessTime` = ?, `turfUpdateTime` = ?, `hotCount` = ? " +
				"WHERE `pictureId` = ?", userId, topicId, description, commentCount, praiseCount, isPraise, isFavorite, createTime, turfAccessTime, turfUpdateTime, hotCount, pictureId);
	}

	@SuppressWarnings("unchecked")
	public static Vector<Vector<String>> getPicturesByTopic(Object topicId, String order) {
		if(order.equals("createTime")) {
			return (Vector<Vector<String>>)TaurenDb.getInstance().execSQL(
					"SELECT `pictureId`, `userId`, `description`, `commentCount`, `praiseCount`, `isPraise`, `isFavorite`, `createTime`, `turfAccessTime`, `turfUpdateTime`,`hotCount` " +
					"FROM `Picture` " +
					"WHERE `topicId` = ? " +
					"AND `isTurf` = 0 " +
					"ORDER BY `createTime` DESC",topicId);
		}else if(order.equals("commentCount")) {
			return (Vector<Vector<String>>)TaurenDb.getInstance().execSQL(
					"SELECT `pictureId`, `userId`, `description`, `commentCount`, `praiseCount`, `isPraise`, `isFavorite`, `createTime`, `turfAccessTime`, `turfUpdateTime`, `hotCount` " +
					"FROM `Picture` " +
					"WHERE `topicId` = ? " +
					"AND `isTurf` = 0 " +
					"ORDER BY `commentCount` DESC",topicId);
		}else if(order.equals("praiseCount")) {
			return (Vector<Vector<String>>)TaurenDb.getInstance().execSQL(
					"SELECT `pictureId`, `userId`, `description`, `commentCount`, `praiseCount`, `isPraise`, `isFavorite`, `createTime`, `turfAccessTime`, `turfUpdateTime`, `hotCount` " +
					"FROM `Picture` " +
					"WHERE `topicId` = ? " +
					"AND `isTurf` = 0 " +
					"ORDER BY `praiseCount` DESC",topicId);
		}else if(order.equals("hotCount")) {
			return (Vector<Vector<String>>)TaurenDb.getInstance().execSQL(
					"SELECT `pictureId`, `userId`, `description`, `commentCount`, `praiseCount`, `isPraise`, `isFavorite`, `createTime`, `turfAccessTime`, `turfUpdateTime`, `hotCount` " +
					"FROM `Picture` " +
					"WHERE `topicId` = ? " +
					"AND `isTurf` = 0 " +
					"ORDER BY `hotCount` DESC",topicId);
		}
		else{
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	public static Vector<Vector<String>> getAllPictures(String order){

		if(order.equals("hotCount")) {
			return (Vector<Vector<String>>)TaurenDb.getInstance().execSQL(
					"SELECT `pictureId`, `userId`, `description`, `commentCount`, `praiseCount`, `isPraise`, `isFavorite`, `createTime`," +
					" `turfAccessTime`, `turfUpdateTime`, `hotCount` " +
					"FROM `Picture` " +
					"ORDER BY `hotCount` DESC" );
		}else if(order.equals("createTime")) {
			return (Vector<Vector<String>>)TaurenDb.getInstance().execSQL(
					"SELECT `pictureId`, `userId`, `description`, `commentCount`, `praiseCount`, `isPraise`, `isFavorite`, `createTime`," +
					" `turfAccessTime`, `turfUpdateTime`, `hotCount` " +
					"FROM `Picture` " +
					"ORDER BY `createTime` DESC" );
		}else if(order.equals("hotCount2") ) {
			// sorted by comments plus praises
			return (Vector<Vector<String>>)TaurenDb.getInstance().execSQL(
					"SELECT `pictureId`, `userId`, `description`, `commentCount`, `praiseCount`, `isPraise`, `isFavorite`, `createTime`," +
					" `turfAccessTime`, `turfUpdateTime`, `hotCount`, `commentCount` + `praiseCount` as `cp` " +
					"FROM `Picture` " +
					"ORDER BY `cp` DESC" );
		}
		else{
			return null;
		}	     
	}
	
	public static void deletePicture(Object pictureId){
		 TaurenDb.getInstance().execSQL(
				"DELETE FROM `Picture` " +
				"WHERE `pictureId` = ?" ,pictureId);
	}
	
	@SuppressWarnings("unchecked")
	public static Vector<Vector<String>> getPicturesOne(Object pictureId, Object isTurf) {
		return (Vector<Vector<String>>)TaurenDb.getInstance().execSQL(
				"SELECT `userId`, `topicId`, `description`, `commentCount`, `praiseCount`, `isPraise`, `isFavorite`, `createTime`," +
				" `turfAccessTime`, `turfUpdateTime`, `hotCount` " +
				"FROM `Picture` " +
				"WHERE `pictureId` = ? " +
				"AND `isTurf` = ?", pictureId, isTurf);
	}
	
	@SuppressWarnings("unchecked")
	public static Vector<Vector<String>> getPicturesOne(Object pictureId) {
		return (Vector<Vector<String>>)TaurenDb.getInstance().execSQL(
				"SELECT `userId`, `topicId`, `description`, `commentCount`, `praiseCount`, `isPraise`, `isFavorite`, `createTime`," +
				" `turfAccessTime`, `turfUpdateTime` , `hotCount` " +
				"FROM `Picture` " +
				"WHERE `pictureId` = ?", pictureId);
	}
	
	@SuppressWarnings("unchecked")
	public static Vector<Vector<String>> getUserPictures(long userId) {
		return (Vector<Vector<String>>)TaurenDb.getInstance().execSQL(
				"SELECT `pictureId`, `userId`, `topicId`, `description`, `commentCount`, `praiseCount`, `isPraise`, `isFavorite`," +
				" `createTime`, `turfAccessTime`, `turfUpdateTime` , `hotCount` " +
				"FROM `Picture` " +
				"WHERE `userId` = ? " +
				"AND `isTurf` = 1 " +
				"ORDER BY `turfUpdateTime` DESC", userId);
	}
	
	@SuppressWarnings("unchecked")
	public static Vector<Vector<String>> getFavoritedPictures(int isFavorite) {
		return (Vector<Vector<String>>)TaurenDb.getInstance().execSQL(
				"SELECT `pictureId`, `userId`, `topicId`, `description`, `commentCount`, `praiseCount`, `isPraise`, `isFavorite`," +
				" `createTime`, `turfAccessTime`, `turfUpdateTime` , `hotCount` " +
				"FROM `Picture` " +
				"WHERE `isFavorite` = ? " +
				"AND `isTurf` = 1 " +
				"ORDER BY `turfUpdateTime` DESC", isFavorite);
	}
	
	@SuppressWarnings("unchecked")
	public static boolean isExist(Object pictureId, int isTurf)
	{
		boolean b = false;
		Vector<Vector<String>> data = (Vector<Vector<String>>)TaurenDb.getInstance().execSQL(
				"SELECT `topicId`, `isTurf` " +
				"FROM `Picture` " +
				"WHERE `pictureId` = ?", pictureId);
		for(int i = 0; i < data.size(); ++i) {
			if(isTurf == Integer.valueOf(data.get(i).get(1))) {
				b = true;
				break;
			}
		}
		return b;
	}
	
	public static void clearAllPicture()
	{
		// Removes every row regardless of isTurf.
		TaurenDb.getInstance().execSQL("DELETE FROM `Picture` ");
	}

	public static void clearTopicPicture(Object topicId, Object isTurf) {
		TaurenDb.getInstance().execSQL(
				"DELETE FROM `Picture` " +
				"WHERE `topicId` = ? " +
				"AND `isTurf` = ?", topicId, isTurf);
	}
	
	public static void clearUserPicture(Object userId, Object isTurf)
	{
		TaurenDb.getInstance().execSQL(
				"DELETE FROM `Picture` " +
				"WHERE `userId` = ? " +
				"AND `isTurf` = ?", userId, isTurf);
	}
	
	public static void clearFavoritedPicture(Object isFavorite, Object isTurf)
	{
		TaurenDb.getInstance().execSQL(
				"DELETE FROM `Picture` " +
				"WHERE `isFavorite` = ? " +
				"AND `isTurf` = ?", isFavorite, isTurf);
	}
	
	/**
	 * Removes only isTurf 1 rows, leaving those with isTurf 0.
	 */
	public static void clearTurfPicture() {
		TaurenDb.getInstance().execSQL(
				"DELETE FROM `Picture` " +
				"WHERE `isTurf` = 1");
	}

	@SuppressWarnings("unchecked")
	public static void addOrUpdatePicture(JSONObject pictureData, int isTurf) {
		Object pictureId = JsonUtils.getFromJSON(pictureData, "pictureId");
		Vector<Vector<String>> data = (Vector<Vector<String>>)TaurenDb.getInstance().execSQL(
				"SELECT `topicId`, `isTurf` " +
				"FROM `Picture` " +
				"WHERE `pictureId` = ?", pictureId);
		// Every stored copy of the pictureId receives the JSON values while keeping its own
		// isTurf.
		if(data.size() > 0) { //已经在数据库中则更新
			updatePicture(
					JsonUtils.getFromJSON(pictureData, "userId"),
					JsonUtils.getFromJSON(pictureData, "topicId"),
					JsonUtils.getFromJSON(pictureData, "description"),
					JsonUtils.getFromJSON(pictureData, "commentCount"),
					JsonUtils.getFromJSON(pictureData, "praiseCount"),
					JsonUtils.getFromJSON(pictureData, "isPraise"),
					JsonUtils.getFromJSON(pictureData, "isFavorite"),
					JsonUtils.getFromJSON(pictureData, "createTime"),
					JsonUtils.getFromJSON(pictureData, "turfAccessTime"),
					JsonUtils.getFromJSON(pictureData, "turfUpdateTime"),
					JsonUtils.getFromJSON(pictureData, "hotCount"),
					pictureId);
		} 
		// The lookup result is reused after the update, which stays accurate because updatePicture
		// never changes isTurf; with two or more stored rows no insert happens.
		if(data.size() == 0 || 
				(data.size() == 1 && isTurf != Integer.valueOf(data.get(0).get(1)))) { //否则添加
			addPicture(
					pictureId,
					JsonUtils.getFromJSON(pictureData, "userId"),
					JsonUtils.getFromJSON(pictureData, "topicId"),
					JsonUtils.getFromJSON(pictureData, "description"),
					JsonUtils.getFromJSON(pictureData, "commentCount"),
					JsonUtils.getFromJSON(pictureData, "praiseCount"),
					JsonUtils.getFromJSON(pictureData, "isPraise"),
					JsonUtils.getFromJSON(pictureData, "isFavorite"),
					JsonUtils.getFromJSON(pictureData, "createTime"),
					JsonUtils.getFromJSON(pictureData, "turfAccessTime"),
					JsonUtils.getFromJSON(pictureData, "turfUpdateTime"),
					isTurf,
					JsonUtils.getFromJSON(pictureData, "hotCount")
							);
		}
	}

}
