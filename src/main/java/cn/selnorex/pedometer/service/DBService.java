package cn.selnorex.pedometer.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: the day's cached sport data, the sport data and the reminder notes.
 */
public class DBService extends SQLiteOpenHelper {
	private static final String DB_NAME = "pedometer.db";
	private static final int DB_VERSION = 1;

	public DBService(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE sports_cache_data (_id INTEGER PRIMARY KEY AUTOINCREMENT, day TEXT, steps INTEGER)");
		db.execSQL("CREATE TABLE sports_data (_id INTEGER PRIMARY KEY AUTOINCREMENT, day TEXT, steps INTEGER)");
		db.execSQL("CREATE TABLE remind_notes (_id INTEGER PRIMARY KEY AUTOINCREMENT, note TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** Deletes the cached rows whose day (yyyy-MM-dd) lies between the two, inclusive. */
	public void delSportsCacheData(String fromDay, String toDay) {
		getWritableDatabase().delete("sports_cache_data", "day >= ? AND day <= ?", new String[] { fromDay, toDay });
	}

	public void deleteSportsData() {
		getWritableDatabase().delete("sports_data", null, null);
	}

	public void deleteRemindNotesTableData() {
		getWritableDatabase().delete("remind_notes", null, null);
	}
}
