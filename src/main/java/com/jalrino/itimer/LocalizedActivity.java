/*
 * Base activity that applies the user's chosen language before the activity receives its context,
 * by reading a stored language code, turning it into a Locale and wrapping the base context with
 * LocaleContextWrapper.
 */
package com.jalrino.itimer;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import java.util.Locale;

public class LocalizedActivity extends Activity 
{	
	public String appLanguageName;
	public byte langCode;
	
	/**
	 * Maps stored codes 1 to 13 to language tags; any other value, such as 20, falls back to en.
	 */
	private String languageCode(byte langCode)
	{		
		String langName;
		
		switch (langCode) 
		{
		case 1:
		    langName = "en";
		    break;
		case 2:
		    langName = "de";
		    break;
		case 3:
		    langName = "es";
		    break;
		case 4:
			langName = "fr";
		    break;
		case 5:
		    langName = "it";
		    break;
		case 6:
		    langName = "ja";
		    break;
		case 7:
		    langName = "ko";
		    break;
		case 8:
		    langName = "pt";
		    break;
		case 9:
		    langName = "ru";
		    break;
		case 10:
		    langName = "ro";
		    break;
		case 11:
		    langName = "tr";
		    break;
		case 12:
		    langName = "zh";
		    break;
		case 13:
		    langName = "c";
		    break;
		default:
			langName = "en";
		}
		
		return langName;
	}
	
	//attention on entry point of context's lifecycle to apply user language
	protected void attachBaseContext(Context base) 
	{
		// The stored int is cast to byte; 0, also returned for a missing key, means follow the
		// system language.
		langCode = (byte)base.getSharedPreferences("MyTimer", Context.MODE_PRIVATE).getInt("btyLang", 0);
		
		Locale locale = null;
		
		if (langCode != 0)
		{
			if (langCode == 12)
				locale = Locale.TRADITIONAL_CHINESE;
			else if (langCode == 13)
				locale = Locale.SIMPLIFIED_CHINESE;
			else
				locale = new Locale(languageCode(langCode));
		}

		if (locale == null) { //use phone default language
			// Only the language part of the system locale is kept; its country is dropped.
			String defaultLanguage = Resources.getSystem().getConfiguration().locale.getLanguage();
			locale = new Locale(defaultLanguage);
		}

		super.attachBaseContext(LocaleContextWrapper.wrapContext(base, locale));
	}

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Read after attachBaseContext, so this string comes from the chosen language's resources.
		appLanguageName = getString(R.string.TNLanguage);
	}       
}
