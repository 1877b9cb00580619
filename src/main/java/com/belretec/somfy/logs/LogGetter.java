/*
 * Runs logcat once in dump mode on a background thread and returns everything it printed as one
 * string. The constructor fixes the minimum log priority, which defaults to "e". doInBackground
 * starts the process, appends each line with a CRLF ending to a StringBuffer and counts the lines,
 * then closes the reader and destroys the process. If the process cannot start, onError sets the
 * error flag and null is returned; if reading fails, the lines read so far are still returned.
 */
package com.belretec.somfy.logs;

import android.os.AsyncTask;

import com.mirivel.somfy.SomfyApplication;
import com.belretec.somfy.view.SomfyLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

public class LogGetter extends AsyncTask<Void, Void, String>
{
    

    public String[] LOGCAT_CMD;
    private static final String TAG = "LogGetter";

    private static final int BUFFER_SIZE = 1024;
    /**
     * Built once, at class load, from the app's external files directory plus APP_NAME; in this
     * class it is only logged.
     */
    public static File GET_LOGS_URI = new File(SomfyApplication.getContext().getExternalFilesDir("") + 
        File.separator + SomfyApplication.APP_NAME);
    StringBuffer buffer;
    boolean error;
    private int mLines = 0;

    protected Process mLogcatProc = null;

    public LogGetter()
    {
        this("e");

    }

    public LogGetter(String level) {
        // "-d" dumps the current log and exits, so the read loop ends instead of blocking;
        // "*:"+level sets the minimum priority for every tag, e.g. "*:e" keeps errors and above.
        LOGCAT_CMD = new String[]{"logcat", "-d", "-v", "time", "*:"+level};
       
    }

    @Override
    protected String doInBackground(Void... params) {
        SomfyLog.v("GET_LOGS_URI","GET"+GET_LOGS_URI.toString());
        buffer = new StringBuffer();
        try
        {
            mLogcatProc = Runtime.getRuntime().exec(LOGCAT_CMD);
        }
        catch (IOException e)
        {
            onError("Can't start " + LOGCAT_CMD[0], e);
            // Null, not an empty string, lets the caller tell a failed launch apart from an empty
            // log.
            return null;
        }

        BufferedReader reader = null;
        try
        {
            reader = new BufferedReader(new InputStreamReader(
                mLogcatProc.getInputStream()), BUFFER_SIZE);
            String line;
            while ((line = reader.readLine()) != null)
            {
                buffer.append(line);
                buffer.append("\r\n");
                mLines++;
            }
            
        }
        catch (IOException e)
        {
            onError("Error reading from process " + LOGCAT_CMD[0], e);
            
        }
        finally
        {
            SomfyLog.e(TAG, "nr lines:"+mLines);
            if (reader != null)
            {
                try {reader.close();} catch (IOException e){}
            }
            // Sits in finally so the process is destroyed and the field cleared even after a read
            // error.
            stopLogProc();
            

        }
        return buffer.toString();
    }

    public void stopLogProc()
    {
        if (mLogcatProc == null)
        {
            return;
        }
        mLogcatProc.destroy();
        mLogcatProc = null;
    }

    public void onError(String error, Throwable t) {
        this.error = true;
        SomfyLog.e(TAG, error);
    }

}
