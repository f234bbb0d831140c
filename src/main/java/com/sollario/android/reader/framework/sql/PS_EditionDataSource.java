package com.sollario.android.reader.framework.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.sollario.android.reader.framework.core.IndexedHashMap;
import com.sollario.android.reader.framework.sql.models.PS_EditionModel;
import com.sollario.android.reader.framework.sql.models.PS_PageModel;

import java.util.ArrayList;

/**
 * Provides operations for edition persistence
 *
 */
public class PS_EditionDataSource {
	
  private SQLiteDatabase database;
  private PS_SQLHelper dbHelper;
  /**
   * Order must match cursorToEdition, which reads columns by index 0..7.
   */
  private String[] allColumns = { 
	  PS_SQLHelper.COLUMN_ID, 
	  PS_SQLHelper.COLUMN_EDITION_GUID, 
	  PS_SQLHelper.COLUMN_PUB_GUID,
	  PS_SQLHelper.COLUMN_NAME, 
	  PS_SQLHelper.COLUMN_PAGE_COUNT, 
	  PS_SQLHelper.COLUMN_DOWNLOAD_PROGRESS,
	  PS_SQLHelper.COLUMN_LAST_MODIFIED,
	  PS_SQLHelper.COLUMN_DOWNLOAD_STATE};

  /**
   * Order must match cursorToPage, which reads by index 0..5. The page number lives in
   * COLUMN_PAGE_COUNT.
   */
  private String[] allColumnsPage = { 
	  PS_SQLHelper.COLUMN_ID, 
	  PS_SQLHelper.COLUMN_PAGE_GUID, 
	  PS_SQLHelper.COLUMN_EDITION_GUID, 
	  PS_SQLHelper.COLUMN_PUB_GUID,
	  PS_SQLHelper.COLUMN_NAME, 
	  PS_SQLHelper.COLUMN_PAGE_COUNT, 
	  };
  
  Context context;
  
  /**
   * Lazily filled cache of all editions. notifyChange replaces it with a new map after each write
   * that calls it, so callers holding an older reference keep stale data.
   */
  private IndexedHashMap<String,PS_EditionModel> editions;

  /**
   * Instantiates a new PS_EditionDataSource.
   *
   * @param context the context
   */
  public PS_EditionDataSource(Context context) {
	this.context = context;
    dbHelper = new PS_SQLHelper(context);
  }
  
  /**
   * Open.
   *
   * @throws SQLException the SQL exception
   */
  public void open() throws SQLException {
	  // A new handle is fetched only when none exists or the previous one was closed, for example
	  // after close().
	  if(database == null){
		  database = dbHelper.getWritableDatabase();
	  }else if(!database.isOpen()){
		  database = dbHelper.getWritableDatabase();
	  }
  }
  
  /**
   * Close DB
   */
  public void close() {
    // Every public method except removeAll calls open() first, so closing between operations is
    // allowed.
    dbHelper.close();
  }

  /**
   * Create edition db record.
   *
   * @param guid the guid
   * @param pub_guid the publication guid
   * @param pageCount the page count
   * @param name the edition name
   * @return the corresponding PS_EditionModel model
   */
  public PS_EditionModel createEdition(String guid, String pub_guid,  int pageCount, String name) {
	// New editions start with download state 0.
	return createEdition(guid,  pub_guid, pageCount, name, 0);
  }
  
  /**
   * Create edition db record.
   *
   * @param guid the guid
   * @param pub_guid the publication guid
   * @param pageCount the page count
   * @param name the edition name
   * @param downloadState the initial download state
   * @return the corresponding PS_EditionModel model
   */
  public PS_EditionModel createEdition(String guid, String pub_guid,  int pageCount, String name, int downloadState) {
	open();  
    ContentValues values = new ContentValues();
    values.put(PS_SQLHelper.COLUMN_EDITION_GUID, guid);
    values.put(PS_SQLHelper.COLUMN_PUB_GUID, pub_guid);
    values.put(PS_SQLHelper.COLUMN_NAME, name);
    values.put(PS_SQLHelper.COLUMN_PAGE_COUNT, pageCount);
    // Progress -1 marks an edition whose download has not started. startDownload resets it to 0.
    values.put(PS_SQLHelper.COLUMN_DOWNLOAD_PROGRESS, -1);
    values.put(PS_SQLHelper.COLUMN_DOWNLOAD_STATE, downloadState);
    // insert returns -1 on failure. The lookup then finds no row and cursorToEdition returns null.
    long insertId = database.insert(PS_SQLHelper.TABLE_EDITIONS, null, values);
    Cursor cursor = database.query(PS_SQLHelper.TABLE_EDITIONS, allColumns, PS_SQLHelper.COLUMN_ID + " = " + insertId, null, null, null, null);
    cursor.moveToFirst();
    PS_EditionModel edition = cursorToEdition(cursor);
    cursor.close();
    notifyChange();
    return edition;
  }
  
  /**
   * Stores pnum in the page_count column. No notifyChange call, because the cache holds editions
   * only.
   */
  public PS_PageModel createPage(String pageGuid, String eguid, String pub_guid,  int pnum, String name){
	open();  
    ContentValues values = new ContentValues();
    values.put(PS_SQLHelper.COLUMN_PAGE_GUID, pageGuid);
    values.put(PS_SQLHelper.COLUMN_EDITION_GUID, eguid);
    values.put(PS_SQLHelper.COLUMN_PUB_GUID, pub_guid);
    values.put(PS_SQLHelper.COLUMN_NAME, name);
    values.put(PS_SQLHelper.COLUMN_PAGE_COUNT, pnum);
    long insertId = database.insert(PS_SQLHelper.TABLE_PAGES, null, values);
    Cursor cursor = database.query(PS_SQLHelper.TABLE_PAGES, allColumnsPage, PS_SQLHelper.COLUMN_ID + " = " + insertId, null, null, null, null);
    cursor.moveToFirst();
    PS_PageModel page = cursorToPage(cursor);
    cursor.close();
    return page;
  }

  /**
   * Get map of all edition db records
   *
   * @return the map of all edition records
   */
  public IndexedHashMap<String,PS_EditionModel> getEditions() {
	  if(editions == null){
		  editions = getAllEditionsMap();
	  }
	  return editions;
  }
  
  /**
   * Get ArrayList of all page db records
   *
   * @return ArrayList of all page db records
   */
  public ArrayList<PS_PageModel> getAllPages() {
    ArrayList<PS_PageModel> pages = new ArrayList<PS_PageModel>();
    open();
    Cursor cursor = database.query(PS_SQLHelper.TABLE_PAGES, 
        allColumnsPage, (PS_SQLHelper.COLUMN_ID+" > 0 "), null, null, null, null);
    cursor.moveToFirst();
    while (!cursor.isAfterLast()) {
      PS_PageModel page = cursorToPage(cursor);
      pages.add(page);
      cursor.moveToNext();
    }
    // Make sure to close the cursor
    cursor.close();
    return pages;
  }

  /**
   * Gets all editions as an IndexedHashMap
   *
   * @return the IndexedHashMap of editions
   */
  private IndexedHashMap<String,PS_EditionModel> getAllEditionsMap() {
	  open();
    IndexedHashMap<String,PS_EditionModel> editions = new IndexedHashMap<String,PS_EditionModel>();
    Cursor cursor = database.query(PS_SQLHelper.TABLE_EDITIONS, 
        allColumns, (PS_SQLHelper.COLUMN_ID+" > 0 "), null, null, null, null);
    cursor.moveToFirst();
    while (!cursor.isAfterLast()) {
      PS_EditionModel edition = cursorToEdition(cursor);
      // Keyed by edition guid. The schema does not make guids unique, so a duplicate keeps the
      // last row read.
      editions.put(edition.guid, edition);
      cursor.moveToNext();
    }
    // Make sure to close the cursor
    cursor.close();
    return editions;
  }
  
  public ArrayList<PS_EditionModel> getUnfinishedDownloads(){
	    open();
	    ArrayList<PS_EditionModel> editions = new ArrayList<PS_EditionModel>();
	    // Selects rows whose state is numerically below DOWNLOAD_FINISHED. This relies on the
	    // ordering of the state constants.
	    Cursor cursor = database.query(PS_SQLHelper.TABLE_EDITIONS, 
	        allColumns, (PS_SQLHelper.COLUMN_DOWNLOAD_STATE+"< "+PS_EditionModel.DOWNLOAD_FINISHED), null, null, null, null);
	    cursor.moveToFirst();
	    while (!cursor.isAfterLast()) {
	      PS_EditionModel edition = cursorToEdition(cursor);
	      editions.add(edition);
	      cursor.moveToNext();
	    }
	    // Make sure to close the cursor
	    cursor.close();
	    return editions;
  }

  /**
   * Gets an edition by GUID.
   *
   * @param guid the GUID
   * @return the PS_EditionModel POJO
   */
  public PS_EditionModel getEdition(String guid) {
	open();
    // Returns null when no row matches. With duplicate guids the first row is used.
    Cursor cursor = database.query(PS_SQLHelper.TABLE_EDITIONS, allColumns, PS_SQLHelper.COLUMN_EDITION_GUID+" = ?", new String[]{String.valueOf(guid)}, null, null, null);
    cursor.moveToFirst();
    PS_EditionModel edition = cursorToEdition(cursor);
    cursor.close();
    return edition;
  }

  /**
   * Starts download of an edition by GUID.
   *
   * @param guid the GUID
   */
  public void startDownload(String guid){
	open();
	 String strFilter = PS_SQLHelper.COLUMN_EDITION_GUID+" = ?";
	 ContentValues args = new ContentValues();
     args.put(PS_SQLHelper.COLUMN_DOWNLOAD_PROGRESS, 0);
     // Resets progress to 0 as well as marking the edition in progress.
     args.put(PS_SQLHelper.COLUMN_DOWNLOAD_STATE, PS_EditionModel.DOWNLOAD_IN_PROGRESS);
     database.update(PS_SQLHelper.TABLE_EDITIONS, args, strFilter, new String[]{String.valueOf(guid)});
     notifyChange();
  }
  
  /**
   * Resume download of an edition by GUID.
   *
   * @param guid the GUID
   */
  public void resumeDownload(String guid) {
	open();
    String strFilter = PS_SQLHelper.COLUMN_EDITION_GUID+" = ?";
    ContentValues args = new ContentValues();
    // Only the state changes; stored progress is kept.
    args.put(PS_SQLHelper.COLUMN_DOWNLOAD_STATE, PS_EditionModel.DOWNLOAD_QUEUED);
    database.update(PS_SQLHelper.TABLE_EDITIONS, args, strFilter, new String[]{String.valueOf(guid)});
    notifyChange();
  }
  
  /**
   * Set the last modified date for an edition download by GUID.
   *
   * @param guid the GUID
   */
  public void setLastModifiedDate(String guid,String date) {
	open();
    String strFilter = PS_SQLHelper.COLUMN_EDITION_GUID+" = ?";
    ContentValues args = new ContentValues();
    args.put(PS_SQLHelper.COLUMN_LAST_MODIFIED, date);
    // There is no notifyChange here, so the cached map shows the old lastModified until another
    // write refreshes it.
    database.update(PS_SQLHelper.TABLE_EDITIONS, args, strFilter, new String[]{String.valueOf(guid)});
  }

  /**
   * Pause download of an edition by GUID.
   *
   * @param guid the GUID
   */
  public void pauseDownload(String guid) {
	open();
    String strFilter = PS_SQLHelper.COLUMN_EDITION_GUID+" = ?";
    ContentValues args = new ContentValues();
    args.put(PS_SQLHelper.COLUMN_DOWNLOAD_STATE, PS_EditionModel.DOWNLOAD_PAUSED);
    database.update(PS_SQLHelper.TABLE_EDITIONS, args, strFilter, new String[]{String.valueOf(guid)});
    notifyChange();
  }

  /**
   * Delete edition by GUID.
   *
   * @param guid the guid of the edition to be deleted 
   */
  public void deleteEdition(String guid) {
	  deleteEdition(guid, true);
  }
  
  /**
   * Delete edition by GUID.
   *
   * @param guid the guid of the edition to be deleted 
   * @param deleteFromDisk whether the downloaded edition file is deleted as well
   */
  public void deleteEdition(String guid,Boolean deleteFromDisk) {
	open();
    String strFilter = PS_SQLHelper.COLUMN_EDITION_GUID+" = ?";
    // Page rows are left; use deletePages for them. File removal runs asynchronously and may still
    // be pending when this returns.
    database.delete(PS_SQLHelper.TABLE_EDITIONS, strFilter, new String[]{String.valueOf(guid)});
    if(deleteFromDisk){
    	new PS_EditionDeleter(guid, context, false).execute(new String[0]);
    }
    
    notifyChange();
  }
  
  /**
   * Delete page by GUID.
   *
   * @param pageGuid the GUID of the page to be deleted 
   */
  public void deletePage(String pageGuid) {
	open();
	String strFilter = PS_SQLHelper.COLUMN_PAGE_GUID+" = ?";
    database.delete(PS_SQLHelper.TABLE_PAGES, strFilter, new String[]{String.valueOf(pageGuid)});
  }

  
  /**
   * Get a page record by GUID.
   *
   * @param guid the GUID of the page
   * @return the PS_PageModel model for this page record
   */
  public PS_PageModel getPage(String guid) {
	open();
    Cursor cursor = database.query(PS_SQLHelper.TABLE_PAGES, allColumnsPage, PS_SQLHelper.COLUMN_PAGE_GUID+" = ?", new String[]{String.valueOf(guid)}, null, null, null);
    cursor.moveToFirst();
    PS_PageModel page = cursorToPage(cursor);
    cursor.close();
    return page;
  }
  
  /**
   * Delete pages by Edition GUID.
   *
   * @param editionGuid the GUID of the edition to which the pages are associated
   */
  public void deletePages(String editionGuid) {
	open();
    String strFilter = PS_SQLHelper.COLUMN_EDITION_GUID+" = ?";
    database.delete(PS_SQLHelper.TABLE_PAGES, strFilter, new String[]{String.valueOf(editionGuid)});
  }

  /**
   * Set download progress for an edition.
   *
   * @param guid the guid of the edition being downloaded
   * @param newCount the new count of assets downloaded
   */
  public void setDownloadProgress(String guid, int newCount) {
	open();
    String strFilter = PS_SQLHelper.COLUMN_EDITION_GUID+" = ?";
    ContentValues args = new ContentValues();
    args.put(PS_SQLHelper.COLUMN_DOWNLOAD_PROGRESS, newCount);
    // Any progress update also forces the state to in progress, replacing paused or queued.
    args.put(PS_SQLHelper.COLUMN_DOWNLOAD_STATE, PS_EditionModel.DOWNLOAD_IN_PROGRESS);
    database.update(PS_SQLHelper.TABLE_EDITIONS, args, strFilter, new String[]{String.valueOf(guid)});
    notifyChange();
  }

  /**
   * Mark the download of an edition as finished.
   *
   * @param guid the guid of the downloaded edition
   */
  public void notifyDownloadFinished(String guid) {
	open();
    String strFilter = PS_SQLHelper.COLUMN_EDITION_GUID+" = ?";
    ContentValues args = new ContentValues();
    args.put(PS_SQLHelper.COLUMN_DOWNLOAD_STATE, PS_EditionModel.DOWNLOAD_FINISHED);
    database.update(PS_SQLHelper.TABLE_EDITIONS, args, strFilter, new String[]{String.valueOf(guid)});
    notifyChange();
  }

  /**
   * Notify database change and update the Editions IndexedHashMap reference
   */
  private void notifyChange() {
    editions = getAllEditionsMap();
  }
  
  /**
   * Cursor to edition.
   *
   * @param cursor the cursor
   * @return the PS_EditionModel model of the queried edition
   */
  private PS_EditionModel cursorToEdition(Cursor cursor) {
    PS_EditionModel edition = null;
    // Returns null for an empty cursor. Callers must have moved to the first row.
    if(cursor.getCount() > 0){
	    edition = new PS_EditionModel();
	    edition.id = cursor.getLong(0);
	    edition.guid = cursor.getString(1);
	    edition.pubGuid = cursor.getString(2);
	    edition.name = cursor.getString(3);
	    edition.pageCount = cursor.getInt(4);
	    edition.downloadProgress = cursor.getInt(5);
	    edition.lastModified = cursor.getString(6);
	    edition.download_state = cursor.getInt(7);
    }
    return edition;
  }
  
  /**
   * Cursor to page.
   *
   * @param cursor the cursor
   * @return the PS_PageModel model of the queried page
   */
  private PS_PageModel cursorToPage(Cursor cursor) {
    PS_PageModel page = null;
    if(cursor.getCount() > 0){
    	page = new PS_PageModel();
    	page.id = cursor.getLong(0);
	    page.guid = cursor.getString(1);
	    page.eguid = cursor.getString(2);
	    page.pubGuid = cursor.getString(3);
	    page.name = cursor.getString(4);
	    page.page = cursor.getInt(5);
    }
    return page;
  }
  
  /**
   * Drop and recreate the editions and pages tables
   */
  public void removeAll(){
	  // Uses the current handle without calling open(), so the database must already be open.
	  dbHelper.removeAll(database);
	  notifyChange();
  }
}
