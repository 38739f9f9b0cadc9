/*
 * Opens the mibaby.db SQLite database through one shared helper and creates the system user table
 * the first time the database is opened. It adds the two school columns when moving from schema
 * version 1 to 2. getInstance builds the helper on first use from the application context. closeDB
 * closes the database and drops the shared instance, so the next getInstance makes a new helper.
 * Table and column names come from SystemUserDao.
 */
package com.elneto.mibaby.bureau.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MibabyDbOpenHelper extends SQLiteOpenHelper{

	/**
	 * Raising this number runs onUpgrade on existing databases, and onUpgrade only knows the step
	 * from 1 to 2.
	 */
	private static final int DATABASE_VERSION = 2;

	private static MibabyDbOpenHelper instance;

	/**
	 * Every column is TEXT and _id has no key or unique constraint, so the table can hold several
	 * rows with the same id unless callers delete the old row first.
	 */
	private static final String SYS_USER_TABLE_CREATE = "CREATE TABLE "
	  	+ SystemUserDao.TABLE_NAME + " ("
	  	+ SystemUserDao.COLUMN_NAME_ID + " TEXT "
	  	+ ","
		+ SystemUserDao.COLUMN_NAME_USER_NAME + " TEXT, "
		+ SystemUserDao.COLUMN_NAME_PHONE + " TEXT, "		
  		+ SystemUserDao.COLUMN_NAME_USER_PORTRAIT_URL + " TEXT, "
  		+ SystemUserDao.COLUMN_NAME_USER_PORTRAIT_THUMB + " TEXT, "
    	+ SystemUserDao.COLUMN_NAME_USER_ACTIVE + " TEXT, "
  		+ SystemUserDao.COLUMN_NAME_USER_TYPE + " TEXT, "
    	+ SystemUserDao.COLUMN_NAME_CURRENT_CHILD_ID + " TEXT, "
    	+ SystemUserDao.COLUMN_NAME_CURRENT_CLASS_ID + " TEXT, "
        + SystemUserDao.COLUMN_NAME_CURRENT_SCHOOL_ID + " TEXT, "
        + SystemUserDao.COLUMN_NAME_CURRENT_SCHOOL_HX_ID + " TEXT, "
    	+ SystemUserDao.COLUMN_NAME_SESSION_ID + " TEXT"
		+ ") ";

    private MibabyDbOpenHelper(Context context) {
        super(context, getMibabyDatabaseName(), null, DATABASE_VERSION);
    }

    /**
     * 初始化DbOpenHelper
     */
    public static MibabyDbOpenHelper getInstance(Context context) {

        if (instance == null) {
        	// The application context is kept rather than the caller's, because the helper
        	// outlives any single screen.
        	instance = new MibabyDbOpenHelper(context.getApplicationContext());
        }
        
        return instance;
    }
    
    /**
     * 添加自己的数据库名称在这里
     */
    private static String getMibabyDatabaseName(){
    	
    	return "mibaby.db";
    }

	@Override
	public void onCreate(SQLiteDatabase db) {
		
		Log.d("MibabyDbOpenHelper", "create db table,execSQL!");
		
		db.execSQL(SYS_USER_TABLE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		// Only the exact step from 1 to 2 adds columns; any other version pair leaves the schema
		// as it is.
		if(oldVersion == 1 && newVersion == 2) {
			db.execSQL("ALTER TABLE " + SystemUserDao.TABLE_NAME + " ADD COLUMN " + SystemUserDao.COLUMN_NAME_CURRENT_SCHOOL_ID
					+ " TEXT " );
			db.execSQL("ALTER TABLE " + SystemUserDao.TABLE_NAME + " ADD COLUMN " + SystemUserDao.COLUMN_NAME_CURRENT_SCHOOL_HX_ID
					+ " TEXT " );
		}
		
	}
	
	/**
	 * close db
	 */
	public void closeDB(){
		
	    if (instance != null) {
	        try {
	            // This closes the database of the shared instance, opening it first if it is not
	            // open yet.
	            SQLiteDatabase db = instance.getWritableDatabase();
	            db.close();
	        }catch (Exception e) {
	            e.printStackTrace();
	        }
	        // Clearing the field makes the next getInstance build a new helper instead of handing
	        // back the closed one.
	        instance = null;
	    }
	}

}
