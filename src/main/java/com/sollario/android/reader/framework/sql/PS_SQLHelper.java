package com.sollario.android.reader.framework.sql;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SQL Lite Helper
 * @class PS_SQLHelper
 */
public class PS_SQLHelper extends SQLiteOpenHelper {

  /** The editions table. */
  public static final String TABLE_EDITIONS = "editions";
  
  /** The pages table. */
  public static final String TABLE_PAGES = "pages";
  
  /** The id column. */
  public static final String COLUMN_ID = "id";
  
  /** The guid column. */
  public static final String COLUMN_EDITION_GUID = "edition_guid";
  
  /** The page guid column. */
  public static final String COLUMN_PAGE_GUID = "page_guid";
  
  /** The publication guid column. */
  public static final String COLUMN_PUB_GUID = "pub_guid";
  
  /** The name column. */
  public static final String COLUMN_NAME = "name";
  
  /** The page count column. */
  public static final String COLUMN_PAGE_COUNT = "page_count";
  
  /** The date of the last modified edition */
  public static final String COLUMN_LAST_MODIFIED = "last_modified";
  
  /** The download progress column. */
  public static final String COLUMN_DOWNLOAD_PROGRESS = "page_progress";
  
  /** The DOWNLOAD_STATE column. */
  public static final String COLUMN_DOWNLOAD_STATE = "DOWNLOAD_STATE";

  private static final String DATABASE_NAME = "sollario.db";
  /**
   * Raising this runs onUpgrade, which drops both tables and all their rows.
   */
  private static final int DATABASE_VERSION = 1;

  // Database creation sql statements
  private static final String DATABASE_CREATE = "create table " + TABLE_EDITIONS + "( " + COLUMN_ID
      + " integer primary key autoincrement, " + COLUMN_EDITION_GUID + " text not null, "
      + COLUMN_PUB_GUID + " text not null, " + COLUMN_NAME + " text not null, "
      + COLUMN_PAGE_COUNT + " int not null, "
      + COLUMN_DOWNLOAD_PROGRESS + " int not null, "
      + COLUMN_LAST_MODIFIED + " text, "
      + COLUMN_DOWNLOAD_STATE + " int not null);";

  
  /**
   * The page number is stored in page_count. Neither table constrains guids to be unique.
   */
  private static final String PAGES_DATABASE_CREATE = "create table " + TABLE_PAGES + "( " + COLUMN_ID
	      + " integer primary key autoincrement, " + COLUMN_PAGE_GUID + " text not null, "
	      + COLUMN_EDITION_GUID + " text not null, "
	      + COLUMN_PUB_GUID + " text not null, " 
	      + COLUMN_NAME + " text not null, "
	      + COLUMN_PAGE_COUNT + " int not null);";
  
  
  /**
   * Instantiates a new PS_SQLHelper.
   *
   * @param context the context
   */
  public PS_SQLHelper(Context context) {
	  super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }
  
  @Override
  public void onCreate(SQLiteDatabase database) {
    // Both tables must exist before PS_EditionDataSource queries either one.
    database.execSQL(DATABASE_CREATE);
    database.execSQL(PAGES_DATABASE_CREATE);
  }

  /**
   * Any version change discards all edition and page rows. Files on disk are not touched here.
   */
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	// drops the previous tables and recreates them
	db.execSQL("DROP TABLE IF EXISTS " + TABLE_EDITIONS);
	db.execSQL("DROP TABLE IF EXISTS " + TABLE_PAGES);
	onCreate(db);
  }
  
  /**
   * Drop and recreate the editions and pages tables.
   *
   * @param db the database
   */
  public void removeAll(SQLiteDatabase db) {
    // Same reset as onUpgrade but callable at runtime. db must be open and writable.
    db.execSQL("DROP TABLE IF EXISTS " + TABLE_EDITIONS);
    db.execSQL("DROP TABLE IF EXISTS " + TABLE_PAGES);
    onCreate(db);
  }

}
