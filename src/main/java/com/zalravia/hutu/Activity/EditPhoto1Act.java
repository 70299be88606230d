/*
 * Shows a photo picked from the gallery or taken with the camera, then lets the user pass it
 * through one of four editing screens, each of whose output replaces the shown photo. onCreate
 * fixes a capture path and a file URI for it. On a fresh start it opens the picker or the camera,
 * as the intent's OpenType extra says. onActivityResult loads whichever path comes back, and
 * mPhotoPath is the state they share: each editor receives it and returns a new one, and confirm
 * forwards it with the topic id to EditPhoto2Act. Cancelling a pick, a capture or an edit closes
 * the screen.
 */
package com.zalravia.hutu.Activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.zalravia.hutu.ActivityUtils.UiUtils;
import com.zalravia.hutu.General.Log;
import com.zalravia.hutu.R;
import com.zalravia.hutu.Utils.AppUtils;
import com.zalravia.hutu.Utils.BitmapUtils;

import java.io.File;

public class EditPhoto1Act extends ActBase implements OnClickListener, OnDismissListener {
	private ProgressDialog mProgress;
	
	private TextView title;
	private ImageView confirm;
	/**
	 * Read from the TopicId extra, -1 when absent, and forwarded unchanged on confirm;
	 * EditPhoto2Act posts -1 as topic 0.
	 */
	private Long mTopicId;
    private Bitmap mPhotoBitmap;
    /**
     * The photo currently shown: first the camera's target, then replaced by the gallery file's
     * path or by an editor's output path.
     */
    private String mPhotoPath;
    /**
     * Fixed in onCreate and given to the camera as its output location; it does not follow later
     * changes to mPhotoPath.
     */
    private Uri mOutUri;
    private ImageView mImageView;
    private Bundle aBundle; 
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.editphoto1);
        // The timestamp gives each capture a new file name. An existing file is deleted, and a
        // missing parent directory is created, so the camera app can write there. A recreated
        // screen keeps its path, which the camera may already have written.
        mPhotoPath = savedInstanceState != null ? savedInstanceState.getString("mPhotoPath") : AppUtils.getPhotoPath("Hutu"+System.currentTimeMillis()+".jpg");
        if( !TextUtils.isEmpty(mPhotoPath) ) {
        	File f = new File(mPhotoPath);
        	if( f.exists() ) {
        		if( savedInstanceState == null )
        			f.delete();
        	}
        	else {
        		if( !f.getParentFile().exists() )
        			f.getParentFile().mkdirs();
            }
        }
        else {
        	UiUtils.showToast(getApplicationContext(), "SD卡没有准备好,照片本地保存会失败");
        }
        
        // Because the camera writes to this URI, the camera branch of onActivityResult can load
        // mPhotoPath without reading the returned intent.
        mOutUri = Uri.parse("file://" + mPhotoPath);

		init();
		mTopicId = getIntent().getExtras().getLong("TopicId", -1);
		// Skipped after recreation, so a rotation or a return after the process was killed does
		// not open the picker or camera a second time.
		if (savedInstanceState == null)
			toCameraOrPhoto();
	}
    @Override
    protected void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // Keeps the capture path across recreation, so a photo the camera wrote while this screen
      // was gone can still be loaded.
      outState.putString("mPhotoPath", mPhotoPath);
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
    /**
     * The request code is the view id R.id.photo or R.id.camera, which onActivityResult switches
     * on; a missing or other OpenType opens nothing.
     */
    private void toCameraOrPhoto(){
    	String type = getIntent().getStringExtra("OpenType");
    	if(type!=null){
    		if(type.equals("OpenPhoto"))
    			UiUtils.openPhoto(this, R.id.photo);
    		else if(type.equals("OpenCamera"))
    			UiUtils.openCamera(this, mOutUri, R.id.camera);
    	}
    }
	private void init() {
		mProgress = UiUtils.progressDialog(this, R.string.progress_in);
        mImageView = (ImageView) findViewById(R.id.editphoto1_photo);
        findViewById(R.id.editphoto1_lvjing).setOnClickListener(this);
        findViewById(R.id.editphoto1_liangdu).setOnClickListener(this);
        findViewById(R.id.editphoto1_mohu).setOnClickListener(this);
        findViewById(R.id.editphoto1_xiangkuang).setOnClickListener(this);
        title = (TextView) findViewById(R.id.tp_title);
        title.setText("照片美化");
        title.setOnClickListener(this);
        confirm = (ImageView) findViewById(R.id.tp_confirm);
        confirm.setOnClickListener(this);
        findViewById(R.id.tp_image).setOnClickListener(this); 
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "onActivityResult:" + resultCode);

		// Request codes here are view ids: two from the launch in toCameraOrPhoto and four from
		// the editor buttons in onClick.
		switch (requestCode) {
		case R.id.photo:
			// The assignment in the condition swaps the capture path for the gallery file's path;
			// if getPath returns null, mPhotoPath is null when finish runs.
			if ( resultCode == RESULT_OK && (mPhotoPath = getPath(data.getData())) != null ){
	            loadPhoto(mPhotoPath);
			}
			else {
				// A cancelled pick closes quietly; the toast shows only when the pick succeeded
				// but its path could not be read.
				if ( resultCode == RESULT_OK )
					UiUtils.showToast(this, "无法读取所选图片");
				finish();
			}
			break;
		case R.id.camera:
			if ( resultCode == RESULT_OK )
				loadPhoto(mPhotoPath);
			else
				finish();
			break;
		case R.id.editphoto1_lvjing:
		case R.id.editphoto1_mohu:
		case R.id.editphoto1_liangdu:
		case R.id.editphoto1_xiangkuang:
			if ( resultCode == RESULT_OK ){
				// Each editor returns its output file as "mPath"; storing it means later edits and
				// the confirm step start from the edited image.
				mPhotoPath = data.getStringExtra("mPath");
				loadPhoto(mPhotoPath);
			}
			else 
				finish();
			break;	
		}
	}
	
    /**
     * Decodes through compressionPicture with 800 and 800, rotates when getImageOrientation
     * reports a positive value, and shows the result. The previous bitmap is recycled only after
     * the view holds the new one, and not when both are the same object.
     */
    private void loadPhoto(String path) {
        Bitmap bitmap = BitmapUtils.compressionPicture(path, 800,800);
    	
        int orientation = BitmapUtils.getImageOrientation(path);
        Log.d(TAG, "image orientation:"+orientation);
        if( orientation >0 ) {
            bitmap = BitmapUtils.rotateImage(bitmap, orientation, true);
        }
        
        mImageView.setImageBitmap(bitmap);
        if( mPhotoBitmap != null && !mPhotoBitmap.isRecycled()
            && mPhotoBitmap != bitmap )
            mPhotoBitmap.recycle();
            
        mPhotoBitmap = bitmap;
    } 
    /**
     * Reads the DATA column of the first row the media provider returns for the chosen URI; when
     * no cursor comes back the URI's own path is used. managedQuery ties the cursor to this
     * activity's lifecycle, and any exception yields null, which onActivityResult reports as
     * unreadable.
     */
    private String getPath(Uri uri) {
    	String result = null;
    	try{
	        String[] projection = {MediaStore.Images.Media.DATA};
	        Cursor cursor = managedQuery(uri, projection, null, null, null);
	        if( cursor != null ) {
	            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	            // An empty cursor leaves the position before the first row, so getString throws
	            // and the catch returns null.
	            cursor.moveToFirst();
	            result = cursor.getString(columnIndex);
	        } else {
	            result = uri.getPath();
	        }
    	}catch(Exception em){
    		em.printStackTrace();
    		return null;
    	}
        return result;
    }
    @Override
    protected void onDestroy() {
    	if ( mProgress != null ) 
    		mProgress.dismiss();
    	super.onDestroy();
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menuitem_opencamera:
            UiUtils.openCamera(this, mOutUri, R.id.menuitem_camera);
            break;
            
        case R.id.menuitem_openphoto:
            UiUtils.openPhoto(this, R.id.menuitem_openphoto);
            break;
            
        default:
            break;
        }

        // Returns true for every item, so the menu event counts as consumed even for ids no case
        // handles.
        return true;
    }
	@Override
	public void onDismiss(DialogInterface dialog) { 
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tp_image:
			finish();
			break;
		case R.id.tp_title:
			finish();
			break;
		// Forwards the current path, which may be an editor's output, together with mTopicId.
		case R.id.tp_confirm:
			aBundle = new Bundle();
			aBundle.putString("mPhotoPath", mPhotoPath);
			aBundle.putLong("TopicId", mTopicId);
			runActivity("EditPhoto2Act",aBundle);
			break;
		// Each editor gets the current path and its own button id as request code, which
		// onActivityResult matches to read "mPath" back.
		case R.id.editphoto1_lvjing:
			aBundle = new Bundle();
			aBundle.putString("mPhotoPath", mPhotoPath);
			runActivityForResult("FilterPhotoAct",aBundle,R.id.editphoto1_lvjing);
			break;
		case R.id.editphoto1_mohu:
			aBundle = new Bundle();
			aBundle.putString("mPhotoPath", mPhotoPath);
			runActivityForResult("FuzzyPhotoAct",aBundle,R.id.editphoto1_mohu);
			break;
		case R.id.editphoto1_liangdu:
			aBundle = new Bundle();
			aBundle.putString("mPhotoPath", mPhotoPath);
			runActivityForResult("BrightPhotoAct",aBundle,R.id.editphoto1_liangdu);
			break;
		case R.id.editphoto1_xiangkuang:
			aBundle = new Bundle();
			aBundle.putString("mPhotoPath", mPhotoPath);
			runActivityForResult("FramePhotoAct",aBundle,R.id.editphoto1_xiangkuang);
			break;
		default:
			break;
		}
	} 
}
