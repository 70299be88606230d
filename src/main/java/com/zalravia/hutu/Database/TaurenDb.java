/*
 * Wraps one app-wide SQLite database file that holds User, Topic, Picture and Comment tables. The
 * first getInstance(Context) builds the helper, whose constructor opens the database and thereby
 * runs table creation or the column-adding upgrade. Callers then pass SQL text and arguments to
 * execSQL, which sends SELECT to select, INSERT to insert and anything else to execute, all on the
 * shared mDb. Static helpers run transactions on that same connection and keep an in-memory set of
 * change flags, so getInstance(Context) must run before any of them.
 */
package com.zalravia.hutu.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalravia.hutu.General.Log;
import com.zalravia.hutu.Utils.AppUtils;

import java.util.Vector;

public class TaurenDb extends SQLiteOpenHelper {

	private static final String TAG = "TaurenDatabase";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version on the next open,
	 * so the onCreate schema and the upgrade branches have to describe the same columns.
	 */
	private static final int DB_VER = 12;
	private static final String DB_NAME = "Tauren.db";
	/**
	 * Assigned once by getInstance(Context); every static helper below reads it through the
	 * no-argument getInstance.
	 */
	private static TaurenDb singleton;

	private SQLiteDatabase mDb = null;
	/**
	 * Lives only in memory and starts at 0 in each process; nothing here writes it to the
	 * database.
	 */
	private int changeBits;

	public TaurenDb(Context context) {
		super(context, DB_NAME, null, DB_VER);
		Log.i(TAG, "TaurenDb()");
		// Opening here runs onCreate or onUpgrade before the constructor returns, and the same
		// connection serves every later query.
		mDb = getWritableDatabase();
	}

	/**
	 * Only the first call's context is used; later contexts are ignored once the instance exists.
	 */
	public static TaurenDb getInstance(Context aContext) {
		if (singleton == null) {
			synchronized (TaurenDb.class) {
				if (singleton == null)
					singleton = new TaurenDb(aContext);
			}
		}
		return singleton;
	}

	/**
	 * Returns null until getInstance(Context) has run, and the static transaction and change-flag
	 * helpers then fail with a NullPointerException.
	 */
	public static TaurenDb getInstance() {
		return singleton;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d(TAG, "onCreate");
		// User
		db.execSQL("CREATE TABLE " + "`User` (" + "`userId` LONG NOT NULL,"
				+ "`nickName` TEXT(32) NOT NULL," + "`avatarMd5` TEXT(32) NOT NULL,"
				+ "`isFollow` INTEGER NOT NULL," + "`createTime2` LONG NOT NULL," + "`hotCount` INTEGER NOT NULL,"
				+ "`lastPublishTime` LONG NOT NULL," + "`turfNewCount` INTEGER NOT NULL,"
				+ "`latitude` LONG NOT NULL," + "`longitude` LONG NOT NULL," + "`address` TEXT(32) NOT NULL,"
				+ "`lbsTime` LONG NOT NULL)");

		// Topic
		db.execSQL("CREATE TABLE " + "`Topic` (" + "`topicId` LONG NOT NULL," + "`title` TEXT(128) NOT NULL,"
				+ "`description` TEXT(512) NOT NULL," + "`pictureCount` INTEGER NOT NULL,"
				+ "`userCount` INTEGER NOT NULL," + "`hotDay` INTEGER NOT NULL," + "`hotWeek` INTEGER NOT NULL,"
				+ "`isFavorite` INTEGER NOT NULL," + "`createTime` LONG NOT NULL," + "`updateTime` LONG NOT NULL,"
				+ "`turfAccessTime` LONG NOT NULL," + "`turfUpdateTime` LONG NOT NULL,"
				+ "`turfNewCount` INTEGER NOT NULL," + "`isTurf` INTEGER NOT NULL," + "`bannerMd5` TEXT(512),"
				+ "`bulletin` TEXT(512) NOT NULL," + "`orderPoint` INTEGER NOT NULL)");

		// Picture
		db.execSQL("CREATE TABLE " + "`Picture` (" + "`pictureId` LONG NOT NULL," + "`userId` LONG NOT NULL,"
				+ "`topicId` LONG NOT NULL," + "`description` TEXT(512) NOT NULL,"
				+ "`commentCount` INTEGER NOT NULL," + "`praiseCount` INTEGER NOT NULL,"
				+ "`isPraise` INTEGER NOT NULL," + "`isFavorite` INTEGER NOT NULL," + "`createTime` LONG NOT NULL,"
				+ "`turfAccessTime` LONG NOT NULL," + "`turfUpdateTime` LONG NOT NULL,"
				+ "`isTurf` INTEGER NOT NULL," + "`hotCount` INTEGER NOT NULL)");

		// Comment
		db.execSQL("CREATE TABLE " + "`Comment` (" + "`commentId` LONG NOT NULL," + "`topicId` LONG NOT NULL,"
				+ "`pictureId` LONG NOT NULL," + "`userId` LONG NOT NULL," + "`content` TEXT(1024) NOT NULL,"
				+ "`createTime` LONG NOT NULL," + "`targetUserId` LONG NOT NULL)");

		AppUtils.createNomedia();
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(TAG, "onUpgrade oldVer:" + oldVersion + " newVer:" + newVersion);

		try {
			// Each branch adds the columns created after that stored version, so the version 8
			// branch is the longest and version 11 adds only the User location and activity
			// columns. Any other old version leaves the schema as it is. The added columns allow
			// null, and select reads those nulls as "0".
			if (oldVersion == 8) {
				db.execSQL("alter table Topic add bulletin varchar(500)");
				db.execSQL("alter table Comment add targetUserId INTEGER"); 
				db.execSQL("alter table Picture add hotCount INTEGER");
				db.execSQL("alter table `User` add isFollow INTEGER");
				db.execSQL("alter table Topic add orderPoint INTEGER");
				
				db.execSQL("alter table `User` add createTime2 INTEGER");
				db.execSQL("alter table `User` add hotCount INTEGER");
				db.execSQL("alter table `User` add lastPublishTime LONG");
				db.execSQL("alter table `User` add turfNewCount INTEGER");
				db.execSQL("alter table `User` add latitude LONG");
				db.execSQL("alter table `User` add longitude LONG");
				db.execSQL("alter table `User` add address varchar(50)");
				db.execSQL("alter table `User` add lbsTime LONG");
			}
			else if( oldVersion == 9 ){
				db.execSQL("alter table Comment add targetUserId INTEGER"); 
				db.execSQL("alter table Picture add hotCount INTEGER");
				db.execSQL("alter table `User` add isFollow INTEGER");
				db.execSQL("alter table Topic add orderPoint INTEGER");
				
				db.execSQL("alter table `User` add createTime2 INTEGER");
				db.execSQL("alter table `User` add hotCount INTEGER");
				db.execSQL("alter table `User` add lastPublishTime LONG");
				db.execSQL("alter table `User` add turfNewCount INTEGER");
				db.execSQL("alter table `User` add latitude LONG");
				db.execSQL("alter table `User` add longitude LONG");
				db.execSQL("alter table `User` add address varchar(50)");
				db.execSQL("alter table `User` add lbsTime LONG");
			}
			else if( oldVersion == 10 ) {
				db.execSQL("alter table `User` add isFollow INTEGER");
				db.execSQL("alter table Topic add orderPoint INTEGER");
				
				db.execSQL("alter table `User` add createTime2 INTEGER");
				db.execSQL("alter table `User` add hotCount INTEGER");
				db.execSQL("alter table `User` add lastPublishTime LONG");
				db.execSQL("alter table `User` add turfNewCount INTEGER");
				db.execSQL("alter table `User` add latitude LONG");
				db.execSQL("alter table `User` add longitude LONG");
				db.execSQL("alter table `User` add address varchar(50)");
				db.execSQL("alter table `User` add lbsTime LONG");
			}
			else if( oldVersion == 11 ) {
				db.execSQL("alter table `User` add createTime2 LONG");
				db.execSQL("alter table `User` add hotCount INTEGER");
				db.execSQL("alter table `User` add lastPublishTime LONG");
				db.execSQL("alter table `User` add turfNewCount INTEGER");
				db.execSQL("alter table `User` add latitude LONG");
				db.execSQL("alter table `User` add longitude LONG");
				db.execSQL("alter table `User` add address varchar(50)");
				db.execSQL("alter table `User` add lbsTime LONG");
			}
		}
		catch (SQLiteException e) {
			e.printStackTrace();
		}
	}

	// Table and column names are taken from the backtick-quoted identifiers in the statement
	private long insert(String req, String[] values) {

		ContentValues v = new ContentValues();

		// The first backtick pair is the table and each later pair is the next column, matched to
		// values by position, and backticks are kept as quoted identifiers. For "INSERT INTO
		// `User` (`userId`,`nickName`) VALUES (?,?)" with {"5","al"}, the table is `User` and the
		// values go to `userId`="5" and `nickName`="al". The VALUES text is never read, and the
		// statement needs at least values.length quoted columns or substring throws.
		int start = req.indexOf("`");
		int end = req.indexOf("`", start + 1);
		String name = req.substring(start, end + 1);
		for (int i = 0; i < values.length; i++) {
			start = req.indexOf("`", end + 1);
			end = req.indexOf("`", start + 1);
			String key = req.substring(start, end + 1);
			v.put(key, values[i]);
		}

		// Returns the new rowid, and a constraint or SQL failure throws SQLException instead of
		// returning -1.
		long rowId = mDb.insertOrThrow(name, null, v);
		return rowId;
	}

	private Vector<Vector<String>> select(String req, String[] values) {
		// 获取表格中所有记录
		Cursor cur = mDb.rawQuery(req, values);
		Vector<Vector <String>> ret = new Vector<Vector <String>>();
		// Each row becomes one vector of strings in column order, with SQL null stored as "0"; no
		// matching rows yields an empty outer vector.
		while (cur.moveToNext()) {
			Vector<String> v = new Vector<String>();
			for (int i = 0; i < cur.getColumnCount(); i++) {
				String val = cur.getString(i);
				if( val != null ) v.add(val);
				else v.add("0");
			}
			ret.add(v);
		}
		cur.close();
		Log.d(TAG, ret.toString());
		return ret;
	}

	private void execute(String req, String[] values) {
		mDb.execSQL(req, values);
	}

	public Object execSQL(String req, Object... arg) {
		// String.valueOf turns a null argument into the text "null" and numbers into decimal text,
		// so every value is bound as a string.
		String[] args = new String[arg.length];
		for (int i = 0; i < arg.length; i++) {
			args[i] = String.valueOf(arg[i]);
		}
		printSql(req, args);
		Object ret = null;
		// The prefix check is case-sensitive, so "select ..." goes to execute and returns null.
		// SELECT gives a Vector of rows, INSERT a Long rowid and anything else null.
		if (req.startsWith("SELECT"))
			ret = select(req, args);
		else if (req.startsWith("INSERT"))
			ret = insert(req, args);
		else
			execute(req, args);
		return ret;
	}

	/**
	 * Calls must be paired with endTransaction on the same shared connection, and
	 * setTransactionSuccessful in between commits rather than rolls back.
	 */
	public static void beginTransaction() {
		TaurenDb.getInstance().mDb.beginTransaction();
	}

	public static void setTransactionSuccessful() {
		TaurenDb.getInstance().mDb.setTransactionSuccessful();
	}

	public static void endTransaction() {
		TaurenDb.getInstance().mDb.endTransaction();
	}

	/**
	 * True when any bit of aChange is set, so a two-bit mask counts as changed if either bit is.
	 */
	public static boolean isChanges(int aChange) {
		return (TaurenDb.getInstance().changeBits & aChange) != 0;
	}

	public static void addChange(int aChange) {
		// With single-bit flags this works as OR: changeBits 0b0101 plus 0b0010 gives 0b0111. A
		// mask sharing any set bit, such as 0b0110 against 0b0101, leaves changeBits unchanged.
		if ((TaurenDb.getInstance().changeBits & aChange) == 0) {
			TaurenDb.getInstance().changeBits += aChange;
		}
	}

	public static void removeChange(int aChange) {
		// Subtracts the whole mask if any bit overlaps, so it clears cleanly only when every bit
		// of aChange is set, as with single-bit flags.
		if ((TaurenDb.getInstance().changeBits & aChange) != 0) {
			TaurenDb.getInstance().changeBits -= aChange;
		}
	}

	private void printSql(String req, String[] vals) {
		// Each argument is wrapped in backticks so empty strings and trailing spaces stay visible
		// in the log line.
		String s = "";
		for (String aVal : vals) {
			s += "`" + aVal + "` ";
		}
		Log.d(TAG, req + "\r\n" + s);
	}

}
