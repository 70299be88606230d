/*
 * Shows a floating advertisement image in a dialog-style screen and opens its link when tapped.
 * The image is cached in the temp folder under the MD5 extra plus ".jpg". A cached, non-empty file
 * is shown at once; otherwise GetSplash downloads it and respondGetSplash decodes the same path.
 * Every start reports a ShowFloatAd, and every tap reports a ClickFloatAd before opening the URL
 * extra with ACTION_VIEW.
 */
package com.zalravia.hutu.Activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.zalravia.hutu.Action.ActionType;
import com.zalravia.hutu.Action.TNAction;
import com.zalravia.hutu.ActivityUtils.HandleError;
import com.zalravia.hutu.General.TaurenSettings;
import com.zalravia.hutu.R;
import com.zalravia.hutu.Utils.AppUtils;

import java.io.File;

public class DialogFloatAdAct extends Activity implements View.OnClickListener {

	private ImageView image;
	private ProgressBar progress;
	private String md5;
	private String url;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_float_ad);
		TNAction.regResponder(ActionType.GetSplash, this, "respondGetSplash");
		TNAction.regResponder(ActionType.ClickFloatAd, this, "respondClickFloatAd");
		TNAction.regResponder(ActionType.ShowFloatAd, this, "respondShowFloatAd");
		image = (ImageView) findViewById(R.id.ad_image);
		image.setOnClickListener(this);
		findViewById(R.id.ad_close).setOnClickListener(this);
		progress = (ProgressBar) findViewById(R.id.ad_progress);
		md5 = getIntent().getStringExtra("MD5");
		url = getIntent().getStringExtra("URL");
		String out = AppUtils.getTmpPath(md5 + ".jpg");
		// With no temp path, nothing is shown or fetched, but the display is still reported below.
		if (out != null) {
			File file = new File(out);
			// A zero-length file counts as missing, so a file left empty is fetched again.
			if (!file.exists() || file.length() == 0) {
				progress.setVisibility(View.VISIBLE);
				TNAction.runActionAsync(ActionType.GetSplash, md5, TaurenSettings.getInstance().clientToken);
			} else {
				Bitmap bm = BitmapFactory.decodeFile(out);
				image.setImageBitmap(bm);
			}
		}
		
		TNAction.runActionAsync(ActionType.ShowFloatAd, md5);
	} 

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.ad_image: 
			TNAction.runActionAsync(ActionType.ClickFloatAd, md5);
			Uri uri = Uri.parse(url);  
			Intent intent = new Intent(Intent.ACTION_VIEW, uri); 
			startActivity(intent);  
			break;
		case R.id.ad_close:
			finish();
			break;
		}
		
	}
	
	public void respondGetSplash(TNAction action) {
		if (HandleError.handleError(action, this))
			return;
		progress.setVisibility(View.INVISIBLE);
		// The path is rebuilt from the action's first input, which is the md5 sent in onCreate.
		String md5 = (String) action.inputs.get(0);
		String out = AppUtils.getTmpPath(md5 + ".jpg");
		Bitmap bm = BitmapFactory.decodeFile(out);
		image.setImageBitmap(bm);
	}
	
	/**
	 * The click and show reports need no result; only their errors go through HandleError.
	 */
	public void respondClickFloatAd(TNAction action) {
		if (HandleError.handleError(action, this))
			return;
	}
	
	public void respondShowFloatAd(TNAction action) {
		if (HandleError.handleError(action, this))
			return;
	}

}
