package com.jalrino.itimer;

public class AppConstants 
{
	/**
	 * The text size of the dialogs' titles and messages.
	 */
	public static int dialogTextSize = 22;
}
