/*
 * Shows one private-message conversation in a pull-to-refresh list and lets the user reply to it.
 * The caller supplies the other user's id and the conversation's message id as extras. onResume
 * starts a load, onRefresh asks TNAction for that conversation, and respondGetMessage filters the
 * result and hands it to ReplyMessageAdapter. A reply runs AddMessage behind a progress dialog,
 * and respondAddMessage reloads the list so the new reply appears.
 */
package com.zalravia.hutu.Activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalravia.hutu.Action.ActionType;
import com.zalravia.hutu.Action.TNAction;
import com.zalravia.hutu.ActivityUtils.HandleError;
import com.zalravia.hutu.ActivityUtils.UiUtils;
import com.zalravia.hutu.Adapter.ReplyMessageAdapter;
import com.zalravia.hutu.Data.TaurenMessage;
import com.zalravia.hutu.R;

import java.util.Vector;

public class DialogAnswerMessageAct extends ActBase implements View.OnClickListener , PullToRefreshBase.OnRefreshListener<ListView>{
	private EditText dialog_answer_content;
	private Button dialog_button;
	private ProgressDialog mProgress;
	private long targetUserId;
	private long replyId;
	private PullToRefreshListView mPullListView;
	private ReplyMessageAdapter mAdapter;
	private ListView mListView;
	
	/**
	 * Posts the delayed first refresh from onResume on the thread that created the activity.
	 */
	Handler handler = new Handler();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_answer_msg);
		// Each responder names the method below that receives the finished action, so the string
		// has to stay in step with that method's name.
		TNAction.regResponder(ActionType.GetMessage, this, "respondGetMessage");
		TNAction.regResponder(ActionType.AddMessage, this, "respondAddMessage");
		init();
	}
	
	
	private void init() {
		// Both ids fall back to -1 when the extra is missing, and that value is then sent in the
		// requests unchanged.
		targetUserId = getIntent().getLongExtra("targetUserId", -1);
		replyId = getIntent().getLongExtra("messageId", -1);

		dialog_answer_content = (EditText) findViewById(R.id.dialog_answer_content);
		dialog_button = (Button) findViewById(R.id.dialog_button);
		dialog_button.setOnClickListener(this);
		
		mProgress = UiUtils.progressDialog(this, R.string.progress_in);
		
		mPullListView = (PullToRefreshListView) findViewById(R.id.pulltorefresh_listview);
		
		final View refreshText = mPullListView.findViewById(R.id.pull_to_refresh_text);
		final View subText = mPullListView.findViewById(R.id.pull_to_refresh_sub_text);
		if (refreshText != null) {
			((TextView) refreshText).setTextColor(getResources().getColor(R.color.listitem_info));//change the text color here
		}
		if (subText != null) {
			((TextView) subText).setTextColor(getResources().getColor(R.color.listitem_info));//change the subtext color here
		}
		mPullListView.setScrollingWhileRefreshingEnabled(true);
		// Only a pull down from the top of the list starts a refresh; there is no load-more from
		// the bottom.
		mPullListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		
		mListView = mPullListView.getRefreshableView();
		// The footer has to be added first, or its text view cannot be found in the list on the
		// next line.
		UiUtils.addListFootView(getLayoutInflater(), mListView);
		((TextView)mListView.findViewById(R.id.footview_nomore_text)).setText("没有更多消息了");
		
		mPullListView.setOnRefreshListener(this);
		mAdapter = new ReplyMessageAdapter(this);
		mListView.setAdapter(mAdapter);
		
	}
	
	@Override
	protected void onResume() {
		// When createStatus is 0, the refresh starts after 800 ms; otherwise it starts at once.
		// setRefreshing(true) only shows the header; onRefresh loads the conversation.
		if(createStatus == 0) {
			handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							mPullListView.setRefreshing(true);
							onRefresh(mPullListView);
				}
			}, 800);
		}else {
			mPullListView.setRefreshing(true);
			onRefresh(mPullListView);
		}
		
		super.onResume();
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.dialog_button:
			String answerStr = dialog_answer_content.getText().toString().trim();
			// A blank or whitespace-only reply is dropped silently, with no progress dialog and no
			// request.
			if(!TextUtils.isEmpty(answerStr)) {
				mProgress.show();
				//发私信接口
				TNAction.runActionAsync(ActionType.AddMessage, targetUserId,
						answerStr, replyId );
			}
		break;
		default:
			break;
		}
		
	}
	

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// 传入replyId下载该对话的消息
		TNAction.runActionAsync(ActionType.GetMessage, 9999999999999L, 100,
				replyId);

	}
	
	// 只保留replyId不为0的消息
	public void respondGetMessage(TNAction action) {
		// Called first so the refresh header stops spinning even when the request failed and the
		// method returns early.
		mPullListView.onRefreshComplete();
		if (HandleError.handleError(action, this))
			return;

		@SuppressWarnings("unchecked")
		Vector<TaurenMessage> msgs = (Vector<TaurenMessage>) action.outputs
				.get(0);
		Vector<TaurenMessage> messages = new Vector<TaurenMessage>();

		// For example, messages with replyId 0, 12 and 12 leave two in the adapter; the one with
		// replyId 0 is left out.
		for (int i = 0; i < msgs.size(); i++) {
			if (msgs.get(i).replyId != 0) {
				messages.add(msgs.get(i));
			}
		}
		mAdapter.update(messages);
		mAdapter.notifyDataSetChanged();
	}
	
	
	public void respondAddMessage(TNAction action) {
		// Hidden before the error check, so a failed send does not leave the dialog on screen.
		mProgress.hide();
		if (HandleError.handleError(action, this))
			return;
		
		Toast.makeText(getApplicationContext(), "回复成功！", Toast.LENGTH_SHORT).show();
		// Reloads the conversation so the sent reply shows up, then empties the input for the next
		// message.
		mPullListView.setRefreshing(true);
		onRefresh(mPullListView);
		dialog_answer_content.setText("");
		dialog_answer_content.setHint("请输入回复");
	}
	
}
