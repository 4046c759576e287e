/*
 * Stand-in for uni-app's runtime (io.dcloud): the JavaScript callback handed to a module method.
 * invoke is the last call a callback gets; invokeAndKeepAlive keeps it for later calls.
 */
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
