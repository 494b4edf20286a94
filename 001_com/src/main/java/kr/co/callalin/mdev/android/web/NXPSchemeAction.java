/*
 * A scheme a web page may open (such as "nxpToy://browser") and the listener that takes it in
 * place of the web view: it gets the scheme and the raw query after '?' (such as
 * "goUrl=https%3A%2F%2F..."), still encoded.
 */
package kr.co.callalin.mdev.android.web;

import java.util.List;
import java.util.Locale;

public class NXPSchemeAction {
    private final String scheme;
    private final NXPWebSchemeActionListener listener;

    public NXPSchemeAction(String scheme, NXPWebSchemeActionListener listener) {
        this.scheme = scheme;
        this.listener = listener;
    }

    /** Hands the URL to the first action whose scheme starts it (case aside); false when none does. */
    public static boolean dispatch(List<NXPSchemeAction> actions, String url) {
        if (actions == null || url == null) {
            return false;
        }
        for (NXPSchemeAction action : actions) {
            if (url.toLowerCase(Locale.ROOT).startsWith(action.scheme.toLowerCase(Locale.ROOT))) {
                int query = url.indexOf('?');
                action.listener.actionPerformed(action.scheme, query < 0 ? "" : url.substring(query + 1));
                return true;
            }
        }
        return false;
    }
}
