/*
 * Converts string rows from the DbHelper query classes into TaurenUser, TaurenPicture, TaurenTopic
 * and TaurenComment objects. Each method runs one query and reads each row's cells by fixed column
 * position. Numbers are parsed with Integer.valueOf or Long.valueOf, and 0/1 columns become
 * booleans. Column positions differ between queries, because some rows leave out the id the caller
 * already passed in. The topic loaders call getPictures once per topic, so loading a topic list
 * also runs one picture query for each topic.
 */
package com.zalravia.hutu.Data;

import com.zalravia.hutu.DbHelper.CommentDbHelper;
import com.zalravia.hutu.DbHelper.PictureDbHelper;
import com.zalravia.hutu.DbHelper.TopicDbHelper;
import com.zalravia.hutu.DbHelper.UserDbHelper;
import com.zalravia.hutu.General.Log;

import java.util.Vector;

/**
 * Holds no state, and every method is static.
 */
public class TaurenDataUtils {
	private static final String TAG = "TaurenDataUtils";
	public TaurenDataUtils() {
		
	}
	/**
	 * Returns null when the query yields no row; otherwise only the first row is read. The row has
	 * no id column, so nickName sits at column 0 and the id comes from the argument.
	 */
	public static TaurenUser getUser(long userId){
		TaurenUser user = null;
		Vector<Vector<String>> vv = UserDbHelper.getUser(userId);
		if(vv.size()>0){
			user = new TaurenUser();
			user.userId = userId;
			user.nickName = vv.get(0).get(0);
			user.avatarMd5 = vv.get(0).get(1);
			// A flag column counts as true only when it equals 1; any other number gives false,
			// and a non-numeric cell throws NumberFormatException.
			user.isFollow = Integer.valueOf(vv.get(0).get(2))==1;
			user.createTime2 = Long.valueOf(vv.get(0).get(3));
			user.hotCount = Long.valueOf(vv.get(0).get(4));
			user.lastPublishTime = Long.valueOf(vv.get(0).get(5));
			// turfNewCount is set to true when the column is 0, the reverse of the isFollow test
			// above.
			user.turfNewCount = Integer.valueOf(vv.get(0).get(6))==0;
			user.latitude = Long.valueOf(vv.get(0).get(7));
			user.longitude = Long.valueOf(vv.get(0).get(8));
			user.address = vv.get(0).get(9);
			user.lbsTime = Long.valueOf(vv.get(0).get(10));
		}
		return user;
	}
	/**
	 * An isTurf of -1 selects the query that takes only the picture id; any other value is passed
	 * on as a second filter. Expects at least one row, because row 0 is read without checking the
	 * result size.
	 */
	public static TaurenPicture getPicture(long pictureId, int isTurf){
		TaurenPicture pic = null;
		Vector<Vector<String>> vv = null;
		if(isTurf == -1){
			vv = PictureDbHelper.getPicturesOne(pictureId);
		} else {
			vv = PictureDbHelper.getPicturesOne(pictureId, isTurf);
		}
		pic = new TaurenPicture();
		pic.pictureId = pictureId;
		// This row has no id column, so userId is column 0 and topicId is column 1.
		pic.userId = Long.valueOf(vv.get(0).get(0));
		pic.topicId = Long.valueOf(vv.get(0).get(1));
		pic.description = vv.get(0).get(2);
		pic.commentCount = Integer.valueOf(vv.get(0).get(3));
		pic.praiseCount = Integer.valueOf(vv.get(0).get(4));
		pic.isPraise = Integer.valueOf(vv.get(0).get(5))==1;
		pic.isFavorite = Integer.valueOf(vv.get(0).get(6))==1;
		pic.createTime = Long.valueOf(vv.get(0).get(7));
		pic.turfAccessTime = Long.valueOf(vv.get(0).get(8));
		pic.turfUpdateTime = Long.valueOf(vv.get(0).get(9));
		pic.hotCount = Integer.valueOf(vv.get(0).get(10));
		return pic;
	}
	/**
	 * Passes 1 and count to UserDbHelper.getFollowUsers and applies no limit of its own, so any
	 * cap comes from the query. These rows include the id, so every later column sits one place to
	 * the right of getUser's layout.
	 */
	public static Vector<TaurenUser> getFollowUsers(int count) {
		TaurenUser user;
		Vector<Vector<String>> vv = UserDbHelper.getFollowUsers(1, count);
		Vector<TaurenUser> userList = new Vector<TaurenUser>();
		for(int i=0; i<vv.size(); i++){
			user = new TaurenUser();
			// The id is parsed as an int and then widened, so stored ids must fit in int range.
			user.userId = Integer.valueOf(vv.get(i).get(0));
			user.nickName = vv.get(i).get(1);
			user.avatarMd5 = vv.get(i).get(2);
			user.isFollow = Integer.valueOf(vv.get(i).get(3))==1;
			user.createTime2 = Long.valueOf(vv.get(i).get(4));
			user.hotCount = Integer.valueOf(vv.get(i).get(5));
			user.lastPublishTime = Long.valueOf(vv.get(i).get(6));
			user.turfNewCount = Integer.valueOf(vv.get(i).get(7))==0;
			user.latitude = Long.valueOf(vv.get(i).get(8));
			user.longitude = Long.valueOf(vv.get(i).get(9));
			user.address = vv.get(i).get(10);
			user.lbsTime = Long.valueOf(vv.get(i).get(11));
			userList.add(user);
		}
		return userList;
	}
	/**
	 * Uses the same row layout and mapping as getFollowUsers, with rows from UserDbHelper.getUsers
	 * in the caller's orderType.
	 */
	public static Vector<TaurenUser> getUsers(String orderType) {
		TaurenUser user;
		Vector<Vector<String>> vv = UserDbHelper.getUsers(orderType);
		Vector<TaurenUser> userList = new Vector<TaurenUser>();
		for(int i=0; i<vv.size(); i++){
			user = new TaurenUser();
			user.userId = Integer.valueOf(vv.get(i).get(0));
			user.nickName = vv.get(i).get(1);
			user.avatarMd5 = vv.get(i).get(2);
			user.isFollow = Integer.valueOf(vv.get(i).get(3))==1;
			user.createTime2 = Long.valueOf(vv.get(i).get(4));
			user.hotCount = Integer.valueOf(vv.get(i).get(5));
			user.lastPublishTime = Long.valueOf(vv.get(i).get(6));
			user.turfNewCount = Integer.valueOf(vv.get(i).get(7))==0;
			user.latitude = Long.valueOf(vv.get(i).get(8));
			user.longitude = Long.valueOf(vv.get(i).get(9));
			user.address = vv.get(i).get(10);
			user.lbsTime = Long.valueOf(vv.get(i).get(11));
			userList.add(user);
		}
		return userList;
	}
	/**
	 * Keeps at most count pictures of one topic; a count of 0 or less keeps every row. For
	 * example, count 4 with 10 rows stops when i reaches 4 and returns rows 0 to 3. The rows have
	 * no topic column, so topicId is copied from the argument.
	 */
	public static Vector<TaurenPicture> getPictures(long topicId, int count, String orderType) {
		Log.i(TAG, "getPictures:" + orderType + " count:" + count);
		TaurenPicture pic;
		Vector<Vector<String>> vv = PictureDbHelper.getPicturesByTopic(topicId, orderType);
		Vector<TaurenPicture> picList = new Vector<TaurenPicture>();
		for(int i=0; i<vv.size(); i++){
			// The cap is applied after the full query returns, so all rows are fetched even when
			// only a few are kept.
			if(count>0 && i == count){
				break;
			}
			pic = new TaurenPicture();
			pic.pictureId = Long.valueOf(vv.get(i).get(0));
			pic.topicId = topicId;
			pic.userId = Long.valueOf(vv.get(i).get(1));
			pic.description = vv.get(i).get(2);
			pic.commentCount = Integer.valueOf(vv.get(i).get(3));
			pic.praiseCount = Integer.valueOf(vv.get(i).get(4));
			pic.isPraise = Integer.valueOf(vv.get(i).get(5))==1;
			pic.isFavorite = Integer.valueOf(vv.get(i).get(6))==1;
			pic.createTime = Long.valueOf(vv.get(i).get(7));
			pic.turfAccessTime = Long.valueOf(vv.get(i).get(8));
			pic.turfUpdateTime = Long.valueOf(vv.get(i).get(9));
			pic.hotCount = Integer.valueOf(vv.get(i).get(10));
			picList.add(pic);
		}
		return picList;
	}
	/**
	 * Uses the same layout and count cap as getPictures but covers every topic. The rows carry no
	 * topic column, so topicId keeps its default of 0.
	 */
	public static Vector<TaurenPicture> getAllPictures(int count, String orderType) {
		Log.i(TAG, "getPictures:" + orderType + " count:" + count);
		TaurenPicture pic;
		Vector<Vector<String>> vv = PictureDbHelper.getAllPictures(orderType);
		Vector<TaurenPicture> picList = new Vector<TaurenPicture>();
		for(int i=0; i<vv.size(); i++){
			if(count>0 && i == count){
				break;
			}
			pic = new TaurenPicture();
			pic.pictureId = Long.valueOf(vv.get(i).get(0));
			pic.userId = Long.valueOf(vv.get(i).get(1));
			pic.description = vv.get(i).get(2);
			pic.commentCount = Integer.valueOf(vv.get(i).get(3));
			pic.praiseCount = Integer.valueOf(vv.get(i).get(4));
			pic.isPraise = Integer.valueOf(vv.get(i).get(5))==1;
			pic.isFavorite = Integer.valueOf(vv.get(i).get(6))==1;
			pic.createTime = Long.valueOf(vv.get(i).get(7));
			pic.turfAccessTime = Long.valueOf(vv.get(i).get(8));
			pic.turfUpdateTime = Long.valueOf(vv.get(i).get(9));
			pic.hotCount = Integer.valueOf(vv.get(i).get(10));
			picList.add(pic);
		}
		return picList;
	}
	/**
	 * Passes 1 to PictureDbHelper.getFavoritedPictures and caps the list by count, as getPictures
	 * does. These rows include topicId at column 2, so each later column sits one place to the
	 * right of getPictures' layout.
	 */
	public static Vector<TaurenPicture> getFavoritedPictures(int count) {
		TaurenPicture pic;
		Vector<Vector<String>> vv = PictureDbHelper.getFavoritedPictures(1);
		Vector<TaurenPicture> picList = new Vector<TaurenPicture>();
		for(int i=0; i<vv.size(); i++){
			if(count>0 && i == count){
				break;
			}
			pic = new TaurenPicture();
			pic.pictureId = Long.valueOf(vv.get(i).get(0));
			pic.userId = Long.valueOf(vv.get(i).get(1));
			pic.topicId = Long.valueOf(vv.get(i).get(2));
			pic.description = vv.get(i).get(3);
			pic.commentCount = Integer.valueOf(vv.get(i).get(4));
			pic.praiseCount = Integer.valueOf(vv.get(i).get(5));
			pic.isPraise = Integer.valueOf(vv.get(i).get(6))==1;
			pic.isFavorite = Integer.valueOf(vv.get(i).get(7))==1;
			pic.createTime = Long.valueOf(vv.get(i).get(8));
			pic.turfAccessTime = Long.valueOf(vv.get(i).get(9));
			pic.turfUpdateTime = Long.valueOf(vv.get(i).get(10));
			pic.hotCount = Integer.valueOf(vv.get(i).get(11));
			picList.add(pic);
		}
		return picList;
	}
	/**
	 * Uses the same twelve-column layout and count cap as getFavoritedPictures, with rows from
	 * PictureDbHelper.getUserPictures for one user.
	 */
	public static Vector<TaurenPicture> getUserPictures(long userId, int count) {
		TaurenPicture pic;
		Vector<Vector<String>> vv = PictureDbHelper.getUserPictures(userId);
		Vector<TaurenPicture> picList = new Vector<TaurenPicture>();
		for(int i=0; i<vv.size(); i++){
			if(count>0 && i == count){
				break;
			}
			pic = new TaurenPicture();
			pic.pictureId = Long.valueOf(vv.get(i).get(0));
			pic.userId = Long.valueOf(vv.get(i).get(1));
			pic.topicId = Long.valueOf(vv.get(i).get(2));
			pic.description = vv.get(i).get(3);
			pic.commentCount = Integer.valueOf(vv.get(i).get(4));
			pic.praiseCount = Integer.valueOf(vv.get(i).get(5));
			pic.isPraise = Integer.valueOf(vv.get(i).get(6))==1;
			pic.isFavorite = Integer.valueOf(vv.get(i).get(7))==1;
			pic.createTime = Long.valueOf(vv.get(i).get(8));
			pic.turfAccessTime = Long.valueOf(vv.get(i).get(9));
			pic.turfUpdateTime = Long.valueOf(vv.get(i).get(10));
			pic.hotCount = Integer.valueOf(vv.get(i).get(11));
			picList.add(pic);
		}
		return picList;
	}
	/**
	 * Calls getTopicList with 1 and "createTime" and caps the list by count, where 0 or less keeps
	 * every row. Each kept topic triggers one more picture query, so n topics cost n + 1 queries.
	 */
	public static Vector<TaurenTopic> getFavoritedTopics(int count) {
		TaurenTopic topic;
		Vector<TaurenTopic> topicList = new Vector<TaurenTopic>();
		Vector<Vector<String>> vv = TopicDbHelper.getTopicList(1, "createTime");
		for(int i=0; i<vv.size(); i++){
			if(count>0 && i == count){
				break;
			}
			topic = new TaurenTopic();
			topic.topicId = Long.valueOf(vv.get(i).get(0));
			topic.title = vv.get(i).get(1);
			topic.description = vv.get(i).get(2);
			topic.pictureCount = Integer.valueOf(vv.get(i).get(3));
			topic.userCount = Integer.valueOf(vv.get(i).get(4));
			topic.hotDay = Integer.valueOf(vv.get(i).get(5));
			topic.hotWeek = Integer.valueOf(vv.get(i).get(6));
			topic.isFavorite = Integer.valueOf(vv.get(i).get(7))==1;
			topic.createTime = Long.valueOf(vv.get(i).get(8));
			topic.updateTime = Long.valueOf(vv.get(i).get(9));
			topic.turfAccessTime = Long.valueOf(vv.get(i).get(10));
			topic.turfUpdateTime = Long.valueOf(vv.get(i).get(11));
			topic.turfNewCount = Integer.valueOf(vv.get(i).get(12));
			topic.bannerMd5 = vv.get(i).get(13);
			topic.bulletin = vv.get(i).get(14);
			topic.orderPoint = Integer.valueOf(vv.get(i).get(15));
			// Attaches up to four pictures of this topic, ordered by the "hotCount" order type.
			topic.hotPictures = getPictures(topic.topicId, 4, "hotCount");
			topicList.add(topic);
		}
		return topicList;
	}
	/**
	 * Maps rows the same way as getFavoritedTopics, but with a caller-chosen filter and order and
	 * no count cap, so every row also costs one picture query.
	 */
	public static Vector<TaurenTopic> getTopics(int isTurf, String orderType) {
		TaurenTopic topic;
		Vector<TaurenTopic> topicList = new Vector<TaurenTopic>();
		Vector<Vector<String>> vv = TopicDbHelper.getTopicList(isTurf, orderType);
		for(int i=0; i<vv.size(); i++){
			topic = new TaurenTopic();
			topic.topicId = Long.valueOf(vv.get(i).get(0));
			topic.title = vv.get(i).get(1);
			topic.description = vv.get(i).get(2);
			topic.pictureCount = Integer.valueOf(vv.get(i).get(3));
			topic.userCount = Integer.valueOf(vv.get(i).get(4));
			topic.hotDay = Integer.valueOf(vv.get(i).get(5));
			topic.hotWeek = Integer.valueOf(vv.get(i).get(6));
			topic.isFavorite = Integer.valueOf(vv.get(i).get(7))==1;
			topic.createTime = Long.valueOf(vv.get(i).get(8));
			topic.updateTime = Long.valueOf(vv.get(i).get(9));
			topic.turfAccessTime = Long.valueOf(vv.get(i).get(10));
			topic.turfUpdateTime = Long.valueOf(vv.get(i).get(11));
			topic.turfNewCount = Integer.valueOf(vv.get(i).get(12));
			topic.bannerMd5 = vv.get(i).get(13);
			topic.bulletin = vv.get(i).get(14);
			topic.orderPoint = Integer.valueOf(vv.get(i).get(15));
			topic.hotPictures = getPictures(topic.topicId, 4, "hotCount");
			topicList.add(topic);
		}
		return topicList;
	}
	/**
	 * Returns null when no row matches. The row has no id column, so each column sits one place to
	 * the left of the getTopics layout, and hotPictures is never loaded and stays null.
	 */
	public static TaurenTopic getTopic(long topicId, int isTurf) {
		TaurenTopic topic = null;
		Vector<Vector<String>> vv = TopicDbHelper.getTopicById(topicId, isTurf);
		if(vv.size()==0){
			return null;
		}
		topic = new TaurenTopic();
		topic.topicId = topicId;
		topic.title = vv.get(0).get(0);
		topic.description = vv.get(0).get(1);
		topic.pictureCount = Integer.valueOf(vv.get(0).get(2));
		topic.userCount = Integer.valueOf(vv.get(0).get(3));
		topic.hotDay = Integer.valueOf(vv.get(0).get(4));
		topic.hotWeek = Integer.valueOf(vv.get(0).get(5));
		topic.isFavorite = Integer.valueOf(vv.get(0).get(6))==1;
		topic.createTime = Long.valueOf(vv.get(0).get(7));
		topic.updateTime = Long.valueOf(vv.get(0).get(8));
		topic.turfAccessTime = Long.valueOf(vv.get(0).get(9));
		topic.turfUpdateTime = Long.valueOf(vv.get(0).get(10));
		topic.turfNewCount = Integer.valueOf(vv.get(0).get(11));
		topic.bannerMd5 = vv.get(0).get(12);
		topic.bulletin = vv.get(0).get(13);
		topic.orderPoint = Integer.valueOf(vv.get(0).get(14));
		return topic;
	}
	/**
	 * Maps every comment row of one picture; an empty result gives an empty vector, never null.
	 * The rows have no picture column, so pictureId is copied from the argument.
	 */
	public static Vector<TaurenComment> getComments(long pictureId) {
		TaurenComment comment;
		Vector<TaurenComment> commentList = new Vector<TaurenComment>();
		Vector<Vector<String>> vv = CommentDbHelper.getCommentsByPicture(pictureId);
		for(int i=0; i<vv.size(); i++){
			comment = new TaurenComment();
			comment.commentId = Long.valueOf(vv.get(i).get(0));
			comment.topicId = Long.valueOf(vv.get(i).get(1));
			comment.pictureId = pictureId;
			comment.userId = Long.valueOf(vv.get(i).get(2));
			comment.content = vv.get(i).get(3);
			comment.createTime = Long.valueOf(vv.get(i).get(4));
			comment.targetUserId = Long.valueOf(vv.get(i).get(5));
			commentList.add(comment);
		}
		return commentList;
	}
}
