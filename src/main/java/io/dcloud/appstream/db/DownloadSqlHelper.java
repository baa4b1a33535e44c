/*
 * SQLite store of resumable downloads, one row per temp file path holding the downloaded and total
 * sizes. A single helper per process shares one writable database. open counts callers and opens
 * the database on the first one; close counts down and closes it on the last. Every open therefore
 * needs exactly one matching close, and the query and write methods need an open still
 * outstanding, since db is null otherwise.
 */
package io.dcloud.appstream.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The table of resumable downloads, keyed by temp file path. One helper per process; every
 * open() is paired with a close(), and the database closes with the last one.
 */
public class DownloadSqlHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "stream_download.db";
	private static final int DB_VERSION = 1;
	private static final String TABLE = "download";
	private static final String COLUMN_PATH = "path";
	private static final String COLUMN_DOWNLOADED = "downloaded_size";
	private static final String COLUMN_TOTAL = "total_size";

	private static DownloadSqlHelper instance;
	private SQLiteDatabase db;
	private int openCount = 0;

	private DownloadSqlHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	public static synchronized DownloadSqlHelper getInstance(Context context) {
		if (instance == null) {
			// The application context is stored, so the singleton does not keep an activity alive.
			instance = new DownloadSqlHelper(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (" + COLUMN_PATH + " TEXT PRIMARY KEY, "
				+ COLUMN_DOWNLOADED + " INTEGER, " + COLUMN_TOTAL + " INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade drops all saved progress instead of migrating it.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(db);
	}

	public synchronized void open() {
		if (openCount++ == 0) {
			db = getWritableDatabase();
		}
	}

	@Override
	public synchronized void close() {
		// Closes beyond the number of opens are ignored, so the count cannot go below zero; with
		// open, open, close the database stays open until a second close.
		if (openCount > 0 && --openCount == 0) {
			super.close();
			db = null;
		}
	}

	/** The record of this temp file, or null. */
	public synchronized DownloadEntity getEntity(String path) {
		Cursor cursor = db.query(TABLE, new String[]{COLUMN_DOWNLOADED, COLUMN_TOTAL}, COLUMN_PATH + "=?",
				new String[]{path}, null, null, null);
		try {
			if (!cursor.moveToFirst()) {
				return null;
			}
			DownloadEntity entity = new DownloadEntity();
			entity.setPath(path);
			entity.setDownloadedSize(cursor.getInt(0));
			entity.setTotalSize(cursor.getInt(1));
			return entity;
		} finally {
			cursor.close();
		}
	}

	/** Adds the record, replacing an older one of the same path. */
	public synchronized void insert(DownloadEntity entity) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_PATH, entity.getPath());
		values.put(COLUMN_DOWNLOADED, entity.getDownloadedSize());
		values.put(COLUMN_TOTAL, entity.getTotalSize());
		// Replacing on the path key keeps one row per temp file, so inserting a path again resets
		// both sizes to the new values.
		db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public synchronized void delete(DownloadEntity entity) {
		db.delete(TABLE, COLUMN_PATH + "=?", new String[]{entity.getPath()});
	}

	public synchronized void updateDownloadedSize(String path, int size) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_DOWNLOADED, size);
		// A path without a row is left unchanged, so insert must come before any size update.
		db.update(TABLE, values, COLUMN_PATH + "=?", new String[]{path});
	}
}
