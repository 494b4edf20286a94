/*
 * The kinds of values in the application config: the server environment the app runs against,
 * and the servers it talks to.
 */
package com.callalin.core.android;

public interface NXPApplicationConfigInterface {
    enum ServerEnvironment { Real, Pre, QA, Alpha }

    enum ServerType { Store, SdkApi, Page, EventBuilder, Community }
}
