/*
 * Stores one connection password per IP in the IPPassword table of the SQLite database "LJY",
 * version 1, opened through DBOpenHelper. getPassword returns an empty string when there is no row
 * or the read fails. setPassword updates the row for an IP when one is found and inserts one
 * otherwise. Each read or write opens the database and closes it before returning.
 */
package com.jalletia.assistant;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class StorageHelper {

    private DBOpenHelper mOpenHelper;

    public StorageHelper(Context context) {
        mOpenHelper = new DBOpenHelper(context, "LJY", 1);
    }

    public String getPassword(String ip) {
        String s="";
        try{
            s= readPassword(ip);
        }
        catch (Exception ignored){
        }
        return s;
    }

    /**
     * Throws when there is no row for ip, which setPassword uses as its existence test; with
     * several rows the first one is returned.
     */
    private String readPassword(String ip) throws Exception{
        String password="";
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        // select Password from IPPassword where IP=?
        Cursor c = db.query("IPPassword", new String[]{"Password"}, "IP=?", new String[]{ip}, null, null, null);
        try {
            if(c.getCount()==0){
                throw new Exception("not find record");
            }
            c.moveToFirst();
            password=c.getString(0);
        } finally {
            // The cursor and database are closed even when the not-found exception is thrown.
            c.close();
            db.close();
        }
        return password;
    }

    public void setPassword(String ip, String password) {
        boolean isExist = true;
        try {
            // Any read failure, not only a missing row, leads to an insert.
            readPassword(ip);
        } catch (Exception e) {
            isExist = false;
        }
        // getReadableDatabase normally returns a writable database, which update and insert need.
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        try {
            ContentValues cv = new ContentValues();
            cv.put("IP", ip);
            cv.put("Password", password);
            if (isExist)
                db.update("IPPassword", cv, "IP=?", new String[]{ip});
            else
                db.insert("IPPassword", null, cv);
        } finally {
            db.close();
        }
	}
}
