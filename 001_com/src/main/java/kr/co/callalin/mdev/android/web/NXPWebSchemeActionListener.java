package kr.co.callalin.mdev.android.web;

/** Takes a scheme a web page opened, with its query (see NXPSchemeAction). */
public interface NXPWebSchemeActionListener {
    void actionPerformed(String schemeName, String paramData);
}
