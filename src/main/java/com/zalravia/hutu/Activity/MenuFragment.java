/*
 * A side menu whose rows open picture or user list screens and whose grid shows advertisements.
 * Each row's click puts a "BiaoJi" value into a bundle and passes it to runActivity with the
 * target screen's name. onCreate registers the three responders and starts GetLeftAds;
 * respondGetLeftAds parses the JSON in settings.leftAds into list and refreshes the grid. The
 * adapter shows each ad from a temporary .jpg named by its md5, or sends GetSplash when that file
 * is missing or empty. respondGetSplash then finds the cell tagged with that md5 and shows the
 * downloaded file.
 */
package com.zalravia.hutu.Activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalravia.hutu.Action.ActionType;
import com.zalravia.hutu.Action.TNAction;
import com.zalravia.hutu.ActivityUtils.HandleError;
import com.zalravia.hutu.Data.TaurenAdvertisement;
import com.zalravia.hutu.General.TaurenSettings;
import com.zalravia.hutu.R;
import com.zalravia.hutu.Utils.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @ClassName:MenuFragment
 * @Description:菜单页面
 */
public class MenuFragment extends FragmentBase implements View.OnClickListener {
	private View mMenuView;
	private LinearLayout hotRecommend;
	private LinearLayout hotWeek;
	private LinearLayout hotList;
	private LinearLayout newUserRecommend;
	private LinearLayout hotUserWeek;
	private LinearLayout hotUserList;
	private LinearLayout picVetify;

	private TaurenSettings settings;
	private GridView mGridView;
	private TaurenAdvertisement adInfo;// 广告
	private List<TaurenAdvertisement> list = new ArrayList<TaurenAdvertisement>();// 广告集合
	private ImageView adsView;// 广告展示view

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With the instance retained, onCreate is not run again on a configuration change, so
		// GetLeftAds is not re-requested and list keeps its ads.
		setRetainInstance(true);

		// Responders are named by strings, so renaming a respond method means changing its string
		// here as well.
		TNAction.regResponder(ActionType.GetLeftAds, this, "respondGetLeftAds");
		TNAction.regResponder(ActionType.ClickLeftAd, this,
				"respondClickLeftAd");
		// respondGetLeftAds uses mGridView, so this request relies on its answer arriving after
		// onCreateView has built the grid.
		TNAction.runActionAsync(ActionType.GetLeftAds);
		// GetSplash is sent per image from the adapter's getView, not from here.
		TNAction.regResponder(ActionType.GetSplash, this, "respondGetSplash");
		settings = TaurenSettings.getInstance();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mMenuView = inflater.inflate(R.layout.menu_fragment, null);

		hotRecommend = (LinearLayout) mMenuView.findViewById(R.id.hot_tuijian);
		hotWeek = (LinearLayout) mMenuView.findViewById(R.id.hot_week);
		hotList = (LinearLayout) mMenuView.findViewById(R.id.hot_zongbang);
		newUserRecommend = (LinearLayout) mMenuView
				.findViewById(R.id.new_user_tuijian);
		hotUserWeek = (LinearLayout) mMenuView.findViewById(R.id.hot_user_week);
		hotUserList = (LinearLayout) mMenuView
				.findViewById(R.id.hot_user_zongbang);
		picVetify = (LinearLayout) mMenuView.findViewById(R.id.shenhe);

		hotRecommend.setOnClickListener(this);
		hotWeek.setOnClickListener(this);
		hotList.setOnClickListener(this);
		newUserRecommend.setOnClickListener(this);
		hotUserWeek.setOnClickListener(this);
		hotUserList.setOnClickListener(this);
		picVetify.setOnClickListener(this);

		mGridView = (GridView) mMenuView.findViewById(R.id.advertisements);
		// The adapter reads list directly, so the grid stays empty until respondGetLeftAds fills
		// it and calls notifyDataSetChanged.
		mGridView.setAdapter(new AdvertisementAdapter());
		return mMenuView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	// 菜单项点击处理
	@Override
	public void onClick(View v) {
		// The "BiaoJi" value picks the list on the target screen; for example hot_week sends
		// "hotWeek" to PicScanAct, which uses it for its title and its GetAllPictures query.
		Bundle b = new Bundle();
		switch (v.getId()) {
		case R.id.hot_tuijian:// 点击热门推荐
			b.putString("BiaoJi", "hotRecommend");
			runActivity("PicScanAct", b);
			break;
		case R.id.hot_week:// 点击本周最火
			b.putString("BiaoJi", "hotWeek");
			runActivity("PicScanAct", b);
			break;
		case R.id.hot_zongbang:// 点击最火总榜
			b.putString("BiaoJi", "hotList");
			runActivity("PicScanAct", b);
			break;
		case R.id.new_user_tuijian:// 点击新用户推荐
			b.putString("BiaoJi", "newUserRecommend");
			runActivity("UserListAct", b);
			break;
		case R.id.hot_user_week:// 点击火爆星人本周
			b.putString("BiaoJi", "hotUserWeek");
			runActivity("UserListAct", b);
			break;
		case R.id.hot_user_zongbang:// 点击火爆星人总榜
			b.putString("BiaoJi", "hotUserList");
			runActivity("UserListAct", b);
			break;
		case R.id.shenhe:// 点击审核图片区
			b.putString("BiaoJi", "picVetify");
			runActivity("PicScanAct", b);
			break;
		default:
			break;
		}

	}

	/**
	 * @Title: respondGetLeftAds
	 * @Description:获取广告
	 * @param: @param aAction
	 */
	public void respondGetLeftAds(TNAction aAction) {
		if (HandleError.handleError(aAction, getActivity()))
			return;
		// The ad JSON is read from settings.leftAds, not from the action's outputs.
		String leftAds = settings.leftAds;
		try {
			JSONArray array = new JSONArray(leftAds);
			// Each element needs md5, url and clicks; a missing key throws, and the catch ends the
			// loop with the earlier ads kept. list is never cleared, so every further response
			// appends its ads again.
			for (int i = 0; i < array.length(); i++) {
				JSONObject jsonObject = array.getJSONObject(i);
				adInfo = new TaurenAdvertisement();
				adInfo.md5 = jsonObject.getString("md5");
				adInfo.url = jsonObject.getString("url");
				adInfo.clicks = jsonObject.getLong("clicks");
				list.add(adInfo);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		((BaseAdapter) mGridView.getAdapter()).notifyDataSetChanged();
	}

	/**
	 * @Title: respondClickLeftAd
	 * @param: @param aAction
	 */
	public void respondClickLeftAd(TNAction aAction) {
		if (HandleError.handleError(aAction, getActivity()))
			return;
	}

	/**
	 * @Title: respondGetSplash
	 * @Description: 获取广告图片
	 * @param: @param aAction
	 */
	public void respondGetSplash(TNAction aAction) {
		// inputs.get(0) is the md5 that getView passed first to GetSplash, and it also serves as
		// the cell's tag.
		String md5Str = (String) aAction.inputs.get(0);
		ImageView view = (ImageView) mGridView.findViewWithTag(md5Str);
		// The null check runs first, so when no cell with that tag is attached, handleError is not
		// called and the file is picked up by a later getView.
		if (view == null || HandleError.handleError(aAction, getActivity()))
			return;
		String out = AppUtils.getTmpPath(md5Str + ".jpg");
		Bitmap bm = BitmapFactory.decodeFile(out);
		view.setImageBitmap(bm);
	}

	/**
	 * 广告
	 * 
	 * @ClassName:AdvertisementAdapter
	 */
	private class AdvertisementAdapter extends BaseAdapter {
		/**
		 * Count and items come straight from the fragment's list field.
		 */
		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is ignored, so every call inflates a new cell.
			View view = getActivity().getLayoutInflater().inflate(
					R.layout.item_ads, null);
			// adsView is overwritten on every call and so only refers to the most recently built
			// cell.
			adsView = (ImageView) view.findViewById(R.id.iv_ads_logo);
			final TaurenAdvertisement advertisement = list.get(position);
			adsView.setTag(advertisement.md5);
			String out = AppUtils.getTmpPath(advertisement.md5 + ".jpg");
			// When getTmpPath returns null, the cell gets no image and no click listener.
			if (out != null) {
				File file = new File(out);
				// An empty file counts as missing, so GetSplash is sent again on every getView
				// until a non-empty file exists.
				if (!file.exists() || file.length() == 0) {
					TNAction.runActionAsync(ActionType.GetSplash,
							advertisement.md5,
							TaurenSettings.getInstance().clientToken);
				} else {
					Bitmap bm = BitmapFactory.decodeFile(out);
					adsView.setImageBitmap(bm);
				}
				adsView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The click is reported with the ad's md5 before ACTION_VIEW opens its
						// url.
						TNAction.runActionAsync(ActionType.ClickLeftAd,
								advertisement.md5);
						Uri uri = Uri.parse(advertisement.url);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
					}
				});
			}
			return view;
		}
	}
}
