/*
 * Builds an Android notification for a push message from a layout named custom_notification, found
 * by name in the host app's resources. build accepts only the common style. buildStyle then picks
 * the small icon and attaches the layout, fillContentView writes the message's title and body into
 * it, and getPendingIntent makes a tap open the app's launch activity.
 */
package com.lormebex.sdk.utils;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.gump.lib.client.image.ImageFetcher;
import com.lormebex.sdk.bean.PushMessage;

public class NotificationBuilder {

	public final static int NOTIFY_STYLE_TYPE_COMMON = 1;//通用模式
	public final static int NOTIFY_STYLE_TYPE_BANNER = 2;//大图模式
	
	public final static int NOTIFY_ACTION_TYPE_WEB = 1;// WEB 模式
	public final static int NOTIFY_ACTION_TYPE_ENTER = 2;// 进入模式
	
	private static final String TAG = "NotificationBuilder";
	
	/**
	 * Lazily created shared instance; the builder keeps no per-call state, so one object serves
	 * every message.
	 */
	private static NotificationBuilder instance;
	public static NotificationBuilder getInstance() {
	    if(instance == null) {
	        instance = new NotificationBuilder();
	    }
	    return instance;
    }
	
	@SuppressLint("NewApi")
	public Notification build(Context context, PushMessage pushMessage) {
	    // Banner style (2) or any other type returns null, so callers must check the result before
	    // posting it.
	    if(pushMessage.viewType != NOTIFY_STYLE_TYPE_COMMON)
	        return null;
		Notification notification = new NotificationCompat.Builder(context).build();
		buildStyle(context, notification, pushMessage);
		//set content intent
	 	notification.contentIntent = getPendingIntent(context, pushMessage);
		
		return notification;
	}
	
	//创建通知消息的Intent
	private PendingIntent getPendingIntent(Context context, PushMessage pushMessage) {
		// Uses request code 0 with FLAG_ONE_SHOT, so the intent can be sent once and every
		// notification points at the same launch intent of the host package.
		return PendingIntent.getActivity(context, 0, context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()),
				PendingIntent.FLAG_ONE_SHOT);
	}

	@SuppressLint("NewApi")
	private void buildStyle(Context context, Notification notification, PushMessage pushMessage) {
		ImageFetcher fetcher = new ImageFetcher(context);
		fetcher.setStrictMode(true);
		ApplicationInfo appInfo = context.getApplicationInfo();
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
		    notification.icon = appInfo.icon;
        }else{
        	// getIdentifier returns 0 when the drawable is absent, so apps without gump_push_icon
        	// fall back to their launcher icon.
        	int resId = ResUtil.getDrawableId(context, "gump_push_icon");

        	if(resId == 0){
        		notification.icon = appInfo.icon;
			}else{
				notification.icon = resId;
			}

        }
		// Assigning this flag makes the notification dismiss itself when the user taps it.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		if (pushMessage.viewType == NOTIFY_STYLE_TYPE_COMMON) {
			RemoteViews customRemoteViews = new RemoteViews(context.getPackageName(),ResUtil.getLayoutId(context,"custom_notification"));
			notification.contentView = customRemoteViews;
			fillContentView(context, pushMessage, customRemoteViews);
		}
	}

	private void fillContentView(Context context, PushMessage pushMessage, RemoteViews customRemoteViews) {
    	ApplicationInfo appInfo = context.getApplicationInfo();
    	customRemoteViews.setImageViewResource(ResUtil.getId(context, "icon"), appInfo.icon);
    	customRemoteViews.setTextViewText(ResUtil.getId(context, "title"), pushMessage.title);
    	customRemoteViews.setTextViewText(ResUtil.getId(context, "desc"), pushMessage.body);
	}
}
