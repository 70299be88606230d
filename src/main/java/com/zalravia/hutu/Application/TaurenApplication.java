/*
 * Sets up process-wide services at app start: it turns off app logging, picks the HTTP host,
 * starts the Baidu map manager, creates the settings, database and HTTP singletons, configures the
 * shared image loader and loads smileys. The map manager is a static field shared with the rest of
 * the app and is destroyed in onTerminate. Map SDK network and key errors come back through
 * MyGeneralListener, which shows toasts and clears m_bKeyRight on a key failure.
 */
package com.zalravia.hutu.Application;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;
import com.baidu.mapapi.map.LocationData;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zalravia.hutu.ActivityUtils.CrashHandler;
import com.zalravia.hutu.Database.TaurenDb;
import com.zalravia.hutu.General.Log;
import com.zalravia.hutu.General.TaurenSettings;
import com.zalravia.hutu.HttpService.HttpDataService;
import com.zalravia.hutu.HttpService.HttpUserService;
import com.zalravia.hutu.HttpService.TaurenHttpService;
import com.zalravia.hutu.Utils.SmileyParser;

public class TaurenApplication extends Application {
	private static final String TAG = "TaurenApplication";
	
    /**
     * 百度地图api key
     */  
    public static final String strKey = "YOUR_BAIDU_MAP_KEY";  
    
    /**
     * Starts true and is only set false here, by a key permission failure; nothing in this class
     * sets it back.
     */
    public boolean m_bKeyRight = true;  
    
    /**
     * Static location holders shared across the app; this class never assigns them.
     */
    public static LocationData locationData = null;  
    public static GeoPoint location = null;  
    
    /**
     * 提起Activity组件（如mapView、locationView、routeOverlayView）
     */  
    public static BMapManager mBMapManager = null;  
	
	@Override
	public void onCreate() {
		// 关闭应用级别的log，并选择hosts
		Log.DEBUG = false;
		// The host is chosen before initService creates the HTTP service singletons.
		TaurenHttpService.selectHost(TaurenHttpService.HostMode.www);
		
		Log.d(TAG, "onCreate");
		
		super.onCreate();
		
		// 初始化百度地图manager
		initEngineManager(this);
		
		// Runs after Log.DEBUG is cleared, so initService always installs the crash handler.
		initService();
		
		// Must run before any ImageLoader.getInstance().displayImage call, such as in the list
		// adapters, since the loader needs its configuration first.
		initImageLoader();
		
		// 加载表情
		SmileyParser.init(getBaseContext());
	}
	
	@Override
	public void onTerminate() {
		// 退出应用程序时销毁百度地图相关资源
		if (mBMapManager != null) {  
			// Nulling the static lets a later initEngineManager call create a fresh manager.
			mBMapManager.destroy();  
            mBMapManager = null;  
        }  
        super.onTerminate();  
	}
	
    /**
     * 初始化地图manager
     */  
    public void initEngineManager(Context context) {
        // An existing manager is reused, but init is called again on every call.
        if (mBMapManager == null) {  
            mBMapManager = new BMapManager(context);  
        }  
  
        mBMapManager.init(strKey, new MyGeneralListener());  
    }
    
    // 常用事件监听，用来处理通常的网络错误，授权验证错误等
    public class MyGeneralListener implements MKGeneralListener {

        @Override
        public void onGetNetworkState(int iError) {
            // Only codes 2 and 3 show a toast; other codes are ignored.
            if (iError == 2) {  
                Toast.makeText(TaurenApplication.this.getBaseContext(), "您的网络出错啦！",  
                       Toast.LENGTH_LONG).show();  
            } else if (iError == 3) {  
                Toast.makeText(TaurenApplication.this.getBaseContext(), "输入正确的检索条件！",  
                        Toast.LENGTH_LONG).show();  
            }  
        }

        @Override
        public void onGetPermissionState(int iError) {
            // Any other permission code leaves m_bKeyRight unchanged.
            if (iError == 300) {  
                Toast.makeText(TaurenApplication.this.getBaseContext(), "请输入正确的授权Key！",  
                        Toast.LENGTH_LONG).show();
                m_bKeyRight = false;  
            }  
        }  
        
    }  
	
	private void initService() {
		// Crash handling is installed only when debug logging is off.
		if(!Log.DEBUG){
			// 崩溃处理
			CrashHandler crashHandler = CrashHandler.getInstance();
			crashHandler.init();
		}
		
		// 只初始化一次的service，放在application中
		// 配置
		TaurenSettings settings = TaurenSettings.getInstance(this);
		// Preferences are read right after the settings singleton is created, before the database
		// and HTTP services start.
		settings.readPref();
		// 数据库，置于此处是为了预加载
		TaurenDb.getInstance(this);
		// Tauren Http Service
		TaurenHttpService.getInstance();
		HttpUserService.getInstance();
		HttpDataService.getInstance();
	}

	/**
	 * 初始化图片加载器
	 */
	private void initImageLoader() {
		// RGB_565 uses 2 bytes per pixel, half of ARGB_8888, and power-of-two sampling decodes
		// large images at 1/2, 1/4 and so on of full size.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.resetViewBeforeLoading(true)
		//避免在imageView显示不同的图片
		.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
		.build();
		
		// Three loader threads, a memory cache of 20% of the app's memory, disk copies re-encoded
		// as JPEG quality 90 at most 1600 × 1600, MD5 file names and a 200 MB (209,715,200 bytes)
		// disk cache.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
		.threadPoolSize(3)
		.memoryCacheSizePercentage(20)
		.defaultDisplayImageOptions(options)
		.discCacheExtraOptions(1600, 1600,
				Bitmap.CompressFormat.JPEG, 90, null)
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.discCacheSize(200 * 1024 * 1024)
				.build();
		
		ImageLoader.getInstance().init(config);
	}

}
