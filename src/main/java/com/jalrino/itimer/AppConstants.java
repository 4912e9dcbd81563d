package com.jalrino.itimer;

public class AppConstants 
{
	/**
	 * A mutable static that is shared app-wide.
	 */
	public static int defaultLimit = 22;
}
