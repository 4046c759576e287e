/*
 * Stand-in for uni-app's runtime, the host that loads this plugin. Under Robolectric it reads the
 * plugin's package.json and creates each module from its class with an instance whose context is
 * the application, grants the permissions its AndroidManifest.xml declares, switches Bluetooth and
 * location on, and sends ACTION_STATE_CHANGED whenever the adapter's state changes (the user's and
 * the system's part). It puts a cooler stand-in at COOLER_MAC, then runs calls-file lines:
 *   <module>.<method> [<JSON options>]   invokes the @UniJSMethod method as uni-app does; each
 *                                        callback prints "<module>.<method> -> <JSON>"
 *   wait <ms>                            runs the main looper, the clock and the worker threads
 *   device drop                          the cooler drops the link
 *   device bootloader                    the cooler restarts in its boot loader, for a repair
 *   # ...                                a comment
 */
package com.daldebex.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class UniHost {
    public static final String COOLER_MAC = "C0:01:E2:00:00:10";
    static final long TICK_MS = 10;

    /** One callback a module made: which call (and its number), the data, whether kept alive. */
    public static class Callback {
        public final String call;
        public final int invocation;
        public final JSONObject data;
        public final boolean keepAlive;

        Callback(String call, int invocation, Object data, boolean keepAlive) {
            this.call = call;
            this.invocation = invocation;
            this.data = (JSONObject) JSON.toJSON(data);
            this.keepAlive = keepAlive;
        }

        @Override
        public String toString() {
            return call + " -> " + JSON.toJSONString(data) + (keepAlive ? " (keepAlive)" : "");
        }
    }

    public final Application app = RuntimeEnvironment.getApplication();
    public final BluetoothAdapter adapter;
    public final CoolerDevice cooler;
    public final List<Callback> callbacks = new ArrayList<>();
    private final Map<String, UniModule> modules = new LinkedHashMap<>();
    private int adapterState;
    /** How many module methods were invoked. */
    public int invocations;

    public UniHost() throws Exception {
        JSONObject android = JSON.parseObject(new String(Files.readAllBytes(Paths.get("package.json")),
                StandardCharsets.UTF_8)).getJSONObject("_dp_nativeplugin").getJSONObject("android");
        List<String> permissions = new ArrayList<>();
        Matcher m = Pattern.compile("<uses-permission\\s+android:name=\"([^\"]+)\"").matcher(new String(
                Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml")), StandardCharsets.UTF_8));
        while (m.find()) permissions.add(m.group(1));
        shadowOf(app).grantPermissions(permissions.toArray(new String[0]));
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        adapterState = adapter.getState();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        for (Object plugin : android.getJSONArray("plugins")) {
            JSONObject p = (JSONObject) plugin;
            UniModule module = (UniModule) Class.forName(p.getString("class")).getDeclaredConstructor().newInstance();
            module.mUniSDKInstance = new UniSDKInstance(app);
            modules.put(p.getString("name"), module);
        }
        cooler = new CoolerDevice(adapter, COOLER_MAC);
    }

    public UniModule module(String name) {
        return modules.get(name);
    }

    /** Runs a calls file, line by line. */
    public void runFile(String path) throws Exception {
        for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            call(line);
        }
    }

    /** Runs one calls-file line. */
    public void call(String line) throws Exception {
        String[] parts = line.trim().split("\\s+", 2);
        String rest = parts.length > 1 ? parts[1].trim() : "";
        if (parts[0].equals("wait")) {
            waitMs(Long.parseLong(rest));
        } else if (line.equals("device drop")) {
            cooler.drop();
        } else if (line.equals("device bootloader")) {
            cooler.restart(true);
        } else {
            int dot = parts[0].indexOf('.');
            invoke(parts[0].substring(0, dot), parts[0].substring(dot + 1), rest.isEmpty() ? null : JSON.parseObject(rest));
        }
        settle();
    }

    /** Invokes a @UniJSMethod method by reflection: the options, then a callback. */
    public void invoke(String moduleName, String methodName, JSONObject options) throws Exception {
        UniModule module = modules.get(moduleName);
        if (module == null) throw new IOException("no module " + moduleName);
        for (Method m : module.getClass().getMethods()) {
            if (!m.getName().equals(methodName) || m.getAnnotation(UniJSMethod.class) == null) continue;
            Class<?>[] types = m.getParameterTypes();
            Object[] args = new Object[types.length];
            invocations++;
            for (int i = 0; i < types.length; i++) {
                args[i] = types[i] == UniJSCallback.class ? callback(moduleName + "." + methodName) : options;
            }
            m.invoke(module, args);
            return;
        }
        throw new IOException("no @UniJSMethod " + moduleName + "." + methodName);
    }

    private UniJSCallback callback(String call) {
        int invocation = invocations;
        return new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                record(new Callback(call, invocation, data, false));
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                record(new Callback(call, invocation, data, true));
            }
        };
    }

    private synchronized void record(Callback callback) {
        callbacks.add(callback);
        System.out.println(callback);
    }

    /** The callbacks so far whose call is the given one. */
    public synchronized List<Callback> of(String call) {
        List<Callback> list = new ArrayList<>();
        for (Callback c : callbacks) if (c.call.equals(call)) list.add(c);
        return list;
    }

    /** Lets the main looper, Robolectric's clock and the worker threads run for ms. */
    public void waitMs(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += TICK_MS) {
            Thread.sleep(1);
            settle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TICK_MS));
        }
        settle();
    }

    /** Runs what is due on the main looper, sending ACTION_STATE_CHANGED as the adapter moves. */
    private void settle() throws InterruptedException {
        for (int i = 0; i < 3; i++) {
            int state = adapter.getState();
            if (state != adapterState) {
                app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                        .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, adapterState)
                        .putExtra(BluetoothAdapter.EXTRA_STATE, state));
                adapterState = state;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(1);
        }
    }
}
