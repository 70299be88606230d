/*
 * Shows a picture code from the BPUtil singleton and checks what the user types against it. The
 * outcome goes back to the caller in an "isVerify" extra. Tapping the picture asks BPUtil for a
 * new one, and the check always uses BPUtil's current getCode().
 */
package com.zalravia.hutu.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.zalravia.hutu.R;
import com.zalravia.hutu.Utils.BPUtil;

public class DialogVerifyCodeAct extends ActBase implements View.OnClickListener {

	private ImageView imageview;
	private EditText et;
	private Button confirm;
	private Button cancle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_verifycode);

		init();
	}

	private void init() {
		imageview = (ImageView) findViewById(R.id.imageview);
		et = (EditText) findViewById(R.id.et);
		confirm = (Button) findViewById(R.id.confirm);
		cancle = (Button) findViewById(R.id.cancle);

		confirm.setOnClickListener(this);
		cancle.setOnClickListener(this);
		imageview.setOnClickListener(this);

		imageview.setImageBitmap(BPUtil.getInstance().createBitmap());

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.confirm:
			String code = et.getText().toString().trim();
			// Exact, case-sensitive match after trimming; a wrong entry shows a toast and keeps
			// the dialog open.
			if (code.equals(BPUtil.getInstance().getCode())) {
				Toast.makeText(this, "验证成功！！！！", Toast.LENGTH_SHORT).show();
				Bundle bundle = new Bundle();
				// 1 means verified and 2 means cancelled. Both come back as RESULT_OK, so the
				// caller must read isVerify to tell them apart.
				bundle.putInt("isVerify", 1);
				Intent intent = new Intent();
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);

				finish();
			} else {
				Toast.makeText(this, "您输入的验证码不正确！！", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.cancle:
			Bundle bundle = new Bundle();
			bundle.putInt("isVerify", 2);
			Intent intent = new Intent();
			intent.putExtras(bundle);
			setResult(RESULT_OK, intent);
			finish();
			break;
		case R.id.imageview:
			imageview.setImageBitmap(BPUtil.getInstance().createBitmap());
			break;
		}

	}
}
