package com.zalravia.hutu.DbHelper;

import com.zalravia.hutu.Database.TaurenDb;
import com.zalravia.hutu.Database.TaurenSqlString;
import com.zalravia.hutu.Utils.JsonUtils;

import java.util.Vector;

import org.json.JSONObject;

/**
 * Reads and writes user rows through TaurenDb, which returns query rows as vectors of strings.
 * addOrUpdateUser copies the fields of a user JSON object into the local table. It first checks
 * with getUser whether the userId is already stored, to choose between an update and an insert.
 * The getUsers order name picks one of three prepared list queries.
 */
public class UserDbHelper {

	/**
	 * userId is not returned, so nickName is index 0 and lbsTime index 10.
	 */
	@SuppressWarnings("unchecked")
	public static Vector<Vector<String>> getUser(Object userId) {
		return (Vector<Vector<String>>) TaurenDb.getInstance().execSQL(TaurenSqlString.USER_GET_ONE, userId);
	}

	/**
	 * At most count users with the given isFollow; a negative count returns them all.
	 */
	@SuppressWarnings("unchecked")
	public static Vector<Vector<String>> getFollowUsers(Object isFollow, Object count) {
		return (Vector<Vector<String>>) TaurenDb.getInstance().execSQL(TaurenSqlString.USER_GET_LIST_BY_FOLLOW,
				isFollow, count);
	}

	/**
	 * createTime2 or hotCount order; any other value lists every user unordered.
	 */
	@SuppressWarnings("unchecked")
	public static Vector<Vector<String>> getUsers(String order) {
		// order must be non-null, and the match is exact and case-sensitive.
		if (order.equals("createTime2")) {
			return (Vector<Vector<String>>) TaurenDb.getInstance().execSQL(
					TaurenSqlString.USER_GET_ALL_LIST_BY_CREATTIME2);
		} else if (order.equals("hotCount")) {
			return (Vector<Vector<String>>) TaurenDb.getInstance().execSQL(
					TaurenSqlString.USER_GET_ALL_LIST_BY_HOTCOUNT);
		} else {
			return (Vector<Vector<String>>) TaurenDb.getInstance().execSQL(
					TaurenSqlString.USER_GET_ALL_LIST_BY_NULL);
		}
	}

	public static void clearUsers() {
		TaurenDb.getInstance().execSQL(TaurenSqlString.USER_CLEAR);
	}

	/**
	 * An existing userId is updated, otherwise the user is added.
	 */
	public static void addOrUpdateUser(JSONObject userData) {
		Object userId = JsonUtils.getFromJSON(userData, "userId");
		// Eleven fields in column order: index 0 is nickName and index 10 is lbsTime, matching the
		// rows getUser returns.
		Object[] values = { JsonUtils.getFromJSON(userData, "nickName"),
				JsonUtils.getFromJSON(userData, "avatarMd5"),
				JsonUtils.getFromJSON(userData, "isFollow"),
				JsonUtils.getFromJSON(userData, "createTime2"),
				JsonUtils.getFromJSON(userData, "hotCount"),
				JsonUtils.getFromJSON(userData, "lastPublishTime"),
				JsonUtils.getFromJSON(userData, "turfNewCount"),
				JsonUtils.getFromJSON(userData, "latitude"),
				JsonUtils.getFromJSON(userData, "longitude"),
				JsonUtils.getFromJSON(userData, "address"),
				JsonUtils.getFromJSON(userData, "lbsTime") };
		// Whether the user exists is decided by a separate query before the write.
		if (getUser(userId).size() > 0) {
			// userId is passed last here but first to USER_ADD; each argument list follows its own
			// statement's placeholder order.
			TaurenDb.getInstance().execSQL(TaurenSqlString.USER_UPDATE, values[0], values[1], values[2],
					values[3], values[4], values[5], values[6], values[7], values[8], values[9], values[10],
					userId);
		} else {
			TaurenDb.getInstance().execSQL(TaurenSqlString.USER_ADD, userId, values[0], values[1], values[2],
					values[3], values[4], values[5], values[6], values[7], values[8], values[9], values[10]);
		}
	}
}
