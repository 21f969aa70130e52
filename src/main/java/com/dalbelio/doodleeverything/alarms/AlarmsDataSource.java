/*
 * Keeps alarms in one SQLite table in alarms.db, one row per alarm id, with title, text, ticker,
 * trigger time in milliseconds and a state number. The constructor opens the database once. Writes
 * replace rows by id, and reads and deletes select by id or by state. close releases the helper.
 * Rows come back as AlarmRow objects built from the columns in COLUMNS order.
 */
package com.dalbelio.doodleeverything.alarms;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored alarms: one SQLite table of AlarmRow's fields, keyed by the alarm's id.
 */
public class AlarmsDataSource {
	private static final String DB_NAME 	= "alarms.db";
	private static final int DB_VERSION 	= 1;
	private static final String TABLE 		= "alarms";

	private static final String COL_ID 		= "id";
	private static final String COL_TITLE 	= "title";
	private static final String COL_TEXT 	= "text";
	private static final String COL_TICKER 	= "ticker";
	private static final String COL_TRIGGER = "triggerAtTimeMillis";
	private static final String COL_STATE 	= "state";
	/**
	 * This order matches the column indexes read in query, so adding or moving a column means
	 * changing both places.
	 */
	private static final String[] COLUMNS = {COL_ID, COL_TITLE, COL_TEXT, COL_TICKER, COL_TRIGGER, COL_STATE};

	private static class Helper extends SQLiteOpenHelper {
		Helper(final Context context){
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db){
			db.execSQL("CREATE TABLE " + TABLE + " (" + COL_ID + " INTEGER PRIMARY KEY, " + COL_TITLE + " TEXT, "
					+ COL_TEXT + " TEXT, " + COL_TICKER + " TEXT, " + COL_TRIGGER + " INTEGER, " + COL_STATE + " INTEGER)");
		}

		/**
		 * Raising DB_VERSION makes the helper call this method, which leaves the table as it is.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
		}
	}

	private final Helper _helper;
	private final SQLiteDatabase _db;

	/** Opens the database, for writing when writable is true. */
	public AlarmsDataSource(final Context context, final boolean writable){
		// The application context keeps the helper from holding on to an activity.
		_helper = new Helper(context.getApplicationContext());
		// Opening here means the first instance on a device creates the table through
		// Helper.onCreate.
		_db = writable ? _helper.getWritableDatabase() : _helper.getReadableDatabase();
	}

	public void close(){
		_helper.close();
	}

	/** Stores the row; a row with the same id is replaced. */
	public void writeRow(final AlarmRow row){
		ContentValues values = new ContentValues();
		values.put(COL_ID, row.id);
		values.put(COL_TITLE, row.title);
		values.put(COL_TEXT, row.text);
		values.put(COL_TICKER, row.ticker);
		values.put(COL_TRIGGER, row.triggerAtTimeMillis);
		values.put(COL_STATE, row.state);
		// With CONFLICT_REPLACE, an existing row with the same primary key is deleted before this
		// one is inserted, so writing the same alarm twice leaves one row.
		_db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** The row with this id, or null when there is none. */
	public AlarmRow readRowById(final int id){
		List<AlarmRow> rows = query(COL_ID + " = ?", String.valueOf(id));
		// The id is the primary key, so at most one row can match.
		return rows.isEmpty() ? null : rows.get(0);
	}

	public List<AlarmRow> getAllRows(final int state){
		return query(COL_STATE + " = ?", String.valueOf(state));
	}

	public void deleteRows(final int state){
		_db.delete(TABLE, COL_STATE + " = ?", new String[]{String.valueOf(state)});
	}

	private List<AlarmRow> query(final String where, final String arg){
		List<AlarmRow> rows = new ArrayList<AlarmRow>();
		// Rows come back in ascending id order; the single argument fills the one "?" in where.
		Cursor cursor = _db.query(TABLE, COLUMNS, where, new String[]{arg}, null, null, COL_ID);
		try {
			while (cursor.moveToNext()){
				rows.add(new AlarmRow(cursor.getInt(0), cursor.getString(1), cursor.getString(2),
						cursor.getString(3), cursor.getLong(4), cursor.getInt(5)));
			}
		} finally {
			// Closed in finally so that an exception thrown while reading a row does not leave the
			// cursor open.
			cursor.close();
		}
		return rows;
	}
}
