/*
 * Stores one row per data item in a single SQLite table, looked up by the item's text id rather
 * than by the auto-increment row index, with a type, a bit-flag integer and a last-modified time
 * in milliseconds. SQLiteOpenHelper creates the table on first open and calls onUpgrade when the
 * stored schema version is lower than VERSION. The writers take a table name but act only when it
 * equals the main table name, ignoring case, and otherwise return their failure value. The
 * Cursor-returning readers hand back open Cursors that the caller must close.
 */
package com.evtator.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.evtator.plugin.DataItem;
import com.evtator.utils.KimiDebug;

/** Helper class for accessing local sqlite database. */
public class DatabaseHelper extends SQLiteOpenHelper{

	/**
	 * Schema version given to SQLiteOpenHelper; raising it makes the framework call onUpgrade with
	 * the stored and new numbers on the next open.
	 */
	private static final int VERSION = 1;
	
	public static final String TABLE_MAIN = "kimi_data";
	public static final String COLUMN_MAIN_INDEX = "_id";
	/**
	 * Item id taken from DataItem; lookups, updates and deletes by id all match on this column,
	 * not on the integer _id.
	 */
	public static final String COLUMN_MAIN_ID = "_k_id";
	public static final String COLUMN_MAIN_TYPE = "_k_type";
	/**
	 * Bit field that defaults to 0 when an insert omits it; getFavoriteItemCursor treats bit value
	 * 1 as the favorite mark.
	 */
	public static final String COLUMN_MAIN_FLAG = "_k_flags";
	/**
	 * Set to System.currentTimeMillis() by add, modify and setFlag, so it holds the time of the
	 * last insert or flag change.
	 */
	public static final String COLUMN_MAIN_LAST_MODIFY_TIME = "_k_add_time";
	/* Use for database backup */
	public static final String TABLE_TEMP = "_temp_kimi_data";
	/**
	 * Used by the version-2 upgrade step to keep the old rows while the main table is rebuilt.
	 */
	private static final String SQL_RENAME_MAIN_TO_TEMP = "ALTER TABLE "+ TABLE_MAIN +" RENAME TO " + TABLE_TEMP;
	private static final String  SQL_DROP_TEMP_TABLE = "DROP TABLE " + TABLE_TEMP;
	/**
	 * IF NOT EXISTS lets the same statement serve both onCreate and the rebuild inside onUpgrade.
	 */
	private static final String SQL_CREATE_TABLE_MAIN = "CREATE TABLE IF NOT EXISTS " + TABLE_MAIN 
			+ "(" + COLUMN_MAIN_INDEX + " INTEGER PRIMARY KEY AUTOINCREMENT"
			+ ", " + COLUMN_MAIN_ID + " TEXT NOT NULL"
			+ ", " + COLUMN_MAIN_TYPE + " TEXT NOT NULL" 
			+ ", " + COLUMN_MAIN_FLAG + " INTEGER DEFAULT 0" 
			+ ", " + COLUMN_MAIN_LAST_MODIFY_TIME + " LONG"
			+ ")";
	
	public static final String DB_FILE_NAME = "kimi.db";
	
	public DatabaseHelper(final Context context) {
		// Every instance opens the same file in the app's databases directory; null selects the
		// default cursor factory.
		super(context, DB_FILE_NAME, null, VERSION);
	}
	@Override
	public void onCreate(final SQLiteDatabase db) {
		db.execSQL(SQL_CREATE_TABLE_MAIN);
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, int oldVersion, int newVersion) {
		KimiDebug.Log("onUpgrade :from version " + oldVersion + " to new version " + newVersion);
		// Visits each version from old to new inclusive, so each step's migration runs in order;
		// only step 2 has work. For example, going from 1 to 3 visits 1, 2 and 3 and runs the
		// case-2 rebuild once.
		for(int i = oldVersion; i <= newVersion; i++){
			switch(i){
				case 2:
					db.execSQL(SQL_RENAME_MAIN_TO_TEMP);
					db.execSQL(SQL_CREATE_TABLE_MAIN);
					// Copies rows back by position: the SELECT lists five values in the new
					// table's column order, with an empty string placed in the last-modified
					// column.
					db.execSQL("INSERT INTO " + TABLE_MAIN + " SELECT " 
							+ COLUMN_MAIN_INDEX + "," + COLUMN_MAIN_ID + ","
							+ COLUMN_MAIN_TYPE + "," + COLUMN_MAIN_FLAG + ","+ "'' FROM " + TABLE_TEMP);
					// The temp table is dropped only after the copy, so old rows exist somewhere
					// at every step.
					db.execSQL(SQL_DROP_TEMP_TABLE);
					break;
				default:
					break;
			}
		}
	}
	
	@SuppressWarnings("unused")
	private Cursor ExecSQLForCursor(String sql, String[] selectionArgs) {

		SQLiteDatabase db = this.getWritableDatabase();
		Log.i("ExecSQLForCursor", sql);
		return db.rawQuery(sql, selectionArgs);
	}

	@SuppressWarnings("unused")
	private void ExecSQL(String sql) {
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			ExecSQL(sql, db);
		} catch (Exception e) {
			Log.e("ExecSQL Exception", e.getMessage());
			e.printStackTrace();
		}
	}

	@SuppressWarnings("unused")
	private void ExecSQL(String sql, SQLiteDatabase db) {
		try {
			db.execSQL(sql);
			Log.i("ExecSQL", sql);
		} catch (Exception e) {
			Log.e("ExecSQL Exception", e.getMessage());
			e.printStackTrace();
		}
	}
	
	//================Basic operation===============
	public int deleteById(String tableName,String  dataId ){
		// -1 means the table name did not match; otherwise the result is the count of deleted
		// rows, 0 when no row has that id.
		int ret = -1;
		if(tableName.equalsIgnoreCase(TABLE_MAIN)){
			KimiDebug.Log("delete item [" +  dataId + "] from table " + tableName);
			// Removes every row carrying this item id, so all rows sharing the id go at once.
			ret = this.getWritableDatabase().delete(TABLE_MAIN, "_k_id" +" = ?", new String[] { dataId});		
			this.getWritableDatabase().close();
		}
		return ret;
	}
	
	public long add(String tableName,ContentValues values){
		long ret = -1;
		KimiDebug.Log("insert item [" + values.toString() + "] to table " + tableName + "!");
		if (tableName.equalsIgnoreCase(TABLE_MAIN)) {
			// SQLiteDatabase.insert returns the new _id, or -1 when SQLite rejects the row, for
			// example when _k_id or _k_type is missing, since both are NOT NULL.
			ret = this.getWritableDatabase().insert(TABLE_MAIN, null,	values);
			this.getWritableDatabase().close();
		}
		return ret;
	}
	
	/**
	 * @param tableName
	 *            --which table you want to add new data item to.
	 * @param item
	 *            --data item you'll like to add.
	 * @return the row id of the data item you just added.
	 */
	public long add(String tableName,DataItem item){
		long ret = -1;
		ContentValues values = new ContentValues();
		values.put(COLUMN_MAIN_ID, item.dataId);
		values.put(COLUMN_MAIN_TYPE, item.type);
		values.put(COLUMN_MAIN_FLAG,item.flags);
		// The time is stamped here, so the DataItem needs no time field; no existence check is
		// made, so adding the same id twice yields two rows.
		values.put(COLUMN_MAIN_LAST_MODIFY_TIME, System.currentTimeMillis());
		if (tableName.equalsIgnoreCase(TABLE_MAIN)) {
			ret = this.add(TABLE_MAIN, values);
		}
		return ret;
	}
	
	/** Generally commit data item changes  to disk. */
	public boolean modify(String tableName,DataItem item){
		boolean ret = false;
		if(tableName.equalsIgnoreCase(TABLE_MAIN)){
			ContentValues values = new ContentValues();
			values.put(COLUMN_MAIN_FLAG,item.flags);
			//update lastmodify time
			values.put(COLUMN_MAIN_LAST_MODIFY_TIME, System.currentTimeMillis());
			// Only flags and time are rewritten; id and type stay as stored. The true result means
			// only that the table name matched, not that a row was found.
			this.getWritableDatabase().update(TABLE_MAIN, values,
					COLUMN_MAIN_ID + " = ?",
					new String[] { item.dataId });
			this.getWritableDatabase().close();
			ret = true;
		}
		return ret;
	}
	
	
	
	public boolean isItemExist(String tableName,String  dataid){
		boolean ret = false;
		if(tableName.equalsIgnoreCase(TABLE_MAIN)){
			// Fetches just the index column and counts matching rows; the cursor is closed before
			// the count is tested.
			Cursor c = this.getReadableDatabase().rawQuery(
					"SELECT " + DatabaseHelper.COLUMN_MAIN_INDEX + " FROM "	+ DatabaseHelper.TABLE_MAIN + " where " + COLUMN_MAIN_ID + "= ?", new String[] { String.valueOf(dataid) });
			int counts = c.getCount();
			c.close();
			if (counts > 0) {
				ret = true;
			}
		}
		return ret;
	}
	
	public Cursor getAllDataCursor(String tableName){
		// Rows come back in ascending _id order, which is insertion order; the caller closes the
		// Cursor.
		Cursor cursor = this.getReadableDatabase().rawQuery("SELECT * FROM " + tableName + " ORDER BY "+ COLUMN_MAIN_INDEX +" ASC" , null);
		return cursor;
	}
	
	public Cursor getItemCursorById(String tableName,String id){
		// Returns every column of the rows with this id, possibly none; the caller closes the
		// Cursor.
		Cursor cursor = this.getReadableDatabase().rawQuery("SELECT * FROM " + tableName + " where " + COLUMN_MAIN_ID + "= ?" , new String[] { String.valueOf(id) });
		return cursor;
	}
	
	public Cursor getFavoriteItemCursor(){
		// flag bit 1 marks a favorite item
		Cursor cursor = this.getReadableDatabase().rawQuery("SELECT * FROM " + DatabaseHelper.TABLE_MAIN + " where " + COLUMN_MAIN_FLAG + "&1>0 "  + " ORDER BY "+ COLUMN_MAIN_LAST_MODIFY_TIME +" DESC" , null);
		KimiDebug.Log("getItemFlag,cursor number:" + cursor.getCount());
		return cursor;
	}
	
	//=========================Special function========================
	public int getItemFlag(String tableName,String  dataid){
		// Reads only the first matching row; an unknown id gives 0, which cannot be told apart
		// from a stored flag of 0.
		Cursor cursor = getItemCursorById(tableName,dataid);
		KimiDebug.Log("getItemFlag,cursor number:" + cursor.getCount());
		int flag = 0;
		if (!cursor.moveToFirst()) {
			cursor.close();
		} else {
			int index = cursor.getColumnIndex(COLUMN_MAIN_FLAG);
			flag = cursor.getInt(index);
			cursor.close();
		}
		return flag;
	}
	public boolean isItemFavorite(String dataId){
		int flag = getItemFlag(TABLE_MAIN ,dataId);
		KimiDebug.Log("isItemFavorite : id =" + dataId + ",flag = " + flag);
		// The FLAG_IS_FAVOR bit is masked from the stored flags, so an unknown id, whose flag
		// reads as 0, yields false.
		return ((flag & DataItem.FLAG_IS_FAVOR) > 0 );
	}
	
	public boolean setFlag(int newflag, String itemId ){
		ContentValues values = new ContentValues();
		KimiDebug.Log("setFavoriteFlag : [" + itemId + "] to new flag " + Integer.toHexString(newflag));
		values.put(COLUMN_MAIN_FLAG,newflag);
		//update lastmodify time
		values.put(COLUMN_MAIN_LAST_MODIFY_TIME, System.currentTimeMillis());
		// Overwrites the whole flag field rather than a single bit, so the caller passes the
		// complete new value; the result is true whether or not a row matched.
		this.getWritableDatabase().update(TABLE_MAIN, values,
				COLUMN_MAIN_ID + " = ?",
				new String[] { itemId });
		return true;
	}

}
