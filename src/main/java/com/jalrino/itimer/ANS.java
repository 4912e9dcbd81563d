/*
 * Shows the statistics and the notes for one record whose id arrives in the launching intent's
 * extras. The stats view plots every duration row in table FEDDK2123 whose lnDBKey equals the
 * record id, and the notes view edits the matching row of FEDDK2123NN. The scrollView holds one of
 * these two views at a time, and the field mode says which one is active (0 or 2). savePrefs runs
 * on pause and on each touch of the notes editor, and loadPrefs runs in onCreate. Together they
 * bring back the last page and any unsaved note text when the same record is opened again.
 */
package com.jalrino.itimer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ANS extends LocalizedActivity
{   
	/**
	 * Filled by formatDuration. Each call overwrites both, so callers read them straight after
	 * each call.
	 */
	String dayText, timeText;
	int dipPx, totalDuration,selectedIndex=0;
	int screenWidth=100, screenHeight=100;
	int orientation, entryCount=0;
	int mode=0; //0=stats,2=editNotes
	/**
	 * recordId is also read as a time in seconds since the epoch when dates are shown.
	 * tempRecordId is the record the saved draft notes belonged to.
	 */
	long recordId=0, tempRecordId=0, recordIds[];
	/**
	 * True while the stats view fills scrollView. goBack uses it to choose between finishing the
	 * activity and returning to stats.
	 */
	boolean statsShown=false;
	byte fontSize=20;
	String profileName="", languageName="", notesText="";
	ScrollView scrollView;
	Toast toast;
	Calendar calendar;
	ImageView saveButton, editButton;
	LinedEditText notesView;
	TextView profileNameView, createDateView;
	LinearLayout headerLayout;
	LinearLayout.LayoutParams buttonParams, textParams;
	int sdkVersion = Build.VERSION.SDK_INT;
	
    /**
     * Margins for these params are set later in onCreate, once dipPx has been read from the
     * extras.
     */
    public ANS() 
    {
        buttonParams = new LinearLayout.LayoutParams(
            		LinearLayout.LayoutParams.FILL_PARENT,
            		LinearLayout.LayoutParams.WRAP_CONTENT);
        textParams = new LinearLayout.LayoutParams(
        		LinearLayout.LayoutParams.FILL_PARENT,
            	LinearLayout.LayoutParams.WRAP_CONTENT);	
    }
    
    /**
     * Returns the notes text of the row with this _id. It returns null when no row matches or when
     * the query throws, and showNotes then shows a hint instead.
     */
    private String readNotes(long key)
    {
    	String notes=null;
    	String sql=String.format("select notes from %s where _id='%s'",
    			"FEDDK2123NN", key);
    	
    	TimerDbHelper dbHelperT = null;
    	SQLiteDatabase dbT = null;
    	Cursor cursor=null;
    	try 
    	{
    		dbHelperT = new TimerDbHelper(this, "SP3085T.db3", 1);
    		dbT = dbHelperT.getReadableDatabase();
    		cursor = dbT.rawQuery(sql, null);

    		if (cursor != null && cursor.getCount()>0) 
    		{
    			cursor.moveToFirst();
    			notes=cursor.getString(0); 
    		}
    		
    		return notes; 
    	}
    	catch (Exception e) { return notes;}
    	finally
    	{
    		// Closing the helper and the cursor in finally also covers the early returns inside
    		// try and catch.
    		if(dbHelperT!=null)
    		{
    			dbHelperT.close();
    			
    		}
    		if(cursor!=null)
    			cursor.close();
    		
    	}
    	

    }
    
    /**
     * Back either leaves the activity from the stats view or, from the notes view, hides the
     * keyboard and rebuilds the stats. mode is reset first so that a later savePrefs drops any
     * draft.
     */
    private void goBack()
    {
    	mode=0;
    	
    	if(statsShown)
    	{
    		finish();
    	}
    	else
    	{	
    		if(notesView!=null)
        	{	
                
        		InputMethodManager imm = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
        		imm.hideSoftInputFromWindow(notesView.getWindowToken(), 0);
        	}
    		
    		// scrollView must hold a single child, so the notes editor is removed before the stats
    		// layout is added.
    		scrollView.removeAllViews();
    		showStatsNow();
    	}	
    }
    
   
    /**
     * Splits a count of seconds into whole days plus an unpadded h:m:s string. For example, 90061
     * gives min 1501, sec 1, then hour 25, min 1, then day 1, hour 1, so dayText is "1" and
     * timeText is "1:1:1".
     */
    private void formatDuration(int duration)
    {
    	int sec, min=0, hour=0, day=0;
    	sec=duration;
    	
    	/** Get minutes **/
		if(sec>59)
		{	
			min+=(sec/60); 
			sec=sec%60;
			
			/** Get hours **/
			if(min>59)
			{
				hour+=(min/60); 
				min=min%60;
						
				/** Get the day **/
				if(hour>23)
				{
					day+=(hour/24); 
					hour=hour%24;
				}	
				
			}
		}
			
		this.dayText=Integer.toString(day);	
		this.timeText=hour + ":" + min + ":" + sec;
    }	
	
	
	/**
	 * Cancelling the previous toast stops long messages from queuing one behind another.
	 */
	private void showToast(String msg)
	{
		if(toast!=null)
			toast.cancel();
		toast= Toast.makeText(this, msg, Toast.LENGTH_LONG);
		toast.show();
	}	
	
	/**
	 * Fills the graph with one value per row and records each row's _id in recordIds at the same
	 * index. It also sets totalDuration and entryCount. The result is true when the query ran,
	 * even with zero rows, and false only when an exception was thrown.
	 */
	private boolean loadRecords(long key, GraphView graph)
	{
		String sql=String.format("select _id, duration from %s where lnDBKey=%s",
    			"FEDDK2123", key);
        boolean result=false;
        TimerDbHelper dbHelperT = null;
    	SQLiteDatabase dbT = null;
    	Cursor cursor=null;
    	int i=0;
    	try 
    	{
    		dbHelperT = new TimerDbHelper(this, "SP3085T.db3", 1);
    		dbT = dbHelperT.getReadableDatabase();
    		cursor = dbT.rawQuery(sql, null);

    		if (cursor != null) 
    		{	
    			entryCount = cursor.getCount();
    			// With no rows, or no graph, the arrays and totals keep their earlier values and
    			// entryCount stays 0.
    			if(entryCount!=0 && graph!=null)
    			{
    				totalDuration=0;
    				recordIds = new long[entryCount];
    				graph.setValueCount(entryCount);
        			// The first row seeds both maxValue and baseValue, so the loop below can
        			// compare without a sentinel value.
        			if(cursor.moveToNext()) 
                	{ 
                		recordIds[i]=cursor.getLong(0); 
                		graph.values[i]=cursor.getInt(1);
                		graph.maxValue=graph.values[i];
                		graph.baseValue=graph.values[i];
                		totalDuration+=graph.values[i];
                		i=1; 
                		
                	}
        			else
        				i=0;
        			while(cursor.moveToNext()) 
                	{ 
                		recordIds[i]=cursor.getLong(0);
                		graph.values[i]=cursor.getInt(1);
                		if(graph.maxValue < graph.values[i])
                		graph.maxValue=graph.values[i];
                		if(graph.baseValue > graph.values[i])
                    		graph.baseValue=graph.values[i]; 	
                		totalDuration+=graph.values[i]; 
                		i++; 
                	}
        			
        			// Integer average that the graph marks. Durations 30, 90 and 60 give a total
        			// of 180 and a markedValue of 60.
        			graph.markedValue=(totalDuration/entryCount);
                	graph.updateScale();
                	graph.invalidate();
    			}
    			
    		}
    		result = true; 
    	}
    	catch (Exception e) { result = false;}
    	finally
    	{
    		if(dbHelperT!=null)
    		{
    			dbHelperT.close();
    		}	
    		if(cursor!=null)
    			cursor.close();
    	}
    	return result;
    }
	
	/**
	 * Writes the notes for a record. If a FEDDK2123NN row with this _id already exists it is
	 * updated; otherwise a new row is inserted. The result is true only if the statement executed
	 * without throwing.
	 */
	private boolean saveNotes(long key, String value)
	{
		boolean result=false;
		String sql=String.format("select 1 from %s where _id=%s", 
				"FEDDK2123NN", key);
		TimerDbHelper dbHelperT = null;
    	SQLiteDatabase dbT = null;
    	Cursor cursor=null;
    	SQLiteStatement statement;
    	try 
    	{
    		dbHelperT = new TimerDbHelper(this, "SP3085T.db3", 1);
    		dbT = dbHelperT.getReadableDatabase();
    		cursor = dbT.rawQuery(sql, null);
    		
    		if (cursor != null && cursor.getCount()>0) 
    		{	
    			sql="update FEDDK2123NN set notes=? where _id=?;";
    			statement = dbT.compileStatement(sql);
    			statement.bindString(1, value);
    			statement.bindLong(2, key);
    		}
    		else
    		{    
    			// The positional insert expects the table's columns to be exactly _id then notes,
    			// which is why key is bound to parameter 1 and value to parameter 2.
    			sql="insert into FEDDK2123NN values(? , ?)";
    			statement = dbT.compileStatement(sql);
    			statement.bindString(2, value);
    			statement.bindLong(1, key);
    		}
    		
    		statement.execute();
    		result=true;
    	}
    	catch (Exception e) { result=false; }
    	finally
    	{	
    		if(dbHelperT!=null)
    			dbHelperT.close();
    		if(cursor!=null)
    			cursor.close();
    	}
    	
    	return result;
	}
	
	/**
	 * Builds a two-button yes/no dialog in code. Confirming deletes the current record through
	 * DeviceUtils and closes the activity.
	 */
	private void confirmDelete()
	{
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		View.OnClickListener listener = new View.OnClickListener() 
	    {
	        @Override
	        public void onClick(View v) 
	        {
	        	dialog.dismiss();
	        	
	            // The view ids are the loop indexes given to the buttons below: 0 is OK and 1 is
	            // Cancel.
	            switch (v.getId()) 
	            {
	                case 0:
	                	DeviceUtils.deleteRecord(ANS.this, recordId);
	                	finish();
	                	break;
	                case 1:
	                default:
	                	break;
	             }	
	        }
	    };
	    
		LinearLayout alertContent = new LinearLayout(this);
		alertContent.setOrientation(LinearLayout.VERTICAL);
		alertContent.setBackgroundColor(Color.WHITE);
		alertContent.setPadding(0, 20, 0, 20);
		TextView confirmText = new TextView(this);
		confirmText.setTextSize(AppConstants.dialogTextSize);
		confirmText.setText(getString(R.string.btClearRecord)+"?");
		Button[] buttons=new Button[2];
		for(int i=0;i<2;i++)
		{
			buttons[i]=new Button(this);
			buttons[i].setBackgroundResource(R.drawable.shap_btn_rect_b);
			buttons[i].setTextSize(20);
			buttons[i].setId(i);
			buttons[i].setOnClickListener(listener);
		}
		
		buttons[0].setText(getString(R.string.btOk));
		buttons[1].setText(getString(R.string.btCancel));
		alertContent.addView(confirmText, textParams);
		alertContent.addView(buttons[0], buttonParams); 
		alertContent.addView(buttons[1], buttonParams); 
		dialog.setView(alertContent, 0, 0, 0, 0);
		dialog.show();
	}
	
	/**
	 * Puts the notes editor into scrollView and switches the header buttons to save mode. The
	 * caller must have emptied scrollView first.
	 */
	private void showNotes()
	{
		statsShown=false;
		if(notesView!=null)
    	{
    		scrollView.addView(notesView);
    		// A draft restored from prefs is used only if it was saved while in notes mode for
    		// this same record. Otherwise the stored notes are read from the database.
    		if(mode==2 && recordId==tempRecordId)
    		{	
    			notesView.setText(notesText);
    			
    		}	
    		else
    		{
    			String notes = readNotes(recordId);
    			if(notes!=null)
    				notesView.setText(notes);
    			else
    			{
    				notesView.setText("");
    				notesView.setHint(getString(R.string.clickAdd));
    			}
    		}
    		
    	}
		saveButton.setVisibility(View.VISIBLE);
		editButton.setVisibility(View.INVISIBLE);
		mode=2;
	}

	/**
	 * Restores the draft text, the page mode and the draft's record id that savePrefs wrote.
	 */
	private void loadPrefs()
	{
    	SharedPreferences prefs;
    	prefs=getPreferences(Context.MODE_PRIVATE);
    	notesText = prefs.getString("strNotesP","");
    	mode = prefs.getInt("initPage",0);
    	tempRecordId=prefs.getLong("tempIDO", 0);
	}	

	/**
	 * Saves the current page and the draft notes into the activity's private preferences.
	 */
	private void savePrefs()
	{
		SharedPreferences prefs;
		SharedPreferences.Editor editor;
		prefs=getPreferences(Context.MODE_PRIVATE);
		editor = prefs.edit();		
		// Clearing first means keys not written below do not survive.
		editor.clear();
		
		// Draft text is kept only while the notes page is active. Leaving notes mode stores an
		// empty string.
		if(mode==2)
		{	
			if(notesView!=null)
				notesText = notesView.getText().toString();
		}
		else
		{
			notesText="";
		}
		
		editor.putString("strNotesP", notesText);
		editor.putInt("initPage", mode);
		// Stored as tempIDO so the next showNotes can tell whether the draft belongs to the record
		// being opened.
		editor.putLong("tempIDO", recordId);
		editor.putLong("tempID", recordId);
		editor.putInt("btyFontSize", fontSize);
		editor.putString("LnagNam", this.languageName);
		editor.putInt("shFEDDK2123", this.screenWidth);
		editor.putInt("sewFEDDK21", this.screenHeight);
		editor.commit();
	}

	private void showStatsView()
	{
		statsShown=true;
		mode=0;
		scrollView.addView(buildStatsLayout());
		saveButton.setVisibility(View.GONE);
		editButton.setVisibility(View.VISIBLE);
	}
	
	private void showStatsNow()
	{
		showStatsView();
	}	
	
	/**
	 * Inflates the stats layout, attaches a graph of this record's durations and fills the labels
	 * with the last, average, max, min and total values.
	 */
	private LinearLayout buildStatsLayout() 
	{
		String record = getString(R.string.record);
		String average = getString(R.string.average);
		String accumulate = getString(R.string.accumulate);
		String max = getString(R.string.max);
		String min = getString(R.string.min);
		int width, height;
		int orientation=this.orientation;
		
		
		// The graph uses the shorter screen side as its width and the longer side divided by 2.8
		// as its height, so its size does not change with orientation. A 1080x1920 screen gives
		// 1080 by 685.
		if (this.screenHeight < this.screenWidth)
			width = this.screenHeight;
		else
			width = this.screenWidth;
		
		if (this.screenHeight < this.screenWidth)	
			height = this.screenWidth;
		else
			height = this.screenHeight;		
					
		
		height = (int) (height / 2.8);
		LinearLayout.LayoutParams graphParams = new LinearLayout.LayoutParams(
        		width, height);
				
		View statsView = getLayoutInflater().inflate(R.layout.ans_lo2, null);
		
		LinearLayout content = statsView.findViewById(R.id.loCContentM);
		LinearLayout graphLayout = statsView.findViewById(R.id.loCContentGV);
		LinearLayout checkGroupLayout = statsView.findViewById(R.id.loCContentHV);
		content.setBackgroundColor(getResources().getColor(R.color.aliceBlue));
		
		final TextView tTime = statsView.findViewById(R.id.tvTime);
		final TextView tDuration = statsView.findViewById(R.id.tvDuration);
		final TextView tDurationD = statsView.findViewById(R.id.tvDuration_day);
		final TextView tMax = statsView.findViewById(R.id.tvMax);
		final TextView tMaxD = statsView.findViewById(R.id.tvMax_day);
		final TextView tMin = statsView.findViewById(R.id.tvMin);
		final TextView tMinD = statsView.findViewById(R.id.tvMin_day);
		final TextView tAvg = statsView.findViewById(R.id.tvAvg);
		final TextView tAvgD = statsView.findViewById(R.id.tvAvg_day);
		final TextView tMaxT = statsView.findViewById(R.id.tvMaxT);
		final TextView tMinT = statsView.findViewById(R.id.tvMinT);
		final TextView tAvgT = statsView.findViewById(R.id.tvAvgT);
		final TextView tTotalT = statsView.findViewById(R.id.tvTotalT);
		final TextView tTotal = statsView.findViewById(R.id.tvTotal);
		final TextView tTotalD = statsView.findViewById(R.id.tvTotal_day);
		final GraphView graph = new GraphView(this, width, height);
		
		
		View.OnTouchListener listener = new View.OnTouchListener() 
		{
		    @Override
		    public boolean onTouch(View v, MotionEvent event) 
		    {
		    	// Only a finger-down moves the cursor. It selects the nearest entry and shows that
		    	// record's date and duration in place of the latest one.
		    	switch(event.getAction())
		    	{
		    		case MotionEvent.ACTION_DOWN:		
		    			String fstr="EEE yyyy.MM.dd HH:mm";
		    			if(entryCount>0)
		    			{	
		    				graph.showCursor=true;
			    			graph.cursorX=event.getX();
			    			selectedIndex=graph.indexAtCursor();
							// Each record _id is treated as seconds since the epoch, hence the
							// factor of 1000.
							calendar.setTimeInMillis(recordIds[selectedIndex] * 1000);
			    			tTime.setText(new SimpleDateFormat(fstr).format(calendar.getTime()));
			    			formatDuration(graph.values[selectedIndex]);
			    			tDuration.setText(timeText);
			    			tDurationD.setText(dayText);
			    			graph.invalidate();
		    			}	
		    		break;
		    		
		    	}
		        // Returning true consumes every touch event on the graph.
		        return true;
		    }
		};
		
		graph.setOnTouchListener(listener);
		
	    
	    if(loadRecords(recordId, graph))
	    {
	    }
	    else
	    	showToast("Error: DB can't read");
	    
		graph.setLayoutParams(graphParams);
		graphLayout.addView(graph);
		final CheckBox[] checks=new CheckBox[2];
		View.OnClickListener listenerT = new View.OnClickListener() 
		{
		    @Override
		    public void onClick(View v) 
		    {
		        switch (v.getId()) 
		        {
		                // The check box ids are 3000+i, assigned in the loop below. The first
		                // toggles bars and the second the average mark.
		                case 3000:
		                	graph.showBars= checks[0].isChecked();
		                	break;
		                case 3001:
		                	graph.showMark=checks[1].isChecked();
		                	break;
		                default:
		                	return;
		         }
		        graph.invalidate();
		        
		        
		    }
		};
		
		int textColor = getResources().getColor(R.color.dd1_black);
		for(int i=0;i<2;i++)
		{
			checks[i]=new CheckBox(this);
			checks[i].setId(3000+i);
			checks[i].setOnClickListener(listenerT);
			if(this.sdkVersion>18)
				checks[i].setPadding(0,0,0,10);
			checks[i].setTextColor(textColor);	
			checkGroupLayout.addView(checks[i]);
			
		}
		
		checks[0].setChecked(true);
		checks[1].setChecked(true);
		
		// In portrait, a label of 10 or more characters with no line break is split in the middle
		// with a hyphen. A 12-character label is split after its sixth character.
		if(orientation==Configuration.ORIENTATION_PORTRAIT)
		{
			int ssize = record.length();
			if(ssize>=10 && !record.contains("\n"))
			   record = new StringBuilder(record).insert(ssize/2, "-\n").toString();
			ssize = average.length();	
			if(ssize>=10 && !average.contains("\n"))
				average = new StringBuilder(average).insert(ssize/2, "-\n").toString();	
			
		}
		checks[0].setText(record);
		checks[1].setText(average);
		tMaxT.setText(max+":");
		tMinT.setText(min+":");
		tAvgT.setText(getString(R.string.average)+":");
		
		tTotalT.setText(accumulate+":");
		
		// By default the stats show the newest entry, the last index filled by loadRecords, and
		// the totals label gets the entry count.
		if(entryCount>0)
		{	
			String formatStr="EEE yyyy.MM.dd HH:mm";
			calendar.setTimeInMillis(recordIds[entryCount-1] * 1000);
			tTime.setText(new SimpleDateFormat(formatStr).format(calendar.getTime()));
			formatDuration(graph.values[entryCount-1]);
			tDurationD.setText(dayText);
			tDuration.setText(timeText);
			
			formatDuration(graph.markedValue);
			tAvgD.setText(dayText);
			tAvg.setText(timeText);
			formatDuration(graph.maxValue);//max
			tMaxD.setText(dayText);
			tMax.setText(timeText);
			formatDuration(graph.baseValue);
			tMinD.setText(dayText);
			tMin.setText(timeText);
			formatDuration(totalDuration);//total
			tTotalD.setText(dayText);
			tTotal.setText(timeText);
			tTotalT.setText(accumulate+  ": "+entryCount);
		}
		else
		{
			tTime.setText("N/A");
			tDuration.setText("N/A");
			tMax.setText("N/A");
			tMin.setText("N/A");
			tAvg.setText("N/A");
			tTotal.setText("N/A");
			
		}	
		return content;
	}
	
	
	/**
	 * Reads the record id, display settings and screen size from the extras, restores prefs and
	 * wires up the header buttons. It then opens the notes or stats page according to the restored
	 * mode.
	 */
	@Override
	public void onCreate(Bundle state)
	{	
		super.onCreate(state);
		setContentView(R.layout.ans_lo);

		calendar=Calendar.getInstance();
		orientation = getResources().getConfiguration().orientation;
        Intent intent=getIntent();
		Bundle bundle=null;
		if(intent!=null)
			bundle=intent.getExtras();

		if(bundle!=null)
		{
			recordId = bundle.getLong("DDRecooID2");
			profileName = bundle.getString("DDRecooNam");
			languageName = bundle.getString("LnagNam");
			fontSize = bundle.getByte("btyFontSize");
			this.screenWidth=bundle.getInt("shFEDDK2123");
			this.screenHeight=bundle.getInt("sewFEDDK21");
			dipPx=bundle.getInt("intpxOfDIP");
			
		}	
		// loadPrefs runs after the extras are read, and its mode decides the first page shown
		// below.
		this.loadPrefs();
		
		scrollView = findViewById(R.id.svContent);
		headerLayout=findViewById(R.id.loHeader);
		headerLayout.setBackgroundColor(getResources().getColor(R.color.skyblue2));
		saveButton = findViewById(R.id.imgSave);
		editButton = findViewById(R.id.imagen);
		saveButton.setVisibility(View.GONE);
		profileNameView = findViewById(R.id.tvProfileName);
		createDateView = findViewById(R.id.tvPCreateDate);
	    ImageView backButton = findViewById(R.id.btnBack);
		backButton.setBackgroundColor(getResources().getColor(R.color.skyblue2));
		backButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				goBack();		
			}
		});	
		
		ImageView deleteButton = findViewById(R.id.bt_delete);
		deleteButton.setBackgroundColor(getResources().getColor(R.color.skyblue2));
		deleteButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				confirmDelete();
			}
		});	
		
		/*** Set params **/
        textParams.setMargins(dipPx*8, 0, dipPx*8, 0);
        // Both params have their side margins set here, before any dialog or stats view uses them.
        buttonParams.setMargins(dipPx*8, 20, dipPx*8, 0);
			
		// With a record id of 0, no page is built and only an error toast is shown.
		if(recordId!=0)
		{	
			notesView = new LinedEditText(this, null);
			notesView.setSingleLine(false);
			notesView.setHorizontalScrollBarEnabled(false);
			notesView.setBackgroundResource(R.drawable.shapeb);
			notesView.setTextSize(fontSize+1);
			int paddingHV=dipPx*8;
			notesView.setPadding(paddingHV, paddingHV, paddingHV, paddingHV);
			notesView.setOnTouchListener(new View.OnTouchListener() 
			{
				@Override
				public boolean onTouch(View v, MotionEvent event) 
				{
					// Touching the editor enters notes mode and saves prefs at once, so an edit
					// survives even if onPause is never reached.
					saveButton.setVisibility(View.VISIBLE);
					notesView.setCursorVisible(true);
					mode=2;
					savePrefs();
					return false;
				}	
			});
			
			saveButton.setOnClickListener(new View.OnClickListener() 
			{	
				@Override
				public void onClick(View v) 
				{
					if(notesView!=null)
					{	
						String fstr="EEE MMM d yyyy, h:mm a";
						String cDate = new SimpleDateFormat(fstr).format(Calendar.getInstance().getTime());
						// Before saving, a timestamp line and a separator are appended to the
						// notes text, so every save leaves a dated footer.
						notesView.setText(notesView.getText().toString()+ "\n\n"+ cDate+"\n======================\n");
						
						
						if(saveNotes(recordId, notesView.getText().toString()))
						{
							showToast("OK!");
							InputMethodManager imm = (InputMethodManager) getSystemService(
	                                Context.INPUT_METHOD_SERVICE);
	                		imm.hideSoftInputFromWindow(notesView.getWindowToken(), 0);
	                		
							// The editor is reloaded from the database, so it shows exactly what
							// was stored.
							notesView.setText(readNotes(recordId));
							notesView.setCursorVisible(false);
							saveButton.setVisibility(View.INVISIBLE);
							mode=0;
						}		
					}
				}	
			});
			
			editButton.setOnClickListener(new View.OnClickListener() 
			{	
				@Override
				public void onClick(View v) 
				{
					scrollView.removeAllViews();
					showNotes();
				}	
			});	
			
			profileNameView.setText(profileName);
			calendar=Calendar.getInstance();
			// The record id doubles as the creation time in seconds, which the header shows as a
			// date.
			calendar.setTimeInMillis(recordId * 1000);
			createDateView.setText(new SimpleDateFormat("EEE MMM d yyyy ").format(calendar.getTime()));
			
			if(mode==2)
				this.showNotes();
			else
				this.showStatsNow();
		}
		else
			showToast("Error: ID = 0");
	}
	
	
	/**
	 * Preferences are saved before the superclass pause so the current draft and page are stored
	 * each time the activity leaves the foreground.
	 */
	@Override
	public void onPause()
	{
		savePrefs();
		super.onPause();
	}
	
}
