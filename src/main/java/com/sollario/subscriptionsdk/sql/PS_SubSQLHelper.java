/*
 * Creates and versions the SQLite file holding purchases in two tables, one for publication
 * subscriptions and one for single-edition purchases. SQLiteOpenHelper calls onCreate the first
 * time the file is opened and onUpgrade when the stored version is below DATABASE_VERSION. Both
 * paths end in the same create statements, and removeAll reuses them to empty the store.
 */
package com.sollario.subscriptionsdk.sql;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PS_SubSQLHelper extends SQLiteOpenHelper {

	public static final String TABLE_SUBSCRIPTIONS = "tblsubscriptions";
	public static final String COLUMN_ID = "id";
	public static final String COLUMN_PRODUCT_ID = "product_id";
	public static final String COLUMN_GOOGLE_TOKEN = "google_token";
	public static final String COLUMN_PUB_GUID = "pub_guid";	
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_USER_ID = "user_id";
	public static final String COLUMN_EXPIRY = "expiry";
	
	public static final String TABLE_SINGLE_EDITIONS = "tblsingleeditions";

	public static final String COLUMN_EDITION_GUID = "edition_guid";

	private static final String DATABASE_NAME = "sollario_subscriptions.db";
	
	/**
	 * Raising this number makes onUpgrade run on existing installs, which drops both tables and so
	 * deletes every stored purchase.
	 */
	private static final int DATABASE_VERSION = 2;

	// Database creation sql statement
	private static final String SUBSCRIPTIONS_DATABASE_CREATE = "create table "
			+ TABLE_SUBSCRIPTIONS + "( " + 
			COLUMN_ID + " integer primary key autoincrement, " + 
			COLUMN_PRODUCT_ID + " text not null, " + 
			COLUMN_GOOGLE_TOKEN + " text not null, " + 
			COLUMN_PUB_GUID + " text not null, " + 
	     	COLUMN_NAME + " text not null, " +
	     	COLUMN_USER_ID + " text not null, " +
	     	COLUMN_EXPIRY + " text not null);";
	
	// Database creation sql statement
	private static final String SINGLE_EDITIONS_DATABASE_CREATE = "create table "
			+ TABLE_SINGLE_EDITIONS + "( " + 
			COLUMN_ID + " integer primary key autoincrement, " + 
			COLUMN_PRODUCT_ID + " text not null, " + 
			COLUMN_EDITION_GUID + " text not null, " + 
			COLUMN_USER_ID + " text not null, " + 
	     	COLUMN_GOOGLE_TOKEN + " text not null);";

	public PS_SubSQLHelper(Context context) {
		// Passing null uses the default cursor factory.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(SUBSCRIPTIONS_DATABASE_CREATE);
		database.execSQL(SINGLE_EDITIONS_DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// drop old on upgrade create new
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SUBSCRIPTIONS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SINGLE_EDITIONS);
		// Recreates both tables empty; no rows carry over from the old version.
		onCreate(db);
	}

	/**
	 * Works on the handle passed in; afterwards both tables exist again but hold no rows.
	 */
	public void removeAll(SQLiteDatabase db) {
		// drop both tables and create them again empty
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_SUBSCRIPTIONS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_SINGLE_EDITIONS);
		onCreate(db);
	}
}
