/*
 * Walks the photo-posting flow screen by screen under Robolectric with native graphics, so bitmaps
 * hold real pixels and pixel checks mean something. Activities are started directly with start,
 * and each result a screen asked for is handed back with receiveResult, so chooser, editors,
 * effect steps, location and upload are all driven by hand. Apps installed through installApp and
 * MediaStandIn answer the camera, gallery and share intents. Photos are 64 by 48 gradients written
 * as JPEG, which lets tests check widths and pixel sums. Uploads are confirmed by their success
 * toast and then read back from the server with api.
 */
package com.zalravia.hutu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.zalravia.hutu.Activity.BrightPhotoAct;
import com.zalravia.hutu.Activity.CameraAct;
import com.zalravia.hutu.Activity.EditPhoto1Act;
import com.zalravia.hutu.Activity.EditPhoto2Act;
import com.zalravia.hutu.Activity.EditPhotoAct;
import com.zalravia.hutu.Activity.FilterPhotoAct;
import com.zalravia.hutu.Activity.FramePhotoAct;
import com.zalravia.hutu.Activity.FuzzyPhotoAct;
import com.zalravia.hutu.Activity.HomeAct;
import com.zalravia.hutu.Activity.LocationAct;
import com.zalravia.hutu.General.TaurenSettings;
import com.zalravia.hutu.Utils.AppUtils;
import com.zalravia.hutu.filter.BrightContrastFilter;
import com.zalravia.hutu.filter.GaussianBlurFilter;
import com.zalravia.hutu.filter.Image;
import com.zalravia.hutu.filter.ImageUtil;
import com.zalravia.hutu.filter.SoftGlowFilter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Posting a photo, from the camera or the gallery through the editors to the upload. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PostPhotoTest extends AppTestBase {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void homeCameraButtonTakesAPhotoIntoTheEditor() throws Exception {
		newUser();
		installAppAndMediaStore("camera", MediaStore.ACTION_IMAGE_CAPTURE);
		HomeAct home = Robolectric.buildActivity(HomeAct.class).setup().get();
		home.findViewById(R.id.camera_photo).performClick();
		// The chooser is started with the intent HomeAct sent, so the extras it carries are the
		// home button's.
		CameraAct chooser = start(CameraAct.class, shadowOf(home).getNextStartedActivity());
		chooser.findViewById(R.id.camera).performClick();
		// The chooser finishes as soon as it has handed over to the editor.
		assertTrue(chooser.isFinishing());
		EditPhoto1Act editor = start(EditPhoto1Act.class, shadowOf(chooser).getNextStartedActivity());
		takePhoto(editor);
		// 64 is the gradient's width, so the editor shows the shot at its own size.
		assertEquals(64, shown(editor, R.id.editphoto1_photo).getWidth());
		// The shot must also arrive when the screen was recreated while the camera ran, in both
		// editors.
		assertEquals(64, shown(recreatedForTheShot(EditPhoto1Act.class, new Intent().putExtra("OpenType", "OpenCamera")), R.id.editphoto1_photo).getWidth());
		assertEquals(64, shown(recreatedForTheShot(EditPhotoAct.class, new Intent().putExtra("OpenType", "OpenCamera").putExtra("TopicId", 4L)), R.id.editphoto_photo).getWidth());
	}

	@Test
	public void galleryPickOpensTheEditorWithThePickedPhoto() throws Exception {
		newUser();
		installAppAndMediaStore("gallery", Intent.ACTION_GET_CONTENT);
		CameraAct chooser = start(CameraAct.class, new Intent());
		chooser.findViewById(R.id.photo).performClick();
		EditPhoto1Act editor = start(EditPhoto1Act.class, shadowOf(chooser).getNextStartedActivity());
		IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals("image/*", pick.intent.getType());
		String path = jpeg("picked.jpg");
		// media.add gives the file a content uri that the editor reads through MediaStandIn.
		shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(media.add(path)));
		assertEquals(64, shown(editor, R.id.editphoto1_photo).getWidth());

		// An image the media store no longer has is said so, and the editor closes as on a cancelled pick.
		for (Class<? extends Activity> c : Arrays.asList(EditPhoto1Act.class, EditPhotoAct.class)) {
			// Both editors are checked: each asks the gallery for a result at start.
			Activity gone = start(c, new Intent().putExtra("OpenType", "OpenPhoto").putExtra("TopicId", 4L));
			ShadowToast.reset();
			// Index 99 was never added to MediaStandIn, so this uri names no file it knows.
			shadowOf(gone).receiveResult(shadowOf(gone).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
					new Intent().setData(Uri.parse("content://media/external/images/media/99")));
			assertTrue(gone.isFinishing());
			assertEquals("无法读取所选图片", ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void eachOfTheNineFiltersShowsItsOwnPictureAndConfirmSavesTheShownOne() throws Exception {
		EditPhoto1Act editor = editorWithPhoto();
		editor.findViewById(R.id.editphoto1_lvjing).performClick();
		IntentForResult open = shadowOf(editor).getNextStartedActivityForResult();
		FilterPhotoAct filter = start(FilterPhotoAct.class, open.intent);
		// The nine filter buttons, in order; text0 is the unfiltered picture.
		int[] texts = { R.id.text0, R.id.text1, R.id.text2, R.id.text3, R.id.text4, R.id.text5, R.id.text6, R.id.text7, R.id.text8 };
		Bitmap original = shown(filter, R.id.img_view);
		int[][] seen = new int[texts.length][];
		for (int i = 0; i < texts.length; i++) {
			filter.findViewById(texts[i]).performClick();
			// Each filter's picture must differ from every one before it.
			seen[i] = pixels(shown(filter, R.id.img_view));
			for (int j = 0; j < i; j++)
				assertFalse("filter " + i + " looks like " + j, Arrays.equals(seen[i], seen[j]));
		}
		assertArrayEquals(pixels(original), seen[0]);
		// The last filter clicked was text8, so that is the picture confirm saves.
		filter.findViewById(R.id.confirm).performClick();
		String saved = returnTo(editor, open, filter);
		// Confirm saves to a new file rather than over the source photo.
		assertNotEquals(open.intent.getStringExtra("mPhotoPath"), saved);
		long edited = sum(shown(editor, R.id.editphoto1_photo));
		assertTrue(edited < sum(original));
		// 原图 after a filter puts the photo back as it was
		editor.findViewById(R.id.editphoto1_lvjing).performClick();
		IntentForResult again = shadowOf(editor).getNextStartedActivityForResult();
		FilterPhotoAct second = start(FilterPhotoAct.class, again.intent);
		second.findViewById(R.id.text4).performClick();
		second.findViewById(R.id.text0).performClick();
		second.findViewById(R.id.confirm).performClick();
		returnTo(editor, again, second);
		// The photo after choosing 原图 must be within one percent of the earlier edited photo's
		// pixel sum, not an exact match.
		assertTrue(Math.abs(sum(shown(editor, R.id.editphoto1_photo)) - edited) < edited / 100);
	}

	@Test
	public void blurBrightenAndFrameEachSaveANewPhotoForTheEditor() throws Exception {
		EditPhoto1Act editor = editorWithPhoto();
		// The top-left pixel of the gradient, kept to show the blur reached the edge.
		int corner = shown(editor, R.id.editphoto1_photo).getPixel(0, 0);
		editor.findViewById(R.id.editphoto1_mohu).performClick();
		IntentForResult open = shadowOf(editor).getNextStartedActivityForResult();
		Activity step = start(FuzzyPhotoAct.class, open.intent);
		step.findViewById(R.id.effect3).performClick();
		step.findViewById(R.id.confirm).performClick();
		returnTo(editor, open, step);
		long blurred = sum(shown(editor, R.id.editphoto1_photo));
		// Blur mixes in neighbours, so even the corner pixel changes.
		assertNotEquals(corner, shown(editor, R.id.editphoto1_photo).getPixel(0, 0));

		editor.findViewById(R.id.editphoto1_liangdu).performClick();
		open = shadowOf(editor).getNextStartedActivityForResult();
		step = start(BrightPhotoAct.class, open.intent);
		step.findViewById(R.id.effect2).performClick();
		step.findViewById(R.id.confirm).performClick();
		returnTo(editor, open, step);
		// Brightening raises the pixel sum above the blurred photo's.
		assertTrue(sum(shown(editor, R.id.editphoto1_photo)) > blurred);

		editor.findViewById(R.id.editphoto1_xiangkuang).performClick();
		open = shadowOf(editor).getNextStartedActivityForResult();
		step = start(FramePhotoAct.class, open.intent);
		step.findViewById(R.id.effect1).performClick();
		step.findViewById(R.id.confirm).performClick();
		String framed = returnTo(editor, open, step);
		// The frame chosen as effect1 widens the photo by 6 pixels.
		assertEquals(64 + 6, shown(editor, R.id.editphoto1_photo).getWidth());

		editor.findViewById(R.id.tp_confirm).performClick();
		Intent next = shadowOf(editor).getNextStartedActivity();
		assertEquals(framed, next.getStringExtra("mPhotoPath"));
		// The editor was opened without a TopicId, and it sends -1 on.
		assertEquals(-1, next.getLongExtra("TopicId", 0));
	}

	@Test
	public void uploadWithAPopupTopicAndAPlaceAppearsInTheFeedAndTheTopic() throws Exception {
		newUser();
		EditPhoto2Act post = start(EditPhoto2Act.class, editorIntent());
		// More than one row means the server's topics have loaded into the popup.
		waitFor("the topics", () -> topicList(post).getCount() > 1);
		ListView head = topicList(post);
		// The first row of the popup sets the default topic's name.
		head.performItemClick(null, 0, head.getItemIdAtPosition(0));
		assertEquals("发现", ((TextView) post.findViewById(R.id.editphoto2_topic)).getText().toString());
		post.findViewById(R.id.editphoto2_ll_topic).performClick();
		ListView topics = topicList(post);
		// The third row chooses the topic that is later queried as topicId=2.
		topics.performItemClick(null, 2, topics.getItemIdAtPosition(2));
		assertEquals("萌宠", ((TextView) post.findViewById(R.id.editphoto2_topic)).getText().toString());

		post.findViewById(R.id.editphoto2_ll_location).performClick();
		IntentForResult open = shadowOf(post).getNextStartedActivityForResult();
		LocationAct location = start(LocationAct.class, open.intent);
		((EditText) location.findViewById(R.id.location_hand)).setText("西湖边");
		// Typed text is what tp_confirm returns as the address.
		location.findViewById(R.id.tp_confirm).performClick();
		returnTo(post, open, location);
		assertEquals("西湖边", ((TextView) post.findViewById(R.id.editphoto2_location)).getText().toString());

		((EditText) post.findViewById(R.id.editphoto2_description)).setText("一只猫\n在晒太阳");
		// The newline typed in the description comes back from the server as a space.
		post.findViewById(R.id.tp_confirm).performClick();
		waitUploaded();
		JSONObject inTopic = first("getPictures?topicId=2");
		assertEquals("一只猫 在晒太阳", inTopic.getString("description"));
		// The same picture also heads the all-pictures list by creation time.
		assertEquals(inTopic.getLongValue("pictureId"), first("getAllPictures?orderType=createTime").getLongValue("pictureId"));
	}

	@Test
	public void loggedOutUploadLogsInFirstThenResumes() throws Exception {
		EditPhoto2Act post = start(EditPhoto2Act.class, editorIntent());
		((EditText) post.findViewById(R.id.editphoto2_description)).setText("早餐");
		post.findViewById(R.id.tp_confirm).performClick();
		// Logged out, confirm starts LoginAct for a result instead of uploading.
		IntentForResult open = shadowOf(post).getNextStartedActivityForResult();
		assertEquals("com.zalravia.hutu.Activity.LoginAct", open.intent.getComponent().getClassName());
		// No dialog may be left showing while the login screen is up.
		assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		newUser();
		// A RESULT_OK from the login resumes the waiting upload, with no second tap on confirm.
		shadowOf(post).receiveResult(open.intent, Activity.RESULT_OK, null);
		waitUploaded();
		assertEquals("早餐", first("getPictures?topicId=0").getString("description"));
	}

	@Test
	public void quickPosterUploadsIntoItsTopic() throws Exception {
		newUser();
		installAppAndMediaStore("gallery", Intent.ACTION_GET_CONTENT);
		// A TopicId given to the quick poster is where the upload goes, checked as topicId=4.
		EditPhotoAct post = start(EditPhotoAct.class, new Intent().putExtra("OpenType", "OpenPhoto").putExtra("TopicId", 4L));
		IntentForResult pick = shadowOf(post).getNextStartedActivityForResult();
		shadowOf(post).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(media.add(jpeg("quick.jpg"))));
		((EditText) post.findViewById(R.id.editphoto_description)).setText("路上");
		post.findViewById(R.id.editphoto_upload).performClick();
		waitUploaded();
		JSONObject p = first("getPictures?topicId=4");
		assertEquals("路上", p.getString("description"));
	}

	@Test
	public void locationOffersTheLocatedTheTypedAndTheEarlierAddresses() throws Exception {
		LocationManager lm = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// The last known GPS fix is what LocationAct turns into the address it shows.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(31.23, 121.47));
		LocationAct first = start(LocationAct.class, new Intent());
		TextView located = (TextView) first.findViewById(R.id.location_automatic_text);
		waitFor("the address", () -> located.getText().length() > 0);
		String shanghai = located.getText().toString();
		assertTrue(shanghai, shanghai.startsWith("上海市"));
		EditText hand = (EditText) first.findViewById(R.id.location_hand);
		hand.setText("外滩");
		// Confirm on the located address copies it into the typed field in place of what was
		// typed.
		first.findViewById(R.id.location_confirm).performClick();
		assertEquals(shanghai, hand.getText().toString());

		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(39.91, 116.40));
		LocationAct second = start(LocationAct.class, new Intent());
		TextView located2 = (TextView) second.findViewById(R.id.location_automatic_text);
		waitFor("the address", () -> located2.getText().length() > 0);
		assertTrue(located2.getText().toString().startsWith("北京市"));
		ListView history = (ListView) second.findViewById(R.id.location_list_view);
		// The second visit lists one earlier address, the one confirmed on the first visit;
		// picking it and confirming returns it.
		assertEquals(1, history.getCount());
		history.performItemClick(null, 0, 0);
		second.findViewById(R.id.tp_confirm).performClick();
		assertEquals(shanghai, shadowOf(second).getResultIntent().getStringExtra("address"));
	}

	@Test
	public void cancellingEachStepReturnsWithoutACrash() throws Exception {
		newUser();
		CameraAct chooser = start(CameraAct.class, new Intent());
		// The close button finishes the chooser without starting anything.
		chooser.findViewById(R.id.camera_close).performClick();
		assertTrue(chooser.isFinishing());

		installAppAndMediaStore("camera", MediaStore.ACTION_IMAGE_CAPTURE);
		EditPhoto1Act editor = start(EditPhoto1Act.class, new Intent().putExtra("OpenType", "OpenCamera"));
		IntentForResult shot = shadowOf(editor).getNextStartedActivityForResult();
		// A cancelled shot finishes the editor, since it has no photo to show.
		shadowOf(editor).receiveResult(shot.intent, Activity.RESULT_CANCELED, null);
		assertTrue(editor.isFinishing());

		String path = jpeg("cancel.jpg");
		Intent in = new Intent().putExtra("mPhotoPath", path);
		FilterPhotoAct filter = start(FilterPhotoAct.class, in);
		// Cancel returns the source path under mPath even after a filter was tried.
		filter.findViewById(R.id.text4).performClick();
		filter.findViewById(R.id.cancle).performClick();
		assertEquals(path, shadowOf(filter).getResultIntent().getStringExtra("mPath"));
		// where the filtered photo can't be written, the source goes back
		File blocked = new File(AppUtils.getPhotoPath("Hutu_bright.jpg"));
		// A directory at the output path means the filtered file can't be written there.
		blocked.mkdirs();
		FilterPhotoAct unwritten = start(FilterPhotoAct.class, in);
		unwritten.findViewById(R.id.confirm).performClick();
		assertEquals(path, shadowOf(unwritten).getResultIntent().getStringExtra("mPath"));
		// Removed so the following steps and tests can write that file again.
		blocked.delete();
		// Back after an effect still answers RESULT_OK, but with the source path, so the editor
		// keeps its photo.
		for (Class<? extends Activity> c : Arrays.asList(FuzzyPhotoAct.class, BrightPhotoAct.class, FramePhotoAct.class)) {
			Activity step = start(c, in);
			step.findViewById(R.id.effect1).performClick();
			step.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			assertEquals(Activity.RESULT_OK, shadowOf(step).getResultCode());
			assertEquals(path, shadowOf(step).getResultIntent().getStringExtra("mPath"));
		}

		EditPhoto2Act post = start(EditPhoto2Act.class, editorIntent());
		post.findViewById(R.id.editphoto2_ll_location).performClick();
		IntentForResult open = shadowOf(post).getNextStartedActivityForResult();
		LocationAct location = start(LocationAct.class, open.intent);
		// Leaving LocationAct by tp_image returns no address, and the field stays empty.
		location.findViewById(R.id.tp_image).performClick();
		returnTo(post, open, location);
		assertEquals("", ((TextView) post.findViewById(R.id.editphoto2_location)).getText().toString());
		// tp_image on the upload screen closes it without uploading.
		post.findViewById(R.id.tp_image).performClick();
		assertTrue(post.isFinishing());
	}

	/** The filters work on copies: the source bitmap keeps its pixels, the result changes as the effect says. */
	@Test
	public void filtersChangePixelsAsTheySayAndLeaveTheSourceUntouched() throws Exception {
		Bitmap src = gradient();
		int[] before = pixels(src);
		int mid = src.getPixel(32, 24);

		// Checked at the centre pixel, where all three channels are mid-range.
		Bitmap old = ImageUtil.oldRemeber(src);
		int c = old.getPixel(32, 24);
		assertTrue("sepia: red >= green >= blue", red(c) >= green(c) && green(c) >= blue(c));
		assertEquals(0xff000000, ImageUtil.lomo(src, 400).getPixel(0, 0));
		assertTrue(sum(ImageUtil.lomo(src, 60)) < sum(src));
		assertTrue(red(ImageUtil.sunshine(src, 32, 24).getPixel(32, 24)) > red(mid));
		// A flat grey has no edges, so emboss gives the same grey back.
		int flat = ImageUtil.emboss(flat(0xff808080)).getPixel(10, 10);
		assertEquals(0xff808080, flat);
		assertEquals(0xff505050, ImageUtil.sharpenImageAmeliorate(flat(0xff505050)).getPixel(5, 5));
		// One brighter pixel in a flat field: sharpening lifts it above its own value and pushes
		// its neighbour below the field's, the overshoot that marks a sharpen.
		Bitmap spot = flat(0xff505050);
		spot.setPixel(5, 5, 0xff808080);
		Bitmap sharp = ImageUtil.sharpenImageAmeliorate(spot);
		assertTrue(red(sharp.getPixel(5, 5)) > 0x80 && red(sharp.getPixel(5, 6)) < 0x50);

		BrightContrastFilter bright = new BrightContrastFilter();
		// The centre's red is 32 * 4 = 128; the default filter adds 63 to make 191, below 255 so
		// there is no clamping.
		assertEquals(red(mid) + 63, red(bright.process(new Image(src)).getImage().getPixel(32, 24)));
		GaussianBlurFilter blur = new GaussianBlurFilter();
		Bitmap blurred = blur.process(new Image(src)).getImage();
		// A flat colour must come back unchanged from the blur, so its weights add up to one.
		assertEquals(0xff777777, new GaussianBlurFilter().process(new Image(flat(0xff777777))).getImage().getPixel(3, 3));
		// In the source, row 24 runs from red 0 at x 0 to red 252 at x 63; blurring must narrow
		// that gap.
		assertTrue(Math.abs(red(blurred.getPixel(0, 24)) - red(blurred.getPixel(63, 24))) < Math.abs(red(src.getPixel(0, 24)) - red(src.getPixel(63, 24))));
		Bitmap glow = new SoftGlowFilter(10, 0.1f, 0.1f).process(new Image(src)).getImage();
		assertTrue("screen blend never darkens", red(glow.getPixel(10, 10)) >= red(src.getPixel(10, 10)));
		Bitmap flatGlow = new SoftGlowFilter(10, 0.1f, 0.1f).process(new Image(flat(0xff777777))).getImage();
		assertEquals("the last row and column are blended too", flatGlow.getPixel(3, 3), flatGlow.getPixel(flatGlow.getWidth() - 1, flatGlow.getHeight() - 1));

		Image image = new Image(src);
		// clone must copy the pixel data: writing to the original afterwards leaves the copy's red
		// as it was.
		Image copy = image.clone();
		image.setPixelColor(1, 1, 1, 2, 3);
		assertNotEquals(image.getRComponent(1, 1), copy.getRComponent(1, 1));
		// Image works on a bitmap of its own, so src keeps its pixels, which the last check
		// proves.
		assertTrue(image.getImage() != src);
		assertArrayEquals(before, pixels(src));
	}

	@Test
	public void cloudOfferHandsThePhotoToTheCarrierAppOrSaysItIsNotInstalled() throws Exception {
		newUser();
		EditPhoto2Act post = uploaded();
		// Without the package installed, the positive button shows the not-installed toast,
		// finishes the screen and sends nothing.
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(app.getString(R.string.alert_openTianYiCloud_NotInstall), ShadowToast.getTextOfLatestToast());
		assertTrue(post.isFinishing());
		assertNull(started(Intent.ACTION_SEND));

		// An app of that package now takes ACTION_SEND, so the photo is handed to it.
		installAppAndMediaStore("telecom.mdesk", Intent.ACTION_SEND);
		uploaded();
		click(AlertDialog.BUTTON_POSITIVE);
		Intent send = started(Intent.ACTION_SEND);
		assertEquals("telecom.mdesk", send.getPackage());
		assertEquals("PHOTO", send.getStringExtra("telecom.mdesk.cloudmanager.EXTRA_FOLDER_TYPE"));
		// photoPath is the file editorIntent wrote for the upload that uploaded just made.
		assertEquals(photoPath, ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
	}

	@Test
	public void dontRemindMeSkipsTheOfferForAWeek() throws Exception {
		newUser();
		uploaded();
		click(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(HomeAct.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		TaurenSettings settings = TaurenSettings.getInstance();
		// shareToTelecomTime is in seconds, so now is too.
		long now = System.currentTimeMillis() / 1000;
		assertTrue(Math.abs(settings.shareToTelecomTime - now) < 5);
		// 60 s short of a week, 7 * 24 * 3600 = 604800 s: the offer is skipped and the screen
		// finishes without starting anything.
		settings.shareToTelecomTime = now - 7 * 24 * 3600 + 60;
		shadowOf(app).clearNextStartedActivities();
		EditPhoto2Act post = uploaded();
		assertTrue(post.isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());
		// One second past a week: the offer shows again and the screen stays open.
		settings.shareToTelecomTime = now - 7 * 24 * 3600 - 1;
		post = uploaded();
		assertFalse(post.isFinishing());
		assertEquals("是否立刻保存到翼云管家？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	// --- helpers

	private String photoPath;
	/**
	 * Created by the first installAppAndMediaStore and kept for the rest of the test.
	 */
	private MediaStandIn media;

	/**
	 * Stands in for the device's media store as far as the camera and the gallery use it: a scanned file
	 * gets a content uri, which opens and describes that file.
	 */
	public static class MediaStandIn extends ContentProvider {
		/**
		 * A file's index in this list is the last segment of its uri.
		 */
		private final List<String> files = new ArrayList<>();

		Uri add(String path) {
			files.add(path);
			return Uri.parse("content://media/external/images/media/" + (files.size() - 1));
		}

		private File file(Uri uri) {
			// A segment that was never handed out by add is outside the list.
			return new File(files.get(Integer.parseInt(uri.getLastPathSegment())));
		}

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			// call registers the path given as arg and answers with its new uri under
			// EXTRA_STREAM.
			out.putParcelable(Intent.EXTRA_STREAM, add(arg));
			return out;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Only the DATA column, holding the file's path, is served, whatever projection is
			// asked.
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			c.addRow(new Object[] { file(uri).getPath() });
			return c;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// The uri opens the real file in the mode the caller asked for.
			return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private <T extends Activity> T start(Class<T> c, Intent intent) {
		// setClass makes the intent name this activity even when it was captured from another
		// screen's start.
		return Robolectric.buildActivity(c, intent.setClass(app, c)).setup().get();
	}

	/** Delivers what the finished step returned to the activity that started it; the returned path. */
	private String returnTo(Activity caller, IntentForResult open, Activity step) {
		// The step must have finished before its result is read.
		assertTrue(step.isFinishing());
		Intent data = shadowOf(step).getResultIntent();
		shadowOf(caller).receiveResult(open.intent, shadowOf(step).getResultCode(), data);
		// No result intent means no path.
		return data == null ? null : data.getStringExtra("mPath");
	}

	/** A stand-in app of that package that takes the action, and the media store it shares with the app. */
	private void installAppAndMediaStore(String pkg, String action) throws Exception {
		installApp(pkg, action);
		// Registered once per test instance, so uris handed out earlier keep resolving after later
		// installs.
		if (media == null)
			media = Robolectric.setupContentProvider(MediaStandIn.class, MediaStore.AUTHORITY);
	}

	/** The camera writes its shot where the editor asked and answers OK. */
	private void takePhoto(EditPhoto1Act editor) throws Exception {
		IntentForResult shot = shadowOf(editor).getNextStartedActivityForResult();
		writeShot(shot);
		shadowOf(editor).receiveResult(shot.intent, Activity.RESULT_OK, null);
	}

	private void writeShot(IntentForResult shot) throws Exception {
		Uri out = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The editor's output uri is opened through the content resolver, so the JPEG lands
		// wherever it points.
		try (OutputStream os = app.getContentResolver().openOutputStream(out)) {
			gradient().compress(Bitmap.CompressFormat.JPEG, 95, os);
		}
	}

	/** The screen opens the camera and is recreated while it runs, as the system may do; then the shot comes back. */
	private <T extends Activity> T recreatedForTheShot(Class<T> c, Intent intent) throws Exception {
		ActivityController<T> screen = Robolectric.buildActivity(c, intent.setClass(app, c)).setup();
		IntentForResult shot = shadowOf(screen.get()).getNextStartedActivityForResult();
		// The recreate comes before the shot is written and answered, as when the system rebuilds
		// the screen while the camera runs.
		screen.recreate();
		writeShot(shot);
		// The result goes to the new instance with the request code the old one used.
		shadowOf(screen.get()).callOnActivityResult(shot.requestCode, Activity.RESULT_OK, null);
		return screen.get();
	}

	private EditPhoto1Act editorWithPhoto() throws Exception {
		installAppAndMediaStore("camera", MediaStore.ACTION_IMAGE_CAPTURE);
		EditPhoto1Act editor = start(EditPhoto1Act.class, new Intent().putExtra("OpenType", "OpenCamera"));
		takePhoto(editor);
		return editor;
	}

	/** What EditPhoto1Act's confirm sends on. */
	private Intent editorIntent() throws Exception {
		photoPath = jpeg("post.jpg");
		// TopicId -1 is what EditPhoto1Act sends on when it was opened without a topic.
		return new Intent().putExtra("mPhotoPath", photoPath).putExtra("TopicId", -1L);
	}

	/** An EditPhoto2Act that has uploaded its photo. */
	private EditPhoto2Act uploaded() throws Exception {
		EditPhoto2Act post = start(EditPhoto2Act.class, editorIntent());
		((EditText) post.findViewById(R.id.editphoto2_description)).setText("云");
		// Taps confirm; waitUploaded then waits for the success toast.
		post.findViewById(R.id.tp_confirm).performClick();
		waitUploaded();
		return post;
	}

	/** Clicks a button of the cloud offer. */
	private static void click(int button) {
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		// Makes sure the latest alert is the cloud offer before pressing one of its buttons.
		assertEquals("是否立刻保存到翼云管家？", shadowOf(offer).getMessage());
		offer.getButton(button).performClick();
		// Runs the work the button click posts, such as a toast or the next activity's start.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The activity started since the last look that has this action (null: none). */
	private Intent started(String action) {
		// Drains the started-activities queue up to the first match; intents before it are
		// dropped.
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null;)
			if (action.equals(i.getAction()))
				return i;
		return null;
	}

	/** The upload's answer came; the latest dialog is the cloud offer if there is one. */
	private static void waitUploaded() throws Exception {
		// Reset first so a success toast from an earlier upload can't end the wait.
		ShadowToast.reset();
		waitFor("the upload", () -> "图片发布成功".equals(ShadowToast.getTextOfLatestToast()));
	}

	private ListView topicList(EditPhoto2Act post) {
		// Opens the topic popup only when no popup has been shown yet, then reads the latest one's
		// list.
		if (shadowOf(app).getLatestPopupWindow() == null)
			post.findViewById(R.id.editphoto2_ll_topic).performClick();
		return (ListView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.pop_list);
	}

	private JSONObject first(String query) throws Exception {
		// query must already hold a '?'. The answer is the first picture of the first page, the
		// newest for the order asked.
		return api(query + "&fromValue=9999999999999").getJSONArray("pictures").getJSONObject(0);
	}

	private String jpeg(String name) throws Exception {
		String path = AppUtils.getPhotoPath(name);
		write(gradient(), path);
		return path;
	}

	private static void write(Bitmap b, String path) throws Exception {
		try (FileOutputStream out = new FileOutputStream(path)) {
			b.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
	}

	/** 64 x 48: red grows to the right, green downwards, blue 100. */
	private static Bitmap gradient() {
		// Red is 4x (0 to 252), green 5y (0 to 235) and blue 100; the pixel at (32, 24) is
		// 0xff807864.
		Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < 48; y++)
			for (int x = 0; x < 64; x++)
				b.setPixel(x, y, 0xff000000 | (x * 4) << 16 | (y * 5) << 8 | 100);
		return b;
	}

	private static Bitmap flat(int color) {
		Bitmap b = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		return b;
	}

	private static Bitmap shown(Activity act, int id) {
		return ((BitmapDrawable) ((ImageView) act.findViewById(id)).getDrawable()).getBitmap();
	}

	private static int[] pixels(Bitmap b) {
		int[] p = new int[b.getWidth() * b.getHeight()];
		b.getPixels(p, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		return p;
	}

	private static long sum(Bitmap b) {
		long s = 0;
		// Alpha is left out, so each pixel adds 0 to 765 and a 64 by 48 photo sums to at most
		// 2350080.
		for (int c : pixels(b))
			s += red(c) + green(c) + blue(c);
		return s;
	}

	private static int red(int c) {
		return (c >> 16) & 0xff;
	}

	private static int green(int c) {
		return (c >> 8) & 0xff;
	}

	private static int blue(int c) {
		return c & 0xff;
	}
}
