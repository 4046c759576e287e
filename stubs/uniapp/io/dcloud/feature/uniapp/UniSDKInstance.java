/*
 * Stand-in for uni-app's runtime (io.dcloud), which no registry here serves: the instance that
 * uni-app hands every module. It only carries the Context the host runs in.
 */
package io.dcloud.feature.uniapp;

import android.content.Context;

public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
