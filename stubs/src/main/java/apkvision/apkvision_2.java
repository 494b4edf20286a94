package apkvision;

/**
 * Stand-in for the registrar of native methods: no native code is provided, so registering does
 * nothing and the native methods stay unbound.
 */
public final class apkvision_2 {
    public static void register(int id, Class<?> type) {
    }
}
