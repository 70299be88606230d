/*
 * Lets the user choose between taking a new picture and picking one from the gallery, then passes
 * that choice to EditPhoto1Act in the "OpenType" extra. Both choices require the login state held
 * by TaurenSettings. A user who is not logged in is sent to LoginAct while this screen stays open
 * underneath. The close icon just finishes, and onResume/onPause report page visits to the mobstat
 * StatService.
 */
package com.zalravia.hutu.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.baidu.mobstat.StatService;
import com.zalravia.hutu.General.TaurenSettings;
import com.zalravia.hutu.R;

public class CameraAct extends Activity implements View.OnClickListener {
	
	private LinearLayout camera;
	private LinearLayout photo;
	private ImageView cameraClose;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_photo);
		
		init();
	}


	private void init() {
		camera = (LinearLayout) findViewById(R.id.camera);
		photo = (LinearLayout) findViewById(R.id.photo);
		cameraClose = (ImageView) findViewById(R.id.camera_close);
		
		camera.setOnClickListener(this);
		photo.setOnClickListener(this);
		cameraClose.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.camera:
			// Not logged in: LoginAct opens on top without finish(), so after logging in the user
			// lands back here and taps again.
			if(!TaurenSettings.getInstance().isLogined()) {
				startActivity(new Intent(this, LoginAct.class));
			} else {
				Intent intCamera = new Intent(getApplicationContext(), EditPhoto1Act.class);
				intCamera.putExtra("OpenType","OpenCamera");
				startActivity(intCamera);
				finish();
			}
			break;
		case R.id.photo:
			if(!TaurenSettings.getInstance().isLogined()) {
				startActivity(new Intent(this, LoginAct.class));
			} else {
				Intent intPhoto = new Intent(getApplicationContext(), EditPhoto1Act.class);
				intPhoto.putExtra("OpenType","OpenPhoto");
				startActivity(intPhoto);
				finish();
			}
			break;
		case R.id.camera_close:
			this.finish();
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
}
