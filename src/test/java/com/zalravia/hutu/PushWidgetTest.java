/*
 * Robolectric tests for the app's push and home-screen widget handling. Push tests either make
 * another account act through the test server's API or broadcast a raw push payload. They then
 * read the posted notification and build the screen its content intent opens. Widget tests have
 * MdeskLauncher add the widget built from UpdateWidgetProvider, click its views and follow the
 * intents started through HomeAct. Several helpers depend on cleared queues, such as the
 * notification list and the started-activity list, so that the first entry they read comes from
 * the current step.
 */
package com.zalravia.hutu;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalravia.hutu.Action.ActionType;
import com.zalravia.hutu.Action.ActionUtils;
import com.zalravia.hutu.Activity.ExpressionDialogAct;
import com.zalravia.hutu.Activity.HomeAct;
import com.zalravia.hutu.Activity.MessageAct;
import com.zalravia.hutu.Activity.ViewPhotoPagerAct;
import com.zalravia.hutu.Activity.WidgetPhotoPagerAct;
import com.zalravia.hutu.Data.TaurenComment;
import com.zalravia.hutu.Data.TaurenDataUtils;
import com.zalravia.hutu.Data.TaurenPicture;
import com.zalravia.hutu.Data.TaurenTopic;
import com.zalravia.hutu.General.TaurenSettings;
import com.zalravia.hutu.Utils.AppUtils;
import com.zalravia.hutu.widget.UpdateWidgetProvider;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import telecom.mdesk.launcher.MdeskLauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push notifications and push ids; the home-screen widget through the launcher stand-in. */
public class PushWidgetTest extends AppTestBase {
	/**
	 * The single Robolectric application: its notification manager and started-activity queue are
	 * shared by every helper below.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	// ---- helpers

	private static String otherPhone(String mobile) throws Exception {
		// Logs another account in through the server API only, leaving TaurenSettings untouched,
		// so that account's token can act on the logged-in user's data.
		return api("login", "loginId", mobile, "password", PASSWORD, "loginType", "mobile").getString("accessToken");
	}

	/**
	 * Waits until at least one notification exists and returns the first one listed. Callers rely
	 * on the list having been empty before the push they expect.
	 */
	private Notification waitForNotification() throws Exception {
		// The manager's shadow keeps every posted notification, so polling it sees notifications
		// posted on any thread.
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		// A plain size check: any notification ends the wait, not only one with particular text.
		waitFor("a notification", () -> shadowOf(nm).getAllNotifications().size() > 0);
		return shadowOf(nm).getAllNotifications().get(0);
	}

	/** The receiver's answer to one push: the intent its notification opens. */
	private Intent push(String json) throws Exception {
		// Drops every earlier notification before broadcasting, so the notification
		// waitForNotification returns next must be the one this push produced.
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		// the last one was opened: a push in the same second would otherwise get its one-shot intent
		for (Notification n : shadowOf(nm).getAllNotifications())
			n.contentIntent.cancel();
		// Clearing the manager's list is what lets waitForNotification return index 0 as the new
		// notification.
		nm.cancelAll();
		// The broadcast is scoped to the app's package, so only the app's own receiver reads the
		// message_string extra as the push JSON.
		app.sendBroadcast(new Intent("com.baidu.android.pushservice.action.MESSAGE").setPackage(app.getPackageName())
				.putExtra("message_string", json));
		// The pending intent's saved intent is the intent the notification would open when tapped.
		return shadowOf(waitForNotification().contentIntent).getSavedIntent();
	}

	/** The file a widget image shows, if it is one of this run's downloads (the widget's statics outlive a test). */
	private static Object shown(MdeskLauncher launcher, int id) {
		// Reads the ImageView's mUri by reflection. It is null when the launcher has no view yet
		// or the image was not set from a URI.
		Object uri = launcher.view() == null ? null : ReflectionHelpers.getField(launcher.view().findViewById(id), "mUri");
		// Only URIs under external storage count. An image left over from another test, or one set
		// some other way, reads as null here.
		return uri != null && uri.toString().startsWith(Environment.getExternalStorageDirectory().getPath()) ? uri : null;
	}

	/** The launcher adds the widget; waits until its photos and banner show. */
	private MdeskLauncher addWidget() throws Exception {
		// Each call builds a new launcher bound to the widget provider's component.
		MdeskLauncher launcher = new MdeskLauncher(app, new ComponentName(app, UpdateWidgetProvider.class));
		launcher.addWidget(1);
		// All three photo slots and the banner must show a downloaded file before any test touches
		// the widget, so clicks never race the first load.
		waitFor("the widget's photos and banner", () -> shown(launcher, R.id.iv_imag1) != null && shown(launcher, R.id.iv_imag2) != null
				&& shown(launcher, R.id.iv_imag3) != null && shown(launcher, R.id.item_banner) != null);
		return launcher;
	}

	/** Taps a widget view and returns the screen it opens (HomeAct), built from that intent. */
	private Intent tap(MdeskLauncher launcher, int id) throws Exception {
		// Empties the started-activity queue first, so the activity returned below is the one this
		// click started.
		shadowOf(app).clearNextStartedActivities();
		launcher.click(id);
		// One-element array, because the lambda cannot assign a local variable but must hand the
		// started intent back.
		Intent[] next = new Intent[1];
		waitFor("a screen", () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Builds the home screen from a widget tap's intent and returns the screen it starts on top. */
	private Intent next(Intent started) {
		// setup runs the full create/start/resume sequence, during which HomeAct handles the
		// widget intent and starts its follow-up screen.
		Robolectric.buildActivity(HomeAct.class, started).setup();
		// Null if HomeAct started nothing. Callers then fail when they read the component.
		return shadowOf(app).getNextStartedActivity();
	}

	/** The newest photo of a user, as the server lists it to the logged-in user. */
	private static JSONObject newestOf(long userId) throws Exception {
		// Asks for one picture with the user's token, so the first entry of the pictures array is
		// the newest one the server lists for that user.
		return api("getUserPictures", "userId", userId, "orderType", 1, "fromValue", 9999999999999L, "count", 1,
				"accessToken", TaurenSettings.getInstance().accessToken).getJSONArray("pictures").getJSONObject(0);
	}

	/** The newest photo as the widget loads it, opened as HomeAct opens a tapped one. */
	private WidgetPhotoPagerAct openWidgetPhoto() throws Exception {
		// Runs the GetPictures action first, so the local data store holds the pictures
		// TaurenDataUtils reads on the next line.
		run(ActionType.GetPictures, 0L, "createTime", 9999999999999L, 3, TaurenSettings.getInstance().clientToken);
		// The extras copy what HomeAct puts on an intent for a tapped widget photo: the tapped
		// slot's id and the first of three pictures in createTime order.
		Intent intent = new Intent(app, WidgetPhotoPagerAct.class).putExtra("id", R.id.iv_imag21)
				.putExtra("Picture", TaurenDataUtils.getPictures(0L, 3, "createTime").get(0));
		// setup brings the photo screen to resumed, ready for clicks.
		return Robolectric.buildActivity(WidgetPhotoPagerAct.class, intent).setup().get();
	}

	/**
	 * True when any adapter item is a comment whose content equals the text. Other items, such as
	 * non-comment rows, are skipped.
	 */
	private static boolean lists(ListView list, String comment) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) instanceof TaurenComment && comment.equals(((TaurenComment) list.getAdapter().getItem(i)).content))
				return true;
		return false;
	}

	// ---- push

	@Test
	public void aNewCommentOnMyPhotoArrivesAsANotificationThatOpensThePhoto() throws Exception {
		// The test assumes this phone logs in as user 7, whose newest photo is looked up next.
		login("13800000007");
		long pictureId = newestOf(7).getLongValue("pictureId");
		// The comment comes from a second account, so the server pushes a comment notification to
		// the photo's owner.
		api("addComment", "accessToken", otherPhone("13800000005"), "pictureId", pictureId, "targetUserId", 0, "content", "拍得真好");
		Notification n = waitForNotification();
		assertEquals("旅人评论了你的照片：拍得真好", shadowOf(n).getContentText().toString());
		// The notification's saved intent has to carry the commented Picture for the photo screen
		// built from it.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		ViewPhotoPagerAct photo = Robolectric.buildActivity(ViewPhotoPagerAct.class, open).setup().get();
		assertEquals(pictureId, ((TaurenPicture) open.getSerializableExtra("Picture")).pictureId);
		// For a comment push the comment panel is visible from the start.
		assertEquals(View.VISIBLE, photo.findViewById(R.id.viewphoto_photo_commentlayout).getVisibility());
		ListView comments = ((PullToRefreshListView) photo.findViewById(R.id.viewphoto_photo_comments_listview)).getRefreshableView();
		// Comments load asynchronously, so the test polls the list until the new text appears.
		waitFor("the new comment", () -> lists(comments, "拍得真好"));
	}

	/**
	 * A message sent by another account to this user's id should surface as a notification that
	 * opens MessageAct.
	 */
	@Test
	public void aMessageArrivesAsANotificationThatOpensTheInbox() throws Exception {
		TaurenSettings me = login("13800000006");
		api("addMessage", "accessToken", otherPhone("13800000004"), "targetUserId", me.userId, "content", "周末一起拍照");
		Notification n = waitForNotification();
		assertEquals("晴天回复你：周末一起拍照", shadowOf(n).getContentText().toString());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MessageAct.class.getName(), open.getComponent().getClassName());
		MessageAct inbox = Robolectric.buildActivity(MessageAct.class, open).setup().get();
		ListView list = ((PullToRefreshListView) inbox.findViewById(R.id.pulltorefresh_listview)).getRefreshableView();
		// Also waits for GetMessage to finish, so no fetch is still running when the test ends.
		waitFor("the inbox", () -> list.getAdapter().getCount() > 0 && !ActionUtils.isRunning(ActionType.GetMessage));
	}

	/**
	 * Reads the server's push bindings by reflection: a map keyed by push channel id whose entries
	 * hold the bound user id and push user id.
	 */
	@Test
	public void thePushIdsOfTheBindReachTheServer() throws Exception {
		TaurenSettings settings = login("13800000003");
		Map<String, ?> bindings = ReflectionHelpers.getField(ReflectionHelpers.getField(server, "state"), "push");
		Object binding = bindings.get(settings.pushChannelId);
		// The binding made at login must record both the user id and the push user id from the
		// settings.
		assertEquals(settings.userId, (long) ReflectionHelpers.getField(binding, "userId"));
		assertEquals(settings.pushUserId, ReflectionHelpers.getField(binding, "pushUserId"));
	}

	@Test
	public void theReceiverReadsEachKindOfPush() throws Exception {
		// One picture JSON reused by several payloads: isPraise 1 must read as true, isFavorite 0
		// as false.
		String picture = "{\"pictureId\":41,\"topicId\":3,\"userId\":7,\"commentCount\":2,\"praiseCount\":5,\"createTime\":1000,"
				+ "\"description\":\"晚霞\",\"isFavorite\":0,\"isPraise\":1,\"turfAccessTime\":0,\"turfUpdateTime\":0}";
		// A users list is added only to the comment payload. The praise payload below lacks it,
		// and its userName comes out as an empty string.
		String users = "\"users\":[{\"userId\":5,\"nickname\":\"旅人\"}]";
		// a comment opens the photo with its comments (topic -3); the topic is the picture's own
		Intent comment = push("{\"title\":\"新评论\",\"description\":\"d\",\"custom_content\":{\"msgType\":\"comment\",\"pictures\":[" + picture + "]," + users + "}}");
		// A comment push opens ViewPhotoPagerAct with TopicId -3, while the picture keeps its own
		// topicId of 3.
		assertEquals(ViewPhotoPagerAct.class.getName(), comment.getComponent().getClassName());
		assertEquals(-3, comment.getLongExtra("TopicId", 0));
		TaurenPicture p = (TaurenPicture) comment.getSerializableExtra("Picture");
		assertEquals(41, p.pictureId);
		assertEquals(3, p.topicId);
		assertEquals("旅人", p.userName);
		assertTrue(p.isPraise);
		assertFalse(p.isFavorite);
		// a praise opens the photo without the comment panel
		Intent praise = push("{\"title\":\"t\",\"description\":\"d\",\"custom_content\":{\"msgType\":\"praise\",\"pictures\":[" + picture + "]}}");
		// Same photo screen, but the absent TopicId extra is what leaves the comment panel closed.
		assertEquals(ViewPhotoPagerAct.class.getName(), praise.getComponent().getClassName());
		assertFalse(praise.hasExtra("TopicId"));
		// With no users array, the picture's userName is empty rather than null.
		assertEquals("", ((TaurenPicture) praise.getSerializableExtra("Picture")).userName);
		// no picture, or no custom content: the home screen; a message: the inbox
		Intent none = push("{\"title\":\"t\",\"description\":\"d\",\"custom_content\":{\"msgType\":\"comment\",\"pictures\":[]}}");
		// An empty pictures array falls back to HomeAct, the same as a payload with no
		// custom_content at all.
		assertEquals(HomeAct.class.getName(), none.getComponent().getClassName());
		assertEquals(HomeAct.class.getName(), push("{\"title\":\"t\",\"description\":\"d\"}").getComponent().getClassName());
		Intent message = push("{\"title\":\"t\",\"description\":\"d\",\"custom_content\":{\"msgType\":\"message\"}}");
		// msgType message alone is enough to open the inbox.
		assertEquals(MessageAct.class.getName(), message.getComponent().getClassName());
	}

	// ---- the widget

	@Test
	public void theAddedWidgetShowsTheThreeNewestPhotosAndATopicBanner() throws Exception {
		// Once addWidget returns, all four images hold downloads.
		MdeskLauncher launcher = addWidget();
		// The same query the widget makes: the three newest discovery pictures (topic 0) in
		// createTime order.
		JSONArray newest = api("getPictures", "topicId", 0, "orderType", "createTime", "fromValue", 9999999999999L, "count", 3)
				.getJSONArray("pictures");
		// The slot order matches the server order: the newest picture goes in the first slot.
		int[] slots = { R.id.iv_imag1, R.id.iv_imag2, R.id.iv_imag3 };
		for (int i = 0; i < 3; i++) {
			TaurenPicture p = new TaurenPicture();
			p.pictureId = newest.getJSONObject(i).getLongValue("pictureId");
			// The expected path is the temp picture path named by the MD5 of the picture's 160s
			// URL plus .jpg. Only pictureId is set, so the URL is built from the id alone.
			assertEquals(AppUtils.getTmpPicPath(AppUtils.toMd5(p.getPictureUrl("160s")) + ".jpg"), shown(launcher, slots[i]).toString());
			assertNotNull(((ImageView) launcher.view().findViewById(slots[i])).getDrawable());
		}
		assertNotNull(((ImageView) launcher.view().findViewById(R.id.item_banner)).getDrawable());
		// The refresh button is visible once loading has finished.
		assertEquals(View.VISIBLE, launcher.view().findViewById(R.id.iv_refresh).getVisibility());
	}

	@Test
	public void theWidgetsTabsSwitchBetweenPhotosAndTheBanner() throws Exception {
		MdeskLauncher launcher = addWidget();
		// ll_discory holds the photos and topic holds the banner. Exactly one of the two is
		// visible at a time.
		View photos = launcher.view().findViewById(R.id.ll_discory), banner = launcher.view().findViewById(R.id.topic);
		// Tab 1 shows the banner and hides the photos. Tab 0 below reverses it.
		launcher.click(R.id.home_tab_indicator_1);
		waitFor("the banner tab", () -> banner.getVisibility() == View.VISIBLE && photos.getVisibility() == View.GONE);
		launcher.click(R.id.home_tab_indicator_0);
		waitFor("the photo tab", () -> photos.getVisibility() == View.VISIBLE && banner.getVisibility() == View.GONE);
	}

	@Test
	public void refreshFetchesAgainShowingANewPhotoOrSayingNothingIsNewer() throws Exception {
		MdeskLauncher launcher = addWidget();
		// Captures the first slot before refreshing, to show that an unchanged server leaves it
		// unchanged.
		Object before = shown(launcher, R.id.iv_imag1);
		launcher.click(R.id.home_tab_indicator_0);
		launcher.click(R.id.iv_refresh);
		// With nothing newer on the server, the refresh reports it only through this toast.
		waitFor("the same photos again", () -> "已经是最新图片了哦".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(before, shown(launcher, R.id.iv_imag1));
		TaurenPicture posted = new TaurenPicture();
		// Another account posts a discovery picture (topic 0), which should become the newest on
		// the next refresh.
		posted.pictureId = api("addPicture", "accessToken", otherPhone("13800000001"), "topicId", 0, "description", "新照片",
				"pictureData", Files.readAllBytes(Paths.get("stubs/server/img/pic2.jpg"))).getLongValue("pictureId");
		launcher.click(R.id.iv_refresh);
		String path = AppUtils.getTmpPicPath(AppUtils.toMd5(posted.getPictureUrl("160s")) + ".jpg");
		// The first slot should switch to the new picture's downloaded file. String.valueOf keeps
		// the comparison from failing on null while the download runs.
		waitFor("the new photo first", () -> path.equals(String.valueOf(shown(launcher, R.id.iv_imag1))));
		// The refresh button is visible again after the refresh.
		assertEquals(View.VISIBLE, launcher.view().findViewById(R.id.iv_refresh).getVisibility());
	}

	@Test
	public void aPhotoTapOpensThatPhotoInTheWidgetPhotoScreen() throws Exception {
		MdeskLauncher launcher = addWidget();
		// iv_imag22 is the tap target for the second photo. The intent it starts goes to HomeAct
		// with the tapped Picture.
		Intent home = tap(launcher, R.id.iv_imag22);
		TaurenPicture tapped = (TaurenPicture) home.getSerializableExtra("Picture");
		// The tapped picture must be the one whose file the second slot shows.
		assertEquals(AppUtils.getTmpPicPath(AppUtils.toMd5(tapped.getPictureUrl("160s")) + ".jpg"), shown(launcher, R.id.iv_imag2).toString());
		Intent open = next(home);
		assertEquals(WidgetPhotoPagerAct.class.getName(), open.getComponent().getClassName());
		WidgetPhotoPagerAct photo = Robolectric.buildActivity(WidgetPhotoPagerAct.class, open).setup().get();
		// The widget photo screen shows the tapped picture's description.
		assertEquals(tapped.description, text(photo, R.id.viewphoto_photo_description));
	}

	@Test
	public void thePostButtonOpensTheCameraPosterOrLogin() throws Exception {
		MdeskLauncher launcher = addWidget();
		// While no one is logged in, the post button leads through HomeAct to the login screen.
		assertEquals("com.zalravia.hutu.Activity.LoginAct", next(tap(launcher, R.id.iv_issue)).getComponent().getClassName());
		login("13800000002");
		// After login the same tap leads to the photo editor, asked to open the camera.
		Intent poster = next(tap(launcher, R.id.iv_issue));
		assertEquals("com.zalravia.hutu.Activity.EditPhotoAct", poster.getComponent().getClassName());
		assertEquals("OpenCamera", poster.getStringExtra("OpenType"));
	}

	@Test
	public void theBannerOpensItsTopic() throws Exception {
		MdeskLauncher launcher = addWidget();
		// Switches to the banner tab first, so the banner is on screen when tapped.
		launcher.click(R.id.home_tab_indicator_1);
		Intent home = tap(launcher, R.id.item_banner);
		TaurenTopic topic = (TaurenTopic) home.getSerializableExtra("Topic");
		// The tapped topic is the one whose banner file, named from the MD5 of its banner URL, the
		// widget shows.
		assertEquals(AppUtils.getTmpTopicPath(AppUtils.toMd5(topic.getBannerMd5Url()) + ".jpg"), shown(launcher, R.id.item_banner).toString());
		// The controller is kept so a second widget intent can be delivered to this same HomeAct.
		ActivityController<HomeAct> onTopics = Robolectric.buildActivity(HomeAct.class, home).setup();
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals("com.zalravia.hutu.Activity.TopicPhotosAct", open.getComponent().getClassName());
		assertEquals(topic.topicId, ((TaurenTopic) open.getSerializableExtra("Topic")).topicId);
		// the topics tab has no title popup; a photo tap then brings the discovery tab back with it
		assertFalse(onTopics.get().findViewById(R.id.ll_title).isClickable());
		assertEquals(View.GONE, onTopics.get().findViewById(R.id.title_image).getVisibility());
		// newIntent delivers a photo tap to the running activity, which should return to the
		// discovery tab and restore the title popup.
		onTopics.newIntent(tap(launcher, R.id.iv_imag21));
		assertTrue(onTopics.get().findViewById(R.id.ll_title).isClickable());
		assertEquals(View.VISIBLE, onTopics.get().findViewById(R.id.title_image).getVisibility());
	}

	/** Refreshes the widget while the server lists no banner and, but for onePhoto, no discovery photo and no topic. */
	private void refreshWithout(MdeskLauncher launcher, boolean onePhoto) throws Exception {
		// Edits the server's in-memory state by reflection to empty the next refresh, then
		// restores it whatever happens.
		Object state = ReflectionHelpers.getField(server, "state");
		Map<Long, Object> pictures = ReflectionHelpers.getField(state, "pictures"), topics = ReflectionHelpers.getField(state, "topics");
		// LinkedHashMap keeps the topics' order, so the restore below puts them back in the same
		// iteration order.
		Map<Long, Object> allTopics = new LinkedHashMap<>(topics);
		Map<Object, String> banners = new HashMap<>();
		List<Object> hidden = new ArrayList<>();
		// Every change to state is made while holding its lock, so other threads synchronising on
		// it never see a half-edited mix.
		synchronized (state) {
			// Collects every discovery picture (topic 0) not already deleted. Pictures that were
			// deleted already are never touched or restored.
			for (Object p : pictures.values())
				if ((long) ReflectionHelpers.getField(p, "topicId") == 0 && !(boolean) ReflectionHelpers.getField(p, "deleted"))
					hidden.add(p);
			// Keeps the first collected picture visible. This requires at least one visible
			// discovery picture.
			if (onePhoto)
				hidden.remove(0);
			else
				topics.keySet().removeIf(id -> id != 0);
			// Every topic's bannerMd5 is blanked and the old value saved, so no topic has a
			// banner.
			for (Object t : allTopics.values()) {
				banners.put(t, ReflectionHelpers.getField(t, "bannerMd5"));
				ReflectionHelpers.setField(t, "bannerMd5", "");
			}
			for (Object p : hidden)
				ReflectionHelpers.setField(p, "deleted", true);
		}
		try {
			launcher.click(R.id.iv_refresh);
			// The first slot shows a file only in the onePhoto case. The other two slots and the
			// banner must all be emptied.
			waitFor("the emptied views", () -> (shown(launcher, R.id.iv_imag1) != null) == onePhoto && shown(launcher, R.id.iv_imag2) == null
					&& shown(launcher, R.id.iv_imag3) == null && shown(launcher, R.id.item_banner) == null);
			// Lets the widget's actions finish before the real data comes back.
			waitForActions();
		} finally {
			synchronized (state) {
				for (Object p : hidden)
					ReflectionHelpers.setField(p, "deleted", false);
				for (Map.Entry<Object, String> e : banners.entrySet())
					ReflectionHelpers.setField(e.getKey(), "bannerMd5", e.getValue());
				// Clear then putAll rebuilds the topic map from the saved copy. This also undoes
				// the removals made without onePhoto.
				topics.clear();
				topics.putAll(allTopics);
			}
		}
	}

	/** Taps a widget view that should open nothing. */
	private void tapNothing(MdeskLauncher launcher, int id) {
		// Empties the queue first, so any activity found afterwards came from this click.
		shadowOf(app).clearNextStartedActivities();
		launcher.click(id);
		// Runs all queued main-looper work, so any start the click triggers happens before the
		// check.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void withFewerPhotosOrNoBannerTheWidgetClearsThoseViewsAndTapsOnThemOpenNothing() throws Exception {
		// Each refreshWithout also waits for the emptied views before the taps.
		MdeskLauncher launcher = addWidget();
		// one photo; topics, but none with a banner
		refreshWithout(launcher, true);
		// The emptied second and third photo slots and the missing banner must open nothing.
		tapNothing(launcher, R.id.iv_imag22);
		tapNothing(launcher, R.id.iv_imag23);
		tapNothing(launcher, R.id.item_banner);
		// no photo and no topic
		refreshWithout(launcher, false);
		// With no discovery photo left, even the first slot opens nothing.
		tapNothing(launcher, R.id.iv_imag21);
	}

	// ---- the widget's photo screen

	@Test
	public void aPickedExpressionGoesIntoTheCommentAndIsSent() throws Exception {
		// A fresh user, so the comment made below is this test's own.
		newUser();
		WidgetPhotoPagerAct photo = openWidgetPhoto();
		long pictureId = ((TaurenPicture) photo.getIntent().getSerializableExtra("Picture")).pictureId;
		// Opening the comment panel comes before the expression button is clicked.
		photo.findViewById(R.id.viewphoto_photo_comment).performClick();
		photo.findViewById(R.id.expression).performClick();
		// The expression button starts ExpressionDialogAct. That intent is passed back with
		// receiveResult, so the result matches this request.
		Intent pick = shadowOf(photo).getNextStartedActivity();
		ExpressionDialogAct picker = Robolectric.buildActivity(ExpressionDialogAct.class, pick).setup().get();
		GridView grid = (GridView) picker.findViewById(R.id.grid_view);
		// Clicks the first expression in the grid, using a view the adapter builds for position 0.
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		shadowOf(photo).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		EditText input = (EditText) photo.findViewById(R.id.viewphoto_photo_comment_input);
		// The picked expression appears in the input as exactly one ImageSpan.
		assertEquals(1, input.getText().getSpans(0, input.length(), ImageSpan.class).length);
		photo.findViewById(R.id.viewphoto_photo_comment_send).performClick();
		// Sending ends when AddComment is no longer running and the input has been cleared.
		waitFor("the comment", () -> !ActionUtils.isRunning(ActionType.AddComment) && input.length() == 0);
		String sent = api("getComments", "pictureId", pictureId, "fromValue", 9999999999999L, "count", 1)
				.getJSONArray("comments").getJSONObject(0).getString("content");
		// On the server the expression is sent as an img tag holding the drawable's resource id.
		assertTrue(sent, sent.contains("<img src=\"" + R.drawable.expression_demo + "\">"));
		ListView comments = ((PullToRefreshListView) photo.findViewById(R.id.viewphoto_photo_comments_listview)).getRefreshableView();
		// The photo screen then lists the comment with that same stored content.
		waitFor("the comment listed", () -> lists(comments, sent));
	}

	@Test
	public void theWidgetPhotoScreenPraisesFavouritesAndReports() throws Exception {
		newUser();
		WidgetPhotoPagerAct photo = openWidgetPhoto();
		long pictureId = ((TaurenPicture) photo.getIntent().getSerializableExtra("Picture")).pictureId;
		ImageView praise = (ImageView) photo.findViewById(R.id.viewphoto_photo_praise);
		ImageView favourite = (ImageView) photo.findViewById(R.id.viewphoto_photo_favorite);
		praise.performClick();
		// Praise is shown by swapping the drawable. The check compares the resource it was created
		// from.
		waitFor("the praise", () -> shadowOf(praise.getDrawable()).getCreatedFromResId() == R.drawable.lh_praise_aft);
		favourite.performClick();
		waitFor("the favourite", () -> shadowOf(favourite.getDrawable()).getCreatedFromResId() == R.drawable.lh_favourit_aft);
		// The report menu item starts DialogReportAct with the shown picture's id.
		shadowOf(photo).clickMenuItem(R.id.menuitem_report);
		Intent report = shadowOf(photo).getNextStartedActivity();
		assertEquals("com.zalravia.hutu.Activity.DialogReportAct", report.getComponent().getClassName());
		assertEquals(pictureId, report.getLongExtra("pictureId", 0));
	}
}
