/*
 * Holds the SQL text for four tables (Topic, Picture, Comment, User): one CREATE TABLE statement
 * for each, plus select, insert, update and delete statements that take their values through ?
 * placeholders. Every placeholder and every selected column is positional. Code that binds
 * parameters or reads result columns by index must follow the exact order written here. Topic and
 * Picture rows are split into two groups by the integer isTurf column: some statements bind it,
 * some fix it as a literal 0 or 1, and some ignore it. The class has only constants, with no
 * methods or mutable state.
 */
package com.zalravia.hutu.Database;

/**
 * Each constant is a compile-time concatenation of string literals. The pieces must carry their
 * own separating spaces or commas, because nothing is inserted between them.
 */
public class TaurenSqlString {
	
	/**
	 * No primary key or unique constraint is declared on any column. Whether one topicId maps to
	 * one row depends on whether callers choose TOPIC_ADD or TOPIC_UPDATE. isTurf and isFavorite
	 * are stored as INTEGER flags.
	 */
	public static final String TOPIC_CREATE_TABLE = "CREATE TABLE `Topic` ("
		+ "`topicId` LONG NOT NULL,"
		+ "`title` TEXT(128) NOT NULL,"
		+ "`description` TEXT(512) NOT NULL,"
		+ "`pictureCount` INTEGER NOT NULL,"
		+ "`userCount` INTEGER NOT NULL,"
		+ "`hotDay` INTEGER NOT NULL,"
		+ "`hotWeek` INTEGER NOT NULL,"
		+ "`isFavorite` INTEGER NOT NULL,"
		+ "`createTime` LONG NOT NULL,"
		+ "`updateTime` LONG NOT NULL,"
		+ "`turfAccessTime` LONG NOT NULL,"
		+ "`turfUpdateTime` LONG NOT NULL,"
		+ "`turfNewCount` INTEGER NOT NULL,"
		+ "`isTurf` INTEGER NOT NULL,"
		+ "`bannerMd5` TEXT(512),"
		+ "`bulletin` TEXT(512) NOT NULL,"
		+ "`orderPoint` INTEGER NOT NULL"
		+")";
	
	/**
	 * Binds topicId and returns only isTurf. An empty result tells the caller that no row with
	 * that id is stored, in either group.
	 */
	public static final String TOPIC_GET_ONE_SIMPLE = "SELECT `isTurf` FROM `Topic` WHERE `topicId` = ?";
	
	/**
	 * Binds one parameter, the isTurf group, and skips rows whose topicId is 0. It returns 16
	 * columns, starting with topicId, in the same order as TOPIC_GET_ONE. isTurf itself is not
	 * returned because the caller already bound it.
	 */
	public static final String TOPIC_GET_LIST_ORDERBY_CREATETIME = "SELECT `topicId`, `title`, "
		+ "`description`, `pictureCount`, `userCount`, "
		+ "`hotDay`, `hotWeek`, `isFavorite`, "
		+ "`createTime`, `updateTime`, `turfAccessTime`, "
		+ "`turfUpdateTime`, `turfNewCount`,`bannerMd5`,"
		+ "`bulletin`,`orderPoint` "
		+ "FROM `Topic`"
		+ "WHERE `isTurf` = ? AND `topicId` != 0 " 
		+ "ORDER BY `createTime` DESC";
	
	/**
	 * Parameters are topicId and then isTurf. The result starts at title, because topicId is
	 * already known. Column 1 is title and column 15 is orderPoint.
	 */
	public static final String TOPIC_GET_ONE = "SELECT `title`, "
		+ "`description`, `pictureCount`, `userCount`, "
		+ "`hotDay`, `hotWeek`, `isFavorite`, "
		+ "`createTime`, `updateTime`, `turfAccessTime`, "
		+ "`turfUpdateTime`, `turfNewCount`,`bannerMd5`,"
		+ "`bulletin`,`orderPoint` "
		+ "FROM `Topic` WHERE `topicId` = ? AND `isTurf` = ?";
	
	
	/**
	 * The same columns and filter as the createTime list, with the highest hotDay first.
	 */
	public static final String TOPIC_GET_LIST_ORDERBY_HOTDAY = "SELECT `topicId`, `title`, "
		+ "`description`, `pictureCount`, `userCount`, "
		+ "`hotDay`, `hotWeek`, `isFavorite`, "
		+ "`createTime`, `updateTime`, `turfAccessTime`, "
		+ "`turfUpdateTime`, `turfNewCount`,`bannerMd5`,"
		+ "`bulletin`,`orderPoint` "
		+ "FROM `Topic`"
		+ "WHERE `isTurf` = ? AND `topicId` != 0 " 
		+ "ORDER BY `hotDay` DESC";
	
	/**
	 * Sorted by orderPoint, largest first. For example, a topic with orderPoint 9 comes before one
	 * with 3.
	 */
	public static final String TOPIC_GET_LIST_ORDERBY_ORDERPOINT = "SELECT `topicId`, `title`, "
		+ "`description`, `pictureCount`, `userCount`, "
		+ "`hotDay`, `hotWeek`, `isFavorite`, "
		+ "`createTime`, `updateTime`, `turfAccessTime`, "
		+ "`turfUpdateTime`, `turfNewCount`,`bannerMd5`,"
		+ "`bulletin`,`orderPoint` "
		+ "FROM `Topic`"
		+ "WHERE `isTurf` = ? AND `topicId` != 0 " 
		+ "ORDER BY `orderPoint` DESC";
	
	/**
	 * The same shape as the other topic lists, ordered by hotWeek, largest first.
	 */
	public static final String TOPIC_GET_LIST_ORDERBY_HOTWEEK = "SELECT `topicId`, `title`, "
		+ "`description`, `pictureCount`, `userCount`, "
		+ "`hotDay`, `hotWeek`, `isFavorite`, "
		+ "`createTime`, `updateTime`, `turfAccessTime`, "
		+ "`turfUpdateTime`, `turfNewCount`,`bannerMd5`,"
		+ "`bulletin`,`orderPoint` "
		+ "FROM `Topic`"
		+ "WHERE `isTurf` = ? AND `topicId` != 0 " 
		+ "ORDER BY `hotWeek` DESC";
	
	/**
	 * Takes 17 placeholders in the listed column order. isTurf is the 14th value, placed before
	 * bannerMd5, bulletin and orderPoint, so it does not match the order of the select lists.
	 */
	public static final String TOPIC_ADD = "INSERT INTO `Topic` "
		+ "(`topicId`, `title`, `description`, `pictureCount`, `userCount`, "
		+ "`hotDay`, `hotWeek`, `isFavorite`, `createTime`, `updateTime`, "
		+ "`turfAccessTime`, `turfUpdateTime`, `turfNewCount`, `isTurf`,`bannerMd5`,"
		+ "`bulletin`,`orderPoint` ) "
		+ "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,"
		+ "?,?,?)";

	/**
	 * Takes 16 placeholders: the 15 SET values, then topicId last. isTurf is not in the SET list,
	 * so an update never moves a row to the other group.
	 */
	public static final String TOPIC_UPDATE = "UPDATE `Topic` SET`title` = ?, `description` = ?, `pictureCount` = ?, "
		+ "`userCount` = ?, `hotDay` = ?, `hotWeek` = ?, `isFavorite` = ?, "
		+ "`createTime` = ?, `updateTime` = ?, `turfAccessTime` = ?, "
		+ "`turfUpdateTime` = ?, `turfNewCount` = ?, `bannerMd5`  =?, "
		+ "`bulletin`  =?, `orderPoint`  =? "
		+ "WHERE `topicId` = ?";
	
	/**
	 * Removes every topic in one isTurf group at once.
	 */
	public static final String TOPIC_DELETE_BY_ISTURF = "DELETE FROM `Topic` WHERE `isTurf` = ?";
	
	
	/**
	 * Picture rows point at a topic only through topicId. There is no foreign key, so deleting a
	 * topic leaves its pictures in place unless PICTURE_DELETE_BY_TOPIC is also run.
	 */
	public static final String PICTURE_CREATE_TABLE = "CREATE TABLE `Picture` ("
		+ "`pictureId` LONG NOT NULL,"
		+ "`userId` LONG NOT NULL,"
		+ "`topicId` LONG NOT NULL,"
		+ "`description` TEXT(512) NOT NULL,"
		+ "`commentCount` INTEGER NOT NULL,"
		+ "`praiseCount` INTEGER NOT NULL,"
		+ "`isPraise` INTEGER NOT NULL,"
		+ "`isFavorite` INTEGER NOT NULL,"
		+ "`createTime` LONG NOT NULL,"
		+ "`turfAccessTime` LONG NOT NULL,"
		+ "`turfUpdateTime` LONG NOT NULL,"
		+ "`isTurf` INTEGER NOT NULL,"
		+ "`hotCount` INTEGER NOT NULL"
		+")";
	
	/**
	 * Parameters are pictureId and then isTurf. It returns 11 columns, starting with userId and
	 * ending with hotCount.
	 */
	public static final String PICTURE_GET_ONE = "SELECT `userId`, "
		+ "`topicId`, `description`, `commentCount`, "
		+ "`praiseCount`, `isPraise`, `isFavorite`, "
		+ "`createTime`, `turfAccessTime`, `turfUpdateTime`, "
		+ "`hotCount` "
		+ "FROM `Picture` WHERE `pictureId` = ? AND `isTurf` = ?";
	/**
	 * The same 11 columns as PICTURE_GET_ONE, but without the isTurf filter, so it matches a
	 * picture in either group.
	 */
	public static final String PICTURE_GET_ONE_NOTURF = "SELECT `userId`, "
		+ "`topicId`, `description`, `commentCount`, "
		+ "`praiseCount`, `isPraise`, `isFavorite`, "
		+ "`createTime`, `turfAccessTime`, `turfUpdateTime`, "
		+ "`hotCount` "
		+ "FROM `Picture` WHERE `pictureId` = ?";
	
	/**
	 * Returns only the topicId and group of one picture. This is enough to decide which topic or
	 * group a picture belongs to without loading the whole row.
	 */
	public static final String PICTURE_GET_ONE_SIMPLE = "SELECT `topicId`, `isTurf` "
		+ "FROM `Picture` WHERE `pictureId` = ?";
	
	/**
	 * Only topicId is bound, and isTurf is fixed at 0. The result omits topicId, because every row
	 * has the bound value.
	 */
	public static final String PICTURE_GET_LIST_BY_TOPIC_ORDERBY_HOTCOUNT = "SELECT `pictureId`, "
		+ "`userId`, `description`, `commentCount`, "
		+ "`praiseCount`, `isPraise`, `isFavorite`, "
		+ "`createTime`, `turfAccessTime`, `turfUpdateTime`, "
		+ "`hotCount` "
		+ "FROM `Picture` "
		+ "WHERE `topicId` = ? AND `isTurf` = 0 "
		+ "ORDER BY `hotCount` DESC";
	
	
	/**
	 * The same filter as the hotCount list, with the newest createTime first.
	 */
	public static final String PICTURE_GET_LIST_BY_TOPIC_ORDERBY_CREATETIME = "SELECT `pictureId`, "
		+ "`userId`, `description`, `commentCount`, "
		+ "`praiseCount`, `isPraise`, `isFavorite`, "
		+ "`createTime`, `turfAccessTime`, `turfUpdateTime`, "
		+ "`hotCount` "
		+ "FROM `Picture` "
		+ "WHERE `topicId` = ? AND `isTurf` = 0 "
		+ "ORDER BY `createTime` DESC";
	
	
	/**
	 * Ordered by commentCount, highest first, within one topic's isTurf 0 rows.
	 */
	public static final String PICTURE_GET_LIST_BY_TOPIC_ORDERBY_COMMENTCOUNT = "SELECT `pictureId`, "
		+ "`userId`, `description`, `commentCount`, "
		+ "`praiseCount`, `isPraise`, `isFavorite`, "
		+ "`createTime`, `turfAccessTime`, `turfUpdateTime`, "
		+ "`hotCount` "
		+ "FROM `Picture` "
		+ "WHERE `topicId` = ? AND `isTurf` = 0 "
		+ "ORDER BY `commentCount` DESC";
	
	
	/**
	 * Ordered by praiseCount, highest first, within one topic's isTurf 0 rows.
	 */
	public static final String PICTURE_GET_LIST_BY_TOPIC_ORDERBY_PRAISECOUNT = "SELECT `pictureId`, "
		+ "`userId`, `description`, `commentCount`, "
		+ "`praiseCount`, `isPraise`, `isFavorite`, "
		+ "`createTime`, `turfAccessTime`, `turfUpdateTime`, "
		+ "`hotCount` "
		+ "FROM `Picture` "
		+ "WHERE `topicId` = ? AND `isTurf` = 0 "
		+ "ORDER BY `praiseCount` DESC";

	/**
	 * Takes no parameters and filters on neither topic nor isTurf, so rows from both groups come
	 * back together.
	 */
	public static final String PICTURE_GET_LIST_BY_ALL_ORDERBY_HOTCOUNT = "SELECT `pictureId`, "
		+ "`userId`, `description`, `commentCount`, "
		+ "`praiseCount`, `isPraise`, `isFavorite`, "
		+ "`createTime`, `turfAccessTime`, `turfUpdateTime`, "
		+ "`hotCount` "
		+ "FROM `Picture` "
		+ "ORDER BY `hotCount` DESC";
	
	
	public static final String PICTURE_GET_LIST_BY_ALL_ORDERBY_CREATETIME = "SELECT `pictureId`, "
		+ "`userId`, `description`, `commentCount`, "
		+ "`praiseCount`, `isPraise`, `isFavorite`, "
		+ "`createTime`, `turfAccessTime`, `turfUpdateTime`, "
		+ "`hotCount` "
		+ "FROM `Picture` "
		+ "ORDER BY `createTime` DESC";
	
	
	/**
	 * Adds a computed 12th column, cp, equal to commentCount plus praiseCount, and sorts by it.
	 * For example, 3 comments and 5 praises give cp 8, which ranks above 6 comments and 1 praise
	 * (cp 7).
	 */
	public static final String PICTURE_GET_LIST_BY_ALL_ORDERBY_COMMENTCOUNT_PRAISECOUNT = "SELECT `pictureId`, "
		+ "`userId`, `description`, `commentCount`, "
		+ "`praiseCount`, `isPraise`, `isFavorite`, "
		+ "`createTime`, `turfAccessTime`, `turfUpdateTime`, "
		+ "`hotCount`, `commentCount` + `praiseCount` as `cp` "
		+ "FROM `Picture` "
		+ "ORDER BY `cp` DESC";
	
	/**
	 * isTurf is fixed at 1 and only userId is bound. topicId is included in the result because the
	 * rows can span several topics. The most recent turfUpdateTime comes first.
	 */
	public static final String PICTURE_GET_LIST_BY_USER = "SELECT `pictureId`, "
		+ "`userId`, `topicId`, `description`, `commentCount`, "
		+ "`praiseCount`, `isPraise`, `isFavorite`, "
		+ "`createTime`, `turfAccessTime`, `turfUpdateTime`, "
		+ "`hotCount` "
		+ "FROM `Picture` "
		+ "WHERE `userId` = ? AND `isTurf` = 1 "
		+ "ORDER BY `turfUpdateTime` DESC";
	
	/**
	 * Binds the isFavorite value to match, always within isTurf 1 rows, with the newest
	 * turfUpdateTime first.
	 */
	public static final String PICTURE_GET_LIST_BY_FAVORITE = "SELECT `pictureId`, "
		+ "`userId`, `topicId`, `description`, `commentCount`, "
		+ "`praiseCount`, `isPraise`, `isFavorite`, "
		+ "`createTime`, `turfAccessTime`, `turfUpdateTime`, "
		+ "`hotCount` "
		+ "FROM `Picture` "
		+ "WHERE `isFavorite` = ? AND `isTurf` = 1 "
		+ "ORDER BY `turfUpdateTime` DESC";
	
	
	/**
	 * Takes 13 placeholders in the listed order. isTurf is the 12th value and hotCount the 13th.
	 */
	public static final String PICTURE_ADD = "INSERT INTO `Picture` "
		+ "(`pictureId`, `userId`, `topicId`, `description`, "
		+ "`commentCount`, `praiseCount`, `isPraise`, `isFavorite`, "
		+ "`createTime`, `turfAccessTime`, `turfUpdateTime`, "
		+ "`isTurf`, `hotCount` ) "
		+ "VALUES(?, ?, ?, ?, ?, "
		+ "?, ?, ?, ?, ?, "
		+ "?, ?, ?)";
	
	/**
	 * Takes 12 placeholders: 11 SET values, then pictureId last. isTurf is not updated.
	 */
	public static final String PICTURE_UPDATE = "UPDATE `Picture` SET `userId` = ?, "
		+ "`topicId` = ?, `description` = ?, `commentCount` = ?, "
		+ "`praiseCount` = ?, `isPraise` = ?, `isFavorite` = ?, "
		+ "`createTime` = ?, `turfAccessTime` = ?, "
		+ "`turfUpdateTime` = ?, `hotCount` = ? "
		+ "WHERE `pictureId` = ?";
	
	public static final String PICTURE_DELETE_BY_ID = "DELETE FROM `Picture` WHERE `pictureId` = ?";
	
	/**
	 * Parameters are topicId and then isTurf, so only one group's pictures for that topic are
	 * removed.
	 */
	public static final String PICTURE_DELETE_BY_TOPIC = "DELETE FROM `Picture` WHERE `topicId` = ? AND `isTurf` = ?";
	
	/**
	 * Parameters are userId and then isTurf.
	 */
	public static final String PICTURE_DELETE_BY_USER = "DELETE FROM `Picture` WHERE `userId` = ? AND `isTurf` = ?";
	
	/**
	 * Parameters are the isFavorite value and then isTurf.
	 */
	public static final String PICTURE_DELETE_BY_ISFAVORITE = "DELETE FROM `Picture` WHERE `isFavorite` = ? AND `isTurf` = ?";
	
	/**
	 * Removes every isTurf 1 picture and leaves isTurf 0 rows.
	 */
	public static final String PICTURE_DELETE_BY_TURF = "DELETE FROM `Picture` WHERE `isTurf` = 1";
	
	/**
	 * Empties the whole Picture table, both groups included.
	 */
	public static final String PICTURE_DELETE_ALL = "DELETE FROM `Picture`";
	
	
	/**
	 * Each comment stores both pictureId and topicId. targetUserId holds the user being replied
	 * to.
	 */
	public static final String COMMENT_CREATE_TABLE = "CREATE TABLE `Comment` ("
		+ "`commentId` LONG NOT NULL,"
		+ "`topicId` LONG NOT NULL,"
		+ "`pictureId` LONG NOT NULL,"
		+ "`userId` LONG NOT NULL,"
		+ "`content` TEXT(1024) NOT NULL,"
		+ "`createTime` LONG NOT NULL,"
		+ "`targetUserId` LONG NOT NULL"
		+")";
	
	/**
	 * Binds pictureId and returns 6 columns; pictureId is not among them. There is no ORDER BY, so
	 * the database decides the row order.
	 */
	public static final String COMMENT_GET_BY_PICTURE = "SELECT `commentId`, `topicId`, "
		+ "`userId`, `content`, `createTime`, "
		+ "`targetUserId` "
		+ "FROM `Comment` "
		+ "WHERE `pictureId` = ?";
	
	
	/**
	 * Takes 7 placeholders, with commentId first.
	 */
	public static final String COMMENT_ADD = "INSERT INTO `Comment` "
		+ "(`commentId`, `topicId`, `pictureId`, `userId`, `content`, "
		+ "`createTime`, `targetUserId`) "
		+ "VALUES(?, ?, ?, ?, ?, "
		+ "?, ?)";
	
	/**
	 * Takes 7 placeholders: 6 SET values, then commentId last.
	 */
	public static final String COMMENT_UPDATE = "UPDATE `Comment` SET `topicId` = ?, "
		+ "`pictureId` = ?, `userId` = ?, `content` = ?, "
		+ "`createTime` = ? , `targetUserId` = ?"
		+ "WHERE `commentId` = ? ";
	
	/**
	 * Removes all comments for one picture. Picture deletes do not cascade to comments, so this
	 * must be run separately.
	 */
	public static final String COMMENT_DELETE_BY_PICTURE = "DELETE FROM `Comment` WHERE `pictureId` = ? ";
	
	/**
	 * Like Topic and Picture, this table declares no key. latitude and longitude are stored as
	 * LONG rather than a fractional type.
	 */
	public static final String USER_CREATE_TABLE = "CREATE TABLE `User` ("
		+ "`userId` LONG NOT NULL,"
		+ "`nickName` TEXT(32) NOT NULL,"
		+ "`avatarMd5` TEXT(32) NOT NULL,"
		+ "`isFollow` INTEGER NOT NULL,"
		+ "`createTime2` LONG NOT NULL,"
		+ "`hotCount` INTEGER NOT NULL,"
		+ "`lastPublishTime` LONG NOT NULL,"
		+ "`turfNewCount` INTEGER NOT NULL,"
		+ "`latitude` LONG NOT NULL,"
		+ "`longitude` LONG NOT NULL,"
		+ "`address` TEXT(32) NOT NULL,"
		+ "`lbsTime` LONG NOT NULL"
		+")";
	
	/**
	 * Binds userId and returns 11 columns, starting with nickName.
	 */
	public static final String USER_GET_ONE = "SELECT `nickName`, `avatarMd5`, "
		+ "`isFollow`, `createTime2`, `hotCount`, "
		+ "`lastPublishTime`, `turfNewCount`, `latitude`, "
		+ "`longitude`, `address`, `lbsTime` "
		+ "From `User` WHERE `userId` = ?";
	
	/**
	 * Takes no parameters: every user, in database order. userId is column 1.
	 */
	public static final String USER_GET_ALL_LIST_BY_NULL = "SELECT `userId`, "
		+ "`nickName`, `avatarMd5`, `isFollow`, "
		+ "`createTime2`, `hotCount`, `lastPublishTime`, "
		+ "`turfNewCount`, `latitude`, `longitude`, `address`, "
		+ "`lbsTime` "
		+ "FROM `User`";
	
	/**
	 * Binds the isFollow value. It has no LIMIT, unlike USER_GET_LIST_BY_FOLLOW.
	 */
	public static final String USER_GET_ALL_LIST_BY_FOLLOW = "SELECT `userId`, `nickName`, "
		+ "`avatarMd5`, `isFollow`, `createTime2`, "
		+ "`hotCount`, `lastPublishTime`, `turfNewCount`, "
		+ "`latitude`, `longitude`, `address`, "
		+ "`lbsTime` FROM `User` WHERE `isFollow` = ? "; 
	
	/**
	 * Returns all users, with the highest createTime2 first.
	 */
	public static final String USER_GET_ALL_LIST_BY_CREATTIME2 = "SELECT `userId`, `nickName`, "
		+ "`avatarMd5`, `isFollow`, `createTime2`, "
		+ "`hotCount`, `lastPublishTime`, `turfNewCount`, "
		+ "`latitude`, `longitude`, `address`, "
		+ "`lbsTime` "
		+ "FROM `User` ORDER BY `createTime2` DESC";
	
	/**
	 * Returns all users, with the highest hotCount first.
	 */
	public static final String USER_GET_ALL_LIST_BY_HOTCOUNT = "SELECT `userId`, `nickName`, "
		+ "`avatarMd5`, `isFollow`, `createTime2`, "
		+ "`hotCount`, `lastPublishTime`, `turfNewCount`, "
		+ "`latitude`, `longitude`, `address`, "
		+ "`lbsTime` "
		+ "FROM `User` ORDER BY `hotCount` DESC";
	
	/**
	 * Takes two parameters: the isFollow value, then the row count for LIMIT, with the offset
	 * fixed at 0. For example, binding 1 and 20 returns at most the first 20 followed users.
	 */
	public static final String USER_GET_LIST_BY_FOLLOW = "SELECT `userId`, `nickName`, "
		+ "`avatarMd5`, `isFollow`, `createTime2`, "
		+ "`hotCount`, `lastPublishTime`, `turfNewCount`, "
		+ "`latitude`, `longitude`, `address`, `lbsTime` "
		+ "FROM `User` WHERE `isFollow` = ? "
		+ "LIMIT 0,?"; // 查询出来的最大记录数
	
	/**
	 * Takes 12 placeholders: 11 SET values, then userId last.
	 */
	public static final String USER_UPDATE = "UPDATE `User` SET `nickName` = ?, `avatarMd5` = ?, `isFollow` = ?, "
		+ "`createTime2` = ?, `hotCount` = ?, "
		+ "`lastPublishTime` = ?, `turfNewCount` = ?, "
		+ "`latitude` = ?, `longitude` = ?, "
		+ "`address` = ?, `lbsTime` = ?"
		+ " WHERE `userId` = ?";
	/**
	 * Takes 12 placeholders, with userId first and lbsTime last.
	 */
	public static final String USER_ADD = "INSERT INTO `User` "
		+ "(`userId`, `nickName`, `avatarMd5`, `isFollow`, `createTime2`, "
		+ "`hotCount`, `lastPublishTime`, `turfNewCount`, "
		+ "`latitude`, `longitude`, `address`, `lbsTime`) "
		+ "VALUES (?, ?, ?, ?, ?, "
		+ "?, ?, ?, ?, ?, "
		+ "?, ?)";

	/**
	 * Empties the whole User table.
	 */
	public static final String USER_CLEAR = "DELETE FROM `User`";

	
	
}
