/*
 * Runs the app's main screen: a sliding side menu, a bottom bar of four tabs (discovery, topic,
 * follow, city) whose fragments swap into content_frame, and a title that drops a popup for
 * choosing hot or new discovery. onCreate sets up the menu, shows the discovery fragment, wires
 * the listeners, asks for an update check and routes the launching intent through showTab;
 * onNewIntent routes later intents the same way. Tab changes go through onClick, which swaps the
 * fragment and calls setTextColorAndClickable to highlight the chosen tab. The popup's state lives
 * in nPopupWindow and isTitle, which onClick, onKeyDown, dispatchTouchEvent and
 * getDiscoveryPopupWindowInstance all read and reset.
 */
package com.zalravia.hutu.Activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.zalravia.hutu.Action.ActionType;
import com.zalravia.hutu.Action.TNAction;
import com.zalravia.hutu.ActivityUtils.HandleError;
import com.zalravia.hutu.ActivityUtils.UtilsDialog;
import com.zalravia.hutu.Data.TaurenPicture;
import com.zalravia.hutu.Data.TaurenTopic;
import com.zalravia.hutu.General.Log;
import com.zalravia.hutu.General.TaurenSettings;
import com.zalravia.hutu.R;
import com.zalravia.hutu.slidingMenu.SlidingFragmentActivity;
import com.zalravia.hutu.slidingMenu.SlidingMenu;

public class HomeAct extends SlidingFragmentActivity implements View.OnClickListener {
    private static final String TAG = "HomeAct";
    /**
     * Static, so the flag is shared by every HomeAct instance; exit sets it and mHandler clears it
     * 2000 ms later.
     */
    private static boolean isExit = false;
    /**
     * True while the title popup is open.
     */
    private boolean isTitle = false;
    public TextView title;
    private ImageView sideBar, turf, cameraPhoto;
    private LinearLayout ll_title, discovery, textTopic, follow, city;
    private ImageView titleImage, imageDisc, imageTopic, imageFollow, imageCity;
    private TextView tvDisc, tvTopic, tvFollow, tvCity;
    private LinearLayout newDiscovery, hotDiscovery;
    private FrameLayout content;
    /**
     * Built lazily by getDiscoveryPopupWindowInstance; the back key and outside touches set it
     * back to null, so the next open builds a fresh popup.
     */
    private PopupWindow nPopupWindow;
    /**
     * True between onResume and onPause; respondCheckAppUpdate shows no dialog while it is false.
     */
    private boolean isInFront;
    Integer mTopicId;

    /**
     * Receives the delayed message posted by exit and clears isExit, which closes the double-press
     * window.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            isExit = false;
        }
    };

    /**
     * Assigned in each onCreate, so this static field holds the menu of the HomeAct created most
     * recently.
     */
    public static SlidingMenu mSlidingMenu;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // For the back key, super is never called, so the default back handling does not finish
        // the activity; this method decides instead, and it still returns false.
        boolean result = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // An open popup takes the back press: it is closed, and the press does not count
            // toward exiting.
            if (nPopupWindow != null && nPopupWindow.isShowing()) {
                nPopupWindow.dismiss();
                titleImage.setImageDrawable(getResources().getDrawable(R.drawable.title_image_down));
                nPopupWindow = null;
                isTitle = false;
            } else {
                exit();
            }

        } else
            result = super.onKeyDown(keyCode, event);
        return result;
    }

    private void exit() {
        // First press shows the toast and schedules the reset; a second press before the reset
        // finishes. Example: presses at 0 s and 1.5 s finish, but presses at 0 s and 2.5 s only
        // show the toast twice.
        if (!isExit) {
            isExit = true;
            Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
            mHandler.sendEmptyMessageDelayed(0, 2000);
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate:" + savedInstanceState);
        super.onCreate(savedInstanceState);

        // The menu is configured before setContentView and before the behind view is set.
        mSlidingMenu = getSlidingMenu();
        // 滑动菜单阴影宽度
        mSlidingMenu.setShadowWidthRes(R.dimen.shadow_width);
        // 滑动菜单阴影
        mSlidingMenu.setShadowDrawable(R.drawable.shadow);
        // 滑动菜单偏移
        mSlidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);

        mSlidingMenu.setFadeDegree(0.35f); //设置淡入淡出的比例
        mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        setContentView(R.layout.home);

        // 默认显示发现页面
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new FragmentDiscovery()).commit();
        // Must run after setContentView, because it looks up views in R.layout.home, and before
        // setTextColorAndClickable, which dereferences the fields it fills.
        init();
        setTextColorAndClickable(discovery, imageDisc, tvDisc);

        // The behind view holds the menu fragment, shown when mSlidingMenu opens.
        setBehindContentView(R.layout.menu_frame);
        getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, new MenuFragment()).commit();

        // 注册程序升级事件
        TNAction.regResponder(ActionType.CheckAppUpdate, this, "respondCheckAppUpdate");
        // 检查程序升级
        if (savedInstanceState == null) {
            // The check runs only on a fresh start, not when the activity is recreated with saved
            // state, and only when logged in; the result arrives in respondCheckAppUpdate, the
            // responder method named for CheckAppUpdate.
            if (TaurenSettings.getInstance().isLogined()) {
                TNAction.runActionAsync(ActionType.CheckAppUpdate);
            }
        }

        // A missing "id" reads as 0, which matches none of showTab's resource-id cases, so a plain
        // launch just keeps the discovery tab.
        int id = getIntent().getIntExtra("id", 0);
        TaurenTopic topic = (TaurenTopic) getIntent().getSerializableExtra("Topic");
        TaurenPicture taurenPicture = (TaurenPicture) getIntent().getSerializableExtra("Picture");
        showTab(id, topic, taurenPicture);

    }

    /**
     * Chooses the tab and any follow-up screen from the id carried by an intent; ids with no case
     * do nothing.
     */
    private void showTab(int id, TaurenTopic topic, TaurenPicture taurenPicture) {
        switch (id) {

            // 话题
            case R.id.item_banner:
                // the topics tab, as its own tap opens it
                onClick(textTopic);
                // Topic is passed on as read from the intent, null if the extra was absent.
                Intent topicIntent = new Intent(getApplicationContext(), TopicPhotosAct.class);
                topicIntent.putExtra("id", R.id.item_banner);
                topicIntent.putExtra("Topic", topic);
                startActivity(topicIntent);
                break;
            //发现（新的，热门）
            case R.id.iv_imag21:
                // The three iv_imag cases differ only in the id forwarded to the pager; each
                // leaves the new-discovery list with its popup title active behind the pager it
                // opens.
                titleImage.setImageDrawable(getResources().getDrawable(R.drawable.title_image_down));
                getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new FragmentNewDiscovery()).commit();
                title.setText(getResources().getText(R.string.discovery_new));
                ll_title.setClickable(true);
                titleImage.setVisibility(View.VISIBLE);
                mSlidingMenu.removeIgnoredView(content);
                setTextColorAndClickable(discovery, imageDisc, tvDisc);
                Intent pagerIntent = new Intent(getApplicationContext(), WidgetPhotoPagerAct.class);
                pagerIntent.putExtra("id", R.id.iv_imag21);
                pagerIntent.putExtra("Picture", taurenPicture);
                startActivity(pagerIntent);
                break;
            case R.id.iv_imag22:
                titleImage.setImageDrawable(getResources().getDrawable(R.drawable.title_image_down));
                getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new FragmentNewDiscovery()).commit();
                title.setText(getResources().getText(R.string.discovery_new));
                ll_title.setClickable(true);
                titleImage.setVisibility(View.VISIBLE);
                mSlidingMenu.removeIgnoredView(content);
                setTextColorAndClickable(discovery, imageDisc, tvDisc);
                Intent pagerIntent1 = new Intent(getApplicationContext(), WidgetPhotoPagerAct.class);
                pagerIntent1.putExtra("id", R.id.iv_imag22);
                pagerIntent1.putExtra("Picture", taurenPicture);
                startActivity(pagerIntent1);
                break;
            case R.id.iv_imag23:
                titleImage.setImageDrawable(getResources().getDrawable(R.drawable.title_image_down));
                getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new FragmentNewDiscovery()).commit();
                title.setText(getResources().getText(R.string.discovery_new));
                ll_title.setClickable(true);
                titleImage.setVisibility(View.VISIBLE);
                mSlidingMenu.removeIgnoredView(content);
                setTextColorAndClickable(discovery, imageDisc, tvDisc);
                Intent pagerIntent2 = new Intent(getApplicationContext(), WidgetPhotoPagerAct.class);
                pagerIntent2.putExtra("id", R.id.iv_imag23);
                pagerIntent2.putExtra("Picture", taurenPicture);
                startActivity(pagerIntent2);
                break;
            //拍照
            case R.id.iv_issue:
                // Taking a photo needs a logged-in user; otherwise the login screen opens instead.
                if (!TaurenSettings.getInstance().isLogined()) {
                    startActivity(new Intent(this, LoginAct.class));
                } else {
                    Intent i = new Intent(getApplicationContext(), EditPhotoAct.class);
                    i.putExtra("OpenType", "OpenCamera");
                    startActivity(i);
                }
                break;
            //发现
            case R.id.widget_top:
                // Same result as tapping the discovery tab.
                onClick(discovery);
                break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // getIntent is not replaced here, because setIntent is not called, so later getIntent
        // calls still return the launching intent.
        int id = intent.getIntExtra("id", 0);
        TaurenTopic topic = (TaurenTopic) intent.getSerializableExtra("Topic");
        TaurenPicture taurenPicture = (TaurenPicture) intent.getSerializableExtra("Picture");
        showTab(id, topic, taurenPicture);
    }

    /**
     * Caches the views from R.layout.home and routes their clicks to onClick.
     */
    private void init() {
        content = (FrameLayout) findViewById(R.id.content_frame);
        sideBar = (ImageView) findViewById(R.id.sideBar);
        turf = (ImageView) findViewById(R.id.turf);
        cameraPhoto = (ImageView) findViewById(R.id.camera_photo);
        title = (TextView) findViewById(R.id.title);
        discovery = (LinearLayout) findViewById(R.id.discovery);
        textTopic = (LinearLayout) findViewById(R.id.topic);
        follow = (LinearLayout) findViewById(R.id.follow);
        city = (LinearLayout) findViewById(R.id.city);
        ll_title = (LinearLayout) findViewById(R.id.ll_title);
        imageDisc = (ImageView) findViewById(R.id.image_disc);
        imageTopic = (ImageView) findViewById(R.id.image_topic);
        imageFollow = (ImageView) findViewById(R.id.image_follow);
        imageCity = (ImageView) findViewById(R.id.image_city);
        titleImage = (ImageView) findViewById(R.id.title_image);
        tvDisc = (TextView) findViewById(R.id.text_disc);
        tvTopic = (TextView) findViewById(R.id.text_topic);
        tvFollow = (TextView) findViewById(R.id.text_follow);
        tvCity = (TextView) findViewById(R.id.text_city);

        sideBar.setOnClickListener(this);
        turf.setOnClickListener(this);
        cameraPhoto.setOnClickListener(this);
        ll_title.setOnClickListener(this);
        discovery.setOnClickListener(this);
        textTopic.setOnClickListener(this);
        follow.setOnClickListener(this);
        city.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id; showTab also calls it directly with the tab views.
        switch (v.getId()) {
            // 侧边栏
            case R.id.sideBar:
                // Opens the side menu if closed and closes it if open.
                mSlidingMenu.toggle();
                break;
            // 地界
            case R.id.turf:
                startActivity(new Intent(this, TurfAct.class));
                break;
            case R.id.ll_title:
                // isTitle records whether the popup is open. A touch elsewhere or the back key
                // closes the popup and clears this flag, so the next title tap opens it again.
                if (!isTitle) {
                    // On a first tap the popup does not exist yet, so the call builds it at the
                    // title's width; it is then shown below the title and the arrow flips up.
                    getDiscoveryPopupWindowInstance();
                    nPopupWindow.showAsDropDown(v);
                    titleImage.setImageDrawable(getResources().getDrawable(R.drawable.title_image_up));
                    isTitle = true;
                } else {
                    // The reference may already have been cleared by the back key or a touch,
                    // hence the null check before dismissing.
                    if (nPopupWindow != null) {
                        nPopupWindow.dismiss();
                        titleImage.setImageDrawable(getResources().getDrawable(R.drawable.title_image_down));
                    }
                    isTitle = false;
                }
                break;
            // 发现
            case R.id.discovery:
                // Only the discovery tab keeps the title clickable and its arrow visible, since
                // the popup only switches between discovery lists.
                getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new FragmentDiscovery()).commit();
                ll_title.setClickable(true);
                setTextColorAndClickable(discovery, imageDisc, tvDisc);
                titleImage.setVisibility(View.VISIBLE);
                title.setText(getResources().getText(R.string.discovery_hot));
                // The city tab registers content as an ignored view of the menu; every other tab
                // removes it so swipes over content reach the menu again.
                mSlidingMenu.removeIgnoredView(content);
                break;
            // 拍照
            case R.id.camera_photo:
                startActivity(new Intent(this.getApplicationContext(), CameraAct.class));
                break;
            // 话题
            case R.id.topic:
                getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new FragmentTopic()).commit();
                ll_title.setClickable(false);
                setTextColorAndClickable(textTopic, imageTopic, tvTopic);
                titleImage.setVisibility(View.GONE);
                title.setText("话题");
                mSlidingMenu.removeIgnoredView(content);
                break;
            // 关注
            case R.id.follow:
                getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new FragmentFollow()).commit();
                ll_title.setClickable(false);
                setTextColorAndClickable(follow, imageFollow, tvFollow);
                titleImage.setVisibility(View.GONE);
                title.setText("关注");
                mSlidingMenu.removeIgnoredView(content);
                break;
            // 同城
            case R.id.city:
                getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new FragmentCity()).commit();
                ll_title.setClickable(false);
                setTextColorAndClickable(city, imageCity, tvCity);
                titleImage.setVisibility(View.GONE);
                title.setText("同城");
                // Adding content as an ignored view keeps touches inside it from being handled by
                // the sliding menu.
                mSlidingMenu.addIgnoredView(content);
                break;
            // 热门的发现
            case R.id.hot_discovery:
                // Reached only from the popup's own rows, so nPopupWindow has been built.
                nPopupWindow.dismiss();
                titleImage.setImageDrawable(getResources().getDrawable(R.drawable.title_image_down));
                getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new FragmentDiscovery()).commit();
                title.setText(getResources().getText(R.string.discovery_hot));
                break;
            // 最新的发现
            case R.id.new_discovery:
                nPopupWindow.dismiss();
                titleImage.setImageDrawable(getResources().getDrawable(R.drawable.title_image_down));
                getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new FragmentNewDiscovery()).commit();
                title.setText(getResources().getText(R.string.discovery_new));
                break;
        }
    }

    /**
     * Makes every tab clickable, then disables the selected one so repeat taps do nothing; grays
     * all labels, then makes the selected label white. Icons are swapped only when img is one of
     * the four tab icons.
     */
    private void setTextColorAndClickable(LinearLayout ll, ImageView img, TextView tv) {
        discovery.setClickable(true);
        textTopic.setClickable(true);
        follow.setClickable(true);
        city.setClickable(true);
        ll.setClickable(false);

        tvDisc.setTextColor(getResources().getColor(R.color.gray));
        tvTopic.setTextColor(getResources().getColor(R.color.gray));
        tvFollow.setTextColor(getResources().getColor(R.color.gray));
        tvCity.setTextColor(getResources().getColor(R.color.gray));
        tv.setTextColor(getResources().getColor(R.color.white));
        if (img == imageDisc) {
            img.setImageDrawable(getResources().getDrawable(R.drawable.image_disc_pressed));
            imageTopic.setImageDrawable(getResources().getDrawable(R.drawable.image_topic));
            imageFollow.setImageDrawable(getResources().getDrawable(R.drawable.image_follow));
            imageCity.setImageDrawable(getResources().getDrawable(R.drawable.image_city));
        } else if (img == imageTopic) {
            img.setImageDrawable(getResources().getDrawable(R.drawable.image_topic_pressed));
            imageDisc.setImageDrawable(getResources().getDrawable(R.drawable.image_disc));
            imageFollow.setImageDrawable(getResources().getDrawable(R.drawable.image_follow));
            imageCity.setImageDrawable(getResources().getDrawable(R.drawable.image_city));
        } else if (img == imageFollow) {
            img.setImageDrawable(getResources().getDrawable(R.drawable.image_follow_pressed));
            imageDisc.setImageDrawable(getResources().getDrawable(R.drawable.image_disc));
            imageTopic.setImageDrawable(getResources().getDrawable(R.drawable.image_topic));
            imageCity.setImageDrawable(getResources().getDrawable(R.drawable.image_city));
        } else if (img == imageCity) {
            imageTopic.setImageDrawable(getResources().getDrawable(R.drawable.image_topic));
            imageDisc.setImageDrawable(getResources().getDrawable(R.drawable.image_disc));
            imageFollow.setImageDrawable(getResources().getDrawable(R.drawable.image_follow));
            img.setImageDrawable(getResources().getDrawable(R.drawable.image_city_pressed));
        }
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        // Marks the screen visible for the update dialog.
        isInFront = true;
        StatService.onResume(this);
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        StatService.onPause(this);
        // Applies the hold and push-out animations to the transition leaving this screen.
        overridePendingTransition(R.anim.hold, R.anim.push_out_to_right);
        isInFront = false;
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Drops this activity's TNAction registrations, including the update responder, before it
        // is destroyed.
        TNAction.unregister(this);
        super.onDestroy();
    }

    /**
     * Despite its name, this closes an existing popup and resets the arrow, and builds a new one
     * only when the field is null.
     */
    private void getDiscoveryPopupWindowInstance() {
        if (nPopupWindow != null) {
            nPopupWindow.dismiss();
            titleImage.setImageDrawable(getResources().getDrawable(R.drawable.title_image_down));
        } else {
            LayoutInflater inflater = LayoutInflater.from(this);
            View view = inflater.inflate(R.layout.popup_title, null);
            newDiscovery = (LinearLayout) view.findViewById(R.id.new_discovery);
            hotDiscovery = (LinearLayout) view.findViewById(R.id.hot_discovery);

            newDiscovery.setOnClickListener(this);
            hotDiscovery.setOnClickListener(this);

            // The width is read from ll_title when the popup is built, so the title must already
            // be laid out.
            nPopupWindow = new PopupWindow(view, ll_title.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
            // Lets touches outside the popup window reach the code that closes it.
            nPopupWindow.setOutsideTouchable(true);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While the popup shows, the touch event that arrives is swallowed: the popup closes and
        // the event is not passed on, so a tap that closes it does not also act on the view
        // beneath, such as reopening it through the title.
        boolean result = false;
        if (nPopupWindow != null && nPopupWindow.isShowing()) {
            nPopupWindow.dismiss();
            titleImage.setImageDrawable(getResources().getDrawable(R.drawable.title_image_down));
            nPopupWindow = null;
            isTitle = false;
        } else {
            result = super.dispatchTouchEvent(ev);
        }
        return result;
    }

    public void respondCheckAppUpdate(TNAction action) {
        // Stops if handleError dealt with a failed action, and also when the screen is in the
        // background.
        if (HandleError.handleError(action, this)) return;
        if (!isInFront) return;
        // outputs[0] is the newest version code; outputs 3, 1 and 2 go to the dialog in that
        // order. Example: 12 against an installed 10 shows the dialog; 10 against 10 does nothing.
        int newVersion = (Integer) action.outputs.get(0);
        PackageInfo info;
        try {
            info = getPackageManager().getPackageInfo(getPackageName(), 0);
            Log.d(TAG, "net version" + newVersion + "> current version" + info.versionCode);
            if (newVersion > info.versionCode) {
                UtilsDialog.alertUpdateSoftware(this, (String)action.outputs.get(3), (String) action.outputs.get(1), (String) action.outputs.get(2));
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Lookup of this app's own package failed; no dialog is shown.
            e.printStackTrace();
        }

    }

}
