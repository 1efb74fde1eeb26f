/*
 * Keeps logging settings in a lazily created singleton and offers static SMULog helpers that write
 * to Android's Log under a shared tag, prefixing each message with the calling thread's name.
 * Every SMULog call reads the static tag, so setTag on the instance should run before any logging.
 * The file size, file name and save-to-file settings are only stored and read here.
 */
package com.zebra.wfwsupportlib.log;

import android.util.Log;

public class LogManager
{
    private static LogManager instance=null;
    /**
     * Static so that SMULog can read it without an instance; it stays null until setTag is called.
     */
    private static String tag;
    private int logFileSize = 0;
    private String logFileName = "";
    private boolean saveToFile = false;

    private LogManager()
    {
    }

    public static LogManager getInstance() {
        // Created on the first call; later calls return the same object.
        if (instance == null)
        {
          instance = new LogManager();
        }
        return instance;
    }

    public int getLogFileSize() {
        return logFileSize;
    }

    public void setLogFileSize(int logFileSize) {
        this.logFileSize = logFileSize;
    }

    public String getLogFileName() {
        return logFileName;
    }

    public void setLogFileName(String logFileName) {
        this.logFileName = logFileName;
    }

    public boolean isSaveToFile() {
        return saveToFile;
    }

    public void setSaveToFile(boolean saveToFile) {
        this.saveToFile = saveToFile;
    }

    public void setTag(String tag) {
        LogManager.tag = tag;
    }

    public static String getTag()
    {
        return tag;
    }


public static class SMULog
    {
        private static String getMessage(String message)
        {
            StringBuilder sb = new StringBuilder();
            // For example, the message "ready" logged from thread "main" becomes "#(main) ready".
            sb.append("#(").append(Thread.currentThread().getName()).append(") ");
            sb.append(message);
            return sb.toString();
        }

        public static void d(String message){
            Log.d(tag, getMessage(message));
        }

        public static void e(String message){
            Log.e(tag, getMessage(message));
        }

        public static void w(String message){
            Log.w(tag, getMessage(message));
        }

        public static void d(String message, Throwable throwable) {
            // A null throwable falls back to the plain call, so no stack trace is attached.
            if (throwable != null)
            {
                Log.d(tag, getMessage(message), throwable);
            }
            else
            {
                Log.d(tag, getMessage(message));
            }
        }

        public static void e(String message, Throwable throwable) {
            if (throwable != null)
            {
                Log.e(tag, getMessage(message), throwable);
            }
            else
            {
                Log.e(tag, getMessage(message));
            }
        }

        public static void w(String message, Throwable throwable) {
            if (throwable != null)
            {
                Log.w(tag, getMessage(message), throwable);
            }
            else
            {
                Log.w(tag, getMessage(message));
            }
        }
    }

}
