/*
 * The Java entry points of the SDK log: each sends the message under the default category, with no
 * features, through the same NXPLogManager as the Kotlin ToyLog. They call the manager directly, so
 * that the caller's frame sits where the manager reads it.
 */
package com.callalin.core.toylog;

import com.callalin.core_ktx.core.log.NXPLogManager;
import com.callalin.core_ktx.core.log.constant.NXPIntegrationTestCode;
import com.callalin.core_ktx.core.log.constant.NXPLogLevel;
import com.callalin.core_ktx.core.log.model.DefaultCategory;
import java.util.Collections;

public final class ToyLog {
    private ToyLog() {
    }

    public static void dd(String message) {
        NXPLogManager.INSTANCE.log(NXPLogLevel.DEVELOP, DefaultCategory.NONE, NXPIntegrationTestCode.NotDefine, message, Collections.emptyMap());
    }

    public static void d(String message) {
        NXPLogManager.INSTANCE.log(NXPLogLevel.DEBUG, DefaultCategory.NONE, NXPIntegrationTestCode.NotDefine, message, Collections.emptyMap());
    }

    public static void e(String message) {
        NXPLogManager.INSTANCE.log(NXPLogLevel.ERROR, DefaultCategory.NONE, NXPIntegrationTestCode.NotDefine, message, Collections.emptyMap());
    }
}
