/*
 * Turns a broadcast that carries an "alarm_message" extra into a status-bar notification, which
 * reopens AppMain when tapped. Any exception along the way, such as one from a missing extras
 * bundle, is caught and only printed.
 */
package com.prinotra.android.BestieCam;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.beautycamera.facebeauty.pridatia.R;

public class PushReceiver extends BroadcastReceiver {

  	@Override
  	public void onReceive(Context context, Intent intent) {
  		try {
	  		String message = intent.getExtras().getString("alarm_message");
	  		
	  		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	        Intent newIntent = new Intent(context, AppMain.class);
	        // SINGLE_TOP together with CLEAR_TOP reuses an AppMain already on the back stack
	        // instead of stacking a new copy.
	        newIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        
	        Notification n = new Notification.Builder(context)
	        			.setContentIntent(PendingIntent.getActivity(context, 0, newIntent, PendingIntent.FLAG_UPDATE_CURRENT))
	        			.setSmallIcon(R.drawable.hd_camera_logo)
	                    .setContentTitle("Facy Camera")
	                    .setContentText(message)
	                    .setAutoCancel(true)
	                    .setOngoing(true)
	                    .build();
	        
	        // The fixed id 0 makes each new alarm replace the previous notification instead of
	        // adding another one.
	        manager.notify(0, n);
  		}catch(Exception e) {
  			e.printStackTrace();
  		}
  	}
}
