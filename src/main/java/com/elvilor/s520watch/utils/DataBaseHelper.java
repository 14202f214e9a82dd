/*
 * SQLiteOpenHelper that creates one of two tables, chosen by the integer DBManager stores in
 * ManbuApplication.chache under "createTable"; every column carries the flag prefix except the _id
 * text key. The constructor also saves the version in the "systemSet" preferences, and onUpgrade
 * carries the message table's rows across the version 1 to 2 schema change.
 */
package com.elvilor.s520watch.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.elvilor.s520watch.config.ManbuApplication;

import java.util.Iterator;
import java.util.Map;

public class DataBaseHelper extends SQLiteOpenHelper {
	
	
    static int userId = -1;
	
	public static String dataBaseName = "s520watch.db";

	public static int VERSION = 2;
	
	public static final String TABLE_MG_UserMsgM = "MG_UserMsgM";
	
	public static final String TABLE_R_Users = "R_Users";
	
	public static final int CREATE_TABLE_MG_UserMsgM = 1;
	
	public static final int CREATE_TABLE_R_Users = 2;
	
	
	private String dName;
	
	/**
	 * DBManager adds this prefix when writing bean fields and strips it when reading columns, so a
	 * column name and its field name differ by exactly this text.
	 */
	public static final String flag = "S520WATCH_";
	/**
	 * 表示要创建那一个表，
	 */
	private int tarTable;
	
	public  DataBaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,int version) {
		super(context, name, null, version);
		SharedPreferences spf = context.getSharedPreferences("systemSet",0);
		SharedPreferences.Editor editor = spf.edit();
		editor.putInt("DataBaseVersion", version);
		editor.commit();
		// VERSION is static, so it holds the version of the most recently constructed helper.
		VERSION = version;
		dName = name;
	}
    
	public int getCreateTableType(){
		return this.tarTable;
	}

	
	public void onCreate(SQLiteDatabase db) {
		
		// The cached value is unboxed, so the key must be set before the database is first opened;
		// onCreate runs only when the database file is new.
		tarTable =  (Integer) ManbuApplication.chache.get("createTable");
		
		StringBuffer sql = new StringBuffer("create table if not exists ");
		
		switch (tarTable) {
		case CREATE_TABLE_MG_UserMsgM:
			sql.append(TABLE_MG_UserMsgM+" ");
			sql.append("(_id char(100) primary key"+
			","+flag+"IsRead integer"+
			","+flag+"UserId char(100)"+
			","+flag+"SendState integer"+
			","+flag+"From varchar(20)"+
			","+flag+"To varchar(20)"+
			","+flag+"MsgType integer"+
			","+flag+"Url char(200)"+
			","+flag+"CreateTime datetime"+
			","+flag+"Title char(30)"+
			","+flag+"Context char(10000)"+
			","+flag+"ContextData char(100)"+
			","+flag+"Desc char(40)"+
			","+flag+"From_Id integer"+
			","+flag+"From_U_Image char(200)"+
			","+flag+"FromName char(100)"+
		    ","+flag+"IIsSender integer)");
			break;
		case CREATE_TABLE_R_Users:
			sql.append(TABLE_R_Users+" ");
			sql.append("(_id char(100) primary key"+
			","+flag+"Id integer"+
			","+flag+"LoginName varchar(50)"+
			","+flag+"UserName varchar(50)"+
			","+flag+"U_Image varchar(50)"+
			","+flag+"U_ImageUrl varchar(200)"+
			","+flag+"Url char(200))");
			break;
		}
		db.execSQL(sql.toString());
	}

	
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {	
		// Only the step from version 1 to 2 is handled; any other version pair leaves the schema
		// unchanged.
		if(newVersion == 2 && oldVersion == 1){
				String oldTable = TABLE_MG_UserMsgM + "_20141112";
				// Renaming frees the table name so onCreate can rebuild it, which it does for this
				// table only while the cache holds 1.
				db.execSQL("alter table "+TABLE_MG_UserMsgM+" rename to "+oldTable);
				onCreate(db);
				// limit 0 returns no rows but still yields the old column names, and the copy
				// lists them on both sides, so each old column must still exist in the new schema.
				Cursor cur = db.rawQuery("select * from " + oldTable + " limit 0", null);
				String columns = TextUtils.join(",", cur.getColumnNames());
				cur.close();
				db.execSQL("insert into "+TABLE_MG_UserMsgM+" ("+columns+") select "+columns+" from " + oldTable);
				db.execSQL("drop table " + oldTable);
		}
	}
	
	
	private void addColumns(SQLiteDatabase db,Map<String,String> map){
		tarTable =  (Integer) ManbuApplication.chache.get("createTable");
		Iterator<String> iterator = map.keySet().iterator();
		String sql = "alter table ";
		String key = "";
		switch (tarTable) {
		case CREATE_TABLE_MG_UserMsgM:
			sql += TABLE_MG_UserMsgM+" add ";	
			break;
		}
		 
		while(iterator.hasNext()){
			key = iterator.next();
			// Each entry adds one column, the key being the bare name and the value its SQL type,
			// e.g. Desc with char(40) runs alter table MG_UserMsgM add S520WATCH_Desc char(40).
			String msql = sql + flag + key + " " + map.get(key);
			db.execSQL(msql);
		}
	}

}
