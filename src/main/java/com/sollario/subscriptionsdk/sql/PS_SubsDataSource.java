/*
 * Stores and reads one user's purchases in the SQLite tables defined by PS_SubSQLHelper, caching
 * that user's subscriptions keyed by publication guid and single-edition purchases keyed by
 * purchase token. Each query, insert and delete first calls open, which obtains a writable handle
 * and reopens it after destroy. Every insert, delete and removeAll then reloads the affected cache
 * through notifyChange, so getSubscriptions and getSingles reflect the last write made through
 * this object. Rows become PS_SubscriptionPurchase objects by column position, so the column
 * arrays and the two cursor converters must keep the same order.
 */
package com.sollario.subscriptionsdk.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.sollario.subscriptionsdk.models.PS_SubscriptionPurchase;

public class PS_SubsDataSource { 
 
  // Database fields
  private SQLiteDatabase database;
  private PS_SubSQLHelper dbHelper;
  
  /**
   * User whose rows fill both caches; fixed at construction.
   */
  private String mCurrentUser;
  /**
   * Null until first requested or until a write refreshes it.
   */
  private IndexedHashMap<String, PS_SubscriptionPurchase> singlePurchases;
  private IndexedHashMap<String, PS_SubscriptionPurchase> subscriptions;
  
  /**
   * Order fixes the cursor indexes read in cursorToSinglePayment: 0 id, 1 product, 2 edition guid,
   * 3 user, 4 token.
   */
  private String[] allColumnsSingleEdition = { 
		  PS_SubSQLHelper.COLUMN_ID, 
		  PS_SubSQLHelper.COLUMN_PRODUCT_ID,
		  PS_SubSQLHelper.COLUMN_EDITION_GUID,
		  PS_SubSQLHelper.COLUMN_USER_ID,
		  PS_SubSQLHelper.COLUMN_GOOGLE_TOKEN,
		  };
  
  /**
   * Order fixes the indexes cursorToSubscription reads, 0 through 6; reordering here silently
   * swaps fields.
   */
  private String[] allColumnsSubscription = { 
		  PS_SubSQLHelper.COLUMN_ID, 
		  PS_SubSQLHelper.COLUMN_PRODUCT_ID,
		  PS_SubSQLHelper.COLUMN_GOOGLE_TOKEN,
		  PS_SubSQLHelper.COLUMN_PUB_GUID,
		  PS_SubSQLHelper.COLUMN_NAME,
		  PS_SubSQLHelper.COLUMN_USER_ID,
		  PS_SubSQLHelper.COLUMN_EXPIRY};
  
 
  public PS_SubsDataSource(Context context, String currentUser)
  {
	    dbHelper = new PS_SubSQLHelper(context);
	    this.mCurrentUser = currentUser;
  }
  
  /**
   * Obtains a handle when none exists or the previous one was closed, so it is cheap to call
   * before every operation and recovers after destroy.
   */
  public void open() throws SQLException {
	    if(database == null){
	    	database = dbHelper.getWritableDatabase();
	    }
	    else if(!database.isOpen()){
	    	database = dbHelper.getWritableDatabase();
	    }
  }
  
  /**
   * Closes the helper's database; later calls still work because open sees the closed handle and
   * reopens it.
   */
  public void destroy()
  {
  	dbHelper.close();
  }

  /**
   * Copies the record's fields into the six-argument overload; the id and edition guid are ignored
   * and the returned object is a new one read back from the table.
   */
  public PS_SubscriptionPurchase createSubscription(PS_SubscriptionPurchase sub) {
	  return createSubscription(sub.product_id,
			  sub.google_token,
			  sub.publication_guid,
			  sub.publication_name,
			  sub.user_id,
			  sub.expiry);
  }
  
  /**
   * Inserts one subscription row, reads it back by its new id and refreshes the subscription
   * cache. SQLiteDatabase.insert returns -1 when the row is rejected, for example because any
   * argument is null and every column is not null; the lookup then finds no row and the method
   * returns null, though the cache is still reloaded.
   */
  public PS_SubscriptionPurchase createSubscription(String product_id, String google_token, String pub_guid, String pub_name, String user_id, String expiry) {
	open();
    ContentValues values = new ContentValues();
    values.put(PS_SubSQLHelper.COLUMN_PRODUCT_ID, product_id);
    values.put(PS_SubSQLHelper.COLUMN_GOOGLE_TOKEN, google_token);
    values.put(PS_SubSQLHelper.COLUMN_PUB_GUID, pub_guid);
    values.put(PS_SubSQLHelper.COLUMN_NAME, pub_name);
    values.put(PS_SubSQLHelper.COLUMN_USER_ID, user_id);
    values.put(PS_SubSQLHelper.COLUMN_EXPIRY, expiry);
    long insertId = database.insert(PS_SubSQLHelper.TABLE_SUBSCRIPTIONS, null, values);
    Cursor cursor = database.query(PS_SubSQLHelper.TABLE_SUBSCRIPTIONS,
        allColumnsSubscription, PS_SubSQLHelper.COLUMN_ID
            + " = " + insertId, null, null, null, null);
    cursor.moveToFirst();
    PS_SubscriptionPurchase subscription = cursorToSubscription(cursor);
    cursor.close();
    notifyChange(true);
    return subscription;
  }

  /**
   * Same insert, read-back and refresh sequence as createSubscription but for the single-editions
   * table and the singles cache; the returned record carries edition guid and token, with
   * publication fields left null.
   */
  public PS_SubscriptionPurchase createSingleEdition(String product_id,
		  String eGuid, 
		  String user_id,
		  String purchase_token) {
	open();
	ContentValues values = new ContentValues();
	values.put(PS_SubSQLHelper.COLUMN_PRODUCT_ID, product_id);
	values.put(PS_SubSQLHelper.COLUMN_EDITION_GUID, eGuid);
	values.put(PS_SubSQLHelper.COLUMN_USER_ID, user_id);
	values.put(PS_SubSQLHelper.COLUMN_GOOGLE_TOKEN, purchase_token); 
	long insertId = database.insert(PS_SubSQLHelper.TABLE_SINGLE_EDITIONS, null, values);
	Cursor cursor = database.query(PS_SubSQLHelper.TABLE_SINGLE_EDITIONS,
	    allColumnsSingleEdition, PS_SubSQLHelper.COLUMN_ID
	        + " = " + insertId, null, null, null, null);
	cursor.moveToFirst();
	PS_SubscriptionPurchase subscription = cursorToSinglePayment(cursor);
	cursor.close();
	notifyChange(false); 
	return subscription;
}

/**
 * Loads lazily on first call and then returns the same map object until a write replaces it;
 * callers changing the map change the cache.
 */
public IndexedHashMap<String, PS_SubscriptionPurchase> getSubscriptions(){
	if(subscriptions == null){
		subscriptions = getAllSubscriptionsMap();
	}
	return subscriptions;
}

public IndexedHashMap<String, PS_SubscriptionPurchase> getSingles() {
	if(singlePurchases == null){
		singlePurchases = getAllSinglesMap();
	}
	return singlePurchases;
}
  
  /**
   * Reads every subscription row regardless of user, since autoincrement ids start at 1 and so id
   * > 0 matches all rows, and does not touch the cache.
   */
  public IndexedHashMap<String, PS_SubscriptionPurchase> getAllSubscriptionsMapAnyUser() {

	  open();
	  
	IndexedHashMap<String, PS_SubscriptionPurchase> subs = new IndexedHashMap<String, PS_SubscriptionPurchase>();
	
	Cursor cursor = database.query(PS_SubSQLHelper.TABLE_SUBSCRIPTIONS,
	        allColumnsSubscription, "id > 0 ",
	        null, null, null, null);
	
	cursor.moveToFirst();
	while (!cursor.isAfterLast()) {
		PS_SubscriptionPurchase sub = cursorToSubscription(cursor);
		// Two rows with the same publication guid collapse to one entry: the later row's value
		// wins but keeps the first row's position.
		subs.put(sub.publication_guid, sub);
	    cursor.moveToNext();
	}

	cursor.close();
	return subs;
}
  
  private IndexedHashMap<String, PS_SubscriptionPurchase> getAllSinglesMap() {
	  
	  open();
		  
	    IndexedHashMap<String, PS_SubscriptionPurchase> subs = new IndexedHashMap<String, PS_SubscriptionPurchase>();
	    
	    // String.valueOf turns a null user into the text "null", so a null user matches only rows
	    // stored with that text.
	    Cursor cursor = database.query(PS_SubSQLHelper.TABLE_SINGLE_EDITIONS,
	        allColumnsSingleEdition, PS_SubSQLHelper.COLUMN_USER_ID + " = ?",
	        new String[] { String.valueOf(mCurrentUser) }, null, null, null);

	    cursor.moveToFirst();
	    while (!cursor.isAfterLast()) {
	      PS_SubscriptionPurchase sub = cursorToSinglePayment(cursor);
	      // Keyed by purchase token, so rows sharing a token become one entry.
	      subs.put(sub.google_token, sub);
	      cursor.moveToNext();
	    }
	    
	    cursor.close();
	    return subs;
  }
   
  private IndexedHashMap<String, PS_SubscriptionPurchase> getAllSubscriptionsMap() {
	  open();
	  
	    IndexedHashMap<String, PS_SubscriptionPurchase> subs = new IndexedHashMap<String, PS_SubscriptionPurchase>();
	    Cursor cursor = database.query(PS_SubSQLHelper.TABLE_SUBSCRIPTIONS,
	        allColumnsSubscription, PS_SubSQLHelper.COLUMN_USER_ID + " = ?",
	        new String[] { String.valueOf(mCurrentUser) }, null, null, null);

	    cursor.moveToFirst();
	    while (!cursor.isAfterLast()) {
	      PS_SubscriptionPurchase sub = cursorToSubscription(cursor);
	      subs.put(sub.publication_guid, sub);
	      cursor.moveToNext();
	    }
	    
	    cursor.close();
	    return subs;
}

/**
 * Deletes every single-edition row with this edition guid, for all users, then reloads the singles
 * cache.
 */
public void deleteSinglePurchase(String eGuid) {
	open();
	  
	String strFilter = PS_SubSQLHelper.COLUMN_EDITION_GUID + " = ?";
	
	database.delete(PS_SubSQLHelper.TABLE_SINGLE_EDITIONS, strFilter, new String[] { String.valueOf(eGuid) });
	  
	  notifyChange(false);
}

public void deleteSubscriptionByToken(String google_token) {
	  
	notifyChange(true);
	  
	open();
	  
	// Removes subscription rows of any user with this token.
	String strFilter = PS_SubSQLHelper.COLUMN_GOOGLE_TOKEN + " = ?";
	
	database.delete(PS_SubSQLHelper.TABLE_SUBSCRIPTIONS, strFilter, new String[] { String.valueOf(google_token) });
	  
	notifyChange(true);
}

/**
 * Deletes by publication guid across all users, so one call removes every user's subscription to
 * that publication.
 */
public void deleteSubscription(String guid) {
	open();
	  
	String strFilter = PS_SubSQLHelper.COLUMN_PUB_GUID + " = ?";
	
	database.delete(PS_SubSQLHelper.TABLE_SUBSCRIPTIONS, strFilter, new String[] { String.valueOf(guid) });
	  
	  notifyChange(true);
}
  
public void deleteSubscription(long sub_id) {
	open();
	  
	// Builds a text filter such as id = '5'; SQLite converts the quoted number for the integer
	// column, so it matches the row with id 5.
	String strFilter = PS_SubSQLHelper.COLUMN_ID + " = '" + sub_id + "'";
	
	database.delete(PS_SubSQLHelper.TABLE_SUBSCRIPTIONS, strFilter, null);
	  
	notifyChange(true);
}
  

  
  /**
   * true reloads the subscription map, false the singles map; each reload runs a fresh query for
   * mCurrentUser and replaces the old map object rather than editing it.
   */
  private void notifyChange(boolean subs){
	  if(subs){
		  this.subscriptions = getAllSubscriptionsMap();
	  }
	  else{
		  this.singlePurchases = getAllSinglesMap();
	  }
  }
 
	  /**
	   * Returns null when the cursor has no rows, as after a failed insert; otherwise reads the
	   * current row, so the caller must have positioned it.
	   */
	  private PS_SubscriptionPurchase cursorToSubscription(Cursor cursor) {
	    PS_SubscriptionPurchase purchase = null;
	    
	    if(cursor.getCount() >0 ){
		    purchase = new PS_SubscriptionPurchase();
		    purchase.id = cursor.getLong(0);
		    purchase.product_id = cursor.getString(1);
		    purchase.google_token = cursor.getString(2);
		    purchase.publication_guid = cursor.getString(3);
		    purchase.publication_name = cursor.getString(4);
		    purchase.user_id = cursor.getString(5);
		    purchase.expiry = cursor.getString(6);
		    
	    }
	    return purchase;
	  } 
	  
	  /**
	   * Same as cursorToSubscription for the single-editions column order; publication guid, name
	   * and expiry stay null.
	   */
	  private PS_SubscriptionPurchase cursorToSinglePayment(Cursor cursor) {
		    PS_SubscriptionPurchase purchase = null;
		    
		    if(cursor.getCount() >0 ){
			    purchase = new PS_SubscriptionPurchase();
			    purchase.id = cursor.getLong(0);
			    purchase.product_id = cursor.getString(1);
			    purchase.edition_guid = cursor.getString(2);
			    purchase.user_id = cursor.getString(3);
			    purchase.google_token = cursor.getString(4);
		    }
		    return purchase;
		  }

	/**
	 * Empties both tables for every user, then reloads both caches, which leaves them as empty
	 * maps.
	 */
	public void removeAll() {
		open();
		dbHelper.removeAll(database);
		notifyChange(true);
		notifyChange(false);
	}
  

}
