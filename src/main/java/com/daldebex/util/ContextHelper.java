package com.daldebex.util;

import android.content.Context;

import io.dcloud.feature.uniapp.common.UniModule;

/**
 * Context lookups for the modules. Each returns null while the module has no instance or context
 * yet; callers check for it.
 */
public class ContextHelper {

    public static Context getContext(UniModule module) {
        if (module == null || module.mUniSDKInstance == null) return null;
        return module.mUniSDKInstance.getContext();
    }

    public static Context getAppContext(UniModule module) {
        Context ctx = getContext(module);
        if (ctx == null) return null;
        Context app = ctx.getApplicationContext();
        return app != null ? app : ctx;
    }
}
