/*
 * Keeps a single process-wide SQLiteOpenHelper for the local database that holds pending posts.
 * startup must run before getWritable, getReadable or shutdown, because those use the helper it
 * creates.
 */
package com.pellavo.api;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String TAG = DatabaseHelper.class.getSimpleName();

	private static final String DATABASE_NAME = "pellavo.db";

	/**
	 * Raising this makes onUpgrade run on existing installs, which drops the pending posts table
	 * together with its rows.
	 */
	private static final int DATABASE_VERSION = 1;
	
	private static DatabaseHelper dh;

	private DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public static void startup(Context context) {
		dh = new DatabaseHelper(context);
	}

	public static void shutdown() {
		dh.close();
	}

	public static SQLiteDatabase getWritable() {
		return dh.getWritableDatabase();
	}

	public static SQLiteDatabase getReadable() {
		return dh.getReadableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d(TAG, "Create database schemas");
		// The schema comes from Post, so pending posts form the only table.
		db.execSQL(Post.getSchema());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(TAG, "Upgrading database from version " + oldVersion + " to "
				+ newVersion + ", which will destroy all old data");
		db.execSQL("DROP TABLE IF EXISTS " + Post.TABLE_NAME);
		onCreate(db);
	}
}
