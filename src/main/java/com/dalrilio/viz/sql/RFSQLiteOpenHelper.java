/*
 * Stores string pairs in one SQLite table whose key column is the primary key, so each key holds
 * one value. Writes look up the current value first and then insert or update, one pair at a time
 * or for two parallel lists, either on the caller's thread or on a new thread. Reads return one
 * value for an exact key, or every pair whose key starts with a given prefix. Creating the table
 * also marks the app's first run in Config.
 */
package com.dalrilio.viz.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dalrilio.viz.Config;
import com.dalrilio.viz.util.Utility;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RFSQLiteOpenHelper extends SQLiteOpenHelper
{
  private final String TAG = "SQLiteOpenHelper";
  
  // names of the default database, its key/value table and columns
  public final String DATABASE_NAME = "RFDatabase";
  /**
   * The table has two TEXT columns, and the key column is its primary key.
   */
  public final String TEXT_ENTRY_TABLE = "TextEntryTable";
  public final String TEXT_ENTRY_KEY = "TextEntryKey";
  public final String TEXT_ENTRY_VALUE = "TextEntryValue";
  
  public RFSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
  {
    super(context, name, factory, version);
  }
  
  @Override
  public String getDatabaseName()
  {
    // Always reports the fixed name, whatever name was given to the constructor.
    return DATABASE_NAME;
  }

  @Override
  public void onCreate(SQLiteDatabase db)
  {

    // SQLiteOpenHelper calls onCreate only when the database does not exist yet, which is why it
    // also marks the first run.
    Config.setFirstRun(true);
    
    String textEntryFields = TEXT_ENTRY_KEY + " TEXT PRIMARY KEY, " + TEXT_ENTRY_VALUE + " TEXT";
    
    String createTextEntryTable = "CREATE TABLE " + TEXT_ENTRY_TABLE + "(" + textEntryFields + ")";
    
    db.execSQL(createTextEntryTable);
    
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
  {
  }
  
  public void saveKeyValue(String key, String value)
  {
    SQLiteDatabase db = this.getWritableDatabase();
    
    ContentValues cv = new ContentValues();
    cv.put(TEXT_ENTRY_KEY, key);
    cv.put(TEXT_ENTRY_VALUE, value);
    
    // A null result means no row was found, so a new row is inserted; otherwise the row for this
    // key is updated.
    String currentValue = this.getKeyValue(key);
    if (currentValue == null)
    {
      db.insert(TEXT_ENTRY_TABLE, null, cv);
    }
    else
    {
      String where = TEXT_ENTRY_KEY + "=?";
      int rowsTouched = db.update(TEXT_ENTRY_TABLE, cv, where, new String[] { String.valueOf(key) });
      
      // Zero rows means nothing matched the key. This is logged, not thrown.
      if (rowsTouched == 0)
      {
        Log.e(TAG, "failed to save " + key + ", " + value + " to " + TEXT_ENTRY_TABLE);
      }
    }
    
  }
  
  /**
   * Keys and values are paired by position, and the loop stops at the end of the shorter list. For
   * example, with three keys and two values, only the first two pairs are saved. An exception is
   * logged and swallowed, so pairs written before it stay saved.
   */
  public void saveKeyValueList(List<String> keyList, List<String> valueList)
  {
    try
    {
      SQLiteDatabase db = this.getWritableDatabase();
    
      Iterator<String> keyIter = keyList.iterator();
      Iterator<String> valueIter = valueList.iterator();
    
      while (keyIter.hasNext() && valueIter.hasNext())
      {
        ContentValues cv = new ContentValues();
      
        String key = keyIter.next();
        String value = valueIter.next();
      
        cv.put(TEXT_ENTRY_KEY, key);
        cv.put(TEXT_ENTRY_VALUE, value);
      
        String currentValue = this.getKeyValue(key);
        if (currentValue == null)
        {
          db.insert(TEXT_ENTRY_TABLE, null, cv);
        }
        else
        {
          String where = TEXT_ENTRY_KEY + "=?";
          int rowsTouched = db.update(TEXT_ENTRY_TABLE, cv, where, new String[] { String.valueOf(key) });
        
          if (rowsTouched == 0)
          {
            Log.e(TAG, "failed to save " + key + ", " + value + " to " + TEXT_ENTRY_TABLE);
          }
        }
      }
    }
    catch (Exception e)
    {
      Utility.LogException(TAG, e);
    }
  }
  
  /**
   * Carries the lists to a background thread, where run writes them through saveKeyValueList.
   */
  public class SaveValuesRunnable implements Runnable
  {
    protected RFSQLiteOpenHelper mDB;
    protected List<String> mKeyList;
    protected List<String> mValueList;
    

    public SaveValuesRunnable(RFSQLiteOpenHelper db, List<String> keyList, List<String> valueList)
    {
      this.mDB = db;
      this.mKeyList = keyList;
      this.mValueList = valueList;
    }
    
    @Override
    public void run()
    {
      this.mDB.saveKeyValueList(mKeyList, mValueList);
    }
    
  }
  
  /**
   * Returns at once, without waiting for the write. The lists are not copied, and the new thread
   * reads them later.
   */
  public void saveKeyValueListInBackground(List<String> keyList, List<String> valueList)
  {
    SaveValuesRunnable saveValsRunnable = new SaveValuesRunnable(this, keyList, valueList);
    Thread thread = new Thread(saveValsRunnable);
    thread.start();
    
  }
  
  /**
   * Returns null both when the key has no row and when its stored value is null; callers cannot
   * tell these cases apart.
   */
  public String getKeyValue(String key)
  {
    String value = null;
    
    SQLiteDatabase db = getReadableDatabase();
    String query = "SELECT " + TEXT_ENTRY_VALUE + " FROM " + TEXT_ENTRY_TABLE + " WHERE " + TEXT_ENTRY_KEY + "=?";
    
    Cursor cur = null;
    try
    {
    
      cur = db.rawQuery(query, new String[] { String.valueOf(key) });
    
      if (cur.moveToFirst())
      {
        value = cur.getString(cur.getColumnIndex(TEXT_ENTRY_VALUE));
      }
    
    } finally
    {
    
      // Closed in finally so the cursor is released even if the query or the read throws.
      if (cur != null) cur.close();
      
    }
    
    return value;
  }
  
  public List<Map.Entry<String, String>> getKeyPrefixValueList(String key)
  {
    List<Map.Entry<String, String>> valueList = null;
    
    SQLiteDatabase db = this.getReadableDatabase();
    String fields = TEXT_ENTRY_KEY + ", " + TEXT_ENTRY_VALUE;
    

    String query = "SELECT " + fields + " FROM " + TEXT_ENTRY_TABLE + " WHERE " + TEXT_ENTRY_KEY + " LIKE ?";
    
    Cursor cur = null;
    
    try
    {
    
      // With the prefix "user_", keys such as "user_id" and "user_name" match. A % or _ inside the
      // prefix itself also acts as a LIKE wildcard, and SQLite's LIKE ignores ASCII case by
      // default.
      cur = db.rawQuery(query, new String[] { key + "%" });
      
      if (cur.moveToFirst())
      {
        valueList = new ArrayList<Map.Entry<String, String>>();
        String keyString, valueString;
        Map.Entry<String, String> pairEntry;
        
        // Reads the current row, then stops after the last row or moves on. The cursor was already
        // placed on the first row above.
        while (true)
        {
          keyString = cur.getString(cur.getColumnIndex(TEXT_ENTRY_KEY));
          valueString = cur.getString(cur.getColumnIndex(TEXT_ENTRY_VALUE));
          pairEntry = new AbstractMap.SimpleEntry<String, String>(keyString, valueString);
          
          valueList.add(pairEntry);
          
          if (cur.isLast())
            break;
          
          cur.moveToNext();
        }
      }
      
    } finally
    {
      
      if (cur != null)
      {
        cur.close();
      }
      
    }
    
    // Null, not an empty list, when no key has the prefix.
    return valueList;
    
  }
  
}
