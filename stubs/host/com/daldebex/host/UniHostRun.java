/*
 * Starts the uni-app host stand-in under Robolectric on the calls file named by -Dcalls:
 *   mvn -q test -Dtest=UniHostRun -Dcalls=examples/ble.calls
 */
package com.daldebex.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UniHostRun {

    @Test
    public void run() throws Exception {
        String calls = System.getProperty("calls");
        if (calls == null) throw new IllegalArgumentException("name a calls file: -Dcalls=PATH");
        new UniHost().runFile(calls);
    }
}
