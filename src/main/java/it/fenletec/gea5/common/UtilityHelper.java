/*
 * Forwards log messages to LogService.geaLog, plays a short notification beep, and turns a HashMap
 * into the "{key=value, key=value}" text form and back. The two map methods are meant as a pair,
 * but the text form loses some data (see below).
 */
package it.fenletec.gea5.common;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;

import it.fenletec.gea5.services.LogService;

import java.util.HashMap;
import java.util.Map;

public class UtilityHelper {

    /**
     * GeaLog and LogStep pass the same arguments to LogService.geaLog, so their output does not
     * differ.
     */
    public static void GeaLog(Context context, String tag, String msg) {
        LogService.geaLog(context, tag, msg);
    }

    /** Logs a step of the operator's work on a screen. */
    public static void LogStep(Context context, String tag, String msg) {
        LogService.geaLog(context, tag, msg);
    }

    /** Plays a beep lasting the given milliseconds. */
    public static void playAudio(Context context, int durationMs) {
        // Each call creates its own ToneGenerator at maximum volume on the notification stream.
        final ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, durationMs);
        // The generator is released on the main looper 100 ms after the tone should end, e.g. a
        // 200 ms beep is released at 300 ms.
        new Handler(Looper.getMainLooper()).postDelayed(toneGenerator::release, durationMs + 100L);
    }

    /** Reads a map written by fromMaptoString ("{key=value, key=value}"). */
    public static HashMap fromStringToMap(String value) {
        HashMap<String, String> map = new HashMap<>();
        String content = value.trim();
        // The braces are stripped only when both are present: "{a=1, b=2}" becomes "a=1, b=2".
        if (content.startsWith("{") && content.endsWith("}")) {
            content = content.substring(1, content.length() - 1);
        }
        // Splitting on ", " breaks a key or value that contains ", "; a value keeps any later '='
        // ("k=a=b" gives k → "a=b"); entries with no '=' or starting with '=' are dropped, so ""
        // or "{}" give an empty map.
        for (String entry : content.split(", ")) {
            int idx = entry.indexOf('=');
            if (idx > 0) {
                map.put(entry.substring(0, idx), entry.substring(idx + 1));
            }
        }
        return map;
    }

    public static String fromMaptoString(HashMap map) {
        StringBuilder builder = new StringBuilder("{");
        for (Object o : map.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            // The builder holds only "{" before the first entry, so the separator goes before
            // every entry except the first.
            if (builder.length() > 1) {
                builder.append(", ");
            }
            // A null value is written as nothing after '=', so fromStringToMap reads it back as ""
            // rather than null.
            builder.append(entry.getKey()).append('=').append(entry.getValue() == null ? "" : entry.getValue());
        }
        return builder.append('}').toString();
    }
}
