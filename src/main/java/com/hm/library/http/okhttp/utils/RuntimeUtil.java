/*
 * Runs the setprop or getprop command through Runtime.exec to write or read a system property and
 * returns the first line the command prints.
 */
package com.hm.library.http.okhttp.utils;

import com.hm.library.app.HMApp;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class RuntimeUtil 
{
	public static String writeProp(String propertyName,String value) 
	{
    	try 
    	{
			// Runtime.exec splits this string on whitespace, so a value containing spaces becomes
			// several arguments.
			String command = "setprop "+propertyName+" "+value;
			Process process = Runtime.getRuntime().exec(command);
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream())))
			{
				// readLine gives null when the command prints nothing, so the caller receives
				// null, not an empty string.
				return reader.readLine();
			}
			finally
			{
				process.destroy();
			}
		} 
    	catch (Exception e) 
		{
			if (HMApp.Companion.getDebugMode()) 
				e.printStackTrace();
		}
    	// Reached only when starting the process or reading its output throws.
    	return "";
    }
	
    public static String readProp(String propertyName) 
    {
		try 
		{
			Process process = Runtime.getRuntime().exec("getprop "+propertyName);
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream())))
			{
				return reader.readLine();
			}
			finally
			{
				process.destroy();
			}
		} 
		catch (Exception e) 
		{
			if (HMApp.Companion.getDebugMode()) 
				e.printStackTrace();
		}
		return "";
    }
}
