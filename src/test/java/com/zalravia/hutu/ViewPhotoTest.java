/*
 * Drives the photo pager, the topic page and the dialogs they open through the app's own actions,
 * against the shared test server. Most tests fill the local store with run() before opening a
 * screen. openPhoto then builds the same intent extras a thumbnail would pass. Reading or changing
 * comments goes through send(), openComments() and serverComments(), and the started-activity
 * queue is read through nextStarted(). The tests pin down page sizes of 40, the paging of pictures
 * and comments, and the captcha window kept in the commentData preferences. They also cover
 * float-ad timing, deleting, sharing and saving a full-screen copy.
 */
package com.zalravia.hutu;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalravia.hutu.Action.ActionType;
import com.zalravia.hutu.Action.ActionUtils;
import com.zalravia.hutu.Action.TNAction;
import com.zalravia.hutu.Action.TNAction.TNActionResult;
import com.zalravia.hutu.Activity.DialogFloatAdAct;
import com.zalravia.hutu.Activity.DialogReportAct;
import com.zalravia.hutu.Activity.DialogVerifyCodeAct;
import com.zalravia.hutu.Activity.EditPhotoAct;
import com.zalravia.hutu.Activity.HomeAct;
import com.zalravia.hutu.Activity.LoginAct;
import com.zalravia.hutu.Activity.ShowPicFullScreenAct;
import com.zalravia.hutu.Activity.TopicPhotosAct;
import com.zalravia.hutu.Activity.UserIssuePicAct;
import com.zalravia.hutu.Activity.ViewPhotoPagerAct;
import com.zalravia.hutu.Activity.ViewUserPhotoPagerAct;
import com.zalravia.hutu.Data.TaurenComment;
import com.zalravia.hutu.Data.TaurenDataUtils;
import com.zalravia.hutu.Data.TaurenPicture;
import com.zalravia.hutu.General.TaurenSettings;
import com.zalravia.hutu.Utils.AppUtils;
import com.zalravia.hutu.Utils.BPUtil;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Viewing photos, and the topic page. Tests that post a photo or save one run with
 * native graphics, which makes real JPEG bytes; the others with the default graphics.
 */
public class ViewPhotoTest extends AppTestBase {
	/** Posts a photo into topic 3 as the logged-in user; it is then that topic's newest. */
	private static String postPhoto() throws Exception {
		// A 64 by 48 bitmap filled with one colour is enough for the upload. Under native graphics
		// it turns into real JPEG bytes.
		Bitmap bm = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bm.eraseColor(Color.rgb(200, 120, 40));
		// Adding the users counter keeps the description apart from those of other users' posts.
		String description = "照片" + users;
		assertEquals(TNActionResult.Finished, run(ActionType.AddPicture, 3L, description, bm).result);
		return description;
	}

	/** Loads a list as the feed or the turf does (first page), then opens the pager on a position as its thumbnails do. */
	private static ViewPhotoPagerAct openPhoto(long topicId, String orderType, int position) throws Exception {
		// A non-negative topicId loads that topic's first page. A negative one loads my published
		// pictures, so the page counts come from matching places.
		TNAction list = topicId >= 0
				? run(ActionType.GetPictures, topicId, orderType, FIRST, 40, TaurenSettings.getInstance().clientToken)
				: run(ActionType.GetTurfsPic, "publish", FIRST, 40, TaurenSettings.getInstance().clientToken);
		Bundle b = new Bundle();
		b.putLong("TopicId", topicId);
		// The count for a topic comes from its stored pictureCount. For my own list it is the
		// number of my pictures now stored.
		b.putInt("AllPictureCount", topicId >= 0 ? TaurenDataUtils.getTopic(topicId, 0).pictureCount
				: TaurenDataUtils.getUserPictures(TaurenSettings.getInstance().userId, -1).size());
		b.putInt("Position", position);
		// outputs.get(0) is where the next page should start. The feed test shows it is 40 after a
		// first page of 40.
		b.putLong("NextFromValue", (Long) list.outputs.get(0));
		b.putString("OrderType", orderType);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewPhotoPagerAct.class).putExtras(b);
		return Robolectric.buildActivity(ViewPhotoPagerAct.class, intent).setup().get();
	}

	private static ListView comments(Activity act) {
		return ((PullToRefreshListView) act.findViewById(R.id.viewphoto_photo_comments_listview)).getRefreshableView();
	}

	/** Opens the comment panel and waits until it lists the picture's comment count. */
	private static ListView openComments(ViewPhotoPagerAct act, int count) throws Exception {
		act.findViewById(R.id.viewphoto_photo_comment).performClick();
		ListView list = comments(act);
		// Both the row count and the end of GetComments are required. Otherwise an empty list
		// could match 0 before the load had even begun.
		waitFor(count + " comments", () -> rows(list) == count && !ActionUtils.isRunning(ActionType.GetComments));
		return list;
	}

	/** Types a comment and sends it; returns the captcha screen's intent when one is asked first. */
	private static Intent send(ViewPhotoPagerAct act, String content) throws Exception {
		((EditText) act.findViewById(R.id.viewphoto_photo_comment_input)).setText(content);
		act.findViewById(R.id.viewphoto_photo_comment_send).performClick();
		// The started-activity queue is read straight after the click. A captcha screen would be
		// started then, and the result is null when none was asked.
		Intent captcha = shadowOf(act).getNextStartedActivity();
		// Both actions are awaited because a sent comment is followed by a comment reload, and the
		// server count is read only when both are done.
		waitFor("the comment", () -> !ActionUtils.isRunning(ActionType.AddComment)
				&& !ActionUtils.isRunning(ActionType.GetComments));
		return captcha;
	}

	/** The picture's comment count on the server, read with the app's GetComments action. */
	private static int serverComments() throws Exception {
		// The newest picture in topic 3 by createTime is the one postPhoto just added.
		return commentsOnServer(TaurenDataUtils.getPictures(3, -1, "createTime").get(0).pictureId);
	}

	/** The newest photo of topic 3, as its new tab loads it. */
	private static long latest() throws Exception {
		run(ActionType.GetPictures, 3L, "createTime", FIRST, 40, TaurenSettings.getInstance().clientToken);
		return TaurenDataUtils.getPictures(3, -1, "createTime").get(0).pictureId;
	}

	private static int commentsOnServer(long id) throws Exception {
		// A fresh GetComments refreshes the picture's stored commentCount, which is then read from
		// the local store.
		run(ActionType.GetComments, id, "createTime", FIRST, 40);
		return TaurenDataUtils.getPicture(id, -1).commentCount;
	}

	private static Intent nextStarted(Class<?> cls) {
		Application app = RuntimeEnvironment.getApplication();
		// Intents that don't match are taken off the queue and dropped. A later call therefore
		// sees only what was started afterwards, and null means nothing matched.
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
			if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName()))
				return i;
		return null;
	}

	private static void canShareText() {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "share.app";
		info.activityInfo.name = "share.app.Share";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
	}

	// ---- the screens

	@Test
	public void fromTheFeedAPhotoOpensAndSwipesToTheNextAndPastTheFirstPage() throws Exception {
		HomeAct home = Robolectric.buildActivity(HomeAct.class).setup().get();
		waitFor("the feed", () -> home.findViewById(R.id.item_thumb_0) != null && home.findViewById(R.id.item_thumb_0).isShown());
		home.findViewById(R.id.item_thumb_0).performClick();
		Intent intent = nextStarted(ViewPhotoPagerAct.class);
		// A first page of 40 leaves the next page starting at 40.
		assertEquals(40, intent.getLongExtra("NextFromValue", 0));
		ViewPhotoPagerAct pager = Robolectric.buildActivity(ViewPhotoPagerAct.class, intent).setup().get();
		ViewPager vp = (ViewPager) pager.findViewById(R.id.photo_pager);
		Vector<TaurenPicture> hot = TaurenDataUtils.getPictures(0, -1, "hotCount");
		assertEquals(40, vp.getAdapter().getCount());
		assertEquals(hot.get(0).description, text(pager, R.id.viewphoto_photo_description));

		vp.setCurrentItem(1);
		assertEquals(hot.get(1).description, text(pager, R.id.viewphoto_photo_description));
		vp.setCurrentItem(39);
		int all = intent.getIntExtra("AllPictureCount", 0);
		// Moving to item 39, the last of the first page, loads the next page until the adapter
		// holds AllPictureCount items.
		waitFor("the second page", () -> vp.getAdapter().getCount() == all);
		vp.setCurrentItem(40);
		// The list is read again because the store gained the second page after the first read.
		hot = TaurenDataUtils.getPictures(0, -1, "hotCount");
		assertEquals(hot.get(40).description, text(pager, R.id.viewphoto_photo_description));
		assertEquals(hot.get(40).praiseCount + "", text(pager, R.id.viewphoto_photo_praisecount));
	}

	@Test
	public void praiseThenUnpraiseCountsAndTurnsTheIcon() throws Exception {
		newUser();
		ViewPhotoPagerAct pager = openPhoto(2, "createTime", 1);
		int before = Integer.parseInt(text(pager, R.id.viewphoto_photo_praisecount));
		View praise = pager.findViewById(R.id.viewphoto_photo_praise);
		praise.performClick();
		waitFor("praised", () -> text(pager, R.id.viewphoto_photo_praisecount).equals(before + 1 + ""));
		assertEquals(R.drawable.lh_praise_aft, shadowOf(((ImageView) praise).getDrawable()).getCreatedFromResId());
		praise.performClick();
		waitFor("unpraised", () -> text(pager, R.id.viewphoto_photo_praisecount).equals(before + ""));
		assertEquals(R.drawable.lh_praise_pre, shadowOf(((ImageView) praise).getDrawable()).getCreatedFromResId());
		// past thirty praises an hour the server refuses: the app says so, keeps the count and the button
		long id = TaurenDataUtils.getPictures(2, -1, "createTime").get(1).pictureId;
		// The loop makes 29 praises, each undone at once. With the earlier click that is 30, so
		// the next click is the 31st and the server refuses it.
		for (int i = 1; i < 30; i++)
			for (String setType : new String[] { "set", "unset" })
				api("setTurf", "accessToken", TaurenSettings.getInstance().accessToken, "turfType", "praise", "setType", setType, "pictureId", id);
		praise.performClick();
		waitFor("refused", () -> !ActionUtils.isRunning(ActionType.SetTurf));
		assertTrue(ShadowToast.getTextOfLatestToast().contains("赞得太频繁了，休息一下吧"));
		assertEquals(before + "", text(pager, R.id.viewphoto_photo_praisecount));
		// After the refusal the count stays at its first value and the button can still be
		// clicked.
		assertTrue(praise.isClickable());
	}

	@Test
	public void favouriteAPhoto() throws Exception {
		newUser();
		ViewPhotoPagerAct pager = openPhoto(2, "createTime", 2);
		ImageView favorite = (ImageView) pager.findViewById(R.id.viewphoto_photo_favorite);
		favorite.performClick();
		waitFor("favourited", () -> !ActionUtils.isRunning(ActionType.SetTurf));
		assertEquals(R.drawable.lh_favourit_aft, shadowOf(favorite.getDrawable()).getCreatedFromResId());
		// Reloading my favourite pictures makes the shown photo the first entry of that list.
		run(ActionType.GetTurfsPic, "favoritePic", FIRST, 40, TaurenSettings.getInstance().clientToken);
		assertEquals(text(pager, R.id.viewphoto_photo_description), TaurenDataUtils.getFavoritedPictures(-1).get(0).description);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void commentWithASmileyReplyToItAndDeleteMyOwnComment() throws Exception {
		newUser();
		String photo = postPhoto();
		ViewPhotoPagerAct first = openPhoto(3, "createTime", 0);
		assertEquals(photo, text(first, R.id.viewphoto_photo_description));
		ListView list = openComments(first, 0);
		first.findViewById(R.id.expression).performClick();
		GridView smileys = (GridView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// The popup's grid offers 12 expressions. Clicking the one at position 1 adds it to the
		// comment input, which is then sent as it stands.
		assertEquals(12, smileys.getAdapter().getCount());
		smileys.performItemClick(null, 1, 1);
		// A single first comment asks no captcha, so send returns null.
		assertNull(send(first, ((EditText) first.findViewById(R.id.viewphoto_photo_comment_input)).getText().toString()));
		waitFor("the comment listed", () -> rows(list) == 1);
		first.finish();

		// another user sees it with its smiley and replies to it
		newUser();
		ViewPhotoPagerAct pager = openPhoto(3, "createTime", 0);
		ListView replies = openComments(pager, 1);
		int header = replies.getHeaderViewsCount();
		View row = replies.getAdapter().getView(header, null, replies);
		CharSequence shown = ((TextView) row.findViewById(R.id.comment_content)).getText();
		// The comment shows the expression's bracketed text, with exactly one ImageSpan over it.
		assertEquals("[大笑]", shown.toString());
		assertEquals(1, ((Spanned) shown).getSpans(0, shown.length(), ImageSpan.class).length);
		replies.performItemClick(row, header, 0);
		// The reply hint names the previous user by a masked mobile. Its last four digits are
		// users - 1, padded with zeros.
		assertEquals("回复  139****" + String.format("%04d", users - 1), ((EditText) pager.findViewById(R.id.viewphoto_photo_comment_input)).getHint().toString());
		send(pager, "同意");
		waitFor("the reply listed", () -> rows(replies) == 2);
		long me = TaurenSettings.getInstance().userId;
		int mine = -1;
		for (int i = 0; i < 2; i++) {
			TaurenComment c = (TaurenComment) replies.getAdapter().getItem(header + i);
			if (c.userId == me) {
				mine = i;
				assertEquals("同意", c.content);
				// My reply is aimed at the first comment's author, so its target is neither 0 nor
				// me.
				assertTrue(c.targetUserId != 0 && c.targetUserId != me);
			}
		}
		// the other user's comment is not mine to delete; my reply is
		replies.getOnItemLongClickListener().onItemLongClick(replies, null, header + 1 - mine, 1 - mine);
		assertEquals("您没有权限对此评论进行删除操作哦！", ShadowToast.getTextOfLatestToast());
		replies.getOnItemLongClickListener().onItemLongClick(replies, null, header + mine, mine);
		confirm();
		// Deleting my reply takes the list and the shown count back to one.
		waitFor("my reply deleted", () -> rows(replies) == 1 && text(pager, R.id.viewphoto_photo_commentcount).equals("1"));
		assertEquals("[大笑]", ((TaurenComment) replies.getAdapter().getItem(header)).content);

		// a reply chosen on one photo does not follow to the next one
		replies.performItemClick(replies.getAdapter().getView(header, null, replies), header, 0);
		((ViewPager) pager.findViewById(R.id.photo_pager)).setCurrentItem(1);
		send(pager, "路过");
		TaurenComment[] passing = new TaurenComment[1];
		waitFor("the comment on the next photo", () -> {
			for (int i = 0; i < rows(replies); i++)
				if ("路过".equals(((TaurenComment) replies.getAdapter().getItem(header + i)).content))
					passing[0] = (TaurenComment) replies.getAdapter().getItem(header + i);
			return passing[0] != null;
		});
		// A targetUserId of 0 means a plain comment, so the reply chosen on the previous photo was
		// dropped when the page changed.
		assertEquals(0, passing[0].targetUserId);
	}

	/** A comment with an expression this build lacks (an id from another version) still lists, its text shown. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aCommentWithAnExpressionOfAnotherVersionStillLists() throws Exception {
		newUser();
		postPhoto();
		// The comment goes through AddComment directly, and the expression id inside it is sent as
		// written.
		assertEquals(TNActionResult.Finished, run(ActionType.AddComment, latest(), 0L, "好看<img src=\"2130838504\">").result);
		ListView list = openComments(openPhoto(3, "createTime", 0), 1);
		View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
		// Only the plain text at the start is checked; the row must still list even when the
		// expression can't be shown.
		assertTrue(((TextView) row.findViewById(R.id.comment_content)).getText().toString().startsWith("好看"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aCommentSoonAfterThreeAsksTheCaptchaFirst() throws Exception {
		newUser();
		postPhoto();
		ViewPhotoPagerAct pager = openPhoto(3, "createTime", 0);
		openComments(pager, 0);
		// The first three sends in a window ask nothing; the fourth is held back for the captcha.
		for (int i = 1; i <= 3; i++)
			assertNull(send(pager, "评论" + i));
		Intent captcha = send(pager, "评论4");
		assertEquals(DialogVerifyCodeAct.class.getName(), captcha.getComponent().getClassName());
		// The fourth comment is not sent yet, so the server still counts 3.
		assertEquals(3, serverComments());

		DialogVerifyCodeAct dialog = Robolectric.buildActivity(DialogVerifyCodeAct.class, captcha).setup().get();
		EditText code = (EditText) dialog.findViewById(R.id.et);
		// Adding a character makes the code wrong: the dialog shows an error and stays open.
		code.setText(BPUtil.getInstance().getCode() + "x");
		dialog.findViewById(R.id.confirm).performClick();
		assertEquals("您输入的验证码不正确！！", ShadowToast.getTextOfLatestToast());
		assertFalse(dialog.isFinishing());
		code.setText(BPUtil.getInstance().getCode());
		dialog.findViewById(R.id.confirm).performClick();
		assertTrue(dialog.isFinishing());
		// The dialog's result is passed back to the pager by hand, as Robolectric would not route
		// it on its own. That result is what lets the held fourth comment go out.
		shadowOf(pager).receiveResult(captcha, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		waitFor("the fourth comment", () -> !ActionUtils.isRunning(ActionType.AddComment));
		assertEquals(4, serverComments());
		// the right code starts a new count
		assertNull(send(pager, "评论5"));
		assertEquals(5, serverComments());
	}

	@Test
	public void reportAPhoto() throws Exception {
		newUser();
		ViewPhotoPagerAct pager = openPhoto(2, "createTime", 3);
		// The report entry passes along the id of the picture at position 3.
		shadowOf(pager).clickMenuItem(R.id.menuitem_report);
		Intent intent = nextStarted(DialogReportAct.class);
		assertEquals(TaurenDataUtils.getPictures(2, -1, "createTime").get(3).pictureId, intent.getLongExtra("pictureId", 0));
		DialogReportAct report = Robolectric.buildActivity(DialogReportAct.class, intent).setup().get();
		report.findViewById(R.id.report_confirm).performClick();
		// The dialog stays open until the server answers and closes only after the success toast.
		assertFalse(report.isFinishing());
		waitFor("reported", () -> "举报成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(report.isFinishing());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void deleteMyOwnPhotoFromMyList() throws Exception {
		newUser();
		postPhoto();
		// Passing -1 opens my published list, whose title differs from a topic's and which shows a
		// delete button.
		ViewPhotoPagerAct pager = openPhoto(-1, "hotCount", 0);
		TaurenPicture mine = TaurenDataUtils.getUserPictures(TaurenSettings.getInstance().userId, -1).get(0);
		assertEquals("我发布的图片", pager.getSupportActionBar().getTitle());
		View delete = pager.findViewById(R.id.photo_delete);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		confirm();
		waitFor("the pager closed", pager::isFinishing);
		assertEquals(0, TaurenDataUtils.getUserPictures(TaurenSettings.getInstance().userId, -1).size());
		// After deletion the 1024m image URL of the picture answers 404.
		HttpURLConnection image = (HttpURLConnection) new URL(mine.getPictureUrl("1024m")).openConnection();
		assertEquals(404, image.getResponseCode());
	}

	@Test
	public void shareSendsTheTextOut() throws Exception {
		canShareText();
		ViewPhotoPagerAct pager = openPhoto(2, "createTime", 0);
		pager.findViewById(R.id.viewphoto_photo_share).performClick();
		Intent share = shadowOf(pager).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		long id = TaurenDataUtils.getPictures(2, -1, "createTime").get(0).pictureId;
		// The shared text ends with the picture's link on the site, which carries its pictureId.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("用胡图分享了一张图片http://hutu.example/picture?pictureId=" + id));
	}

	@Test
	public void aFloatAdShowsEveryFloatAdTimesPagesAndItsClickIsCounted() throws Exception {
		ViewPhotoPagerAct pager = openPhoto(0, "hotCount", 0);
		waitFor("the float ads", () -> !ActionUtils.isRunning(ActionType.GetFloatAds));
		int every = TaurenSettings.getInstance().floatAdTimes;
		JSONArray ads = new JSONArray(TaurenSettings.getInstance().floatAds);
		// The server's setting is checked to be 3, so the loop below runs over pages 1 to 3.
		assertEquals(3, every);
		ViewPager vp = (ViewPager) pager.findViewById(R.id.photo_pager);
		Intent ad = null;
		for (int page = 1; page <= every; page++) {
			vp.setCurrentItem(page);
			ad = nextStarted(DialogFloatAdAct.class);
			// The ad opens on page 3 only, the first multiple of every; pages 1 and 2 start
			// nothing.
			assertEquals(page == every, ad != null);
		}
		assertEquals(ads.getJSONObject(0).getString("md5"), ad.getStringExtra("MD5"));
		// Page 6, twice every, shows the second ad in the list.
		vp.setCurrentItem(2 * every);
		assertEquals(ads.getJSONObject(1).getString("md5"), nextStarted(DialogFloatAdAct.class).getStringExtra("MD5"));

		DialogFloatAdAct dialog = Robolectric.buildActivity(DialogFloatAdAct.class, ad).setup().get();
		ImageView image = (ImageView) dialog.findViewById(R.id.ad_image);
		waitFor("the ad image", () -> image.getDrawable() != null);
		image.performClick();
		Intent page = shadowOf(dialog).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals(ad.getStringExtra("URL"), page.getDataString());
		waitFor("the click", () -> !ActionUtils.isRunning(ActionType.ClickFloatAd));
		run(ActionType.GetFloatAds);
		long clicks = new JSONArray(TaurenSettings.getInstance().floatAds).getJSONObject(0).getLong("clicks");
		// The click on the ad image opens its URL and reports the click. A fresh GetFloatAds then
		// shows the first ad's clicks one higher than before.
		assertEquals(ads.getJSONObject(0).getLong("clicks") + 1, clicks);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void fullScreenSavesTheShownPhotoAsAJpegInTheGallery() throws Exception {
		ViewPhotoPagerAct pager = openPhoto(2, "createTime", 0);
		View photo = pager.findViewById(R.id.viewphoto_photo);
		waitFor("the photo", () -> pager.findViewById(R.id.viewphoto_progress).getVisibility() == View.GONE
				&& ((ImageView) photo).getDrawable() != null);
		photo.performLongClick();
		// A long click starts the full-screen screen. nextStarted takes it off the queue, so the
		// intent read after the tap can only come from the tap.
		assertNotNull(nextStarted(ShowPicFullScreenAct.class));
		long now = SystemClock.uptimeMillis();
		photo.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
		photo.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 50, 50, 0));
		// The main looper is advanced one second so anything the tap scheduled with a delay runs
		// before the queue is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Intent intent = nextStarted(ShowPicFullScreenAct.class);
		File copy = new File(intent.getStringExtra("path"));
		// The copy is decoded before the full-screen screen opens, because that screen deletes it,
		// as the next check shows.
		Bitmap shown = BitmapFactory.decodeFile(copy.getPath());
		ShowPicFullScreenAct full = Robolectric.buildActivity(ShowPicFullScreenAct.class, intent).setup().get();
		assertFalse(copy.exists());
		assertNotNull(((ImageView) full.findViewById(R.id.iv_fullscreen)).getDrawable());
		full.findViewById(R.id.photo_download).performClick();
		confirm();
		// The saved file is named by the MD5 of the copy's path and placed under DCIM/Camera.
		File saved = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + AppUtils.toMd5(copy.getPath()) + ".jpg");
		BitmapFactory.Options opts = new BitmapFactory.Options();
		Bitmap out = BitmapFactory.decodeFile(saved.getPath(), opts);
		assertEquals("image/jpeg", opts.outMimeType);
		assertEquals(shown.getWidth(), out.getWidth());
		assertEquals(shown.getHeight(), out.getHeight());
		// Same size and a near pixel at (2, 2) show the saved JPEG is the shown photo.
		assertTrue(near(shown.getPixel(2, 2), out.getPixel(2, 2)));
		// the mark sits 5 px inside the lower right corner: the corner keeps the photo, not the mark's colour
		assertFalse(near(BitmapFactory.decodeResource(full.getResources(), R.drawable.lh_loading).getPixel(0, 0), out.getPixel(out.getWidth() - 1, out.getHeight() - 1)));
		assertEquals(View.INVISIBLE, full.findViewById(R.id.photo_download).getVisibility());

		// a copy that can't be read is said, and the screen closes
		ShowPicFullScreenAct unread = Robolectric.buildActivity(ShowPicFullScreenAct.class, intent).setup().get();
		assertTrue(unread.isFinishing());
		assertEquals("图片读取失败", ShadowToast.getTextOfLatestToast());
	}

	private static boolean near(int a, int b) {
		// The check sums the absolute differences of red, green and blue and needs less than 12.
		// For example, (200, 120, 40) and (204, 118, 43) give 4 + 2 + 3 = 9, which counts as near.
		return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b)) + Math.abs(Color.blue(a) - Color.blue(b)) < 12;
	}

	// ---- the topic page

	private static TopicPhotosAct openTopic(long topicId) throws Exception {
		// Loading the topics first lets getTopic find the one that goes into the intent.
		run(ActionType.GetTopics, "orderPoint", 4, FIRST, 20, TaurenSettings.getInstance().clientToken);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TopicPhotosAct.class)
				.putExtra("Topic", TaurenDataUtils.getTopic(topicId, 0));
		TopicPhotosAct act = Robolectric.buildActivity(TopicPhotosAct.class, intent).setup().get();
		// The wait matches GetPictures by its arguments 0 and topicId, so an unrelated load
		// elsewhere doesn't end it.
		waitFor("the topic's photos", () -> !ActionUtils.isRunning(ActionType.GetPictures, 0, topicId));
		return act;
	}

	@Test
	public void topicTabsShowHotAndNewAndOpenAPhoto() throws Exception {
		TopicPhotosAct topic = openTopic(2);
		topic.findViewById(R.id.tab_new).performClick();
		waitFor("the new tab", () -> !ActionUtils.isRunning(ActionType.GetPictures, 0, 2L));
		ListView list = ((PullToRefreshListView) topic.findViewById(R.id.pulltorefresh_listview)).getRefreshableView();
		list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.item_thumb_1).performClick();
		Intent intent = nextStarted(ViewPhotoPagerAct.class);
		assertEquals("createTime", intent.getStringExtra("OrderType"));
		// Thumbnail 1 of the first row opens the pager at position 1 in createTime order.
		assertEquals(1, intent.getIntExtra("Position", -1));
		ViewPhotoPagerAct pager = Robolectric.buildActivity(ViewPhotoPagerAct.class, intent).setup().get();
		assertEquals(TaurenDataUtils.getPictures(2, -1, "createTime").get(1).description, text(pager, R.id.viewphoto_photo_description));
		assertEquals("萌宠", pager.getSupportActionBar().getTitle());

		topic.findViewById(R.id.tab_hot).performClick();
		waitFor("the hot tab", () -> !ActionUtils.isRunning(ActionType.GetPictures, 0, 2L));
		list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.item_thumb_0).performClick();
		assertEquals("hotCount", nextStarted(ViewPhotoPagerAct.class).getStringExtra("OrderType"));
	}

	@Test
	public void favouriteATopicLoggedOutLogsInFirst() throws Exception {
		TopicPhotosAct topic = openTopic(4);
		ImageView favorite = (ImageView) topic.findViewById(R.id.topic_pictures_favorite);
		favorite.performClick();
		// Logged out, the favourite click only shows the toast and starts LoginAct.
		assertEquals("您还没有登录哦！", ShadowToast.getTextOfLatestToast());
		Intent login = nextStarted(LoginAct.class);
		assertNotNull(login);
		newUser();
		// Logging in between and then returning RESULT_OK makes the favourite go through.
		shadowOf(topic).receiveResult(login, Activity.RESULT_OK, null);
		waitFor("favourited", () -> !ActionUtils.isRunning(ActionType.SetTurf));
		assertTrue(TaurenDataUtils.getTopic(4, 0).isFavorite);
		assertEquals(R.drawable.favorite_yes, shadowOf(favorite.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void shareATopic() throws Exception {
		canShareText();
		TopicPhotosAct topic = openTopic(1);
		topic.findViewById(R.id.topic_pictures_share).performClick();
		Intent share = shadowOf(topic).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("＃街拍＃"));
	}

	@Test
	public void theQuickPosterOpensTheEditorWithTheTopic() throws Exception {
		newUser();
		TopicPhotosAct topic = openTopic(3);
		// back closes the poster's popup; the next tap opens it again
		topic.findViewById(R.id.tp_camera).performClick();
		// The back key closes the popup opened by the first tap. The second tap must show it
		// again.
		topic.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		topic.findViewById(R.id.tp_camera).performClick();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.photo).performClick();
		Intent editor = nextStarted(EditPhotoAct.class);
		// The editor receives the topic's id and is told to open a photo.
		assertEquals(3L, editor.getLongExtra("TopicId", -1));
		assertEquals("OpenPhoto", editor.getStringExtra("OpenType"));
	}

	// ---- the rules the screens rest on

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void commentsComeFortyAPageUntilThePicturesCount() throws Exception {
		newUser();
		postPhoto();
		long id = latest();
		// 45 comments are five more than a page of 40, so a second page is needed.
		for (int i = 1; i <= 45; i++)
			assertEquals(TNActionResult.Finished, run(ActionType.AddComment, id, 0L, "第" + i + "条").result);
		ViewPhotoPagerAct pager = openPhoto(3, "createTime", 0);
		ListView list = openComments(pager, 40);
		assertEquals("45", text(pager, R.id.viewphoto_photo_commentcount));
		// An empty footer means more comments remain; after the second page it says there are no
		// more.
		assertEquals("", text(pager, R.id.footview_nomore_text));
		pager.onLastItemVisible();
		waitFor("the second page", () -> rows(list) == 45);
		assertEquals("没有更多评论了", text(pager, R.id.footview_nomore_text));
		Set<String> contents = new HashSet<>();
		for (int i = 0; i < 45; i++)
			contents.add(((TaurenComment) list.getAdapter().getItem(list.getHeaderViewsCount() + i)).content);
		// Collecting the contents in a set shows all 45 are distinct, so no row from page one came
		// back on page two.
		assertEquals(45, contents.size());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theCaptchaWindowIsFiftySecondsAndACancelKeepsAsking() throws Exception {
		newUser();
		postPhoto();
		ViewPhotoPagerAct pager = openPhoto(3, "createTime", 0);
		openComments(pager, 0);
		SharedPreferences counted = pager.getSharedPreferences("commentData", Context.MODE_PRIVATE);
		// three sends in a window that began 51 s ago: no captcha, a new window starts
		counted.edit().putLong("time", System.currentTimeMillis() - 51000).putInt("count", 3).commit();
		assertNull(send(pager, "窗口已过"));
		// three sends in a window that began 49 s ago: the captcha first
		counted.edit().putLong("time", System.currentTimeMillis() - 49000).putInt("count", 3).commit();
		Intent captcha = send(pager, "窗口之内");
		assertNotNull(captcha);
		DialogVerifyCodeAct dialog = Robolectric.buildActivity(DialogVerifyCodeAct.class, captcha).setup().get();
		dialog.findViewById(R.id.cancle).performClick();
		shadowOf(pager).receiveResult(captcha, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		// A cancelled captcha sends nothing, so only the first comment reached the server.
		assertEquals(1, serverComments());
		// after a cancel every send asks again, even with the window past
		counted.edit().putLong("time", System.currentTimeMillis() - 60000).putInt("count", 0).commit();
		assertNotNull(send(pager, "取消之后"));
		assertEquals(1, serverComments());
	}

	@Test
	public void aCreatorNoLongerStoredOpensNoPage() throws Exception {
		newUser();
		ViewPhotoPagerAct photo = openPhoto(0, "hotCount", 0);
		// The list ranked by hotCount2 is loaded so its pager can open on it with the same extras
		// a ranking screen passes.
		TNAction first = run(ActionType.GetAllPictures, "hotCount2", FIRST, 40, TaurenSettings.getInstance().clientToken);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewUserPhotoPagerAct.class)
				.putExtra("BiaoJi", "hotList").putExtra("OrderType", "hotCount2")
				.putExtra("AllPictureCount", TaurenSettings.getInstance().picCount).putExtra("NextFromValue", (Long) first.outputs.get(0));
		ViewUserPhotoPagerAct ranked = Robolectric.buildActivity(ViewUserPhotoPagerAct.class, intent).setup().get();
		// the city tab's search of a place with nobody near drops the stored users
		TaurenSettings s = TaurenSettings.getInstance();
		// A box 1 unit wide with nobody in it stores an empty result, dropping the users the
		// pagers would look up.
		run(ActionType.QueryNearby, s.clientToken, s.accessToken, 0L, 1L, 0L, 1L, FIRST, 100000);
		photo.findViewById(R.id.viewphoto_photo_cretor).performClick();
		ranked.findViewById(R.id.viewphoto_photo_cretor).performClick();
		// Neither creator click can find its user any more, so neither starts a user page.
		assertNull(nextStarted(UserIssuePicAct.class));
	}

	@Test
	public void aRankedListPagesOnInItsOwnOrder() throws Exception {
		TNAction first = run(ActionType.GetAllPictures, "hotCount2", FIRST, 40, TaurenSettings.getInstance().clientToken);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewUserPhotoPagerAct.class)
				.putExtra("BiaoJi", "hotList").putExtra("OrderType", "hotCount2").putExtra("Position", 38)
				.putExtra("AllPictureCount", TaurenSettings.getInstance().picCount).putExtra("NextFromValue", (Long) first.outputs.get(0));
		ViewUserPhotoPagerAct pager = Robolectric.buildActivity(ViewUserPhotoPagerAct.class, intent).setup().get();
		ViewPager vp = (ViewPager) pager.findViewById(R.id.photo_pager);
		vp.setCurrentItem(39);
		// the second page continues the first: forty more, none of them again
		waitFor("the second page", () -> !ActionUtils.isRunning(ActionType.GetAllPictures));
		// Two pages of 40 make 80 items.
		assertEquals(80, vp.getAdapter().getCount());
	}
}
