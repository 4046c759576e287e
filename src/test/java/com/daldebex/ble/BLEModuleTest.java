/*
 * Drives the BLE module through a UniHost harness under Robolectric: each test sends "BLE.*" calls
 * as text with a JSON argument, advances host time with waitMs, and reads back the callbacks the
 * host recorded under each call name. The host's cooler object answers the module's scans,
 * connects, reads and writes, and tests set its fields (reachable, refuseStatus, gatt) to shape
 * those answers. The small helpers build characteristic options, pick the latest callback of a
 * call or filter callbacks by their "type" field. The last group reaches private fields by
 * reflection to check the rules the module's jobs rest on: session ids, write type, busy GATT
 * calls and the disconnect watchdog.
 */
package com.daldebex.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.daldebex.host.UniHost;
import com.galnodor.ota.sdk.OTAUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

@RunWith(RobolectricTestRunner.class)
public class BLEModuleTest {
    /**
     * Taken from the host so every call addresses the cooler the host answers for.
     */
    static final String MAC = UniHost.COOLER_MAC;
    /**
     * The cooler's service; ch() pairs it with each of the three characteristics below.
     */
    static final String SERVICE = "00001010-0000-1000-8000-00805f9b34fb";
    /**
     * The tests expect this characteristic to carry the last written bytes after two leading
     * bytes, padded to eight: writing 7,8 reads back [1,2,7,8,0,0,0,0].
     */
    static final String STATUS = "00001015-0000-1000-8000-00805f9b34fb";
    /**
     * Its notifications carry text lines, such as "write len=1: 05", that only the device-log
     * callback receives.
     */
    static final String LOG = "00001016-0000-1000-8000-00805f9b34fb";
    /**
     * The writable characteristic; once subscribed, each write comes back as a notification on the
     * connect callback.
     */
    static final String CONTROL = "00001020-0000-1000-8000-00805f9b34fb";

    UniHost host;

    /**
     * A new host per test, so recorded callbacks and cooler state never carry over; initBLE runs
     * first because every other call expects an initialized module.
     */
    @Before
    public void setUp() throws Exception {
        host = new UniHost();
        host.call("BLE.initBLE");
    }

    /**
     * Builds by concatenation the {service, characteristic} options every characteristic call
     * takes, so the uuid must hold no quote.
     */
    static String ch(String uuid) {
        return "{\"service\":\"" + SERVICE + "\",\"characteristic\":\"" + uuid + "\"}";
    }

    /**
     * write(7, 8) gives the CONTROL options plus "value":[7,8], each byte as a JSON integer.
     */
    static String write(int... bytes) {
        JSONObject o = JSONObject.parseObject(ch(CONTROL));
        JSONArray value = new JSONArray();
        for (int b : bytes) value.add(b);
        o.put("value", value);
        return o.toJSONString();
    }

    /**
     * 600 ms of host time is what the tests allow for the connect callback to report "connected"
     * or an error.
     */
    void connect() throws Exception {
        host.call("BLE.connect {\"address\":\"" + MAC + "\"}");
        host.waitMs(600);
    }

    /**
     * Fails the test if the call was never answered, then returns the newest callback's data, so
     * earlier answers of the same call are passed over.
     */
    JSONObject last(String call) {
        List<UniHost.Callback> list = host.of(call);
        assertFalse(call + " was not called back", list.isEmpty());
        return list.get(list.size() - 1).data;
    }

    /**
     * Keeps recorded order and gives an empty list, not a failure, when no callback has that type.
     */
    List<JSONObject> types(String call, String type) {
        List<JSONObject> found = new ArrayList<>();
        for (UniHost.Callback c : host.of(call)) if (type.equals(c.data.getString("type"))) found.add(c.data);
        return found;
    }

    @Test
    public void initBLESucceeds() {
        assertEquals("success", last("BLE.initBLE").getString("type"));
    }

    /**
     * A second initBLE while connected must drop the link, not just reset state around it.
     */
    @Test
    public void initBLEAgainWhileConnectedLeavesNoLinkBehind() throws Exception {
        connect();
        host.call("BLE.initBLE");
        host.call("BLE.isConnected");
        assertFalse(last("BLE.isConnected").getBooleanValue("connected"));
    }

    /**
     * Each step keeps the earlier failures and adds one more, so the codes show the check order:
     * adapter off (1006) before location off (1009) before a missing permission (1008), with 0
     * when all pass.
     */
    @Test
    public void checkBluetoothEnvironmentGivesTheFirstFailingCause() throws Exception {
        host.call("BLE.checkBluetoothEnvironment");
        assertEquals(0, last("BLE.checkBluetoothEnvironment").getIntValue("code"));

        shadowOf(host.app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        host.call("BLE.checkBluetoothEnvironment");
        assertEquals(1008, last("BLE.checkBluetoothEnvironment").getIntValue("code"));
        // Only the denied permission is listed.
        assertEquals("[\"" + Manifest.permission.BLUETOOTH_CONNECT + "\"]",
                last("BLE.checkBluetoothEnvironment").getJSONArray("permissions").toJSONString());

        shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        host.call("BLE.checkBluetoothEnvironment");
        assertEquals(1009, last("BLE.checkBluetoothEnvironment").getIntValue("code"));

        shadowOf(host.adapter).setEnabled(false);
        host.call("BLE.checkBluetoothEnvironment");
        assertEquals(1006, last("BLE.checkBluetoothEnvironment").getIntValue("code"));

        // A module that has no instance yet has no adapter.
        List<Object> answers = new ArrayList<>();
        // The answer is read right after the call returns, so the module must invoke the callback
        // before returning.
        new BLEModule().checkBluetoothEnvironment(new UniJSCallback() {
            @Override public void invoke(Object data) { answers.add(data); }
            @Override public void invokeAndKeepAlive(Object data) { answers.add(data); }
        });
        assertEquals(1013, ((JSONObject) answers.get(0)).getIntValue("code"));
    }

    @Test
    public void scanFindsTheCoolerUntilStopped() throws Exception {
        host.call("BLE.startScan");
        host.waitMs(300);
        JSONObject found = types("BLE.startScan", "deviceFound").get(0);
        assertEquals(MAC, found.getString("address"));
        assertEquals("Cooler-0010", found.getString("name"));
        assertEquals(-58, found.getIntValue("rssi"));
        assertEquals("[\"" + SERVICE + "\"]", found.getJSONArray("serviceUuids").toJSONString());
        // Company 0x0D5A low byte first, then the running image's CRC: none updated yet.
        assertEquals("[90,13,0,0]", found.getJSONArray("manufacturerData").toJSONString());

        // Stopping ends the scan callback with "_release"; the unchanged count after 500 ms shows
        // no deviceFound arrives afterwards.
        host.call("BLE.stopScan");
        assertEquals("_release", last("BLE.startScan").getString("type"));
        assertEquals("success", last("BLE.stopScan").getString("type"));
        int seen = host.of("BLE.startScan").size();
        host.waitMs(500);
        assertEquals(seen, host.of("BLE.startScan").size());
    }

    @Test
    public void connectReportsServicesAndMtu() throws Exception {
        connect();
        JSONObject connected = last("BLE.connect");
        assertEquals("connected", connected.getString("type"));
        assertEquals(MAC, connected.getString("address"));
        // 23 is the default ATT MTU, since no MTU has been requested yet.
        assertEquals(23, connected.getIntValue("mtu"));
        // If the service is missing this stays null and the next line fails the test with an
        // exception.
        JSONObject service = null;
        for (Object s : connected.getJSONArray("services")) {
            if (SERVICE.equals(((JSONObject) s).getString("uuid"))) service = (JSONObject) s;
        }
        assertEquals("[\"read\",\"notify\"]", service.getJSONArray("characteristics").getJSONObject(0)
                .getJSONArray("properties").toJSONString());
        host.call("BLE.isConnected");
        assertTrue(last("BLE.isConnected").getBooleanValue("connected"));
    }

    @Test
    public void connectWatchdogFiresWhenTheDeviceNeverAnswers() throws Exception {
        // An unreachable cooler never answers, so only the 400 ms watchdog can end the connect:
        // silent at 300 ms, error 1001 by 500 ms.
        host.cooler.reachable = false;
        host.call("BLE.setConfig {\"connectTimeout\":400}");
        host.call("BLE.connect {\"address\":\"" + MAC + "\"}");
        host.waitMs(300);
        assertTrue(host.of("BLE.connect").isEmpty());
        host.waitMs(200);
        assertEquals(1001, last("BLE.connect").getIntValue("code"));
    }

    @Test
    public void failedConnectReportsFatalStatusAs1016AndOthersAs1002() throws Exception {
        // refuseStatus makes the cooler refuse with that GATT status; 133 maps to 1016, 8 to 1002
        // with the status in the message.
        host.cooler.refuseStatus = 133;
        connect();
        assertEquals(1016, last("BLE.connect").getIntValue("code"));
        host.cooler.refuseStatus = 8;
        connect();
        assertEquals(1002, last("BLE.connect").getIntValue("code"));
        assertEquals("Connect Failed: 连接失败 GATT status=8", last("BLE.connect").getString("message"));
    }

    @Test
    public void disconnectEndsTheLink() throws Exception {
        connect();
        host.call("BLE.disconnect");
        assertEquals("success", last("BLE.disconnect").getString("type"));
        host.call("BLE.isConnected");
        assertFalse(last("BLE.isConnected").getBooleanValue("connected"));
        // The cooler's gatt goes back to null, so the GATT client was closed, not only
        // disconnected.
        assertEquals(null, host.cooler.gatt);
    }

    @Test
    public void writeIsEchoedToTheConnectCallbackAndReadGivesTheStatus() throws Exception {
        connect();
        // Without this subscription the write would not be echoed back.
        host.call("BLE.subscribe " + ch(CONTROL));
        host.waitMs(50);
        host.call("BLE.write " + write(7, 8));
        host.waitMs(50);
        assertEquals("success", last("BLE.write").getString("type"));
        JSONObject echo = last("BLE.connect");
        assertEquals("notification", echo.getString("type"));
        assertEquals(CONTROL, echo.getString("characteristic"));
        assertEquals("[7,8]", echo.getJSONArray("value").toJSONString());

        host.call("BLE.read " + ch(STATUS));
        host.waitMs(50);
        // The read gives the eight-byte status, which now holds the two written bytes.
        assertEquals("[1,2,7,8,0,0,0,0]", last("BLE.read").getJSONArray("value").toJSONString());

        JSONObject tooLong = JSONObject.parseObject(ch(STATUS));
        tooLong.put("expectedLength", 9);
        host.call("BLE.read " + tooLong.toJSONString());
        host.waitMs(50);
        // Asking for 9 bytes from an 8-byte value fails the read with 1002.
        assertEquals(1002, last("BLE.read").getIntValue("code"));
    }

    @Test
    public void writeWithoutConnectionFails() throws Exception {
        host.call("BLE.write " + write(1));
        host.waitMs(20);
        // Without a link the write fails with 1007, after the short wait.
        assertEquals(1007, last("BLE.write").getIntValue("code"));
    }

    @Test
    public void subscribedNotifiesReachTheNotifyCallbackAndDeviceLogOnlyItsOwn() throws Exception {
        host.call("BLE.setNotifyCallback");
        host.call("BLE.setDeviceLogCallback");
        connect();
        host.call("BLE.subscribe " + ch(STATUS));
        host.call("BLE.subscribe " + ch(LOG));
        host.waitMs(50);
        host.call("BLE.write " + write(5));
        host.waitMs(50);
        // The notify callback gets the STATUS notification only; the LOG line goes to the
        // device-log callback alone, so the count stays at one.
        assertEquals("[1,1,5,0,0,0,0,0]", last("BLE.setNotifyCallback").getJSONArray("value").toJSONString());
        assertEquals(1, host.of("BLE.setNotifyCallback").size());
        assertEquals("write len=1: 05", new String(bytes(last("BLE.setDeviceLogCallback").getJSONArray("value"))));
        assertEquals(LOG, last("BLE.setDeviceLogCallback").getString("characteristic"));

        host.call("BLE.unsubscribe " + ch(STATUS));
        host.waitMs(50);
        assertEquals("success", last("BLE.unsubscribe").getString("type"));
        host.call("BLE.write " + write(6));
        host.waitMs(50);
        // After unsubscribing STATUS, the next write adds no notification.
        assertEquals(1, host.of("BLE.setNotifyCallback").size());
    }

    /**
     * Narrows each JSON integer back to a byte so the log text can be rebuilt with the default
     * charset.
     */
    static byte[] bytes(JSONArray values) {
        byte[] b = new byte[values.size()];
        for (int i = 0; i < b.length; i++) b[i] = (byte) values.getIntValue(i);
        return b;
    }

    @Test
    public void repeatedNotifyValuesAreDroppedExceptOnStatusAndControl() throws Exception {
        host.call("BLE.setDeviceLogCallback");
        connect();
        // All three subscribed; the two equal writes make each characteristic repeat its value.
        for (String uuid : new String[]{STATUS, LOG, CONTROL}) host.call("BLE.subscribe " + ch(uuid));
        host.waitMs(50);
        host.call("BLE.write " + write(3));
        host.waitMs(50);
        host.call("BLE.write " + write(3));
        host.waitMs(50);
        // The same log line twice reaches the log callback once; 0x1020 and 0x1015 come each time.
        assertEquals(1, host.of("BLE.setDeviceLogCallback").size());
        int control = 0;
        int status = 0;
        for (JSONObject n : types("BLE.connect", "notification")) {
            if (CONTROL.equals(n.getString("characteristic"))) control++;
            if (STATUS.equals(n.getString("characteristic"))) status++;
        }
        assertEquals(2, control);
        assertEquals(2, status);
    }

    @Test
    public void readRssiAndRequestMtu() throws Exception {
        connect();
        host.call("BLE.readRssi");
        // The RSSI is the same -58 the scan reported.
        assertEquals(-58, last("BLE.readRssi").getIntValue("rssi"));
        host.call("BLE.requestMtu {\"mtu\":185}");
        // An MTU within range comes back as granted.
        assertEquals(185, last("BLE.requestMtu").getIntValue("mtu"));
        // Out of range asks for 247.
        host.call("BLE.requestMtu {\"mtu\":600}");
        assertEquals(247, last("BLE.requestMtu").getIntValue("mtu"));
    }

    @Test
    public void openAppSettingsStartsTheDetailsScreen() throws Exception {
        // The module opens this app's details screen through a package: URI.
        host.call("BLE.openAppSettings");
        assertEquals("success", last("BLE.openAppSettings").getString("type"));
        Intent started = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals("package:" + host.app.getPackageName(), started.getDataString());
    }

    @Test
    public void requestEnableBluetoothAsksOnlyWhenOff() throws Exception {
        host.call("BLE.requestEnableBluetooth");
        // With the adapter on, the call succeeds and starts no activity.
        assertTrue(last("BLE.requestEnableBluetooth").getBooleanValue("success"));
        assertEquals(null, shadowOf(host.app).getNextStartedActivity());
        shadowOf(host.adapter).setEnabled(false);
        host.call("BLE.requestEnableBluetooth");
        // Once off, the module starts the system request to enable Bluetooth.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(host.app).getNextStartedActivity().getAction());
    }

    @Test
    public void wakeBleStackOpensAndClosesATemporaryLink() throws Exception {
        // No callback at 200 ms while the temporary link is open; success by 400 ms once it is
        // closed.
        host.call("BLE.wakeBleStack {\"address\":\"" + MAC + "\"}");
        host.waitMs(200);
        assertTrue(host.of("BLE.wakeBleStack").isEmpty());
        host.waitMs(200);
        assertEquals("success", last("BLE.wakeBleStack").getString("type"));
        host.call("BLE.wakeBleStack {\"address\":\"not-a-mac\"}");
        // An address that is not a MAC is refused with 1012 at once, before any wait.
        assertEquals(1012, last("BLE.wakeBleStack").getIntValue("code"));
    }

    @Test
    public void restartAdapterTurnsItOffAndOn() throws Exception {
        host.call("BLE.restartAdapter");
        host.waitMs(50);
        assertEquals("success", last("BLE.restartAdapter").getString("type"));
        // The adapter ends up on again after the restart.
        assertTrue(host.adapter.isEnabled());
    }

    @Test
    public void destroyBLEReleasesEveryCallback() throws Exception {
        host.call("BLE.setNotifyCallback");
        connect();
        host.call("BLE.destroyBLE");
        // destroyBLE ends each live callback: the connect one with "destroyed", the notify one
        // with "_release".
        assertEquals("destroyed", last("BLE.connect").getString("type"));
        assertEquals("_release", last("BLE.setNotifyCallback").getString("type"));
        assertEquals("success", last("BLE.destroyBLE").getString("type"));
        host.call("BLE.isConnected");
        assertFalse(last("BLE.isConnected").getBooleanValue("connected"));
    }

    @Test
    public void logCallbackGetsModuleAndManagerLinesUntilReplaced() throws Exception {
        host.call("BLE.setLogCallback");
        // The retry count gives a config log line; the connect then gives a manager line carrying
        // the MAC.
        host.call("BLE.setConfig {\"gattRetryCount\":2}");
        connect();
        boolean config = false;
        boolean manager = false;
        for (JSONObject log : types("BLE.setLogCallback", "log")) {
            config |= log.getString("message").startsWith("字段 gattRetryCount");
            manager |= log.getString("message").startsWith("设备就绪: " + MAC);
        }
        assertTrue(config && manager);
        host.call("BLE.setLogCallback");
        // Log lines stay alive, so the one callback that ended is the first log callback, told it
        // was "replaced".
        assertEquals("replaced", host.of("BLE.setLogCallback").stream()
                .filter(c -> !c.keepAlive).findFirst().get().data.getString("type"));
    }

    @Test
    public void setConnectCallbackGetsTheDropOfTheLink() throws Exception {
        connect();
        host.call("BLE.setConnectCallback");
        // Taking over the connect callback ends the old one with "replaced".
        assertEquals("replaced", last("BLE.connect").getString("type"));
        // The host's "device drop" command ends the link from the device side; the reason arrives
        // as the string "8".
        host.call("device drop");
        JSONObject dropped = last("BLE.setConnectCallback");
        assertEquals("disconnected", dropped.getString("type"));
        assertEquals("8", dropped.getString("reason"));
    }

    // ==================== Rules the jobs rest on ====================

    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only in the runtime class itself, not its superclasses;
        // setAccessible lets a private field be read.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    public void lateEventsOfAnOlderConnectAreDroppedBySessionId() throws Exception {
        host.cooler.reachable = false;
        host.call("BLE.connect {\"address\":\"" + MAC + "\"}");
        host.call("BLE.connect {\"address\":\"" + MAC + "\"}");
        // Takes the manager's private listener so the test can fire link events by hand.
        CoolerBleManager.ConnectionListener listener = (CoolerBleManager.ConnectionListener)
                field(field(host.module("BLE"), "coolerBleManager"), "connectionListener");
        // The last argument is the session id; both events name session 1, the connect the second
        // call superseded, so neither reaches the callback.
        listener.onDeviceReady(MAC, new JSONArray(), 23, 1);
        listener.onDeviceFailedToConnect(MAC, 1002, "late", 1);
        host.waitMs(20);
        assertTrue(types("BLE.connect", "connected").isEmpty());
        assertTrue(types("BLE.connect", "error").isEmpty());
        // Session 2 is the current connect, so this event is delivered.
        listener.onDeviceReady(MAC, new JSONArray(), 23, 2);
        host.waitMs(20);
        assertEquals("connected", last("BLE.connect").getString("type"));
    }

    @Test
    public void aClosedManagerConnectsAgainAndStillDeliversNotifies() throws Exception {
        // A fresh manager closed before use must still accept a connect and a notify callback set
        // afterwards.
        CoolerBleManager manager = new CoolerBleManager(host.app);
        manager.close();
        List<String> notified = Collections.synchronizedList(new ArrayList<>());
        manager.setNotifyCallback((service, characteristic, value) -> notified.add(characteristic));
        manager.connect(MAC, 1, false);
        host.waitMs(600);
        assertTrue(manager.isConnected());
        // The blocking sync calls run on a worker while the test thread keeps advancing host time,
        // up to 100 steps of 20 ms.
        Thread worker = new Thread(() -> {
            try {
                manager.subscribeSync(SERVICE, CONTROL);
                manager.writeSync(SERVICE, CONTROL, new byte[]{1}, false);
            } catch (Exception e) {
                // Any failure only ends the worker; the assert on notified then fails the test.
                throw new RuntimeException(e);
            }
        });
        worker.start();
        for (int t = 0; t < 100 && worker.isAlive(); t++) host.waitMs(20);
        host.waitMs(50);
        // Exactly one notification, from CONTROL, reached the callback set after close.
        assertEquals(Collections.singletonList(CONTROL), notified);
    }

    @Test
    public void writeTypeFollowsTheCharacteristicNotTheCaller() throws Exception {
        host.call("BLE.setLogCallback");
        connect();
        JSONObject options = JSONObject.parseObject(write(1));
        options.put("noResponse", true);
        // noResponse is ignored here: CONTROL lacks WRITE_NO_RESPONSE, so the log shows the write
        // waiting for its ACK.
        host.call("BLE.write " + options.toJSONString());
        host.waitMs(50);
        // The OTA data characteristic has WRITE_NO_RESPONSE: no ACK is awaited, whatever was asked.
        host.call("BLE.write {\"service\":\"" + OTAUtils.OTA_SERVICE + "\",\"characteristic\":\""
                + OTAUtils.OTA_DATA + "\",\"value\":[1],\"noResponse\":false}");
        host.waitMs(50);
        boolean ack = false;
        boolean noAck = false;
        for (JSONObject log : types("BLE.setLogCallback", "log")) {
            ack |= log.getString("message").startsWith("WRITE 0x1020 ACK OK");
            noAck |= log.getString("message").startsWith("WRITE 0xFF12 noACK OK");
        }
        assertTrue("0x1020 has no WRITE_NO_RESPONSE, so the write waits for its ACK", ack);
        assertTrue(noAck);
        assertEquals("success", last("BLE.write").getString("type"));
    }

    @Test
    public void aGattCallThatStaysBusyForcesADisconnect() throws Exception {
        // A 5 ms retry interval lets the busy retries run out within the 100 ms wait.
        BleConfig.GATT_BUSY_RETRY_INTERVAL = 5;
        connect();
        shadowOf(host.cooler.gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        host.call("BLE.write " + write(1));
        host.waitMs(100);
        // Retries spent, the write fails with 1005 and the module forces the link down.
        assertEquals(1005, last("BLE.write").getIntValue("code"));
        assertEquals("disconnected", last("BLE.connect").getString("type"));
        host.call("BLE.isConnected");
        assertFalse(last("BLE.isConnected").getBooleanValue("connected"));
        // The field is static and outlives this instance, so it is set back to 100 for later
        // tests.
        BleConfig.GATT_BUSY_RETRY_INTERVAL = 100;
    }

    @Test
    public void disconnectWatchdogEndsALinkTheDeviceNeverDrops() throws Exception {
        connect();
        // The device goes silent: the disconnect request gets no answer.
        shadowOf(host.cooler.gatt).setGattCallback(null);
        host.call("BLE.disconnect");
        // Nothing by 2500 ms; success by 3100 ms, so the watchdog ends the link in between.
        host.waitMs(2500);
        assertTrue(host.of("BLE.disconnect").isEmpty());
        host.waitMs(600);
        assertEquals("success", last("BLE.disconnect").getString("type"));
        host.call("BLE.isConnected");
        assertFalse(last("BLE.isConnected").getBooleanValue("connected"));
    }
}
