/*
 * Throws IllegalArgumentException with msg formatted using params.
 */
package com.hm.library.http.okhttp.utils;

public class Exceptions
{
	public static void illegalArgument( String msg, Object... params )
	{
		throw new IllegalArgumentException(String.format(msg, params));
	}

}
