package it.fenletec.gea5.common;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Funzioni di utilità Java.
 */
public class JavaHelper {

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /** Il campo con questo nome nella classe dell'oggetto o in una superclasse, o null. */
    private static Field findField(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
            }
        }
        return null;
    }

    /** Legge per riflessione il campo con questo nome; null se l'oggetto non lo ha. */
    public static Object get(Object obj, String fieldName) {
        Field field = obj == null || fieldName == null ? null : findField(obj.getClass(), fieldName);
        if (field == null) return null;
        try {
            return field.get(obj);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Scrive per riflessione il campo con questo nome, anche privato di una superclasse. */
    public static void set(Object obj, String fieldName, Object value) {
        Field field = findField(obj.getClass(), fieldName);
        if (field == null) throw new IllegalArgumentException("Campo non trovato: " + fieldName);
        try {
            field.set(obj, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String now(String pattern) {
        return new SimpleDateFormat(pattern, Locale.ITALY).format(new Date());
    }

    /** Ora corrente, HH:mm:ss. */
    public static String getCurrentTimeString() {
        return now("HH:mm:ss");
    }

    /** Data corrente, dd-MM-yyyy. */
    public static String getCurrentDateString() {
        return now("dd-MM-yyyy");
    }

    /** Data e ora correnti, dd-MM-yyyy HH:mm:ss. */
    public static String getCurrentDateTimeString() {
        return now("dd-MM-yyyy HH:mm:ss");
    }
}
