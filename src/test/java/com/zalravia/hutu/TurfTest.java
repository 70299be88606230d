/*
 * Drives the turf screen and the screens it opens through Robolectric against the shared test
 * server. Each test first builds its world through the server API: it registers fresh users with
 * user(), follows users with follow() and publishes photos with publish(). It logs the app in as
 * one of those users with login(), then clicks through TurfAct, FansListAct, TurfUsersAct,
 * UserIssuePicAct, MessageAct and the city map on HomeAct. The checks read the views, and
 * sometimes ask the server again, to see that each screen showed or changed what the API set up.
 */
package com.zalravia.hutu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baidu.mapapi.map.MapView;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalravia.hutu.Action.ActionType;
import com.zalravia.hutu.Action.ActionUtils;
import com.zalravia.hutu.Activity.DialogAnswerMessageAct;
import com.zalravia.hutu.Activity.FansListAct;
import com.zalravia.hutu.Activity.HomeAct;
import com.zalravia.hutu.Activity.MessageAct;
import com.zalravia.hutu.Activity.TurfAct;
import com.zalravia.hutu.Activity.TurfPicturesAct;
import com.zalravia.hutu.Activity.TurfUsersAct;
import com.zalravia.hutu.Activity.UserIssuePicAct;
import com.zalravia.hutu.Data.TaurenTopic;
import com.zalravia.hutu.General.TaurenSettings;

import java.net.URL;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The turf, fans and followed users, another user's photos, messages and the city map. */
public class TurfTest extends AppTestBase {
	/** A copy of seed picture 1, for the uploads (addPicture, setUserInfo). */
	private static byte[] seedPicture() throws Exception {
		// Downloads seed picture 1 as raw bytes, so uploads carry a real image without any bitmap
		// being encoded.
		return new URL(server.url() + "/getPicture?pictureId=1").openStream().readAllBytes();
	}

	private static long publish(JSONObject u) throws Exception {
		// Publishes into topic 1 as u, using u's own token, and returns the new pictureId the
		// server gives back.
		return api("addPicture", "topicId", 1, "accessToken", u.getString("accessToken"), "pictureData", seedPicture()).getLongValue("pictureId");
	}

	/** A new user registered through the server's API: userId, nickname, mobile, accessToken. */
	private static JSONObject user() throws Exception {
		String mobile = newMobile();
		api("getSmsCode", "mobile", mobile);
		// Registering takes two calls: getSmsCode first, then login with the code the test server
		// recorded for that mobile.
		JSONObject r = api("login", "loginId", mobile, "password", PASSWORD, "loginType", "mobile",
				"smsCode", server.lastSmsCode(mobile));
		// The first entry of the users array is the new account; mobile and accessToken are added
		// to it so the other helpers can act as this user.
		return r.getJSONArray("users").getJSONObject(0).fluentPut("mobile", mobile).fluentPut("accessToken", r.getString("accessToken"));
	}

	/** Logs the app in as u with its own Login action; u then carries the app's session. */
	private static JSONObject login(JSONObject u) throws Exception {
		login(u.getString("mobile"));
		// The token is replaced with the one the app now holds, so later API calls made as u run
		// in the same session as the app.
		return u.fluentPut("accessToken", TaurenSettings.getInstance().accessToken);
	}

	private static void follow(JSONObject who, JSONObject whom) throws Exception {
		// A resultCode of 0 is taken as success; any other code fails the test at once, before the
		// screens are checked.
		assertEquals(0, api("setTurf", "accessToken", who.getString("accessToken"), "turfType", "follow", "targetUserId", whom.getLongValue("userId")).getIntValue("resultCode"));
	}

	private static ListView list(Activity a, int id) {
		// The pull-to-refresh wrapper is not the list itself; getRefreshableView returns the inner
		// ListView that holds the rows.
		return ((PullToRefreshListView) a.findViewById(id)).getRefreshableView();
	}

	private static Intent next() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static ExpandableListView turfList(TurfAct turf) {
		return ((PullToRefreshExpandableListView) turf.findViewById(R.id.turfs_expandablelistview)).getRefreshableView();
	}

	private static Intent openChild(ExpandableListView l, int group, int child) {
		// A child's packed position is turned into a flat list position before clicking. Flat
		// positions count group headers too, so the child of group 1 comes after group 0's rows.
		l.performItemClick(null, l.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
		return next();
	}

	@Test
	public void turfShowsMyHeaderAndListsEachOpeningItsScreen() throws Exception {
		JSONObject me = user(), fan = user();
		api("setUserInfo", "accessToken", me.getString("accessToken"), "avatarData", seedPicture());
		login(me);
		publish(me);
		api("setTurf", "accessToken", me.getString("accessToken"), "turfType", "favoritePic", "pictureId", 2);
		api("setTurf", "accessToken", me.getString("accessToken"), "turfType", "favoriteTopic", "topicId", 3);
		follow(fan, me);
		Robolectric.buildActivity(HomeAct.class).setup().get().findViewById(R.id.turf).performClick();
		TurfAct turf = Robolectric.buildActivity(TurfAct.class, next()).setup().get();
		ExpandableListView l = turfList(turf);
		// Two groups are expected: group 0 holds the published and favourite-photo rows, and group
		// 1 the favourite topic set just before.
		waitFor("my turf", () -> l.getExpandableListAdapter().getGroupCount() == 2);
		assertEquals(me.getString("nickname"), text(turf, R.id.turf_userinfo_nick));
		assertEquals("手机号登录", text(turf, R.id.turf_userinfo_logintype));
		assertEquals(fan.getString("nickname") + "关注了你", text(turf, R.id.turf_message_text));
		// Only fan follows me, so the fans count shown is 1.
		assertEquals("1", text(turf, R.id.turf_fans_num));
		ImageView avatar = (ImageView) turf.findViewById(R.id.turf_userinfo_avatar);
		waitFor("my avatar", () -> avatar.getDrawable() instanceof BitmapDrawable);
		// The avatar must be a loaded bitmap that did not come from the default_avatar resource,
		// which shows that the uploaded avatar was fetched.
		assertNotEquals(R.drawable.default_avatar, shadowOf(avatar.getDrawable()).getCreatedFromResId());

		Intent published = openChild(l, 0, 0), favorites = openChild(l, 0, 1), topic = openChild(l, 1, 0);
		assertEquals(TurfPicturesAct.class.getName(), published.getComponent().getClassName());
		// The same TurfPicturesAct serves both lists and tells them apart by a negative TopicId:
		// -1 for my published photos, -2 for my favourites.
		assertEquals(-1, published.getLongExtra("TopicId", 0));
		assertEquals(-2, favorites.getLongExtra("TopicId", 0));
		assertEquals("com.zalravia.hutu.Activity.TopicPhotosAct", topic.getComponent().getClassName());
		assertEquals(3, ((TaurenTopic) topic.getSerializableExtra("Topic")).topicId);
		TurfPicturesAct mine = Robolectric.buildActivity(TurfPicturesAct.class, published).setup().get();
		waitFor("my one photo", () -> rows(list(mine, R.id.pulltorefresh_listview)) == 1);
		assertEquals("没有更多图片了", text(mine, R.id.footview_nomore_text));
	}

	@Test
	public void newMessageDotShowsAfterAnotherUserComments() throws Exception {
		JSONObject me = login(user());
		long pic = publish(me);
		ActivityController<TurfAct> c = Robolectric.buildActivity(TurfAct.class).setup();
		// The first GetNewCount is awaited so the dot's invisible state is final and not a value
		// from before the count arrives.
		waitFor("new counts", () -> !ActionUtils.isRunning(ActionType.GetNewCount));
		View dot = c.get().findViewById(R.id.turf_userinfo_notification_dot);
		assertEquals(View.INVISIBLE, dot.getVisibility());
		api("addComment", "accessToken", user().getString("accessToken"), "pictureId", pic, "content", "拍得真好");
		// The comment comes from a third user through the API, so only a fresh count on resume can
		// reveal it.
		c.pause().resume();
		waitFor("the new-message dot", () -> dot.getVisibility() == View.VISIBLE);
	}

	@Test
	public void followedUsersRowOpensTheListAndAUserOpensTheirPhotos() throws Exception {
		JSONObject me = login(user()), star = user();
		follow(me, star);
		TurfAct turf = Robolectric.buildActivity(TurfAct.class).setup().get();
		ExpandableListView l = turfList(turf);
		// With no favourites and no published photos, the only group is the one for followed
		// users.
		waitFor("the follow row", () -> l.getExpandableListAdapter().getGroupCount() == 1);
		Intent i = openChild(l, 0, 0);
		assertEquals(TurfUsersAct.class.getName(), i.getComponent().getClassName());
		// The row passes along the number of users followed: 1 here, for star.
		assertEquals(1, i.getIntExtra("FollowUserCount", 0));
		TurfUsersAct follows = Robolectric.buildActivity(TurfUsersAct.class, i).setup().get();
		waitFor("the followed user", () -> star.getString("nickname").equals(text(follows, R.id.user_nick01)));
		assertEquals("没有更多用户了", text(follows, R.id.footview_nomore_text));
		follows.findViewById(R.id.item_thumb_0).performClick();
		Intent page = next();
		assertEquals(UserIssuePicAct.class.getName(), page.getComponent().getClassName());
		assertEquals(star.getLongValue("userId"), page.getLongExtra("userId", 0));

		// the page shows its user's fans, not mine, also on coming back from my own photos
		ActivityController<UserIssuePicAct> c = Robolectric.buildActivity(UserIssuePicAct.class, page).setup();
		waitFor("1 fan", () -> "粉丝：1".equals(text(c.get(), R.id.user_issue_fans)));
		c.pause().stop();
		Robolectric.buildActivity(TurfPicturesAct.class, new Intent().putExtra("TopicId", -1L)).setup();
		// Loading my own published list in between is the step that could overwrite the page's
		// user, so the test waits for it to finish before resuming.
		waitFor("my photos", () -> !ActionUtils.isRunning(ActionType.GetTurfsPic));
		c.restart().resume();
		assertEquals("粉丝：1", text(c.get(), R.id.user_issue_fans));
	}

	/** Once my favourite is gone, the follow row takes the favourites row's place and shows no photos of it. */
	@Test
	public void theFollowRowShowsNoPhotosAfterMyFavouriteGoes() throws Exception {
		JSONObject me = login(user());
		follow(me, user());
		api("setTurf", "accessToken", me.getString("accessToken"), "turfType", "favoritePic", "pictureId", 2);
		ActivityController<TurfAct> c = Robolectric.buildActivity(TurfAct.class).setup();
		ExpandableListView l = turfList(c.get());
		waitFor("my favourite and the follow row", () -> l.getExpandableListAdapter().getGroupCount() == 2);
		api("setTurf", "accessToken", me.getString("accessToken"), "turfType", "favoritePic", "pictureId", 2, "setType", "unset");
		c.pause().resume();
		// Both the group count and the end of GetTurfs are awaited, so the adapter reflects the
		// last load and not one still running.
		waitFor("the follow row alone", () -> l.getExpandableListAdapter().getGroupCount() == 1 && !ActionUtils.isRunning(ActionType.GetTurfs));
		// Idling the main looper lets the list lay out its rows before a child view is read from
		// it.
		shadowOf(Looper.getMainLooper()).idle();
		// getChildAt counts only the visible children, so the first visible position is subtracted
		// from the flat position.
		View row = l.getChildAt(l.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)) - l.getFirstVisiblePosition());
		assertEquals(View.INVISIBLE, row.findViewById(R.id.item_thumb_0).getVisibility());
	}

	@Test
	public void aFanOpensTheirPhotosWhereFollowAndUnfollowChangeTheFansCount() throws Exception {
		JSONObject me = login(user()), fan = user();
		follow(fan, me);
		// 41 photos is one more than a page of 40. The first page then stops short and a second
		// page has to bring the last one.
		for (int n = 0; n < 41; n++)
			publish(fan);
		TurfAct turf = Robolectric.buildActivity(TurfAct.class).setup().get();
		turf.findViewById(R.id.ll_fans).performClick();
		ActivityController<FansListAct> fansPage = Robolectric.buildActivity(FansListAct.class, next()).setup();
		FansListAct fans = fansPage.get();
		ListView l = list(fans, R.id.user_home_listview);
		waitFor("my fan", () -> rows(l) == 1);
		// Clicking at getHeaderViewsCount selects the first data row rather than a header.
		l.performItemClick(null, l.getHeaderViewsCount(), l.getItemIdAtPosition(l.getHeaderViewsCount()));
		UserIssuePicAct page = Robolectric.buildActivity(UserIssuePicAct.class, next()).setup().get();
		TextView fansCount = (TextView) page.findViewById(R.id.user_issue_fans);
		ListView photos = list(page, R.id.user_home_listview);
		// The fan's page shows the fan's own count, 0, because nobody follows the fan.
		waitFor("a first page of 40", () -> rows(photos) == 40 && fansCount.getText().toString().equals("粉丝：0"));
		assertEquals("", text(page, R.id.footview_nomore_text));
		// Loading the last item asks for the next page: 40 rows become 41, and only then does the
		// footer say there are no more.
		page.onLastItemVisible();
		waitFor("all 41", () -> rows(photos) == 41);
		assertEquals("没有更多图片了", text(page, R.id.footview_nomore_text));

		View action = page.findViewById(R.id.action);
		// One button toggles between follow and unfollow, and each click moves the count by one: 0
		// to 1, then back to 0.
		action.performClick();
		waitFor("followed", () -> fansCount.getText().toString().equals("粉丝：1"));
		assertEquals("关注成功", ShadowToast.getTextOfLatestToast());
		action.performClick();
		waitFor("unfollowed", () -> fansCount.getText().toString().equals("粉丝：0"));
		assertEquals("已取消关注", ShadowToast.getTextOfLatestToast());
		// back on my fans, my fan is still listed
		fansPage.pause().resume();
		// My unfollowing the fan leaves the fan's follow of me alone, so my fans list keeps its
		// single row after resume.
		assertEquals(1, rows(l));
	}

	@Test
	public void inboxListsMessagesMarksThemReadAndAReplyThreadPostsAndReloads() throws Exception {
		JSONObject me = login(user()), fan = user();
		follow(fan, me);
		// Asked before the inbox opens, the server counts the follow as one new message; once the
		// list loads it reports 0.
		assertEquals(1, api("getNewCount", "accessToken", me.getString("accessToken")).getIntValue("newMessageCount"));
		MessageAct inbox = Robolectric.buildActivity(MessageAct.class).setup().get();
		ListView l = list(inbox, R.id.pulltorefresh_listview);
		waitFor("my inbox", () -> rows(l) == 1 && inbox.findViewById(R.id.item_message_content) != null);
		assertEquals(fan.getString("nickname") + "关注了你", text(inbox, R.id.item_message_content));
		assertEquals(View.VISIBLE, inbox.findViewById(R.id.item_message_isnew).getVisibility());
		assertEquals(0, api("getNewCount", "accessToken", me.getString("accessToken")).getIntValue("newMessageCount"));

		inbox.findViewById(R.id.item_answer).performClick();
		Intent i = next();
		// Replying opens a thread aimed at the message's sender, so targetUserId is the fan's id.
		assertEquals(fan.getLongValue("userId"), i.getLongExtra("targetUserId", 0));
		DialogAnswerMessageAct thread = Robolectric.buildActivity(DialogAnswerMessageAct.class, i).setup().get();
		ListView replies = list(thread, R.id.pulltorefresh_listview);
		((EditText) thread.findViewById(R.id.dialog_answer_content)).setText("谢谢关注");
		thread.findViewById(R.id.dialog_button).performClick();
		waitFor("my reply in the thread", () -> rows(replies) == 1 && thread.findViewById(R.id.answer_content) != null);
		assertEquals("回复成功！", ShadowToast.getTextOfLatestToast());
		assertEquals("谢谢关注", text(thread, R.id.answer_content));
		JSONArray fansInbox = api("getMessages", "accessToken", fan.getString("accessToken")).getJSONArray("messages");
		assertEquals(me.getString("nickname") + "回复你：谢谢关注", fansInbox.getJSONObject(0).getString("content"));
	}

	private static MapView openCity(double lat, double lon) throws Exception {
		// GPS is enabled and a fix is simulated before HomeAct is built, so the city tab can find
		// a location as soon as it opens.
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).simulateLocation(fix(lat, lon));
		HomeAct home = Robolectric.buildActivity(HomeAct.class).setup().get();
		home.findViewById(R.id.city).performClick();
		// Opening the city tab leads to a dialog asking whether to report my place; callers
		// confirm or dismiss it.
		waitFor("the ask to report my place", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return (MapView) home.findViewById(R.id.mapview);
	}

	private static View marker(MapView map, int lat, int lon) {
		// Markers are found by the exact E6 point in each child's MapView.LayoutParams. Children
		// with other params or no point are skipped, and null means no match.
		for (int i = 0; i < map.getChildCount(); i++) {
			Object lp = map.getChildAt(i).getLayoutParams();
			if (lp instanceof MapView.LayoutParams && ((MapView.LayoutParams) lp).point != null
					&& ((MapView.LayoutParams) lp).point.getLatitudeE6() == lat && ((MapView.LayoutParams) lp).point.getLongitudeE6() == lon)
				return map.getChildAt(i);
		}
		return null;
	}

	private static JSONObject nearby(JSONObject me, int lat, int lon) {
		// The search box reaches 100 E6 units each way. For 39950000 that is 39949900 to 39950100,
		// so a stored place must lie within about 0.0001 degrees.
		JSONObject r = api("queryNearby", "latitudeMin", lat - 100, "latitudeMax", lat + 100, "longitudeMin", lon - 100, "longitudeMax", lon + 100);
		for (Object u : r.getJSONArray("users"))
			if (((JSONObject) u).getLongValue("userId") == me.getLongValue("userId"))
				return (JSONObject) u;
		return null;
	}

	@Test
	public void cityTabLocatesReportsMyPlaceAndShowsNearbyUsersThatOpen() throws Exception {
		JSONObject me = login(user());
		// The fix 39.95, 116.40 becomes 39950000, 116400000 in the E6 units that nearby() and the
		// markers use.
		MapView map = openCity(39.95, 116.40);
		confirm();
		waitFor("a marker for 小鹿 nearby", () -> marker(map, 39990000, 116310000) != null);
		waitFor("my place stored", () -> nearby(me, 39950000, 116400000) != null);
		assertTrue(nearby(me, 39950000, 116400000).getString("address").startsWith("北京市"));
		marker(map, 39990000, 116310000).performClick();
		View pop = map.findViewById(R.id.tv_mappop_name);
		assertEquals("小鹿", ((TextView) pop).getText().toString());
		((View) pop.getParent()).performClick();
		Intent page = next();
		assertEquals(UserIssuePicAct.class.getName(), page.getComponent().getClassName());
		// The nearby user's marker opens their photos page with userId 2.
		assertEquals(2, page.getLongExtra("userId", 0));
	}

	@Test
	public void aCityMarkerMovesThereAndReportsThatPlace() throws Exception {
		JSONObject me = login(user());
		MapView map = openCity(39.95, 116.40);
		// Resetting clears the first dialog, so the wait below can only end when a new ask to
		// report appears.
		ShadowAlertDialog.reset();
		View shanghai = marker(map, 31230000, 121473000);
		shanghai.performClick();
		// Centred means the marker's horizontal middle lies exactly on the middle of the map.
		waitFor("the map centred on Shanghai", () -> shanghai.getLeft() + shanghai.getWidth() / 2 == map.getWidth() / 2);
		waitFor("the ask to report there", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		confirm();
		// The stored place is expected to lie at fixed offsets from the marker's point, and
		// nearby's ±100 box around that point must contain it.
		waitFor("my place in Shanghai", () -> nearby(me, 31230000 + 3745, 121473000 + 8775) != null);
		waitFor("a marker for 晴天 there", () -> marker(map, 31230000, 121470000) != null);
	}
}
