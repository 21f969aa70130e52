/*
 * Schedules one-shot notifications through the system alarm service and keeps each one as a row in
 * a database so it can be cleared or scheduled again later. createAndScheduleAlarm builds an
 * AlarmRow, registers a PendingIntent that points back at this receiver, and then stores the row.
 * When the broadcast arrives, onReceive shows a notification that opens GameActivity and marks the
 * row as shown. On boot it registers again every row that is still in the scheduled state. Each
 * PendingIntent is rebuilt from its row, so scheduling and cancelling match only while the row id
 * and the target class stay the same.
 */
package com.dalbelio.doodleeverything.alarms;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.dalbelio.doodleeverything.Game;
import com.dalbelio.doodleeverything.GameActivity;

import java.util.List;

/**
 * This class has the same simple name as the platform alarm service, so the system service is
 * always written as android.app.AlarmManager.
 */
public class AlarmManager extends BroadcastReceiver{
	public static String TAG = "AlarmManager";
	
	/**
	 * These extra keys are written by createPendingIntent and read back by onAlarm, so both sides
	 * must use the same names.
	 */
	private static String ALARM_ID 		= "alarmId";
	private static String ALARM_TEXT 	= "alarmText";
	private static String ALARM_TITLE 	= "alarmTitle";
	private static String ALARM_TICKER 	= "alarmTicker";

	private AlarmsDataSource _datasource = null;
	
	/**
	 * The body is empty, so every Log call in this class produces no output.
	 */
	private static void Log(final String message){
	};
	//**************************************************************
	public static int getRandom(){
		// The remainder lies in 0..Integer.MAX_VALUE-1 and the random part in 0..999. The result
		// becomes the row id and also the PendingIntent request code.
		return (int) (System.currentTimeMillis()*1000%Integer.MAX_VALUE) + (int)(Math.random()*1000);
	}
	
	/**************************************************************
	 * cancel shown notifications and remove them from DB
	 **************************************************************/
	public static void clearAllNotifications(final Context context){
		Log("clearAllNotifications");
		
		AlarmsDataSource datasource = new AlarmsDataSource(context, true);

		// Cancels notification id 1 once for each shown row, because onAlarm always posts with
		// that fixed id. The rows are deleted only after the cancelling is done.
		List<AlarmRow> rows = datasource.getAllRows(AlarmRow.STATE_NOTIFICATION_SHOWN);
		for (AlarmRow row : rows){
			AlarmManager.cancelNotification(context, 1);
		}
		datasource.deleteRows(AlarmRow.STATE_NOTIFICATION_SHOWN);
		
		datasource.close();
	}
	
	public static void cancelNotification(final Context context, final int notificationId){
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
	}
	
	/**************************************************************
	 * cancel all scheduled alarms and remove them from DB
	 **************************************************************/
	public static void clearAllAlarms(final Context context){
		Log("clearAllAlarms");
		AlarmsDataSource datasource = new AlarmsDataSource(context, true);

		// The system keeps no list of pending alarms for this code to read, so the database rows
		// are the only record of what has to be cancelled.
		List<AlarmRow> rows = datasource.getAllRows(AlarmRow.STATE_ALARM_SCHEDULED);
		for (AlarmRow row : rows){
			AlarmManager.cancelAlarm(context, row);
		}
		datasource.deleteRows(AlarmRow.STATE_ALARM_SCHEDULED);
		
		datasource.close();
	}
	
	public static void cancelAlarm(final Context context, AlarmRow row){
		Log("cancelAlarm id="+row.id);
		
		// The rebuilt PendingIntent matches the one that was scheduled because it has the same
		// request code (row.id) and the same target class. Extras do not take part in that match.
		PendingIntent pendingIntent = createPendingIntent(context, row);
		android.app.AlarmManager alarmManager = (android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// cancel by key
		alarmManager.cancel(pendingIntent);
	}
	
	public static void createAndScheduleAlarm(final Context context, final String title, final String text, final String ticker, final long secondsFromNow){
		Log("createAndScheduleAlarm title="+title+" text="+text+" ticker="+ticker+" secondsFromNow="+secondsFromNow);
		// add to DB
		AlarmRow row = new AlarmRow(title, text, ticker, secondsFromNow);

		// The alarm is registered with the system before the row is written, so a failure while
		// storing the row still leaves the alarm set.
		AlarmManager.scheduleAlarm(context, row);
		AlarmsDataSource datasource = new AlarmsDataSource(context, true);
		datasource.writeRow(row);
		datasource.close();
	}
	
	private static PendingIntent createPendingIntent(final Context context, AlarmRow row){
		// run at future
		Intent intent = new Intent(context, AlarmManager.class);
		intent.putExtra(ALARM_ID, row.id);
		intent.putExtra(ALARM_TEXT, row.text);
		intent.putExtra(ALARM_TITLE, row.title);
		intent.putExtra(ALARM_TICKER, row.ticker);

		// Using row.id as the request code keeps each alarm's PendingIntent separate. If an id is
		// reused, FLAG_UPDATE_CURRENT replaces the extras of the existing intent.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, row.id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		return pendingIntent;
	}
	
	/**
	 * RTC_WAKEUP takes wall-clock milliseconds and wakes the device. A trigger time that has
	 * already passed fires almost at once.
	 */
	public static void scheduleAlarm(final Context context, AlarmRow row){
		PendingIntent pendingIntent = createPendingIntent(context, row);

		android.app.AlarmManager am = (android.app.AlarmManager)(context.getSystemService(Context.ALARM_SERVICE));
		// run alarm
		am.set(android.app.AlarmManager.RTC_WAKEUP, row.triggerAtTimeMillis, pendingIntent);
	}
	

	/**************************************************************
	 * handles device boot and fired alarms
	 **************************************************************/
	@Override
	public void onReceive(Context context, Intent intent) {
		// Any broadcast other than boot is handled as a fired alarm. onAlarm then filters out
		// intents that carry no alarm text.
		if( Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) ) {
			Log("onBoot");
			AlarmManager.restoreAlarmsFromDB(context.getApplicationContext());
		}
		else{
			onAlarm(context, intent);
		}
	}

	private void onAlarm(final Context context, Intent intent){
		// The id defaults to 0 when the extra is missing. It is used only for the database lookup
		// below.
		final int _alarmId = intent.getIntExtra(ALARM_ID, 0);
		final String _alarmText = intent.getStringExtra(ALARM_TEXT);
		final String _alarmTitle = intent.getStringExtra(ALARM_TITLE);
		final String _alarmTicker = intent.getStringExtra(ALARM_TICKER);
		
		// An intent without text shows nothing and leaves the database unchanged.
		if (_alarmText == null){
			return;
		}
        
		// build notification in notification bar
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent gameIntent = new Intent(context , GameActivity.class);
        gameIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        gameIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // SINGLE_TOP reuses a GameActivity that is already on top. The launchFromAlarm extra tells
        // the activity how it was opened.
        gameIntent.putExtra("launchFromAlarm", true);
        
        int _AppIconId = getAppIconId(context);
        
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
        	.setSmallIcon(_AppIconId)
        	.setContentTitle(_alarmTitle)
        	.setContentText(_alarmText)
        	.setTicker(_alarmTicker);
        
        // The task stack makes Back from the opened activity follow GameActivity's declared parent
        // chain.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // Adds the back stack for the Intent (but not the Intent itself)
        stackBuilder.addParentStack(GameActivity.class);
        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(gameIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares this one
        // PendingIntent, which is refreshed each time.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                    0,
                    PendingIntent.FLAG_UPDATE_CURRENT
                );
        builder.setContentIntent(resultPendingIntent);
        
        // The fixed id 1 makes each new alarm notification replace the one shown before it.
        notificationManager.notify(1, builder.build());
        
        // update status in DB
		AlarmsDataSource datasource = new AlarmsDataSource(context, true);
		AlarmRow oldAlarm = datasource.readRowById(_alarmId);
		// If no row has this id, no state is changed.
		if (oldAlarm != null){
			oldAlarm.state = AlarmRow.STATE_NOTIFICATION_SHOWN;
			datasource.writeRow(oldAlarm);
		}
		datasource.close();
    }
	
    private int getAppIconId(final Context context){
    	// A lookup result of 0 is treated as "not found", so the generic "icon" drawable is used
    	// instead.
    	int _AppIconId = Game.getGameResource().getDrawableId("ic_notification", 0);
        if (_AppIconId == 0){
        	_AppIconId = Game.getGameResource().getDrawableId("icon", 0);
        }
        
        return _AppIconId;
    }
	
	// restore all scheduled alarm from DB
	public static void restoreAlarmsFromDB(final Context context){
		Log("restoreAlarmsFromDB");
		AlarmsDataSource datasource = new AlarmsDataSource(context, true);
		
		List<AlarmRow> rows = datasource.getAllRows(AlarmRow.STATE_ALARM_SCHEDULED);
		for (AlarmRow row : rows){
			AlarmManager.scheduleAlarm(context, row);
		}
		datasource.close();
	}

}
