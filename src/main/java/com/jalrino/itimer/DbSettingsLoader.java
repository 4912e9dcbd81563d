/*
 * Restores saved timer data from one of two table sets into the app's preferences and live tables.
 * The constructor picks the BK or BKT table names and reads the single settings row, every
 * countdown row and every stopwatch row, putting their values into the loader's timerPrefs editor
 * under per-item keys. After committing those preferences it replaces the contents of FEDDK2123
 * and FEDDK2123NN with the chosen copies inside one transaction. The outcome is reported through
 * loader.resultCode, 1 on success and -2 on any exception, with loader.errorMessage holding the
 * exception text.
 */
package com.jalrino.itimer;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DbSettingsLoader 
{
	SQLiteDatabase database = null;
	Cursor cursor = null;
	BKRSLoad3L loader = null;
	
	SharedPreferences.Editor editor;
	
	long lastTimer;
	int pmCount;
	int cdCount;
	
	//Stopwatch
	int rawFlag;
	boolean countingUp;
	String markedTime;
	int swRemainSec;
	int swSecondR;
	boolean swEnabled;
	
	int cdColor;
	int cdColorT;
	String cdTitle;
	String cdDate;
	boolean cdEnabled;
	
	@SuppressLint("Recycle")
	public DbSettingsLoader (BKRSLoad3L loader, boolean isTempTable)
	{
		//table names
		String settingsTable;
		String cdTable;
		String pmTable;
		String pmBackupTable;
		String noteBackupTable;
		
		// Both name sets refer to tables with the same columns, created by TimerDbHelper, so the
		// reads below work for either set.
		if (isTempTable) { //temporary
			settingsTable = "CMMK2123BKT";
			cdTable = "CDDK2123BKT";
			
			pmTable = "FEDDK2123BKT";
			pmBackupTable = "FEDDK2123PBKT";
			noteBackupTable = "FEDDK2123NNBKT";
		} else {

			settingsTable = "CMMK2123BK";
			cdTable = "CDDK2123BK";
		
			pmTable = "FEDDK2123BK";
			pmBackupTable = "FEDDK2123PBK";
			noteBackupTable = "FEDDK2123NNBK";
		}
		
		this.loader = loader;
		editor = this.loader.timerPrefs.edit();
		String sql = String.format("select * from %s;", settingsTable);
		
		try
		{
		    database = this.loader.dbHelper.getReadableDatabase();
		    cursor = database.rawQuery(sql, null);
		    
		    //read main settings
		    cursor.moveToNext(); //only 1 row
		    // Columns are read by position in CMMK2123BK's order; an empty table leaves the cursor
		    // on no row, so getLong throws and the catch sets resultCode -2.
		    lastTimer = cursor.getLong(0);
		    pmCount = cursor.getInt(1);
		    cdCount = cursor.getInt(2);
		    
		    rawFlag = cursor.getInt(3);
		    countingUp = rawFlag == 1;
		    markedTime = cursor.getString(4);
		    swRemainSec = cursor.getInt(5);
		    swSecondR = cursor.getInt(6);
		    rawFlag = cursor.getInt(7);
		    swEnabled = rawFlag == 1;
		    
		    editor.putLong("lastTimer", lastTimer);
		    editor.putBoolean("boolswEnable", swEnabled);
		    editor.putBoolean("boolcountingUp", countingUp);
		    editor.putInt("sw_remain_sec", swRemainSec);
		    editor.putInt("sw_R_S", swSecondR);
		    editor.putString("tvStopWatchMark", markedTime);
		    editor.putInt("pm_size", pmCount);
		    editor.putInt("cd_size", cdCount);
		    
		    cursor.close();
		    
		    sql = String.format("select * from %s;", cdTable);
		    cursor=database.rawQuery(sql, null);
		    int i = 0;

		    // Countdown keys use the row's _id as suffix, so rows with ids 3 and 7 produce
		    // cdcolor3 and cdcolor7, not 0 and 1.
		    while(cursor.moveToNext())
		    {
		    	 i = cursor.getInt(0);
		    	 cdColor = cursor.getInt(1);
		    	 cdColorT = cursor.getInt(2);
		    	 cdTitle = cursor.getString(3); 
		    	 cdDate = cursor.getString(4);		    	
			     rawFlag = cursor.getInt(6);
			     cdEnabled = rawFlag == 1;
		    	 
			     editor.putInt("cdcolor"+i, cdColor);
			     editor.putInt("cdcolorT"+i, cdColorT);
			     editor.putString("cd_strTitle"+i, cdTitle);
			     editor.putString("cd_strTDate"+i, cdDate);
			     editor.putBoolean("boolCDEnable"+i, cdEnabled);

			     if (cdEnabled) 
			     {
				    // The token in column 5 is stored only for enabled countdowns; for a disabled
				    // one any cd_token key already in the preferences stays as it was.
				    editor.putString("cd_token"+i, cursor.getString(5));
			     }
		    }
		    		    
		    cursor.close();
		    
		    sql = String.format("select * from %s;", pmTable);
		    cursor = database.rawQuery(sql, null);
		    i = 0;

		    while(cursor.moveToNext())
		    {   
		    	// Stopwatch keys use a running counter from 0, while the row's _id is kept under
		    	// FEDDK21 plus that counter.
		    	long lnDBKey = cursor.getInt(0);
		    	
		    	 int pmColor = cursor.getInt(1);
		    	 int pmColorTxt = cursor.getInt(2);
		    	 String itemTitle = cursor.getString(3);
		    	 int pmDay = cursor.getInt(4);
		    	 int pmHour = cursor.getInt(5);
		    	 int pmMin = cursor.getInt(6);
		    	 int pmSec = cursor.getInt(7);
		    	 
		    	 rawFlag = cursor.getInt(8);
				 boolean pmEnabled = rawFlag == 1;
		    	
				editor.putInt("pmcolor"+i, pmColor);
				editor.putInt("pmcolorT"+i, pmColorTxt);
					
				editor.putLong("FEDDK21"+i, lnDBKey);
					
				editor.putString("pm_tvItem"+i, itemTitle);
				editor.putInt("pmDay"+i, pmDay);
				editor.putInt("pmHour"+i, pmHour);
				editor.putInt("pmMinus"+i, pmMin);
				editor.putInt("pmSecond"+i, pmSec);
				editor.putBoolean("boolPMEnable"+i, pmEnabled);
		    	 
		    	i++;
		    }
		    
		    cursor.close();

		    cursor = null;

		    // Nothing put above is written until this commit, so an earlier exception discards it
		    // all; the commit also happens before the table copy, so it stays even if the copy's
		    // transaction is rolled back.
		    editor.commit();
		    editor = null;
		    // After a successful read loader.timerPrefs is null, so later users of the loader need
		    // to obtain preferences anew.
		    this.loader.timerPrefs = null;
		    
		    database.beginTransaction();
		    database.execSQL("DELETE FROM FEDDK2123;");
		    database.execSQL("DELETE FROM FEDDK2123NN;");

		    //restore live tables from the backup tables
		   	sql = "INSERT INTO FEDDK2123 SELECT *  FROM " + pmBackupTable + " order by _id;";				    		
		    // SELECT * copies by column position, so this relies on the copy tables having exactly
		    // the live tables' column layout.
		    database.execSQL(sql);
		    sql = "INSERT INTO FEDDK2123NN SELECT *  FROM " + noteBackupTable + " ;";				    		
		    database.execSQL(sql);
		    	
		    // Without this call the endTransaction in finally rolls back both deletes and both
		    // inserts.
		    database.setTransactionSuccessful();
		    
		    this.loader.resultCode = 1;
		}
		catch (Exception e) 
		{
			this.loader.resultCode = -2;
			this.loader.errorMessage = "--E10B--\n" + e.toString();
		}
		finally
		{
	        if (cursor != null) { cursor.close(); cursor = null; }

			//the transaction may not have been started if reading failed
			if (database != null && database.inTransaction()) 
				database.endTransaction();
		}
	}
}
