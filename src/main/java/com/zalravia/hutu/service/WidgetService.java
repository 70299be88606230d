/*
 * Refreshes the widget built on autoupdate_layout when picture or topic results arrive. onCreate
 * registers the two respond methods with TNAction. Each response builds a fresh RemoteViews,
 * switches the indicator from iv_refreshing back to iv_refresh, and reads the results through
 * TaurenDataUtils. Images are fetched on background threads, one per view. Each thread writes its
 * bitmap into the shared RemoteViews under its lock and then pushes the whole set through
 * updateView. Apart from a failed topic response, a response therefore pushes the widget once at
 * once and then again as each download ends, in no fixed order.
 */
package com.zalravia.hutu.service;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.nostra13.universalimageloader.core.DefaultConfigurationFactory;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.utils.IoUtils;
import com.zalravia.hutu.Action.ActionType;
import com.zalravia.hutu.Action.TNAction;
import com.zalravia.hutu.ActivityUtils.HandleError;
import com.zalravia.hutu.Data.TaurenDataUtils;
import com.zalravia.hutu.Data.TaurenPicture;
import com.zalravia.hutu.Data.TaurenTopic;
import com.zalravia.hutu.General.Log;
import com.zalravia.hutu.R;
import com.zalravia.hutu.widget.UpdateWidgetProvider;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class WidgetService extends Service
{
    private static final String TAG = "WidgetService";

    @Override
    public IBinder onBind(Intent intent)
    {
        // Returning null means clients cannot bind, so the service is reached only by being
        // started and through the responders registered below.
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The responder methods are named by strings, so these must stay in step with the method
        // names below.
        TNAction.regResponder(ActionType.GetPictures,this,"respondGetPictures");
        TNAction.regResponder(ActionType.GetTopics,this,"respondGetTopics");
        
    }

    /**
     * Sends the full RemoteViews two ways. It sends an ACTION_UPDATE_WIDGET request to
     * WidgetClientService carrying the UpdateWidgetProvider component and the views as extras. It
     * also updates directly through AppWidgetManager, which updates all widgets of that provider.
     * Each call sends whatever the views hold at that moment, so an early call shows slots not yet
     * filled, and later calls send the earlier changes again.
     */
    private void updateView(Context context,RemoteViews remoteViews)
    {
        // The download threads change the same views, so they are sent under its lock.
        synchronized (remoteViews)
        {
            Intent intent = new Intent(context, WidgetClientService.class);
            intent.setAction("ACTION_UPDATE_WIDGET");
            intent.addCategory("CATEGORY_COMPONENT");
            intent.addCategory("CATEGORY_SERVICE_REQUEST");
            intent.putExtra("extra.component", new ComponentName(context,UpdateWidgetProvider.class));
            intent.putExtra("extra.remoteview", remoteViews);
            context.startService(intent);

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName thisWidget = new ComponentName(context, UpdateWidgetProvider.class);
            appWidgetManager.updateAppWidget(thisWidget, remoteViews);
        }
    }
    
    /**
     * Handles a finished GetPictures action by filling the thumbnails iv_imag1 to iv_imag3 from
     * the first three pictures of topic 0.
     */
    public void respondGetPictures(TNAction aAction)
    {
        Log.d(TAG,"respondGetPictures");
        // Input 0 must be a Long, or the cast and unboxing throw. Only topic 0 refreshes the
        // widget; other topics are ignored.
        long topicId = (Long)aAction.inputs.get(0);
        if(topicId == 0)
        {
            // A new RemoteViews is built for each response, so nothing set by an earlier response
            // is carried into this one.
            final RemoteViews remoteViews = new RemoteViews(getPackageName(),R.layout.autoupdate_layout);
            remoteViews.setViewVisibility(R.id.iv_refresh, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.iv_refreshing, View.GONE);
            // Downloads start only when handleError returns false. Otherwise no thread runs and
            // only the indicator reset is pushed below.
            if(!HandleError.handleError(aAction, getBaseContext()))
            {
                // Final so the three threads can capture it; they only read it, each checking its
                // own index against the size.
                final Vector<TaurenPicture> mPhotos = TaurenDataUtils.getPictures(topicId, -1, "createTime");
                // Each thread owns one slot: index 0 goes to iv_imag1, 1 to iv_imag2 and 2 to
                // iv_imag3. With two pictures, the first two threads download and the third clears
                // iv_imag3. Each thread pushes once, which makes four pushes together with the one
                // at the end.
                new Thread()
                {
                    public void run()
                    {   
                        if(mPhotos.size() > 0)
                        {
                            TaurenPicture photo = mPhotos.get(0);
                            try
                            {
                                ImageDownloader downloader = DefaultConfigurationFactory.createImageDownloader(getApplicationContext());
                                InputStream imageStream;
                                // The URL is requested with the "160s" key and decoded straight
                                // from the stream, which is closed before the views are touched.
                                imageStream = downloader.getStream(photo.getPictureUrl("160s"), null);
                                Bitmap dbm= BitmapFactory.decodeStream(imageStream);
                                IoUtils.closeSilently(imageStream);
                                synchronized (remoteViews) { remoteViews.setImageViewBitmap(R.id.iv_imag1, dbm); }
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                // Resource 0 leaves the slot without a picture when the download
                                // fails.
                                synchronized (remoteViews) { remoteViews.setImageViewResource(R.id.iv_imag1, 0); }
                            }
                            finally
                            {
                                // The finally block pushes after success or failure alike, so each
                                // thread pushes exactly once.
                                updateView(getApplicationContext(),remoteViews);
                            }
                        }
                        else
                        {
                            // Too few pictures for this index also clears the slot and pushes.
                            synchronized (remoteViews) { remoteViews.setImageViewResource(R.id.iv_imag1, 0); }
                            updateView(getApplicationContext(),remoteViews);
                        }
                    };
                }.start();

                // Same as the first thread, for index 1 and iv_imag2.
                new Thread()
                {
                    public void run()
                    {   
                        if(mPhotos.size() > 1)
                        {
                            TaurenPicture photo = mPhotos.get(1);
                            try
                            {
                                ImageDownloader downloader = DefaultConfigurationFactory.createImageDownloader(getApplicationContext());
                                InputStream imageStream;
                                imageStream = downloader.getStream(photo.getPictureUrl("160s"), null);
                                Bitmap dbm= BitmapFactory.decodeStream(imageStream);
                                IoUtils.closeSilently(imageStream);
                                synchronized (remoteViews) { remoteViews.setImageViewBitmap(R.id.iv_imag2, dbm); }
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                synchronized (remoteViews) { remoteViews.setImageViewResource(R.id.iv_imag2, 0); }
                            }
                            finally
                            {
                                updateView(getApplicationContext(),remoteViews);
                            }
                        }
                        else
                        {
                            synchronized (remoteViews) { remoteViews.setImageViewResource(R.id.iv_imag2, 0); }
                            updateView(getApplicationContext(),remoteViews);
                        }
                    };
                }.start();

                // Same again, for index 2 and iv_imag3.
                new Thread()
                {
                    public void run()
                    {   
                        if(mPhotos.size() > 2)
                        {
                            TaurenPicture photo = mPhotos.get(2);
                            try
                            {
                                ImageDownloader downloader = DefaultConfigurationFactory.createImageDownloader(getApplicationContext());
                                InputStream imageStream;
                                imageStream = downloader.getStream(photo.getPictureUrl("160s"), null);
                                Bitmap dbm= BitmapFactory.decodeStream(imageStream);
                                IoUtils.closeSilently(imageStream);
                                synchronized (remoteViews) { remoteViews.setImageViewBitmap(R.id.iv_imag3, dbm); }
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                synchronized (remoteViews) { remoteViews.setImageViewResource(R.id.iv_imag3, 0); }
                            }
                            finally
                            {
                                updateView(getApplicationContext(),remoteViews);
                            }
                        }
                        else
                        {
                            synchronized (remoteViews) { remoteViews.setImageViewResource(R.id.iv_imag3, 0); }
                            updateView(getApplicationContext(),remoteViews);
                        }
                    };
                }.start();
            }
            // Runs right after the threads start, without waiting for them, and also after an
            // error. The indicator is therefore reset at once, and the thumbnails follow in later
            // pushes.
            updateView(getApplicationContext(),remoteViews);
        }
    }
    
    /**
     * Handles a finished GetTopics action by choosing a banner topic, linking a tap on item_banner
     * to it and loading its banner image.
     */
    public void respondGetTopics(TNAction aAction)
    {
        Log.d(TAG,"respondGetTopics");
        final RemoteViews remoteViews = new RemoteViews(getPackageName(),R.layout.autoupdate_layout);
        
        remoteViews.setViewVisibility(R.id.iv_refresh, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.iv_refreshing, View.GONE);
        // Unlike respondGetPictures, an error returns before any updateView, so the reset built
        // above is never pushed.
        if(HandleError.handleError(aAction, getApplicationContext()))
            return;
        Vector<TaurenTopic> mTopics = TaurenDataUtils.getTopics(0,"createTime");
        TaurenTopic found = null;
        if(mTopics.size() > 0)
        {
            // The first topic in list order with a non-empty bannerMd5 is chosen. For topics A
            // (empty), B and C, B wins. An empty list, or one where no topic has a bannerMd5,
            // leaves found null.
            for(TaurenTopic temp:mTopics){
                if(!TextUtils.isEmpty(temp.bannerMd5)){
                    found = temp;
                    break;
                }
            }
        }
        // Copied into a final local so the thread below can capture it.
        final TaurenTopic topic = found;
        if(topic != null)
        {
            // Tapping the banner broadcasts ACTION_REFRESH carrying the topic. R.id.item_banner
            // doubles as the request code. FLAG_UPDATE_CURRENT puts this topic into an existing
            // matching PendingIntent.
            Intent it = new Intent("com.zalravia.hutu.widget.ACTION_REFRESH");
            it.putExtra("id", R.id.item_banner);
            it.putExtra("Topic", topic);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(),R.id.item_banner,it,PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.item_banner, pendingIntent);
            // The banner download runs on its own thread. Its push in finally sends the click
            // intent again, together with the bitmap or the cleared view.
            new Thread()
            {
                public void run()
                {   
                    try
                    {
                        ImageDownloader downloader = DefaultConfigurationFactory.createImageDownloader(getApplicationContext());
                        InputStream imageStream;
                        imageStream = downloader.getStream(topic.getBannerMd5Url(), null);
                        Bitmap dbm= BitmapFactory.decodeStream(imageStream);
                        IoUtils.closeSilently(imageStream);
                        synchronized (remoteViews) { remoteViews.setImageViewBitmap(R.id.item_banner, dbm); }
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        synchronized (remoteViews) { remoteViews.setImageViewResource(R.id.item_banner, 0); }
                    }
                    finally
                    {
                        updateView(getApplicationContext(),remoteViews);
                    }
                };
            }.start();
        }
        else
        {
            // With no banner topic the banner is cleared, and no click intent is set on it.
            remoteViews.setImageViewResource(R.id.item_banner, 0);
        }
        // This push happens before the banner download ends, so the click intent takes effect
        // first and the image arrives with the thread's push.
        updateView(getApplicationContext(),remoteViews);
    }
}
