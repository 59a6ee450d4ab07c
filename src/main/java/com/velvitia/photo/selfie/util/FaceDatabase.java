/*
 * Stores face data for images and named favourites in a local SQLite database with two tables.
 * open must be called before any query, because it creates the helper and the writable handle the
 * other methods use. saveFace keeps at most one face row per image path, updating instead of
 * inserting. Favourites are only inserted, so names can repeat. Query methods return open cursors
 * that the caller must close.
 */
package com.velvitia.photo.selfie.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class FaceDatabase {
	// database ----------------------------------------------------------
	private static final String DATABASE_NAME = "hamsbeautys.db";
	/**
	 * DbHelper's onUpgrade does nothing, so a schema change under a higher version would not alter
	 * existing tables.
	 */
	private static final int DATABASE_VERSION = 1;

	public static final String COL_UID = "uid";
	public static final String COL_PATH = "path";
	public static final String COL_REG_DATE = "reg_date";
	public static final String COL_DATA_ARRAY = "data_array";
	public static final String COL_DATA_ARRAY_MOD = "data_array_mod";
	public static final String COL_EXTRA_ARRAY = "extra_array";
	public static final String COL_WIDTH = "width";
	public static final String COL_HEIGHT = "height";
	public static final String COL_FAV_NAME = "fav_name";

	// face table
	private static final String TABLE_FACE = "tb_face";
	
	// favorite table
	private static final String TABLE_FAV = "tb_fav";
	
	// variables ----------------------------------------------------------
	private final Context context;
	private DbHelper dbHelper;
	private SQLiteDatabase db;

	public FaceDatabase(Context context) {
		this.context = context;
	}

	public FaceDatabase open() {
		dbHelper = new DbHelper(context);
        db = dbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
    	dbHelper.close();
    }
    
    public void clearAll() {
    	db.delete(TABLE_FACE, null, null);
    	db.delete(TABLE_FAV, null, null);
    }
    
	// -----------------------------------------------------------------
	// faces ----------------------------------------------------------------
	// -----------------------------------------------------------------
	private boolean existsByPath(String imgPath) {
		// A cursor from a query is not null, so getCount decides alone whether any row has this
		// path.
		boolean ret = true;
		
	    Cursor c = db.query(
	    		true, TABLE_FACE, 
	    		new String[] {COL_UID},
	            COL_PATH + "=?", 
	            new String[] {String.valueOf(imgPath)}, null, null, null, null);
	    if (c.getCount() <= 0) {
	    	ret = false;
	    }
	    if (c != null && !c.isClosed()) {
	    	c.close();
	    }
	    
	    return ret;
	}	

	private int updateFace(String imgPath, String arrFace, String arrExtra, 
			int width, int height) {

		// The path is the match key and is left unchanged; the registration date is refreshed so
		// the row sorts as recent again.
		ContentValues updateValues = new ContentValues();
	    updateValues.put(COL_REG_DATE, System.currentTimeMillis());
	    updateValues.put(COL_DATA_ARRAY, arrFace);
	    updateValues.put(COL_EXTRA_ARRAY, arrExtra);
	    updateValues.put(COL_WIDTH, width);
	    updateValues.put(COL_HEIGHT, height);
	    
	    return db.update(TABLE_FACE,
	    		updateValues,
	            COL_PATH + "=?",
	            new String[] {String.valueOf(imgPath)});
	}


	/**
	 * Returns 0 when an existing row for the path was updated. Otherwise it returns the new row id
	 * from insert, which is -1 if the insert fails.
	 */
	public long saveFace(String imgPath, String arrFace, String arrExtra, 
			int width, int height) {
		// aleady exists ?
		if (existsByPath(imgPath)) {
			updateFace(imgPath, arrFace, arrExtra, width, height);
			return 0; 
		}

		// insert
	    ContentValues initialValues = new ContentValues();
	    initialValues.put(COL_PATH, imgPath);
	    initialValues.put(COL_REG_DATE, System.currentTimeMillis());
	    initialValues.put(COL_DATA_ARRAY, arrFace);
	    initialValues.put(COL_EXTRA_ARRAY, arrExtra);
	    initialValues.put(COL_WIDTH, width);
	    initialValues.put(COL_HEIGHT, height);
	    
		return db.insert(TABLE_FACE, null, initialValues);
	}

	public Cursor getRecentFaces() {
		// The limit is appended to the order-by text, giving at most the 300 newest faces, newest
		// first.
		return db.query(TABLE_FACE, new String[] {
		    		COL_UID, 
		    		COL_PATH, 
		    		COL_REG_DATE, 
		    		COL_DATA_ARRAY, 
		    		COL_EXTRA_ARRAY, 
		    		COL_WIDTH, 
		    		COL_HEIGHT}, 
	            null, null, null, null, 
	            COL_REG_DATE + " desc" +
                " limit 0, 300");
	}

	/**
	 * String.valueOf turns a null path into the text "null", so a null argument matches only rows
	 * stored with that text.
	 */
	public Cursor getFacesByPath(String imgPath) {
		return db.query(TABLE_FACE, new String[] {
	    		COL_UID, 
	    		COL_PATH, 
	    		COL_REG_DATE, 
	    		COL_DATA_ARRAY, 
	    		COL_EXTRA_ARRAY, 
	    		COL_WIDTH, 
	    		COL_HEIGHT}, 
	    		COL_PATH + "=?",
	            new String[] {String.valueOf(imgPath)}, null, null, null);
	}

	public boolean deleteFaceByPath(String imgPath) {
		if (imgPath == null || imgPath.length() == 0) {
			return false;
		}
		
        // True only if at least one row with this path was removed.
        return db.delete(TABLE_FACE, COL_PATH + "=?", new String[] {imgPath}) > 0;
	}
	
	public boolean deleteFaceByUid(int uid) {
		if (uid < 0) {
			return false;
		}
		
        // The uid is written into the where clause as a quoted literal rather than a bound
        // argument.
        return db.delete(TABLE_FACE, COL_UID + "='" + String.valueOf(uid) + "'", null) > 0;
	}

	// -----------------------------------------------------------------
	// bookmarks ----------------------------------------------------------------
	// -----------------------------------------------------------------
	public long insertFav(String favName, String arrFace, String arrMod, int width, int height) {
		// insert
		ContentValues initialValues = new ContentValues();
		initialValues.put(COL_FAV_NAME, favName);
		initialValues.put(COL_REG_DATE, System.currentTimeMillis());
		initialValues.put(COL_DATA_ARRAY, arrFace);
		initialValues.put(COL_DATA_ARRAY_MOD, arrMod);
		initialValues.put(COL_WIDTH, width);
		initialValues.put(COL_HEIGHT, height);

		// No uniqueness check: inserting an existing name adds a second row, and getFavByName then
		// returns both.
		return db.insert(TABLE_FAV, null, initialValues);
	}
	
	public Cursor getRecentFavs() {
		// Returns only uid and name for at most the 40 newest favourites; full data comes from
		// getFavByUid or getFavByName.
		return db.query(TABLE_FAV, new String[] {
					COL_UID, 
					COL_FAV_NAME
					}, 
				null, null, null, null,
				COL_REG_DATE + " desc" + " limit 0, 40");
	}
	
	public Cursor getFavByUid(int uid) {
		return db.query(TABLE_FAV, new String[] {
				COL_UID, 
				COL_FAV_NAME, 
				COL_REG_DATE,
				COL_DATA_ARRAY,
				COL_DATA_ARRAY_MOD,
				COL_WIDTH, 
				COL_HEIGHT}, 
				COL_UID + "='" + String.valueOf(uid) +
		        "'", null, null, null, null);
	}
	public Cursor getFavByName(String favName) {
		return db.query(TABLE_FAV, new String[] {
				COL_UID, 
				COL_FAV_NAME, 
				COL_REG_DATE,
				COL_DATA_ARRAY,
				COL_DATA_ARRAY_MOD,
				COL_WIDTH, 
				COL_HEIGHT}, 
				COL_FAV_NAME + "=?",
		        new String[] {String.valueOf(favName)}, null, null, null);
	}
	
	public boolean deleteFavByUid(int uid) {
		if (uid < 0) {
			return false;
		}
		
        return db.delete(TABLE_FAV, COL_UID + "='" + String.valueOf(uid) + "'", null) > 0;
	}
	
	/**
	 * Yields a single row whose value is SQL NULL when the table is empty.
	 */
	public Cursor getMaxFavUid(){
		return db.query(TABLE_FAV, new String[] {"MAX("+COL_UID+")"}, 
                null, null, null, null, null);
	}

	/**
	 * onCreate runs only when the database file does not yet exist, creating both tables with
	 * autoincrement uids.
	 */
	private static class DbHelper extends SQLiteOpenHelper {

        public DbHelper(Context context) 
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }
        @Override
        public void onCreate(SQLiteDatabase db) 
        {
        	// create face table
        	db.execSQL("create table " + TABLE_FACE + " ( " + 
        				COL_UID + " integer primary key autoincrement, " + 
        				COL_PATH + " TEXT, " + 
        				COL_REG_DATE + " integer, " + 
                        COL_DATA_ARRAY + " TEXT, " + 
        				COL_EXTRA_ARRAY + " TEXT, " + 
                        COL_WIDTH + " integer, " +
                        COL_HEIGHT + " integer)");
        	// create bookmark table
        	db.execSQL("create table " + TABLE_FAV + " ( " + 
					COL_UID + " integer primary key autoincrement, " + 
					COL_FAV_NAME + " TEXT, " + 
					COL_REG_DATE + " integer, " + 
	                COL_DATA_ARRAY + " TEXT, " + 
					COL_DATA_ARRAY_MOD + " TEXT, " + 
	                COL_WIDTH + " integer, " +
	                COL_HEIGHT + " integer)");
        	
        }
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
