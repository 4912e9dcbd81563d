/*
 * Creates the timer's SQLite schema: two live tables, one of lnDBKey and duration rows and one of
 * notes, plus two identical sets of copies ending in BK and BKT. Each set holds copies of those
 * two tables and tables of stopwatch settings, countdown settings and general settings.
 * DbSettingsLoader reads the copies by column position and copies the two table copies into the
 * live tables with SELECT *, so each copy must keep its counterpart's column order.
 */
package com.jalrino.itimer;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TimerDbHelper extends SQLiteOpenHelper 
{
	public TimerDbHelper(Context context, String name, int version) 
	{
		super(context, name, null, version);
	}

	/**
	 * Left empty, so raising the version passed to the constructor leaves existing tables
	 * unchanged and adds none to an older database.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) 
	{			
		db.execSQL("create table FEDDK2123 ("
				+ "_id integer primary key, "
				+ "lnDBKey integer, "
				+ "duration integer)");
		db.execSQL("create table FEDDK2123NN ("
				+ "_id integer primary key, "
				+ "notes text)");
		db.execSQL("create table FEDDK2123BK ("
				+ "_id integer primary key, "
				+ "pmcolor integer, "
				+ "pmcolorT integer, "
				+ "pm_tvItem text, "
				+ "pmDay integer, "
				+ "pmHour integer, "
				+ "pmMinus integer, "
				+ "pmSecond integer,"
				+ "boolPMEnable integer)");
		
		db.execSQL("create table FEDDK2123PBK ("
				+ "_id integer primary key, "
				+ "lnDBKey integer, "
				+ "duration integer)");
		db.execSQL("create table FEDDK2123NNBK ("
				+ "_id integer primary key, "
				+ "notes text)");		
		db.execSQL("create table CDDK2123BK("
				+ "_id integer primary key, "
				+ "cdcolor integer, "
				+ "cdcolorT integer, "
				+ "cd_strTitle text, "
				+ "cd_strTDate text, "
				+ "cd_token text,"
				+ "boolCDEnable integer)"); 
		// Has no _id column and is read as a single row; its column names differ from the
		// preference keys filled from it, which works because DbSettingsLoader reads by index.
		db.execSQL("create table CMMK2123BK ("
				+ "lastTimer integer, "
				+ "ppm_size integer, "
				+ "ccd_size integer, "
				+ "boolcountingUp integer, "
				+ "swMarkedTime text, "
				+ "swSecond integer, "
				+ "swSecondR integer,"
				+ "boolswEnable integer)");
		
		db.execSQL("create table FEDDK2123BKT ("
				+ "_id integer primary key, "
				+ "pmcolor integer, "
				+ "pmcolorT integer, "
				+ "pm_tvItem text, "
				+ "pmDay integer, "
				+ "pmHour integer, "
				+ "pmMinus integer, "
				+ "pmSecond integer,"
				+ "boolPMEnable integer)");
		
		db.execSQL("create table FEDDK2123PBKT ("
				+ "_id integer primary key, "
				+ "lnDBKey integer, "
				+ "duration integer)");
		db.execSQL("create table FEDDK2123NNBKT ("
				+ "_id integer primary key, "
				+ "notes text)");
		
		db.execSQL("create table CDDK2123BKT ("
				+ "_id integer primary key, "
				+ "cdcolor integer, "
				+ "cdcolorT integer, "
				+ "cd_strTitle text, "
				+ "cd_strTDate text, "
				+ "cd_token text,"
				+ "boolCDEnable integer)"); 
		db.execSQL("create table CMMK2123BKT ("
				+ "lastTimer integer, "
				+ "ppm_size integer, "
				+ "ccd_size integer, "
				+ "boolcountingUp integer, "
				+ "swMarkedTime text, "
				+ "swSecond integer, "
				+ "swSecondR integer,"
				+ "boolswEnable integer)");
	}
}
