/*
 * Stand-in for uni-app's runtime (io.dcloud): the base class of a native module. uni-app sets
 * mUniSDKInstance on every module it creates.
 */
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

public abstract class UniModule {
    public UniSDKInstance mUniSDKInstance;
}
