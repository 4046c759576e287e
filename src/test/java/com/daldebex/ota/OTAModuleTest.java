/*
 * Runs the OTA module end to end against the host's cooler: tests write an Intel HEX firmware file
 * to a temporary path, start "OTA.startOTA" or "OTA.startRepairOTA", advance host time until the
 * call's callback ends, then check the stage list, progress, error code, the in-progress mark and
 * what the cooler flashed. Callbacks are told apart by call name and invocation number; the
 * numbers follow the order of host calls across all call names, so setLogCallback then startOTA
 * are invocations 1 and 2. A non-keepAlive callback marks the end of an invocation. partitionsOf
 * recomputes from the file the lines the cooler is expected to have flashed.
 */
package com.daldebex.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.alibaba.fastjson.JSONObject;
import com.daldebex.host.UniHost;
import com.galnodor.ota.sdk.IntelHex;
import com.galnodor.ota.sdk.OTAUtils;
import com.galnodor.ota.sdk.beans.ErrorCode;
import com.galnodor.ota.sdk.beans.FirmWareFile;
import com.galnodor.ota.sdk.beans.Partition;
import com.galnodor.ota.sdk.util.HexString;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Every test has a fresh host whose cooler answers the module's Bluetooth calls.
 */
@RunWith(RobolectricTestRunner.class)
public class OTAModuleTest {
    static final String MAC = UniHost.COOLER_MAC;

    UniHost host;
    String firmware;

    /**
     * OTAUtils.MTU_SIZE is static, so each test sets it back to 23; the default firmware holds two
     * partitions, at 0x0800 and 0x0801.
     */
    @Before
    public void setUp() throws Exception {
        host = new UniHost();
        OTAUtils.MTU_SIZE = 23;
        firmware = hexFile(new IntelHex().partition(0x0800, 3000, 7).partition(0x0801, 1200, 13).end());
    }

    /**
     * Writes the text as ASCII and returns the path, which start() pastes into JSON as is.
     */
    static String hexFile(String text) throws Exception {
        File file = File.createTempFile("firmware", ".hex");
        Files.write(file.toPath(), text.getBytes(StandardCharsets.US_ASCII));
        return file.getPath();
    }

    void start(String filePath) throws Exception {
        host.call("OTA.startOTA {\"address\":\"" + MAC + "\",\"filePath\":\"" + filePath + "\"}");
    }

    /**
     * Polls in 20 ms steps of host time up to maxMs, then checks once more so a condition met on
     * the last step still passes.
     */
    void waitFor(BooleanSupplier condition, long maxMs) throws Exception {
        for (long t = 0; t < maxMs && !condition.getAsBoolean(); t += 20) host.waitMs(20);
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The data of one invocation's callbacks of the given type. */
    List<JSONObject> of(String call, int invocation, String type) {
        // A null type keeps every callback of the invocation.
        List<JSONObject> found = new ArrayList<>();
        for (UniHost.Callback c : host.of(call)) {
            if (c.invocation == invocation && (type == null || type.equals(c.data.getString("type")))) found.add(c.data);
        }
        return found;
    }

    boolean ended(String call, int invocation) {
        for (UniHost.Callback c : host.of(call)) if (c.invocation == invocation && !c.keepAlive) return true;
        return false;
    }

    JSONObject end(String call, int invocation) {
        for (UniHost.Callback c : host.of(call)) if (c.invocation == invocation && !c.keepAlive) return c.data;
        throw new AssertionError(call + " did not end");
    }

    List<String> stages(String call, int invocation) {
        List<String> stages = new ArrayList<>();
        for (JSONObject s : of(call, invocation, "stageChange")) stages.add(s.getString("stage"));
        return stages;
    }

    /**
     * Only the latest stage counts, so a stage already left gives false.
     */
    boolean inStage(String call, int invocation, String stage) {
        List<String> stages = stages(call, invocation);
        return !stages.isEmpty() && stages.get(stages.size() - 1).equals(stage);
    }

    /**
     * Also checks that a timestamp is set exactly when the mark is on.
     */
    boolean markInProgress() throws Exception {
        host.call("OTA.getOtaInProgressFromNative");
        JSONObject mark = host.of("OTA.getOtaInProgressFromNative").get(host.of("OTA.getOtaInProgressFromNative").size() - 1).data;
        assertEquals(mark.getBooleanValue("inProgress"), mark.getLongValue("timestamp") > 0);
        return mark.getBooleanValue("inProgress");
    }

    /** What the boot loader must have written for the file. */
    static List<String> partitionsOf(String path) {
        List<String> lines = new ArrayList<>();
        List<Partition> list = new FirmWareFile(path, true).getList();
        for (int i = 0; i < list.size(); i++) {
            Partition p = list.get(i);
            // The CRC starts from 0xFFFF over the partition's bytes parsed from its hex data.
            String crc = Partition.Make_CRC(0xFFFF, HexString.parseHexString(p.getData()));
            // The two bytes of the four-character CRC are swapped: "1a2b" is written as "2B1A";
            // the address is printed as eight hex digits.
            lines.add(String.format("partition %d at 0x%08X, %d bytes, CRC 0x%s", i, Long.parseLong(p.getAddress(), 16),
                    p.getPartitionLength(), (crc.substring(2) + crc.substring(0, 2)).toUpperCase()));
        }
        return lines;
    }

    @Test
    public void logCallbackGetsModuleAndSdkLinesUntilReplaced() throws Exception {
        host.call("OTA.setLogCallback");
        start(firmware + ".missing");
        // A missing file ends the start, invocation 2, within 500 ms.
        waitFor(() -> ended("OTA.startOTA", 2), 500);
        boolean module = false;
        boolean sdk = false;
        for (JSONObject log : of("OTA.setLogCallback", 1, "log")) {
            module |= log.getString("tag").equals("OTA");
            // The SDK reports the missing file as code 100 under its own tag.
            sdk |= log.getString("tag").equals("OTASDK") && log.getString("message").equals("firmware file code 100");
        }
        assertTrue(module && sdk);
        host.call("OTA.setLogCallback");
        assertEquals("replaced", end("OTA.setLogCallback", 1).getString("type"));
    }

    @Test
    public void startOTAUpdatesTheCoolerThroughEveryStage() throws Exception {
        // At MTU 23 a block is 320 bytes: 48000 bytes give 150 blocks, more than 100 percents.
        host.cooler.maxMtu = 23;
        // 30000 plus 18000 bytes give the 48000 of the comment above.
        firmware = hexFile(new IntelHex().partition(0x0800, 30000, 7).partition(0x0801, 18000, 13).end());
        start(firmware);
        waitFor(() -> inStage("OTA.startOTA", 1, "scanning_ota"), 5000);
        // The mark is on once the boot loader is being scanned for.
        assertTrue(markInProgress());
        waitFor(() -> ended("OTA.startOTA", 1), 30000);

        assertEquals("complete", end("OTA.startOTA", 1).getString("type"));
        assertEquals(Arrays.asList("connecting", "entering_ota", "scanning_ota", "connecting_ota", "preparing",
                "uploading", "rebooting", "reconnecting"), stages("OTA.startOTA", 1));
        int last = -1;
        List<JSONObject> progress = of("OTA.startOTA", 1, "progress");
        for (JSONObject p : progress) {
            int percent = (int) p.getFloatValue("progress");
            // Each percent must be larger than the last, so repeats were thinned out.
            assertTrue("progress " + percent + " after " + last, percent > last);
            last = percent;
        }
        assertEquals(100, last);
        assertTrue("thinned to whole percents", progress.size() <= 101);
        // A completed update clears the mark.
        assertFalse(markInProgress());
        assertEquals(partitionsOf(firmware), host.cooler.flashed);
    }

    @Test
    public void secondStartReplacesTheFirstWhoseLateCallbacksAreDropped() throws Exception {
        // The first session waits for a cooler out of reach, whose connect would time out and retry.
        host.cooler.reachable = false;
        start(firmware);
        waitFor(() -> inStage("OTA.startOTA", 1, "connecting"), 1000);
        host.waitMs(500);
        host.cooler.reachable = true;
        start(firmware);
        // The second start ends the first at once with "replaced".
        assertEquals("replaced", end("OTA.startOTA", 1).getString("type"));
        int firstEvents = of("OTA.startOTA", 1, null).size();
        host.waitMs(1900);
        // The second session reports nothing in its first 1900 ms.
        assertTrue(of("OTA.startOTA", 2, null).isEmpty());
        waitFor(() -> ended("OTA.startOTA", 2), 10000);
        host.waitMs(30000);
        assertEquals("complete", end("OTA.startOTA", 2).getString("type"));
        // The first session's count is unchanged, so its late events were dropped.
        assertEquals(firstEvents, of("OTA.startOTA", 1, null).size());
    }

    @Test
    public void startRepairOTAUpdatesACoolerStuckInItsBootLoader() throws Exception {
        // The host command leaves the cooler in its boot loader, so the repair starts at
        // scanning_ota.
        host.call("device bootloader");
        host.call("OTA.startRepairOTA {\"otaMac\":\"" + host.cooler.otaMac + "\",\"filePath\":\"" + firmware + "\"}");
        waitFor(() -> ended("OTA.startRepairOTA", 1), 10000);
        assertEquals("complete", end("OTA.startRepairOTA", 1).getString("type"));
        assertEquals(Arrays.asList("scanning_ota", "connecting_ota", "preparing", "uploading", "rebooting"),
                stages("OTA.startRepairOTA", 1));
        assertEquals(partitionsOf(firmware), host.cooler.flashed);
        // After the reboot the cooler runs its application again.
        assertFalse(host.cooler.bootLoader);
    }

    @Test
    public void cancelWhileUploadingKeepsTheMarkAndCancelBeforeAnyStageClearsIt() throws Exception {
        host.cooler.maxMtu = 23;
        start(firmware);
        waitFor(() -> inStage("OTA.startOTA", 1, "uploading"), 5000);
        host.call("OTA.cancelOTA");
        // The cancel answers with "cancelled" and ends the running session the same way, as
        // invocation 2.
        assertEquals("cancelled", end("OTA.cancelOTA", 2).getString("type"));
        assertEquals("cancelled", end("OTA.startOTA", 1).getString("type"));
        int events = of("OTA.startOTA", 1, null).size();
        host.waitMs(1000);
        assertEquals(events, of("OTA.startOTA", 1, null).size());
        // Cancelled mid-upload, the mark stays on.
        assertTrue(markInProgress());

        host.call("OTA.cancelOTA");
        // A cancel with no session running clears the mark.
        assertFalse(markInProgress());
    }

    @Test
    public void destroyOTACancelsTheRunningSession() throws Exception {
        start(firmware);
        waitFor(() -> inStage("OTA.startOTA", 1, "connecting_ota"), 5000);
        host.call("OTA.destroyOTA");
        assertEquals("destroyed", end("OTA.destroyOTA", 2).getString("type"));
        assertEquals("cancelled", end("OTA.startOTA", 1).getString("type"));
    }

    @Test
    public void destroyRightAfterCancelStillClosesTheCancelledSdk() throws Exception {
        // Counts the threads named "OTA-Engine" before the start, so the test waits only for the
        // session's own engine to end.
        long engines = engineThreads();
        start(firmware);
        waitFor(() -> inStage("OTA.startOTA", 1, "connecting_ota"), 5000);
        host.call("OTA.cancelOTA");
        host.call("OTA.destroyOTA");
        waitFor(() -> engineThreads() <= engines, 1000);
    }

    static long engineThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("OTA-Engine")).count();
    }

    @Test
    public void startOTAChecksItsOptionsBluetoothAndFile() throws Exception {
        host.call("OTA.startOTA {\"address\":\"" + MAC + "\"}");
        // Missing filePath fails at once with 2010, as does a repair without otaMac.
        assertEquals(2010, end("OTA.startOTA", 1).getIntValue("code"));
        host.call("OTA.startRepairOTA {\"filePath\":\"" + firmware + "\"}");
        assertEquals(2010, end("OTA.startRepairOTA", 2).getIntValue("code"));

        start(firmware + ".missing");
        waitFor(() -> ended("OTA.startOTA", 3), 500);
        assertEquals(ErrorCode.FILE_NOT_FOUND, end("OTA.startOTA", 3).getIntValue("code"));

        // A one-line file the SDK reads but rejects as malformed.
        start(hexFile(":0400000001020304F2\n"));
        waitFor(() -> ended("OTA.startOTA", 4), 3000);
        assertEquals(ErrorCode.FILE_ERROR, end("OTA.startOTA", 4).getIntValue("code"));

        shadowOf(host.adapter).setEnabled(false);
        start(firmware);
        // With the adapter off the start fails at once with 2013.
        assertEquals(2013, end("OTA.startOTA", 5).getIntValue("code"));
    }

    @Test
    public void aFailedConnectIsRetriedThenReportedWithItsGattStatus() throws Exception {
        host.cooler.refuseStatus = 133;
        start(firmware);
        waitFor(() -> ended("OTA.startOTA", 1), 5000);
        List<JSONObject> retries = of("OTA.startOTA", 1, "retry");
        // Two retry events: the first names the connecting stage, the second is attempt 2.
        assertEquals(2, retries.size());
        assertEquals("connecting", retries.get(0).getString("reason"));
        assertEquals(2, retries.get(1).getIntValue("attempt"));
        JSONObject error = end("OTA.startOTA", 1);
        assertEquals(ErrorCode.CONNECT_FAILED, error.getIntValue("code"));
        // The GATT status of the refused connect is appended to the message.
        assertEquals(ErrorCode.getMessage(ErrorCode.CONNECT_FAILED) + " (GATT status=133)", error.getString("message"));
    }

    @Test
    public void noBootLoaderFoundEndsInItsError() throws Exception {
        host.call("OTA.startRepairOTA {\"otaMac\":\"C0:01:E2:00:00:55\",\"filePath\":\"" + firmware + "\"}");
        // No device answers this MAC, so the scan runs out; up to 40 s of host time is allowed.
        waitFor(() -> ended("OTA.startRepairOTA", 1), 40000);
        assertEquals(ErrorCode.OTA_DEVICE_NOT_FOUND, end("OTA.startRepairOTA", 1).getIntValue("code"));
    }

    @Test
    public void aRefusedCrcEndsInAnErrorWithoutGattStatus() throws Exception {
        host.cooler.corruptFlash = true;
        start(firmware);
        waitFor(() -> ended("OTA.startOTA", 1), 10000);
        JSONObject error = end("OTA.startOTA", 1);
        assertEquals(ErrorCode.DEVICE_REFUSED, error.getIntValue("code"));
        // A refused CRC carries no GATT status, so the message has no suffix.
        assertEquals(ErrorCode.getMessage(ErrorCode.DEVICE_REFUSED), error.getString("message"));
        assertTrue(host.cooler.flashed.isEmpty());
        // Nothing was flashed and the mark stays on.
        assertTrue(markInProgress());
    }

    @Test
    public void aLostPacketMakesTheBootLoaderAskForItsBlockAgain() throws Exception {
        // The cooler drops one packet; the boot loader asks for that block again and the update
        // still completes.
        host.cooler.losePacket = 3;
        start(firmware);
        waitFor(() -> ended("OTA.startOTA", 1), 10000);
        assertEquals("complete", end("OTA.startOTA", 1).getString("type"));
        List<JSONObject> retries = of("OTA.startOTA", 1, "retry");
        assertEquals(1, retries.size());
        // The single retry names the uploading stage.
        assertEquals("uploading", retries.get(0).getString("reason"));
        assertEquals(partitionsOf(firmware), host.cooler.flashed);
    }
}
