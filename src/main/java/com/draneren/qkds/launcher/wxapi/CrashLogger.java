/*
 * Writes an uncaught exception's description and its stack frames to the file at filePath, then
 * ends the process. The activity creates one shared instance, sets filePath and installs it as the
 * default handler, so filePath must be set before any crash.
 */
package com.draneren.qkds.launcher.wxapi;

import java.io.FileOutputStream;
import java.io.IOException;

class CrashLogger implements Thread.UncaughtExceptionHandler {
    public static CrashLogger instance;
    public String filePath;

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            // Opening without append mode truncates the file, so each crash replaces the previous
            // report.
            FileOutputStream stream = new FileOutputStream(this.filePath);
            StackTraceElement[] stackTrace = throwable.getStackTrace();
            String text = "EXCEPTION:" + throwable.toString() + "\r\n";

            for (int i = 0; i < stackTrace.length; ++i) {
                text = text + "\t" + stackTrace[i].toString() + "\r\n";
            }

            byte[] bytes = text.getBytes();
            stream.write(bytes, 0, bytes.length);
            stream.flush();
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The process exits even when writing the report failed.
        System.exit(0);
    }
}
