/*
 * Maps plain Java beans to SQLite rows by reflection: a bean's simple class name is the table, and
 * each field whose setter the class declares is a column named DataBaseHelper.flag plus the field
 * name, with _id left bare. getContentValues turns a bean into column values for the insert,
 * update and excuteSql paths, and parserCursor turns cursor rows back into new beans for the find
 * methods. Each instance wraps one DataBaseHelper taken from a static per-Context registry, so
 * instances for the same Context and table type share one helper, and close(Context) closes every
 * helper of that context.
 */
package com.elvilor.s520watch.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elvilor.s520watch.config.ManbuApplication;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class DBManager {
	
	/**
	 * Helpers registered per Context; the constructor reuses or appends to these lists, and
	 * close(Context) closes the helpers without removing them.
	 */
	public static final Map<Context,List<DataBaseHelper>> map = new HashMap<Context,List<DataBaseHelper>>();
	
	protected LogUtil.AndroidLogger Log = LogUtil.getLogger(this);
	
	private DataBaseHelper dataBaseHelper = null;
	
	public DBManager(Context context,String name,SQLiteDatabase.CursorFactory factory,int version,int createTable){
		// DataBaseHelper.onCreate reads this key when the database is first opened, not here, so
		// the value cached at that moment picks the table it creates.
		ManbuApplication.chache.put("createTable", createTable);
		synchronized (context) {
		    List<DataBaseHelper> ds = map.get(context);
		    if(ds != null){
		    	for (DataBaseHelper db : ds) {
		    		// A helper matches when getCreateTableType, the value its onCreate read from
		    		// the cache, equals the requested type; the database name plays no part in the
		    		// match.
		    		if(db != null && createTable == db.getCreateTableType()){
		    			dataBaseHelper = db;
		    			break;
		    		}
				}
		    }
		    if(dataBaseHelper == null){
		    	dataBaseHelper = new DataBaseHelper(context,name,factory,version);
		    	if(ds == null){
		    		ds = new ArrayList<DataBaseHelper>();
		    	}
		    	ds.add(dataBaseHelper);
		    	map.put(context, ds);
		    }
		}
	}
	
	public SQLiteDatabase getSQLiteDatabase(){
		return dataBaseHelper.getWritableDatabase();
	}
	
	public <T> void excuteSql(String sql,String[] args,T t) {
		SQLiteDatabase db = dataBaseHelper.getWritableDatabase();
		// Values are bound in args order by column name, so each entry must be a full stored name
		// such as "S520WATCH_IsRead" or "_id"; a bare field name or a null field binds null.
		Object[] bindArgs = parseData(args, t);
		db.execSQL(sql, bindArgs);
	}

	private <T> Object[] parseData(String[] args, T t) {
		List list = new ArrayList();
		ContentValues cv = getContentValues(t);
		for (int i = 0; i < args.length; i++) {
			list.add(cv.get(args[i]));
		}
		return list.toArray();
	}
	
	
	public <T> void add(List<T> data) {
		SQLiteDatabase db = dataBaseHelper.getWritableDatabase();
		for (T t : data) {
			ContentValues cv = getContentValues(t);
			db.insert(t.getClass().getSimpleName(), null, cv);
		}
	}
	
    
	public <T> void add(T data) {
		SQLiteDatabase db = dataBaseHelper.getWritableDatabase();
		ContentValues cv = getContentValues(data);//必须要有一个内容值
		db.insert(data.getClass().getSimpleName(), null, cv);//非空字段添加失败会返回-1
	}
	
    /**
     * 增加或更新数据 
     * @param data
     */
    public <T> void addOrUpdate(T data,String _id){
    	// A select on _id decides between two separate writes; with no row, the insert takes the
    	// key from the bean's own _id field, not from the _id argument.
    	Object obj = findById(data.getClass(), _id);
    	if(obj != null){
    		updateById(data, _id);
    	}else{
    		add(data);
    	}
    }
    
	public <T> void delete(int _id,Class<T> cls) {
		SQLiteDatabase db = dataBaseHelper.getWritableDatabase();
	    // The int id is bound as its decimal text, e.g. 42 becomes "42", to match the char(100)
	    // _id key.
	    db.delete(cls.getSimpleName(), "_id = ?", new String[]{String.valueOf(_id)});
	}
	
	public <T> void updateById(T data,String _id) {
		SQLiteDatabase db = dataBaseHelper.getWritableDatabase();
		ContentValues cv = getContentValues(data);
		 // Every non-null field with a declared setter is written, _id included, so the bean's _id
		 // becomes the row's key.
		 db.update(data.getClass().getSimpleName(), cv, "_id = ?", new String[]{_id});
	}
	
	public <T> void update(T data,String whereClause,String[] whereArgs) {
		SQLiteDatabase db = dataBaseHelper.getWritableDatabase();
		ContentValues cv = getContentValues(data);
		 db.update(data.getClass().getSimpleName(), cv, whereClause, whereArgs);
	}
	
	public <T> T findById(Class<T> cls,String _id) {
		SQLiteDatabase db = dataBaseHelper.getWritableDatabase();
		Cursor cur = db.query(cls.getSimpleName(), null, "_id=?", new String[]{_id}, null, null, null);
		List<T> list = parserCursor(cls, cur);
		// Only the first matching row is returned, or null when none matches.
		return list.size() != 0 ? list.get(0) : null;
	}
	
	public <T> List<T> findBySql(Class<T> cls,String sql,String[] args){
		SQLiteDatabase db = dataBaseHelper.getWritableDatabase();
		Cursor cur = db.rawQuery(sql, args);
		// parserCursor strips the flag prefix from each result column to find the field, so
		// selected columns or aliases must follow the stored naming.
		return parserCursor(cls, cur);
	}
	
	public static void close(Context context){
		List<DataBaseHelper> ds = map.get(context);
		if(ds != null){
			for (DataBaseHelper db : ds) {
				if(db != null){
					db.close();
				}
			}
		}
	}
	
	public <T> List<T> findByCondition(Class<T> cls,boolean distinct, String[] columns, String selection,String[] selectionArgs, String groupBy, String having,String orderBy,String limit){
		SQLiteDatabase db = dataBaseHelper.getWritableDatabase();
		Cursor cur = db.query(distinct,cls.getSimpleName(), columns, selection, selectionArgs,groupBy,having,orderBy,limit);
		return parserCursor(cls, cur);
	}
	
	public <T> boolean hasRecordExist(Class<T> cls,Object _id){
		SQLiteDatabase db = dataBaseHelper.getWritableDatabase();
		// _id is bound through toString(), so numbers and UUIDs both work, and a null _id throws
		// before the query runs.
		Cursor cur = db.query(true,cls.getSimpleName(), new String[]{"_id"}, "_id=?", new String[]{_id.toString()},null,null,null,null);
		boolean exist = cur != null && cur.getCount() > 0;
		if (cur != null) {
			cur.close();
		}
		return exist;
		
	}
	

	/**
	 * 根据javabean返回ContentValues
	 * @param data
	 * @return
	 */
	public <T> ContentValues getContentValues(T data){
		
		ContentValues cv = new ContentValues();
		
		Class<T> cls = (Class<T>) data.getClass();
		
		// getDeclaredMethods lists only the class's own methods, so a field whose setter is
		// inherited is skipped, while getMethod below also finds inherited public getters.
		Method[] methods = cls.getDeclaredMethods();
		
		Field[] fields =  cls.getDeclaredFields();
		
		try {
			for (int i = 0; i < fields.length; i++) {
				
				fields[i].setAccessible(true);
				
				String fname = fields[i].getName();
				
				String setMethodName = JSONHelper.parseMethodName(fname,"set");
				
				String getMethodName = JSONHelper.parseMethodName(fname,"get");//调用getter方法取值
				
				// A field is stored only if its setter exists; the public no-arg getter then
				// supplies the value, and a missing getter throws NoSuchMethodException, ending
				// the loop with the values gathered so far.
				if(JSONHelper.haveMethod(methods, setMethodName)){
					
					Object value = cls.getMethod(getMethodName, null).invoke(data, null);
					
					// _id is the key column and stays bare; any other field, e.g. IsRead, becomes
					// column S520WATCH_IsRead.
					if(!fname.equals("_id")){
						fname = DataBaseHelper.flag + fname;
					}
					
					// A null value, or one of a type not listed here, matches no branch and is
					// left out, so an insert gives that column its default and an update leaves it
					// unchanged.
					if(value instanceof Integer){
						cv.put(fname, (Integer)value);
					}else if(value instanceof Byte){
						cv.put(fname, (Byte)value);
					}else if(value instanceof Short){
						cv.put(fname, (Short)value);
					}else if(value instanceof byte[]){
						cv.put(fname, (byte[])value);
					}else if(value instanceof Double){
						cv.put(fname, (Double)value);
					}else if(value instanceof Boolean){
						cv.put(fname, (Boolean)value);
					}else if(value instanceof Float){
						cv.put(fname, (Float)value);
					}else if(value instanceof Long){
						cv.put(fname, (Long)value);
					}else if(value instanceof Date){
						// Dates are stored as text in the same pattern parserCursor parses back.
						cv.put(fname, DateUtil.format("yyyy-MM-dd HH:mm:ss", (Date)value));//默认为yyyy-MM-dd HH:mm:ss 
					}else if(value instanceof String){
						cv.put(fname, (String)value);
					}else if(value instanceof UUID){
						
						// A UUID key is stored to fit the field's declared type: hashCode for int,
						// the most significant 64 bits for long, text for String; any other field
						// type stores nothing.
						if("_id".equals(fname)){
						
						Class fClz = fields[i].getType();
						
						if(fClz == int.class || fClz == Integer.class){
							
							cv.put(fname, value.hashCode());
							
						}else if(fClz == long.class || fClz == Long.class){
							
							cv.put(fname, ((UUID)value).getMostSignificantBits());
							
						}else if(fClz == String.class){
							cv.put(fname, value.toString());
						}
						}else{
							
							// A UUID in a non-key field is stored as its standard text form.
							cv.put(fname, value.toString());
						}
					}
				}
			}
		}  catch (SecurityException e) {
			Log.e("ContentValues()",e);
		}catch (NoSuchMethodException e) {
			Log.e("ContentValues()",e);
		}catch (IllegalArgumentException e) {
			Log.e("ContentValues()",e);
		}catch (IllegalAccessException e) {
			Log.e("ContentValues()",e);
		}catch (InvocationTargetException e) {
			Log.e("ContentValues()",e);
		}
		// Reflection failures are only logged, so the caller may get a partial or empty set of
		// values.
		return cv;
	}
	
	
	/**
	 * 把表数据转换成javabean
	 * @param cls
	 * @param cur
	 * @return
	 */
	public <T> List<T> parserCursor(Class<T> cls,Cursor cur){
		
		List<T> list = new ArrayList<T>();
		
		Method[] methods = cls.getDeclaredMethods();
		
		// Only the cursor's columns are filled; all other fields keep the values the no-arg
		// constructor gives them.
		String[] cs = cur.getColumnNames();
		
		try {
			while (cur.moveToNext()) {
				// Each row needs a public no-arg constructor; if newInstance fails, the rows built
				// so far are returned.
				T t= cls.newInstance(); 
				for (int i = 0; i < cs.length; i++) {
					String fname = cs[i];
					if(!fname.equals("_id")){
						// The prefix is removed wherever it occurs in the name, e.g.
						// S520WATCH_IsRead gives field IsRead.
						fname = fname.replace(DataBaseHelper.flag,"");
					}
					String setMethodName = JSONHelper.parseMethodName(fname,"set");
					if(JSONHelper.haveMethod(methods, setMethodName)){
						// The stripped name must match a field declared on cls itself; a setter
						// with no such field throws NoSuchFieldException, which ends the read.
						Field f = cls.getDeclaredField(fname);
						f.setAccessible(true);
						Class type = f.getType();
						Method fieldMethod = cls.getMethod(setMethodName, type);
						Object o = null;
						if(type == String.class){
							o = cur.getString(i);
						}else if(type == Integer.class || type == int.class){
							o = cur.getInt(i);
						}else if(type == Short.class || type == short.class){
							o = cur.getShort(i);
						}else if(type == Long.class || type == long.class){
							o = cur.getLong(i);
						}else if(type == Double.class || type == double.class){
							o = cur.getDouble(i);
						}else if(type == Boolean.class || type == boolean.class){
							// Booleans are read as integers, and only 1 gives true.
							o = cur.getInt(i) == 1;
						}else if(type == Float.class || type == float.class){
							o = cur.getFloat(i);
						}else if(type == Date.class){
							String dStr = cur.getString(i);
							o = DateUtil.parse("yyyy-MM-dd HH:mm:ss", dStr);
						}
						// For a field type not listed above, o stays null, and passing it to a
						// setter with a primitive parameter throws IllegalArgumentException, which
						// ends the read.
						fieldMethod.invoke(t, o);
					}
				}
				list.add(t);
			}
		} catch (IllegalAccessException e) {
			Log.e("ContentValues()",e);
		} catch (InstantiationException e) {
			Log.e("ContentValues()",e);
		}catch (SecurityException e) {
			Log.e("ContentValues()",e);
		}catch (NoSuchMethodException e) {
			Log.e("ContentValues()",e);
		}catch (NoSuchFieldException e) {
			Log.e("ContentValues()",e);
		}catch (IllegalArgumentException e) {
			Log.e("ContentValues()",e);
		}catch (InvocationTargetException e) {
			Log.e("ContentValues()",e);
		}finally{
			// The cursor is closed on every path, so callers must not use it afterwards.
			cur.close();
		}
		return list;
	}
	
	public Object getFieldValue(Object obj,String fname){
		Object o	 = null;
		
		Class cls = obj.getClass();
		
		String getMethodName = JSONHelper.parseMethodName(fname,"get");
		
		try {
			// Only public getters are found; on failure the error is logged and null returned,
			// which looks the same as a null field value.
			o = cls.getMethod(getMethodName, null).invoke(obj, null);
		} catch (IllegalArgumentException e) {
			Log.e("ContentValues()",e);
		} catch (SecurityException e) {
			Log.e("ContentValues()",e);
		} catch (IllegalAccessException e) {
			Log.e("ContentValues()",e);
		} catch (InvocationTargetException e) {
			Log.e("ContentValues()",e);
		} catch (NoSuchMethodException e) {
			Log.e("ContentValues()",e);
		}
		return o;
	}
	
}
