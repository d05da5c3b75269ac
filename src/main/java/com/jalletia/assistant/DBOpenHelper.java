package com.jalletia.assistant;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens StorageHelper's database, which holds table IPPassword with one password per IP.
 */
class DBOpenHelper extends SQLiteOpenHelper {

	public DBOpenHelper(Context context, String name, int version) {
		super(context, name, null, version);
	}

	/**
	 * There is no upgrade step, so raising the version leaves the existing table as it is.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// IP is the primary key, so the table holds at most one row per address.
		db.execSQL("create table IPPassword (IP text primary key, Password text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
