/*
 * Produces a context whose resources use a chosen locale, picking the configuration call by the
 * device's API level.
 */
package com.jalrino.itimer;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

public class LocaleContextWrapper extends ContextWrapper
{
	static int sdkVersion = Build.VERSION.SDK_INT;
    
    //wrap Context with the given locale applied, return ContextWrapper
    public static LocaleContextWrapper wrapContext(Context context, Locale locale)
    {
        Resources resources = context.getResources();
        
        // This configuration object comes from the original resources and is changed in place in
        // every branch.
        Configuration configuration = resources.getConfiguration();
        
        if (sdkVersion >= Build.VERSION_CODES.N) //api24
        {
            configuration.setLocale(locale);
            
            LocaleList localeList = new LocaleList(locale);
            // This also changes the process-wide default locale list, not only this context.
            LocaleList.setDefault(localeList);
            configuration.setLocales(localeList);

            context = context.createConfigurationContext(configuration);

        }
        else if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN_MR1) //api17
        {
        	configuration.setLocale(locale);
			
            context = context.createConfigurationContext(configuration);
        }
        else //below api17
        {
            // Before API 17 there is no configuration context, so the locale is written into the
            // original resources and the wrapper holds the unchanged context.
            configuration.locale = locale;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
        
        return new LocaleContextWrapper(context);
    }
    
    //basic constructor for our wrapped Context
    public LocaleContextWrapper(Context base) 
    {
        super(base);
    }
}
