package com.jalrino.itimer;

import android.util.Base64;

/**
 * Base64 for the server calls; the flags are android.util.Base64's.
 */
public class ByteCodec 
{
	public static byte[] encode(byte[] input, int flags)
	{
		return Base64.encode(input, flags);
	}
	
	public static byte[] decode(byte[] input, int flags)
	{
		return Base64.decode(input, flags);
	}
	
	public static byte[] decode(String input, int flags)
	{
		return Base64.decode(input, flags);
	}
}
