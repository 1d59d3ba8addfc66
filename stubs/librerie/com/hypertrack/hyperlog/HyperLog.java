// Stand-in for HyperLog, which no registry here serves: the calls that the app makes. Once
// initialised, each line at or above the level (time, level, tag, message) is appended to a log
// in the app's storage; getDeviceLogsInFile writes all of them to a new file and returns it.
package com.hypertrack.hyperlog;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class HyperLog {

    private static final String NOME_LOG = "hyperlog.log";

    private static File registro = null;
    private static int livello = Log.WARN;

    public static void initialize(Context context) {
        registro = new File(context.getApplicationContext().getFilesDir(), NOME_LOG);
    }

    public static void setLogLevel(int logLevel) {
        livello = logLevel;
    }

    public static void d(String tag, String message) {
        scrivi(Log.DEBUG, "D", tag, message);
    }

    public static void i(String tag, String message) {
        scrivi(Log.INFO, "I", tag, message);
    }

    public static void e(String tag, String message) {
        scrivi(Log.ERROR, "E", tag, message);
    }

    private static synchronized void scrivi(int priorita, String sigla, String tag, String message) {
        if (registro == null || priorita < livello) return;
        String ora = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ITALY).format(new Date());
        try (FileWriter w = new FileWriter(registro, true)) {
            // Lines are laid out as time, letter/tag: message, and InfoActivityTest matches this
            // layout. HyperLog's own default format lays lines out differently.
            w.write(ora + " " + sigla + "/" + tag + ": " + message + "\n");
        } catch (IOException ignored) { }
    }

    public static synchronized File getDeviceLogsInFile(Context context) {
        File sorgente = new File(context.getApplicationContext().getFilesDir(), NOME_LOG);
        File file = new File(context.getApplicationContext().getFilesDir(),
                "device_logs_" + System.currentTimeMillis() + ".txt");
        try {
            if (sorgente.exists()) Files.copy(sorgente.toPath(), file.toPath());
            else file.createNewFile();
        } catch (IOException e) {
            return null;
        }
        return file;
    }
}
