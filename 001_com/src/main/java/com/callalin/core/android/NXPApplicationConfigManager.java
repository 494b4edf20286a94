/*
 * The application config, read from the app's settings (res/values/nxp_settings.xml) by init:
 * the service ID, the server environment, the store type, the WebView timer switch, the company
 * name and each server's URL. Before init the texts are empty, the switch is off and the environment is Real.
 */
package com.callalin.core.android;

import android.content.Context;
import android.content.res.Resources;
import com.callalin.platform.ui.R;
import java.util.EnumMap;
import java.util.Map;

public final class NXPApplicationConfigManager implements NXPApplicationConfigInterface {
    private static final NXPApplicationConfigManager instance = new NXPApplicationConfigManager();

    private final Map<ServerType, String> serverURLs = new EnumMap<>(ServerType.class);
    private String serviceId = "";
    private ServerEnvironment serverEnvironment = ServerEnvironment.Real;
    private String storeType = "";
    private boolean webViewTimerEnabled;
    private String companyName = "";

    private NXPApplicationConfigManager() {
    }

    public static NXPApplicationConfigManager getInstance() {
        return instance;
    }

    public synchronized void init(Context context) {
        Resources resources = context.getResources();
        serviceId = resources.getString(R.string.nxp_service_id);
        serverEnvironment = ServerEnvironment.valueOf(resources.getString(R.string.nxp_server_environment));
        storeType = resources.getString(R.string.nxp_store_type);
        webViewTimerEnabled = resources.getBoolean(R.bool.nxp_webview_timer_enabled);
        serverURLs.put(ServerType.Store, resources.getString(R.string.nxp_server_url_store));
        serverURLs.put(ServerType.SdkApi, resources.getString(R.string.nxp_server_url_sdkapi));
        serverURLs.put(ServerType.Page, resources.getString(R.string.nxp_server_url_page));
        serverURLs.put(ServerType.EventBuilder, resources.getString(R.string.nxp_server_url_eventbuilder));
        serverURLs.put(ServerType.Community, resources.getString(R.string.nxp_server_url_community));
        companyName = resources.getString(R.string.nxp_company_name);
    }

    public String getServiceId() {
        return serviceId;
    }

    public ServerEnvironment getServerEnvironment() {
        return serverEnvironment;
    }

    public String getStoreType() {
        return storeType;
    }

    /** Whether dialogs pause the process's WebView timers while they are paused. */
    public boolean getWebViewTimerEnabled() {
        return webViewTimerEnabled;
    }

    /** The company name of the settings, or the given default when the setting is empty. */
    public String getCompanyName(String defaultName) {
        return companyName.isEmpty() ? defaultName : companyName;
    }

    public synchronized String getServerURL(ServerType serverType) {
        String url = serverURLs.get(serverType);
        return url == null ? "" : url;
    }
}
