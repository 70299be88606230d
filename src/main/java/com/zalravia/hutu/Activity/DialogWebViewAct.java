/*
 * Shows the "bulletin" string extra as plain text in a scrollable TextView inside a title-less
 * window.
 */
package com.zalravia.hutu.Activity;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Window;
import android.widget.TextView;

import com.zalravia.hutu.R;

public class DialogWebViewAct extends ActBase {
	private TextView web_view;
	private String bulletin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_web);
		bulletin = getIntent().getStringExtra("bulletin");
		init();
	}

	private void init() {
		web_view = (TextView) findViewById(R.id.web_view);
		// A missing extra gives null here, which TextView shows as empty text.
		web_view.setText(bulletin); 
		web_view.setMovementMethod(ScrollingMovementMethod.getInstance());  //给TextView设置滚动条
		
	}
}
