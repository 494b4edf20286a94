package kr.co.callalin.mdev.android.web.jsinterface;

/** An object a legacy web dialog hands to its page's JavaScript, under getName(). */
public interface NXPWebJavascriptInterface {
    String getName();
}
