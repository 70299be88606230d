/*
 * A started service that forwards widget updates, as RemoteViews aimed at ids or at a provider
 * component, to a remote binder through raw transactions. Intents that arrive before a connection
 * is ready wait in mTasks, and the handler drains them once onServiceConnected fires. Binding
 * starts in onCreate; each attempt schedules a MSG_BIND_SERVICE check relative to mLastBind, which
 * rebinds if still unconnected or gives up once the window starting at mBindStart runs past
 * getBindFailedMaxTime. A disconnect clears the binder, restarts the window and schedules the next
 * attempt.
 */
package telecom.mdesk.appwidget;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.LinkedList;

/**
 * 负责连接WidgetServer服务，并向服务发送数据
 *
 */
public abstract class MdeskAppWidgetClientService extends Service {
    private static final String TAG = "MdeskAppWidgetClientService";

    /**
     * Retry delay after mLastBind when bindService returned false or the connection dropped.
     */
    private static final long BIND_AFTER_DISCONNECTED = 60000;
    /**
     * Retry delay after mLastBind when bindService succeeded but no connection callback has
     * arrived.
     */
    private static final long BIND_OUTOF_TIME = 10000;
    private static final long BIND_FAILED_DURATION = 300 * 1000; // 300秒绑定失败

    public static final String ACTION_UPDATE_WIDGET = "ACTION_UPDATE_WIDGET";

    /**
     * 为了方便实现不同的Action设定的一个Category，方便分类Intent
     */
    public static final String CATEGORY_WIDGETIDS = "CATEGORY_WIDGETIDS";

    /**
     * 为了方便实现不同的Action设定的一个Category，根据Componet来查找特定的微件。
     */
    public static final String CATEGORY_COMPONENT = "CATEGORY_COMPONENT";

    /**
     * 表示这个intent是请求Service启动的action,如bindservice,stopself
     */
    public static final String CATEGORY_SERVICE_REQUEST = "CATEGORY_SERVICE_REQUEST";
    /**
     * These keys serve both as intent extras read by processIntent and as keys in the Bundle sent
     * to the remote side.
     */
    public static final String EXTRAS_ACTION_TYPE = "extra.action.type";
    public static final String EXTRAS_IDS = "extra.ids";
    public static final String EXTRAS_CM = "extra.component";
    public static final String EXTRAS_RV = "extra.remoteview";

    public static final int ACTION_INVALID = 0;
    // 如果Action_type是这个值，则使用ids数组来寻找需要更新的微件
    public static final int ACTION_UPDATE_ID = 1;
    // 如果Action_type是这个值，则使用component来查找微件
    public static final int ACTION_UPDATE_CM = 2;

    // 定义客户端向服务器接受的操作码
    public static final int CMD_MDESK_APPWODGET_ACTION = 1000;

    // 消息队列中的消息
    /*
     * 建立连接成功后的处理
     */
    public static final int MSG_SERVICE_CONNECTED = 1;
    public static final int MSG_BIND_SERVICE = 2;
    public static final int MSG_HANDLE_INTENT = 3;

    /**
     * Set only from bindService's result and cleared by doUnbind; being bound does not mean
     * connected, which mWidgetService shows.
     */
    private boolean mIsBound = false;
    /**
     * Null until onServiceConnected and again after a disconnect; while null, requests are queued
     * instead of sent.
     */
    protected WidgetServiceBinder mWidgetService;
    private WidgetServiceConnection mServiceConnection;
    // 队列中的事务，用于绑定成功之前暂时把请求加入队列中
    private LinkedList<Intent> mTasks = new LinkedList<Intent>();

    /**
     * A Handler made without a Looper uses the creating thread's looper, so queue draining, bind
     * retries and intent handling all run in order on that thread.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case MSG_SERVICE_CONNECTED:
                    synchronized (mTasks) {
                        // Draining from the head sends queued requests in arrival order.
                        while (!mTasks.isEmpty()) {
                            Intent task = mTasks.removeFirst();
                            processIntent(task);
                        }
                    }
                    break;
                case MSG_BIND_SERVICE:
                    // A connection may have come since this check was posted; then the message is
                    // ignored.
                    if (mWidgetService == null) {
                        // Gives up when more than getBindFailedMaxTime() has passed since
                        // mBindStart; otherwise it unbinds and binds again.
                        if (checkBindFailed()) {// 绑定失败，清空TaskList,返回True表示需要清空;初次绑定不算失败
                            onBindFailed();
                        } else {
                            doRebind();
                        }
                    }
                    break;
                case MSG_HANDLE_INTENT:
                    // Disconnected since it was scheduled: queued for the next connection.
                    if (mWidgetService == null) {
                        synchronized (mTasks) {
                            mTasks.add((Intent)msg.obj);
                        }
                    } else {
                        processIntent((Intent)msg.obj);
                    }
                    break;
            }
        }
    };

    /**
     * Uptime of the latest bindService call; scheduled retry times are measured from it.
     */
    private long mLastBind;
    // Start of the failure window: the service's creation, an explicit request or a disconnect,
    // but not each retry.
    private long mBindStart = SystemClock.uptimeMillis();

    public MdeskAppWidgetClientService(String name) {
        mServiceConnection = new WidgetServiceConnection();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        doBind();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        doUnbind();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Null means clients cannot bind here; the service only takes requests through
        // startService.
        return null;
    }

    private boolean isServiceRequestedAction(Intent intent) {
        return intent == null ? false : intent.hasCategory(CATEGORY_SERVICE_REQUEST);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Not connected yet: the intent is queued and a bind attempt is made sure of, at once for
        // an explicit service request, otherwise at the next scheduled retry.
        if (mWidgetService == null) {
            if (isServiceRequestedAction(intent)) {
                schedualImmediateBind();
            } else {
                schedualReBind();
            }
            synchronized (mTasks) {
                // On a sticky restart the intent may be null; it is queued anyway and
                // processIntent skips it.
                mTasks.add(intent);
            }

        } else {
            // Routing through the handler lets it run after earlier messages and recheck the
            // connection there.
            schedualHandleIntent(intent);
        }
        return START_STICKY;
    }

    protected void processIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_UPDATE_WIDGET.equals(action)) {

                // An intent carrying both categories sends two transactions.
                if (intent.hasCategory(CATEGORY_WIDGETIDS)) {
                    int[] widgetIds = intent.getIntArrayExtra(EXTRAS_IDS);
                    RemoteViews rv = intent.getParcelableExtra(EXTRAS_RV);

                    mWidgetService.updateAppWidget(widgetIds, rv);
                }

                if (intent.hasCategory(CATEGORY_COMPONENT)) {
                    ComponentName cm = intent.getParcelableExtra(EXTRAS_CM);
                    RemoteViews rv = intent.getParcelableExtra(EXTRAS_RV);
                    mWidgetService.updateAppWidget(cm, rv);
                }
            }
        }
    }

    private void schedualHandleIntent(Intent intent) {
        Message msg = Message.obtain();
        msg.obj = intent;
        msg.what = MSG_HANDLE_INTENT;
        mHandler.sendMessage(msg);
    }

    private boolean checkBindFailed() {
        long timeout = getBindFailedMaxTime();
        // With the 300000 ms default and mBindStart at 1000000, binding counts as failed once
        // uptime passes 1300000. A value of 0 or less never gives up.
        if (timeout > 0 && (SystemClock.uptimeMillis() - mBindStart > timeout) ) {
            return true;
        }
        return false;
    }

    /**
     * 返回绑定失败的持续时间，超时后仍无法绑定成功，调用onBindFailed
     * Time unit:ms
     * @return
     */
    protected long getBindFailedMaxTime() {
        return BIND_FAILED_DURATION;
    }

    /**
     * 权限服务绑定失败的事件或者是超时。可以在此方法中更新微件到其它状态，比如“服务不可用”
     */
    protected void onBindFailed() {
        Log.d(TAG, "onBindFailed()");
        // No retry is scheduled here and mBindStart is not reset, so a later non-request start
        // also fails at its retry, clearing its own queued intent, until an explicit request or a
        // disconnect opens a new window.
        mTasks.clear();
    }

    private void schedualReBind() {
        // Only one retry is pending at a time; an existing one keeps its time.
        if (!mHandler.hasMessages(MSG_BIND_SERVICE)) {
            if (mIsBound) {
                // 10秒未收到服务响应，认为服务出现异常，主动断开重连
                mHandler.sendEmptyMessageAtTime(MSG_BIND_SERVICE, mLastBind + BIND_OUTOF_TIME);
            } else {
                // bind失败
                mHandler.sendEmptyMessageAtTime(MSG_BIND_SERVICE, mLastBind + BIND_AFTER_DISCONNECTED);
            }
        }
    }

    private void schedualImmediateBind() {
        // Dropping the pending retry lets the bind check run now instead of at its scheduled time.
        mHandler.removeMessages(MSG_BIND_SERVICE);
        // Resetting mBindStart restarts the failure window, so an explicit request is never judged
        // failed at once.
        mBindStart = mLastBind = SystemClock.uptimeMillis();
        mHandler.sendEmptyMessage(MSG_BIND_SERVICE);
    }

    public boolean doBind() {
        if (!mIsBound) {
            Intent m_intent = new Intent();
            m_intent.setClassName("telecom.mdesk", "telecom.mdesk.sync.SyncronizeService");
            try {
                // Flags 0 leave out BIND_AUTO_CREATE, so the connection arrives only when the
                // target service is running.
                mIsBound = bindService(m_intent, mServiceConnection, 0); // 开启服务
                mLastBind = SystemClock.uptimeMillis();
                // Starts the watchdog for this attempt: the handler rebinds if no connection has
                // come when it fires.
                schedualReBind();
                Log.d(TAG, "dobind():" + mIsBound);
            } catch (SecurityException e) {
                // 有可能因为某些原因没有绑定权限而抛出异常。
            }
        }
        return mIsBound;
    }

    public void doUnbind() {
        if (mServiceConnection != null) {
            if (mIsBound) { // 说明建立连接
                unbindService(mServiceConnection); // 关闭绑定服务
                mIsBound = false;
            }
        }
    }

    public boolean doRebind() {
        Log.d(TAG, "dorebind()");
        doUnbind();
        return doBind();
    }

    /**
     * Each call packs one Bundle, with EXTRAS_ACTION_TYPE telling the remote side how to find the
     * widgets, and sends it with a blocking transact.
     */
    public class WidgetServiceBinder {
        private IBinder mBinder;

        public WidgetServiceBinder(IBinder binder) {
            mBinder = binder;
        }

        public void updateAppWidget(int[] appWidgetIds, RemoteViews views) {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                Bundle bundle = new Bundle();
                bundle.putInt(EXTRAS_ACTION_TYPE, ACTION_UPDATE_ID);
                bundle.putIntArray(EXTRAS_IDS, appWidgetIds);
                bundle.putParcelable(EXTRAS_RV, views);
                data.writeBundle(bundle);
                // Flags 0 make the call synchronous; readException rethrows any exception the
                // remote side wrote into the reply.
                mBinder.transact(CMD_MDESK_APPWODGET_ACTION, data, reply, 0);
                reply.readException();
            } catch (RemoteException e) {
                Log.d(TAG, "", e);
            } finally {
                // Recycling in finally returns both parcels to the pool even when transact throws.
                data.recycle();
                reply.recycle();
            }

        }

        public void updateAppWidget(ComponentName provider, RemoteViews views) {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                Bundle bundle = new Bundle();
                bundle.putInt(EXTRAS_ACTION_TYPE, ACTION_UPDATE_CM);
                bundle.putParcelable(EXTRAS_CM, provider);
                bundle.putParcelable(EXTRAS_RV, views);
                data.writeBundle(bundle);
                mBinder.transact(CMD_MDESK_APPWODGET_ACTION, data, reply, 0);
                reply.readException();
            } catch (RemoteException e) {
                Log.d(TAG, "", e);
            } finally {
                data.recycle();
                reply.recycle();
            }
        }
    }

    public class WidgetServiceConnection implements ServiceConnection {

        public void onServiceConnected(ComponentName className, IBinder service) {
            mWidgetService = new WidgetServiceBinder(service);
            // The drain message runs later on the handler; removing the retry stops a rebind of
            // this live connection.
            mHandler.sendEmptyMessage(MSG_SERVICE_CONNECTED);
            mHandler.removeMessages(MSG_BIND_SERVICE);
            Log.d(TAG, "connected");
        }

        public void onServiceDisconnected(ComponentName className) {
            mWidgetService = null;
            // Unbinding releases the binding and clears mIsBound, which lets doBind bind anew; the
            // reset mLastBind puts the next attempt 60 s from now.
            doUnbind();

            mBindStart = mLastBind = SystemClock.uptimeMillis();
            schedualReBind();
            Log.d(TAG, "disconnected");
        }
    }
}
