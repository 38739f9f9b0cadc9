/*
 * Stores the locally known users in the baby_sys_user table and marks the logged-in user through
 * the active column, which holds "1" or "0". setCurrentSystemUser makes sure the user's row
 * exists, marks every other row inactive, and writes the profile, school, class, portrait and
 * session id in one transaction. getActiveSystemUser reads the active row back into a UserInfo and
 * gives its session id to the application. addSystemUser and deleteSystemUser write or drop rows
 * by id. Each call fetches the database from the shared MibabyDbOpenHelper.
 */
package com.elneto.mibaby.bureau.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elneto.mibaby.bureau.MibabyApplication;
import com.elneto.mibaby.bureau.bean.ImageInfo;
import com.elneto.mibaby.bureau.bean.School;
import com.elneto.mibaby.bureau.bean.Session;
import com.elneto.mibaby.bureau.bean.UserInfo;
import com.elneto.mibaby.bureau.utils.StringUtils;

public class SystemUserDao {

	public static final String TABLE_NAME = "baby_sys_user";	
	public static final String COLUMN_NAME_ID = "_id";
	public static final String COLUMN_NAME_USER_NAME = "user_name";
	public static final String COLUMN_NAME_PHONE = "user_phone";
	public static final String COLUMN_NAME_USER_PORTRAIT_URL = "portrait_url";	
	public static final String COLUMN_NAME_USER_PORTRAIT_THUMB = "portrait_thumb_url";
	public static final String COLUMN_NAME_USER_ACTIVE = "active";
	public static final String COLUMN_NAME_USER_TYPE = "user_type";
	public static final String COLUMN_NAME_CURRENT_CHILD_ID = "current_child_id";
	public static final String COLUMN_NAME_CURRENT_CLASS_ID = "current_class_id";
	public static final String COLUMN_NAME_CURRENT_SCHOOL_ID = "shool_id";
    public static final String COLUMN_NAME_CURRENT_SCHOOL_HX_ID = "school_hx_id";
	public static final String COLUMN_NAME_SESSION_ID = "session_id";

	/**
	 * These are the only values this class writes to the active column.
	 */
	public static final String USER_ACTIVE = "1";
	public static final String USER_INACTIVE = "0";

	
	/**
	 * The helper comes from getInstance, so every DAO instance works on the same database.
	 */
	private MibabyDbOpenHelper dbHelper;
	
	public SystemUserDao(Context context){
		dbHelper = MibabyDbOpenHelper.getInstance(context);
	}

	/**
	 * 获取已登录用户
	 */
	public UserInfo getActiveSystemUser(MibabyApplication application) {
		
        // The result stays null when the database is not open or when no row is active.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        UserInfo userInfo = null;
        String currentClassId = "";
        
        if (db.isOpen()) {
            Cursor cursor = db.rawQuery("select * from " + TABLE_NAME + " where " + COLUMN_NAME_USER_ACTIVE + " = ?", new String[] { USER_ACTIVE });
            // Only the first active row is read; if several rows are active, the query order
            // decides which one is returned.
            if (cursor.moveToNext()) {
            	
            	String uid = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_ID));
            	String phone = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_PHONE));
            	String name = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_USER_NAME));
            	String userPortraitUrl = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_USER_PORTRAIT_URL));
            	String sessionId = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_SESSION_ID));
            	String type = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_USER_TYPE));
                String schoolId = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_CURRENT_SCHOOL_ID));
                String schoolHxId = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_CURRENT_SCHOOL_HX_ID));
                String curClassId = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_CURRENT_CLASS_ID));
            	
            	userInfo = new UserInfo();
            	userInfo.setUserId(uid);
            	userInfo.setName(name);
            	// The phone column goes into setId and _id into setUserId, the same pairing that
            	// addSystemUser and setCurrentSystemUser use when writing.
            	userInfo.setId(phone);
            	userInfo.setUserType(type);

            	ImageInfo image = new ImageInfo();
            	image.setUrl(userPortraitUrl);
            	userInfo.setPortrait(image);            	            

            	// Reading the active user also restores its session id on the application object.
            	application.setSid(sessionId);

                School school = new School();
                school.setHXSchoolGroupId(schoolHxId);
                school.setId(schoolId);
                userInfo.setSchool(school);

                // The class id is applied only after the cursor is closed and only when it is
                // non-empty; null or "" leaves the default class unset.
                currentClassId = curClassId;
            }
            cursor.close();

            if(userInfo != null && StringUtils.isEmpty(currentClassId)==false)
                userInfo.setDefaultClass(currentClassId);
        }

        return userInfo;
    }

	public void deleteSystemUser(String userId) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db.isOpen()) {
            // If no row has this id, nothing is deleted.
            db.delete(TABLE_NAME, COLUMN_NAME_ID + " = ?", new String[] { userId });
        }
	}

	/**
	 * Only id, phone and name are written, so the other columns of the written row stay null. An
	 * earlier row for the same id is removed first, since the table has no key to replace it by.
	 */
	public void addSystemUser(UserInfo user) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();

		values.put(COLUMN_NAME_ID, user.getUserId());
		values.put(COLUMN_NAME_PHONE, user.getId());
		values.put(COLUMN_NAME_USER_NAME, user.getName());
		
        if (db.isOpen()) {
            db.delete(TABLE_NAME, COLUMN_NAME_ID + " = ?", new String[] { user.getUserId() });
            db.replace(TABLE_NAME, null, values);
        }
	}

	/**
	 * 更新当前用户状态
	 */
	public void setCurrentSystemUser(MibabyApplication application, UserInfo user, Session session) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		// Columns for a missing school, class or portrait are left out of these values, so the
		// update keeps whatever the row already holds for them.
		ContentValues others = new ContentValues();
		
		others.put(COLUMN_NAME_USER_ACTIVE, USER_ACTIVE);
		others.put(COLUMN_NAME_PHONE, user.getId());
		others.put(COLUMN_NAME_USER_NAME, user.getName());
		others.put(COLUMN_NAME_SESSION_ID, session.getSid());
        others.put(COLUMN_NAME_USER_TYPE, user.getUserType());
        if(null != user.getSchool())
        	others.put(COLUMN_NAME_CURRENT_SCHOOL_ID, user.getSchool().getId());
        if(null != user.getSchool())
            others.put(COLUMN_NAME_CURRENT_SCHOOL_HX_ID, user.getSchool().getHXSchoolGroupId());
        others.put(COLUMN_NAME_USER_TYPE, user.getUserType());
        if(user.getCurrentClass() != null)
        	others.put(COLUMN_NAME_CURRENT_CLASS_ID, user.getCurrentClass().getId());
        if(user.getPortrait() != null){
        	others.put(COLUMN_NAME_USER_PORTRAIT_THUMB, user.getPortrait().getThumbUrl());
	        others.put(COLUMN_NAME_USER_PORTRAIT_URL, user.getPortrait().getUrl());
		}
		if (db.isOpen()) {
			// The existence check decides whether to insert an empty row first, because the update
			// below changes nothing when no row has this id.
			Cursor cursor = db.rawQuery("select 1 from " + TABLE_NAME + " where " + COLUMN_NAME_ID + " = ?", new String[] { user.getUserId() });
			boolean exists = cursor.moveToNext();
			cursor.close();
			
			db.beginTransaction();
			
            try {
               if(!exists) {
	                ContentValues currentUserValues = new ContentValues();
	                currentUserValues.put(COLUMN_NAME_ID, user.getUserId());      
	                db.insert(TABLE_NAME, null, currentUserValues);
               }
               ContentValues inactive = new ContentValues();
               inactive.put(COLUMN_NAME_USER_ACTIVE, USER_INACTIVE);
               // Every other id is set inactive. For example, with row A active and row B stored,
               // selecting B sets A to "0" and then B to "1".
               db.update(TABLE_NAME, inactive, COLUMN_NAME_ID + " != ?", new String[] { user.getUserId() });
               db.update(TABLE_NAME, others, COLUMN_NAME_ID + " = ?", new String[] { user.getUserId() });

               // Without this call, endTransaction rolls back the insert and both updates, and an
               // exception on the way reverts them all.
               db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }			
		}
	}
}
