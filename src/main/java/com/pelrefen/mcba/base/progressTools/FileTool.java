/*
 * File helpers. waitForExistence polls for a path once per second and gives up after a set number
 * of tries. readFileAsString reads a whole file as UTF-8 text.
 */
package com.pelrefen.mcba.base.progressTools;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class FileTool {

	private static final String TAG = "FileTool";

    public FileTool() {
    }
    
	/**
	 * Each check comes after a one-second sleep, so loops = 5 waits between 1 and about 5 seconds.
	 * When loops is 0 or less, it returns false without checking.
	 */
	public boolean waitForExistence(String string,int loops) 
	{
		boolean result = false;
		File f = new File(string);
	    Log.i(TAG, "*** WAITING until " + string + " exists... ***");
		for (int i = 0; i < loops; i++)
		{
		    // An interrupt is logged and the loop goes on.
		    try {Thread.sleep(1000);} catch (InterruptedException e1) {e1.printStackTrace();}
		    Log.i(TAG,"*** done waiting. ***");
			if (f.exists()) 
			{ 
				result = true; 
				break;
		    } else { Log.i(TAG, "*** file does not exist"); }
		}
		return result;
	}

    public static String readFileAsString(String fname)
    {
        // Returns "" when the file is missing. When a read fails part way, it returns the
        // characters read so far.
        String content = "";
        File f = new File(fname);
        if(f.exists())
        {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(f);
                InputStreamReader reader = new InputStreamReader(fis, "UTF-8");
                int c;
                // Reads one decoded character at a time and appends each to the string.
                while((c = reader.read()) != -1)
                    content += (char)c;
            }
            catch (Exception ex) {
                Log.d(TAG,ex.toString());
            }
            finally {
                if(fis != null) {
                    try { fis.close(); } 
                    catch (IOException ex) {}
                }
            }
        }
        return content;
    }
}
