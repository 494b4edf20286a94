/*
 * What a legacy web dialog shows: the page's URL, whether it has a title bar, and the scheme
 * actions the page may call. The dialogs carry it as JSON in their arguments, without the scheme
 * actions (transient), which the dialog takes from the instance.
 */
package kr.co.callalin.mdev.android.web;

import java.util.List;

public class NXPWebInfo {
    private String url;
    private boolean hasTitleBar;
    private transient List<NXPSchemeAction> schemeActions;

    public NXPWebInfo() {
    }

    public NXPWebInfo(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public boolean hasTitleBar() {
        return hasTitleBar;
    }

    public void setHasTitleBar(boolean hasTitleBar) {
        this.hasTitleBar = hasTitleBar;
    }

    public List<NXPSchemeAction> getSchemeActions() {
        return schemeActions;
    }

    public void setSchemeActions(List<NXPSchemeAction> schemeActions) {
        this.schemeActions = schemeActions;
    }
}
