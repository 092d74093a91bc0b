package renvaren.android.utils;

import android.content.Context;
import android.provider.Settings;
import android.util.TypedValue;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class Utils {

    private static final String[] BINARY_PATHS = {
            "/sbin/", "/system/bin/", "/system/xbin/", "/system/sd/xbin/",
            "/system/bin/failsafe/", "/data/local/xbin/", "/data/local/bin/", "/data/local/" };

    /** True when the device takes its clock from the network. */
    public static boolean isNetworkTime(Context context) {
        // AUTO_TIME reads 1 when on; a missing setting falls back to 0 and counts as off.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 0) == 1;
    }

    public static int pixelFromDP(Context context, float dp) {
        // The cast truncates: 1.5 dp at density 1.5 is 2.25 px and gives 2.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    /** "a/b/name.mp4" and "name.mp4" both give "name". */
    public static String getFileNameWithNoExtension(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name that only starts with a dot whole: ".hidden" stays ".hidden".
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** The extension without its dot, or "" when the name has none. */
    public static String getFileExtension(String name) {
        String fileName = new File(name).getName();
        int dot = fileName.lastIndexOf('.');
        // Unlike the helper above, a leading dot counts here: ".hidden" gives "hidden".
        return dot >= 0 ? fileName.substring(dot + 1) : "";
    }

    /** True when an executable of that name lies in one of the system's binary folders. */
    public static boolean findBinary(String binaryName) {
        for (String path : BINARY_PATHS) {
            // Stops at the first folder that has the name; existence alone counts.
            if (new File(path + binaryName).exists()) {
                return true;
            }
        }
        return false;
    }

    /** URL-encoded form body: key=value pairs joined by '&'. */
    public static String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // '&' goes only between pairs, so an empty map gives "".
            if (result.length() > 0) {
                result.append('&');
            }
            // Pairs come in HashMap order, so their order in the body is not fixed.
            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                    .append('=')
                    .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return result.toString();
    }
}
