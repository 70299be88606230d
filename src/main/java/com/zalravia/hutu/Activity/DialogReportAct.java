/*
 * Confirms a report on a topic picture. Confirming sends a SetTurf "set" action with the topic id,
 * picture id and type "report", and a successful answer closes the dialog. Cancel closes it
 * without sending anything.
 */
package com.zalravia.hutu.Activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.zalravia.hutu.Action.ActionType;
import com.zalravia.hutu.Action.TNAction;
import com.zalravia.hutu.ActivityUtils.HandleError;
import com.zalravia.hutu.ActivityUtils.UiUtils;
import com.zalravia.hutu.R;

public class DialogReportAct extends Activity implements View.OnClickListener{

	private long topicId;
	private long pictureId;
	/**
	 * Never reassigned here, so every request from this screen is a report and the success toast
	 * always applies.
	 */
	private String mTurfType = "report";
	private ProgressDialog mProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_report);
		TNAction.regResponder(ActionType.SetTurf, this, "respondSetTurf");
		mProgress = UiUtils.progressDialog(this, R.string.progress_in);
		findViewById(R.id.report_cancle).setOnClickListener(this);
		findViewById(R.id.report_confirm).setOnClickListener(this);
		
		topicId = getIntent().getLongExtra("topicId", -1);
		// Both ids default to -1 when the caller omits them.
		pictureId = getIntent().getLongExtra("pictureId", -1);
	}


	private void netSetTurf(long topicId, long pictureId,
			String turfType) {
		mProgress.show();
		TNAction.runActionAsync(ActionType.SetTurf, "set", topicId, pictureId, turfType);
	}


	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.report_cancle:
			this.finish();
			break;
		case R.id.report_confirm:
			// stays open with its progress until the answer comes
			netSetTurf(topicId, pictureId, mTurfType);
			break;
		}
	}
	
	public void respondSetTurf(TNAction action) {
		mProgress.hide();
		if(HandleError.handleError(action, this))
			return;
		// Index 3 of the inputs is the turf type passed by netSetTurf. On an error the method
		// returns before this check and the dialog stays open.
		if("report".equals(action.inputs.get(3))) {
			UiUtils.showToast(getApplicationContext(), "举报成功");
		}
		finish();
	}
}
