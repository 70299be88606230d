/*
 * Drives HomeAct and the screens it opens under Robolectric, and compares what the lists show with
 * the test server's own answers fetched through api. Every list is a PullToRefreshListView whose
 * wrapped adapter holds rows; for pictures and users each row is a Vector of up to three items,
 * which items and pictures flatten. Loads run as TNActions off the main thread, so each check
 * waits with waitFor and advances the main looper with idle. Registering record as a responder
 * collects the actions' answers in seen, and an empty seen shows that no request was made.
 */
package com.zalravia.hutu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalravia.hutu.Action.ActionType;
import com.zalravia.hutu.Action.ActionUtils;
import com.zalravia.hutu.Action.TNAction;
import com.zalravia.hutu.Activity.DialogWebViewAct;
import com.zalravia.hutu.Activity.FragmentDiscovery;
import com.zalravia.hutu.Activity.FragmentNewDiscovery;
import com.zalravia.hutu.Activity.FragmentTopic;
import com.zalravia.hutu.Activity.HomeAct;
import com.zalravia.hutu.Activity.LoginAct;
import com.zalravia.hutu.Activity.UserListAct;
import com.zalravia.hutu.Data.TaurenPicture;
import com.zalravia.hutu.Data.TaurenUser;
import com.zalravia.hutu.General.TaurenSettings;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import server.HutuServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen, its tabs (the topic list among them), the side menu and the update check. */
public class HomeTest extends AppTestBase {
	/**
	 * Filled on the main thread by record. A test that expects it to stay empty must register
	 * record only after the loads it does not mean to count.
	 */
	private final List<TNAction> seen = new ArrayList<TNAction>();

	/** A responder that keeps what the app's actions answered. */
	public void record(TNAction action) {
		seen.add(action);
	}

	/**
	 * idleFor also moves the looper's clock forward, so delayed posts such as fling scrolling,
	 * popup animations and the menu slide fire, not only the messages already due.
	 */
	private static void idle(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static PullToRefreshListView list(Activity act, int id) {
		return (PullToRefreshListView) act.findViewById(id);
	}

	/** The rows the list's own adapter holds, without the header and footer. */
	private static int rows(PullToRefreshListView list) {
		// The refreshable ListView wraps the adapter in a HeaderViewListAdapter for the pull
		// header and the footer, so going through getWrappedAdapter leaves those views out of the
		// count.
		return ((HeaderViewListAdapter) list.getRefreshableView().getAdapter()).getWrappedAdapter().getCount();
	}

	private static Object row(PullToRefreshListView list, int i) {
		return ((HeaderViewListAdapter) list.getRefreshableView().getAdapter()).getWrappedAdapter().getItem(i);
	}

	private static String footer(PullToRefreshListView list) {
		// The footer text is empty while more pages may come, and the list's end text once the
		// last page is in, as the paging tests check.
		return ((TextView) list.findViewById(R.id.footview_nomore_text)).getText().toString();
	}

	/** The user flings the list to its end (or back to its top) and lets it rest there. */
	private static void flingToEnd(PullToRefreshListView list) throws InterruptedException {
		// A large positive velocity scrolls to the bottom; fling(list, -100000) elsewhere scrolls
		// back to the top.
		fling(list, 100000);
	}

	private static void fling(PullToRefreshListView list, int velocity) throws InterruptedException {
		// a page is not asked for while another load of that list runs, as other screens' loads may
		waitForActions();
		list.getRefreshableView().fling(velocity);
		// Three seconds of looper time let the scroll come to rest and the last-item callback
		// fire.
		idle(3000);
	}

	/** A finger drag over a view, from (x0, y0) to (x1, y1). */
	private static void drag(View v, int x0, int y0, int x1, int y1) {
		// All events share the down time t. The ten moves come 20 ms apart and end at 200 ms, with
		// the up at 250 ms; dragging from y 40 to y 400 moves 36 px a step.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 10; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_UP, x1, y1, 0));
		// A second of looper time lets a pull refresh start or the side menu finish sliding.
		idle(1000);
	}

	/** How many pictures or users the list holds, three to a row. */
	private static int items(PullToRefreshListView list) {
		// Rows hold up to three items, so 40 items make 14 rows, 13 full ones and a last one with
		// a single item.
		int n = 0;
		for (int i = 0; i < rows(list); i++)
			n += ((Vector<?>) row(list, i)).size();
		return n;
	}

	private static List<TaurenPicture> pictures(PullToRefreshListView list) {
		List<TaurenPicture> all = new ArrayList<TaurenPicture>();
		for (int i = 0; i < rows(list); i++)
			all.addAll((Vector<TaurenPicture>) row(list, i));
		return all;
	}

	@Test
	public void hotFeedLoadsInRowsOfThreeWithThumbnailsAndPagesToTheEnd() throws Exception {
		HomeAct home = Robolectric.buildActivity(HomeAct.class).setup().get();
		PullToRefreshListView feed = list(home, R.id.pulltorefresh_listview);
		// The total comes from a one-item request to the server, so the expected count follows the
		// seed data and is not hard-coded.
		int total = api("getPictures?topicId=0&orderType=hotCount&fromValue=" + FIRST + "&pageSize=1").getIntValue("pictureCount");
		// The first page holds 40 pictures. Waiting for the refresh to end as well avoids reading
		// a list that is still being replaced.
		waitFor("the first page", () -> items(feed) == 40 && !feed.isRefreshing());
		assertEquals(3, ((Vector<?>) row(feed, 0)).size());
		assertEquals("", footer(feed));
		ImageView thumb = (ImageView) feed.findViewById(R.id.item_thumb_0);
		waitFor("a thumbnail", () -> thumb.getDrawable() != null);

		flingToEnd(feed);
		// The fling loads the next page, which brings the list up to the server's total, so the
		// footer then shows the end text.
		waitFor("the second page", () -> items(feed) == total);
		assertEquals("没有更多图片了", footer(feed));
		// at the end a fling asks for nothing more
		TNAction.regResponder(ActionType.GetPictures, this, "record");
		flingToEnd(feed);
		waitFor("no request", () -> !ActionUtils.isRunning(ActionType.GetPictures));
		assertTrue(seen.isEmpty());
	}

	@Test
	public void titlePopupSwitchesHotAndNewAndAPullShowsANewPhoto() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		HomeAct home = Robolectric.buildActivity(HomeAct.class).setup().get();
		TextView title = (TextView) home.findViewById(R.id.title);
		waitFor("the hot feed", () -> rows(list(home, R.id.pulltorefresh_listview)) > 0);
		List<TaurenPicture> hot = pictures(list(home, R.id.pulltorefresh_listview));
		// The hot feed is ordered by hotCount descending; equal counts next to each other are
		// allowed.
		for (int i = 1; i < hot.size(); i++)
			assertTrue(hot.get(i - 1).hotCount >= hot.get(i).hotCount);

		// back closes the popup; the next title tap opens it again
		home.findViewById(R.id.ll_title).performClick();
		PopupWindow closed = shadowOf(app).getLatestPopupWindow();
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(closed.isShowing());
		home.findViewById(R.id.ll_title).performClick();
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		// Choosing the new feed in the popup swaps the fragment in content_frame, and the title
		// text follows the choice.
		popup.getContentView().findViewById(R.id.new_discovery).performClick();
		idle(100);
		assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof FragmentNewDiscovery);
		assertEquals("最新发现", title.getText().toString());
		PullToRefreshListView feed = list(home, R.id.pulltorefresh_listview);
		waitFor("the new feed", () -> items(feed) == 40 && !feed.isRefreshing());
		List<TaurenPicture> latest = pictures(feed);
		// The new feed must be strictly descending by createTime, so no two pictures shown share a
		// time.
		for (int i = 1; i < latest.size(); i++)
			assertTrue(latest.get(i - 1).createTime > latest.get(i).createTime);

		// someone posts a photo with no topic; a pull brings it to the top
		newUser();
		TNAction.regResponder(ActionType.AddPicture, this, "record");
		Bitmap photo = BitmapFactory.decodeFile("stubs/server/img/pic3.jpg");
		// The upload is run straight as an action, with topic 0, a caption and the bitmap, without
		// going through the editor screens.
		TNAction.runActionAsync(ActionType.AddPicture, 0L, "刚拍的", photo);
		waitFor("the upload", () -> !seen.isEmpty());
		assertEquals(TNAction.TNActionResult.Finished, seen.get(0).result);
		// The newest picture on the server is the one just uploaded. The feed must not show it
		// yet, so it is the pull that brings it in.
		long pictureId = api("getPictures?topicId=0&orderType=createTime&fromValue=" + FIRST + "&pageSize=1").getJSONArray("pictures").getJSONObject(0).getLongValue("pictureId");
		assertTrue(pictures(feed).get(0).pictureId != pictureId);
		// A downward drag that starts near the top of the list is the pull-to-refresh gesture.
		drag(feed, 100, 40, 100, 400);
		waitFor("the new photo on top", () -> pictures(feed).get(0).pictureId == pictureId);

		home.findViewById(R.id.ll_title).performClick();
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.hot_discovery).performClick();
		idle(100);
		assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof FragmentDiscovery);
		assertEquals("热门发现", title.getText().toString());
	}

	@Test
	public void topicsTabListsTopicsWithThumbnailsOpensABulletinAndPagesToTheEnd() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		HomeAct home = Robolectric.buildActivity(HomeAct.class).setup().get();
		home.findViewById(R.id.topic).performClick();
		idle(100);
		PullToRefreshListView topics = list(home, R.id.topics_listview);
		JSONObject first = api("getTopics?orderType=orderPoint&hotPicCount=4&fromValue=" + FIRST + "&pageSize=20");
		waitFor("the topics", () -> rows(topics) == 20 && !topics.isRefreshing());
		ListView lv = topics.getRefreshableView();
		// The child index of the first topic row is its adapter position, which is the header
		// count, minus the first visible position.
		View top = lv.getChildAt(lv.getHeaderViewsCount() - lv.getFirstVisiblePosition());
		String bulletin = first.getJSONArray("topics").getJSONObject(0).getString("bulletin");
		assertEquals(first.getJSONArray("topics").getJSONObject(0).getString("title"), ((TextView) top.findViewById(R.id.item_topic_title)).getText().toString());
		ImageView thumb = (ImageView) top.findViewById(R.id.item_thumb_0);
		waitFor("a topic's thumbnail", () -> thumb.getDrawable() != null);

		// The praise button on a topic row starts DialogWebViewAct for that topic. The test reads
		// the bulletin back from its web_view as text.
		top.findViewById(R.id.msg_praise).performClick();
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(DialogWebViewAct.class.getName(), open.getComponent().getClassName());
		DialogWebViewAct web = Robolectric.buildActivity(DialogWebViewAct.class, open).setup().get();
		assertEquals(bulletin, ((TextView) web.findViewById(R.id.web_view)).getText().toString());

		flingToEnd(topics);
		// Topic pages are 20 rows, as the api call asks, and each topic takes one row, so the last
		// page brings the row count to topicCount.
		waitFor("the last page", () -> rows(topics) == first.getIntValue("topicCount"));
		assertEquals("没有更多活动了", footer(topics));
		TNAction.regResponder(ActionType.GetTopics, this, "record");
		flingToEnd(topics);
		waitFor("no request", () -> !ActionUtils.isRunning(ActionType.GetTopics));
		assertTrue(seen.isEmpty());
	}

	@Test
	public void topicsLoadMoreSendsNoSecondPageWhileOneIsLoading() throws Exception {
		HomeAct home = Robolectric.buildActivity(HomeAct.class).setup().get();
		home.findViewById(R.id.topic).performClick();
		idle(100);
		PullToRefreshListView topics = list(home, R.id.topics_listview);
		// The wait also covers GetTopics, so no load of the first page is still running when
		// record is registered.
		waitFor("the topics", () -> rows(topics) == 20 && !ActionUtils.isRunning(ActionType.GetTopics));
		TNAction.regResponder(ActionType.GetTopics, this, "record");
		FragmentTopic fragment = (FragmentTopic) home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		// Two calls back to back, as scrolling can fire them, must start only one GetTopics. seen
		// holds exactly one answer after the second page arrives and half a second more.
		fragment.onLastItemVisible();
		fragment.onLastItemVisible();
		waitFor("the second page", () -> "没有更多活动了".equals(footer(topics)));
		idle(500);
		assertEquals(1, seen.size());
	}

	@Test
	public void followTabAsksToLogInThenListsFollowedUsersAndPages() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ActivityController<HomeAct> controller = Robolectric.buildActivity(HomeAct.class).setup();
		HomeAct home = controller.get();
		home.findViewById(R.id.follow).performClick();
		idle(100);
		PullToRefreshListView users = list(home, R.id.pulltorefresh_listview);
		// Logged out, the follow tab shows the login prompt in place of the user list.
		assertEquals(View.VISIBLE, home.findViewById(R.id.follow_login_layout).getVisibility());
		assertEquals(View.GONE, users.getVisibility());
		home.findViewById(R.id.follow_login).performClick();
		assertEquals(LoginAct.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// seed user 9 follows 42 users: two pages of 40
		login("13800000009");
		// Pause and resume let the screen pick up the login made above and load the followed
		// users.
		controller.pause().resume();
		assertEquals(View.GONE, home.findViewById(R.id.follow_login_layout).getVisibility());
		waitFor("the first page", () -> items(users) == 40 && !users.isRefreshing());
		assertEquals("", footer(users));
		flingToEnd(users);
		waitFor("the second page", () -> items(users) == 42);
		assertEquals("没有更多用户了", footer(users));
	}

	@Test
	public void sideMenuOpensByTheButtonAndByASwipe() throws Exception {
		HomeAct home = Robolectric.buildActivity(HomeAct.class).setup().get();
		home.findViewById(R.id.sideBar).performClick();
		idle(1000);
		// mSlidingMenu is a static field of HomeAct, so it is the menu of the activity most
		// recently set up.
		assertTrue(HomeAct.mSlidingMenu.isMenuShowing());
		home.findViewById(R.id.sideBar).performClick();
		idle(1000);
		assertFalse(HomeAct.mSlidingMenu.isMenuShowing());
		// A drag from near the left edge to the right opens the menu without the button.
		drag(HomeAct.mSlidingMenu, 20, 200, 260, 200);
		assertTrue(HomeAct.mSlidingMenu.isMenuShowing());
	}

	@Test
	public void eachSideMenuListLoadsAndPages() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		HomeAct home = Robolectric.buildActivity(HomeAct.class).setup().get();
		// items and titles pair by index. Entries 5 and 6 are the week and all-time hot user
		// rankings, whose first two names are kept for the comparison after the loop.
		int[] items = { R.id.hot_tuijian, R.id.hot_week, R.id.hot_zongbang, R.id.shenhe, R.id.new_user_tuijian, R.id.hot_user_week, R.id.hot_user_zongbang };
		String[] titles = { "热门推荐", "本周最火", "最火总榜", "审核图片区", "新人推荐", "本周红人", "红人总榜" };
		List<List<String>> hotUsers = new ArrayList<List<String>>();
		for (int i = 0; i < items.length; i++) {
			home.findViewById(items[i]).performClick();
			Intent open = shadowOf(app).getNextStartedActivity();
			// Builds whichever activity the menu item started, from the class name in the intent,
			// with that intent as its own.
			ActivityController<? extends Activity> c = Robolectric.buildActivity(Class.forName(open.getComponent().getClassName()).asSubclass(Activity.class), open).setup();
			assertEquals(titles[i], ((SherlockActivity) c.get()).getSupportActionBar().getTitle());
			PullToRefreshListView list = list(c.get(), R.id.pulltorefresh_listview);
			waitFor(titles[i], () -> items(list) == 40 && !list.isRefreshing());
			// Only the two hot user rankings, indices 5 and 6, are compared afterwards.
			if (i >= 5)
				hotUsers.add(firstTwo(list));
			flingToEnd(list);
			waitFor(titles[i] + " page 2", () -> items(list) > 40);
			// Each screen is torn down before the next menu item is clicked.
			c.pause().stop().destroy();
		}
		// the week's ranking is the server's, not the all-time one
		List<String> week = new ArrayList<String>();
		// The server's top two users for the week, asked for directly with pageSize 2.
		for (Object u : api("getUsers", "orderType", "hotCount", "timeRange", "week", "fromValue", FIRST, "pageSize", 2).getJSONArray("users"))
			week.add(((JSONObject) u).getString("nickname"));
		assertEquals(week, hotUsers.get(0));
		// The all-time ranking's leaders must differ from the week's, so the two screens don't
		// show the same query.
		assertNotEquals(hotUsers.get(1), hotUsers.get(0));
	}

	/** The first two users' nicknames, as the list shows them: the seed's leaders, far apart in their hot counts. */
	private static List<String> firstTwo(PullToRefreshListView list) {
		List<String> names = new ArrayList<String>();
		// subList(0, 2) needs at least two users in the first row, which the 40 loaded users give.
		for (Object u : ((Vector<?>) row(list, 0)).subList(0, 2))
			names.add(((TaurenUser) u).nickName);
		return names;
	}

	@Test
	public void userListRefreshAndResumeAskTheFirstPage() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		HomeAct home = Robolectric.buildActivity(HomeAct.class).setup().get();
		home.findViewById(R.id.new_user_tuijian).performClick();
		ActivityController<? extends Activity> c = Robolectric.buildActivity(UserListAct.class, shadowOf(app).getNextStartedActivity()).setup();
		PullToRefreshListView list = list(c.get(), R.id.pulltorefresh_listview);
		waitFor("the first page", () -> items(list) == 40 && !list.isRefreshing());
		flingToEnd(list);
		waitFor("the second page", () -> items(list) > 40 && !ActionUtils.isRunning(ActionType.GetUsers));
		TNAction.regResponder(ActionType.GetUsers, this, "record");
		// Back to the top, then a pull, then pause and resume. Both the refresh and the resume
		// must ask for the first page, so every answer's first input is FIRST, not the cursor the
		// second page left behind.
		fling(list, -100000);
		drag(list, 100, 40, 100, 400);
		c.pause().resume();
		waitFor("two answers", () -> seen.size() >= 2);
		for (TNAction a : seen)
			assertEquals(FIRST, a.inputs.get(0));
	}

	@Test
	public void menuAdsShowTheirImagesAndAClickIsCounted() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		HomeAct home = Robolectric.buildActivity(HomeAct.class).setup().get();
		home.findViewById(R.id.sideBar).performClick();
		GridView ads = (GridView) home.findViewById(R.id.advertisements);
		JSONArray leftAds = api("getLeftAds").getJSONArray("leftAds");
		// Done only when at least one ad cell exists and every cell has its image.
		waitFor("the ads' images", () -> {
			for (int i = 0; i < ads.getChildCount(); i++)
				if (((ImageView) ads.getChildAt(i).findViewById(R.id.iv_ads_logo)).getDrawable() == null)
					return false;
			return ads.getChildCount() > 0;
		});
		ImageView[] images = new ImageView[ads.getChildCount()];
		// The image views are kept so the same views can be checked again after the splash
		// download.
		for (int i = 0; i < images.length; i++)
			images[i] = (ImageView) ads.getChildAt(i).findViewById(R.id.iv_ads_logo);

		JSONObject ad = leftAds.getJSONObject(0);
		images[0].performClick();
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(ad.getString("url"), open.getDataString());
		// The click is counted on the server: one more than the count in the snapshot taken before
		// the click.
		waitFor("the click counted", () -> api("getLeftAds").getJSONArray("leftAds").getJSONObject(0).getLongValue("clicks") == ad.getLongValue("clicks") + 1);

		// another screen's image (here the splash) leaves the menu's ads as they are
		waitFor("the ads' downloads", () -> !ActionUtils.isRunning(ActionType.GetSplash));
		Drawable[] before = new Drawable[images.length];
		// Drawables are compared by identity, so even setting the same picture again on an ad
		// would fail the check.
		for (int i = 0; i < images.length; i++)
			before[i] = images[i].getDrawable();
		TNAction.regResponder(ActionType.GetSplash, this, "record");
		// GetSplash takes the first splash the server lists and the client token.
		TNAction.runActionAsync(ActionType.GetSplash, api("getSplashes").getJSONArray("splashes").getString(0), TaurenSettings.getInstance().clientToken);
		waitFor("the splash", () -> !seen.isEmpty());
		for (int i = 0; i < images.length; i++)
			assertSame(before[i], images[i].getDrawable());
	}

	@Test
	public void aLoggedInStartWithANewerVersionShowsTheUpdateDialog() throws Exception {
		login("13800000001");
		// The latest version is server state shared by all tests, so finally resets it to version
		// 1.
		HutuServer.setLatestVersion(2, "2.0");
		try {
			Robolectric.buildActivity(HomeAct.class).setup();
			waitFor("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(dialog.isShowing());
			TextView info = (TextView) dialog.findViewById(R.id.team_updatesoftware_info);
			assertTrue(info.getText().toString().startsWith("V2.0版新特性"));
		} finally {
			HutuServer.setLatestVersion(1, "1.0");
		}
	}

	@Test
	public void noUpdateCheckLoggedOutAndNoDialogForTheSameVersion() throws Exception {
		// Registered before the logged-out start, so any update check made while logged out would
		// land in seen.
		TNAction.regResponder(ActionType.CheckAppUpdate, this, "record");
		HutuServer.setLatestVersion(2, "2.0");
		try {
			HomeAct home = Robolectric.buildActivity(HomeAct.class).setup().get();
			waitFor("the feed", () -> rows(list(home, R.id.pulltorefresh_listview)) > 0);
			assertTrue(seen.isEmpty());
		} finally {
			HutuServer.setLatestVersion(1, "1.0");
		}
		login("13800000001");
		Robolectric.buildActivity(HomeAct.class).setup();
		waitFor("the update check", () -> !seen.isEmpty());
		// The check answered 1, the version reset above, and with that no update dialog is shown.
		assertEquals(1, seen.get(0).outputs.get(0));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
