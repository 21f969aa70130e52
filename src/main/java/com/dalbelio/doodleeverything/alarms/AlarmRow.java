/*
 * Holds one alarm's notification texts, its trigger time and its state: 0 while registered with
 * the system alarm service and 1 once the notification is shown.
 */
package com.dalbelio.doodleeverything.alarms;

public class AlarmRow {
	public static int STATE_ALARM_SCHEDULED 	= 0;
	public static int STATE_NOTIFICATION_SHOWN 	= 1;
	
	int id;
	String title;
	String text;
	String ticker;
	long triggerAtTimeMillis;
	int state; // 0 - added to alarm manager, 1 - notification shown
	
	/**
	 * Rebuilds a row with all of its fields given explicitly, including its id and state.
	 */
	AlarmRow(final int _id, final String _title, final String _text, final String _ticker, final long _triggerAtTimeMillis, final int _state){
		id = _id;
		title = _title;
		text = _text;
		ticker = _ticker;
		triggerAtTimeMillis = _triggerAtTimeMillis;
		state = _state;
	}
	
	/**
	 * Creates a new alarm with a fresh id from getRandom. With secondsFromNow = 30, the trigger
	 * time is the current time plus 30000 ms.
	 */
	AlarmRow(final String _title, final String _text, final String _ticker, final long secondsFromNow){
		id = AlarmManager.getRandom();
		
		title = _title;
		text = _text;
		ticker = _ticker;
		triggerAtTimeMillis = System.currentTimeMillis() + secondsFromNow*1000;
		state = STATE_ALARM_SCHEDULED;
	}
}
