/*
 * Holds setCustomDatabaseFiles, whose body is empty, so calling it does nothing.
 */
package com.ralnevan.chujian.app;

import android.content.Context;

public class Debug {

    public static void setCustomDatabaseFiles(Context context){
    }
}
