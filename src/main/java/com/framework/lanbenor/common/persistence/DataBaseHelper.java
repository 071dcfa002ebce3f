/*
 * Opens the app's SQLite file lanbenor.db at schema version 1 through SQLiteOpenHelper, which
 * calls onCreate or onUpgrade the first time a database is requested.
 */
package com.framework.lanbenor.common.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 说明：应用数据库。表由DataAdapter按bean类按需创建，这里不建表。
 */
public class DataBaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "lanbenor.db";
	private static final int DATABASE_VERSION = 1;

	public DataBaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Left empty, so a newly created database starts with no tables at all.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	/**
	 * Empty, so raising DATABASE_VERSION would run no migration and leave existing tables as they
	 * are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
