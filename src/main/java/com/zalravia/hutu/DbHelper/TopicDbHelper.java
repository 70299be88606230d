/*
 * Stores topic records in the Topic table through TaurenDb.getInstance(), where a topicId may have
 * one row per isTurf value and reads return vectors of string rows in SELECT column order.
 * getTopicList picks its sort from an order string and returns null for names it does not handle.
 * addOrUpdateTopic turns a JSON object into an update of every stored copy of the topic, plus an
 * insert when the copy for the requested isTurf is missing.
 */
package com.zalravia.hutu.DbHelper;

import com.zalravia.hutu.Database.TaurenDb;
import com.zalravia.hutu.Utils.JsonUtils;

import java.util.Vector;

import org.json.JSONObject;

public class TopicDbHelper {

	/**
	 * Seventeen values bound in column order.
	 */
	public static void addTopic(Object topicId, Object title, Object description, Object pictureCount, Object userCount, Object hotDay, Object hotWeek, Object isFavorite, Object createTime, Object updateTime, Object turfAccessTime, Object turfUpdateTime, Object turfNewCount, Object isTurf,Object bannerMd5,Object bulletin,Object orderPoint) {
		// isTurf is bound fourteenth, between turfNewCount and bannerMd5, so the argument order
		// must keep matching the column list.
		TaurenDb.getInstance().execSQL(
				"INSERT INTO `Topic` " +
				"(`topicId`, `title`, `description`, `pictureCount`, `userCount`, `hotDay`, `hotWeek`, `isFavorite`, `createTime`, `updateTime`, `turfAccessTime`, `turfUpdateTime`, `turfNewCount`, `isTurf`,`bannerMd5`,`bulletin`,`orderPoint` ) " +
				"VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?,?,?)",
				topicId, title, description, pictureCount, userCount, hotDay, hotWeek, isFavorite, createTime, updateTime, turfAccessTime, turfUpdateTime, turfNewCount, isTurf,bannerMd5,bulletin,orderPoint);
	}

	/**
	 * topicId comes last to fill the WHERE placeholder after the fifteen SET values; isTurf is not
	 * in the SET list, so the update reaches every row for the topicId whatever its isTurf.
	 */
	public static void updateTopic(Object title, Object description, Object pictureCount, Object userCount, Object hotDay, Object hotWeek, Object isFavorite, Object createTime, Object updateTime, Object turfAccessTime, Object turfUpdateTime, Object turfNewCount,Object bannerMd5,Object bulletin,Object orderPoint ,Object topicId) {
		TaurenDb.getInstance().execSQL(
				"UPDATE `Topic` " +
				"SET" +
				"`title` = ?, `description` = ?, `pictureCount` = ?, `userCount` = ?, `hotDay` = ?, `hotWeek` = ?, `isFavorite` = ?, `createTime` = ?, `updateTime` = ?, `turfAccessTime` = ?, `turfUpdateTime` = ?, `turfNewCount` = ?" +
				", `bannerMd5`  =?, `bulletin`  =?, `orderPoint`  =?" +
				" WHERE `topicId` = ?", title, description, pictureCount, userCount, hotDay, hotWeek, isFavorite, createTime, updateTime, turfAccessTime, turfUpdateTime, turfNewCount,bannerMd5,bulletin,orderPoint, topicId);
	}
	
	@SuppressWarnings("unchecked")
	public static Vector<Vector<String>> getTopicById(Object topicId, Object isTurf) {
		return (Vector<Vector<String>>)TaurenDb.getInstance().execSQL(
				"SELECT `title`, `description`, `pictureCount`, `userCount`, `hotDay`, `hotWeek`, `isFavorite`, `createTime`, `updateTime`, `turfAccessTime`, `turfUpdateTime`, `turfNewCount`" +
				",`bannerMd5`,`bulletin`,`orderPoint`" +
				" FROM `Topic` " +
				"WHERE `topicId` = ? " +
				"AND `isTurf` = ?", topicId,isTurf);
	}

	@SuppressWarnings("unchecked")
	public static Vector<Vector<String>> getTopicList(int isTurf,String order) {

		if(order.equals("hotDay")) {			
			return (Vector<Vector<String>>)TaurenDb.getInstance().execSQL(
					"SELECT `topicId`, `title`, `description`, `pictureCount`, `userCount`, `hotDay`, `hotWeek`, `isFavorite`, `createTime`, `updateTime`, `turfAccessTime`, `turfUpdateTime`, `turfNewCount`" +
					",`bannerMd5`,`bulletin`,`orderPoint`" +
					" FROM `Topic`" +
					"WHERE `isTurf` = ? " +
					"AND `topicId` != 0 " + 
					"ORDER BY `hotDay` DESC", isTurf);
		} else if(order.equals("hotWeek")) {
			return (Vector<Vector<String>>)TaurenDb.getInstance().execSQL(
					"SELECT `topicId`, `title`, `description`, `pictureCount`, `userCount`, `hotDay`, `hotWeek`, `isFavorite`, `createTime`, `updateTime`, `turfAccessTime`, `turfUpdateTime`, `turfNewCount`" +
					",`bannerMd5`,`bulletin`,`orderPoint`" +
					" FROM `Topic`" +
					"WHERE `isTurf` = ? " +
					"AND `topicId` != 0 " + 
					"ORDER BY `hotWeek` DESC", isTurf);
			
		} else if(order.equals("createTime")) {
			return (Vector<Vector<String>>)TaurenDb.getInstance().execSQL(
					"SELECT `topicId`, `title`, `description`, `pictureCount`, `userCount`, `hotDay`, `hotWeek`, `isFavorite`, `createTime`, `updateTime`, `turfAccessTime`, `turfUpdateTime`, `turfNewCount`" +
					",`bannerMd5`,`bulletin`,`orderPoint`" +
					" FROM `Topic`" +
					"WHERE `isTurf` = ? " +
					"AND `topicId` != 0 " +
					"ORDER BY `createTime` DESC", isTurf);
		}
		else if(order.equals("orderPoint")) {
			return (Vector<Vector<String>>)TaurenDb.getInstance().execSQL(
					"SELECT `topicId`, `title`, `description`, `pictureCount`, `userCount`, `hotDay`, `hotWeek`, `isFavorite`, `createTime`, `updateTime`, `turfAccessTime`, `turfUpdateTime`, `turfNewCount`" +
					",`bannerMd5`,`bulletin`,`orderPoint`" +
					" FROM `Topic`" +
					"WHERE `isTurf` = ? " +
					"AND `topicId` != 0 " +
					"ORDER BY `orderPoint` DESC", isTurf);
		}
		else{
			return null;
		}
	}

	/**
	 * Deletes all topics for one isTurf value and leaves rows with other isTurf values in place.
	 */
	public static void clearTopics(int isTurf) {
		TaurenDb.getInstance().execSQL(
				"DELETE FROM `Topic` " +
				"WHERE `isTurf` = ?", isTurf);
	}

	@SuppressWarnings("unchecked")
	public static boolean isExist(Object topicId, int isTurf) {
		boolean b = false;
		Vector<Vector<String>> data = (Vector<Vector<String>>)TaurenDb.getInstance().execSQL(
				"SELECT `isTurf` " +
				"FROM `Topic` " +
				"WHERE `topicId` = ?", topicId);
		for(int i = 0; i < data.size(); ++i) {
			if(isTurf == Integer.valueOf(data.get(i).get(0))) {
				b = true;
				break;
			}
		}
		return b;
	}
		
	@SuppressWarnings("unchecked")
	public static void addOrUpdateTopic(JSONObject topicData, int isTurf) {
		// topicId is read once and reused for the lookup, the WHERE of the update and the inserted
		// row.
		Object topicId = JsonUtils.getFromJSON(topicData, "topicId");
		Vector<Vector<String>> data = (Vector<Vector<String>>) TaurenDb.getInstance().execSQL(
					"SELECT `isTurf` " +
					"FROM `Topic` " +
					"WHERE `topicId` = ?", topicId);
		if(data.size() > 0) { //已经在数据库中则更新
			updateTopic(
					JsonUtils.getFromJSON(topicData, "title"),
					JsonUtils.getFromJSON(topicData, "description"),
					JsonUtils.getFromJSON(topicData, "pictureCount"),
					JsonUtils.getFromJSON(topicData, "userCount"),
					JsonUtils.getFromJSON(topicData, "hotDay"),
					JsonUtils.getFromJSON(topicData, "hotWeek"),
					JsonUtils.getFromJSON(topicData, "isFavorite"),
					JsonUtils.getFromJSON(topicData, "createTime"),
					JsonUtils.getFromJSON(topicData, "updateTime"),
					JsonUtils.getFromJSON(topicData, "turfAccessTime"),
					JsonUtils.getFromJSON(topicData, "turfUpdateTime"),
					JsonUtils.getFromJSON(topicData, "turfNewCount"),
					JsonUtils.getFromJSON(topicData, "bannerMd5"),
					JsonUtils.getFromJSON(topicData, "bulletin"),
					JsonUtils.getFromJSON(topicData, "orderPoint")
					,topicId
					);
		} 
		// The check reads the lookup made before the update, which still holds because updateTopic
		// never touches isTurf; with two or more stored rows no insert happens.
		if ( data.size() == 0 ||
				(data.size() == 1 && isTurf != Integer.valueOf(data.get(0).get(0)))) 
		{ //否则添加
			addTopic(
				topicId,
				JsonUtils.getFromJSON(topicData, "title"),
				JsonUtils.getFromJSON(topicData, "description"),
				JsonUtils.getFromJSON(topicData, "pictureCount"),
				JsonUtils.getFromJSON(topicData, "userCount"),
				JsonUtils.getFromJSON(topicData, "hotDay"),
				JsonUtils.getFromJSON(topicData, "hotWeek"),
				JsonUtils.getFromJSON(topicData, "isFavorite"),
				JsonUtils.getFromJSON(topicData, "createTime"),
				JsonUtils.getFromJSON(topicData, "updateTime"),
				JsonUtils.getFromJSON(topicData, "turfAccessTime"),
				JsonUtils.getFromJSON(topicData, "turfUpdateTime"),
				JsonUtils.getFromJSON(topicData, "turfNewCount"),
				isTurf,
				JsonUtils.getFromJSON(topicData, "bannerMd5"),
				JsonUtils.getFromJSON(topicData, "bulletin"),
				JsonUtils.getFromJSON(topicData, "orderPoint")
				);
		}
	}

}
