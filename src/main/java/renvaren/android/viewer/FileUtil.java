package renvaren.android.viewer;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileUtil {

    static final String LOG_FILE_NAME = "viewer.log";

    /** Appends the line, after its time, to the log file in the app's own files folder. */
    public static void appendLog(Context context, String text) {
        File logFile = new File(context.getFilesDir(), LOG_FILE_NAME);
        // Locale.US keeps the digits ASCII whatever the device language.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        // true appends instead of truncating; a failed write is dropped without a trace.
        try (FileWriter writer = new FileWriter(logFile, true)) {
            writer.write(time + " " + text + "\n");
        } catch (IOException e) {
        }
    }
}
