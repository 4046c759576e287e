/*
 * Exercises the SDK's firmware parsing and crypto helpers under Robolectric. Intel HEX text is
 * built with IntelHex, either in memory or in temp files, and handed to FirmWareFile, whose result
 * code, partitions, addresses, lengths and blocks are checked. Separate tests run AESTool on a
 * known key and block, and Partition.Make_CRC on the usual check string.
 */
package com.galnodor.ota.sdk;

import static org.junit.Assert.assertEquals;

import com.galnodor.ota.sdk.beans.FirmWareFile;
import com.galnodor.ota.sdk.beans.Partition;
import com.galnodor.ota.sdk.util.AESTool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SdkFilesTest {

    @Test
    public void hexTextGivesPartitionsWithAddressesLengthsAndBlocks() {
        // MTU_SIZE is static, so this value stays in force for any later test in the same JVM; the
        // block counts below depend on it.
        OTAUtils.MTU_SIZE = 23;
        // Upper words 0x0001 and 0x0002 put the partitions at 0x00010000 and 0x00020000, with 340
        // and 40 bytes.
        String hex = new IntelHex().partition(0x0001, 340, 3).partition(0x0002, 40, 5).end();
        FirmWareFile file = new FirmWareFile(hex, true, true);
        assertEquals(200, file.getCode());
        assertEquals(2, file.getList().size());
        Partition first = file.getList().get(0);
        assertEquals("00010000", first.getAddress());
        assertEquals(340, first.getPartitionLength());
        // 340 bytes in 20-byte packets: a block of 16 packets, then one of 1.
        assertEquals(2, first.getBlocks().size());
        assertEquals(16, first.getBlocks().get(0).size());
        assertEquals(1, first.getBlocks().get(1).size());
        assertEquals("00020000", file.getList().get(1).getAddress());
        // The file length is the sum over partitions: 340 + 40 = 380.
        assertEquals(380, file.getLength());
    }

    @Test
    public void pathGivesCodes200And100And101() throws Exception {
        File ok = File.createTempFile("firmware", ".hex");
        // A single 64-byte partition at 0x08000000, written as ASCII.
        Files.write(ok.toPath(), new IntelHex().partition(0x0800, 64, 7).end().getBytes(StandardCharsets.US_ASCII));
        FirmWareFile file = new FirmWareFile(ok.getPath(), true);
        assertEquals(200, file.getCode());
        assertEquals(64, file.getLength());

        // A path that doesn't exist gives 100.
        assertEquals(100, new FirmWareFile(ok.getPath() + ".missing", true).getCode());

        File bad = File.createTempFile("firmware", ".hex");
        // A malformed record gives 101.
        Files.write(bad.toPath(), ":0400000A01020304EB\n".getBytes(StandardCharsets.US_ASCII));
        assertEquals(101, new FirmWareFile(bad.getPath(), true).getCode());
        // No end record: nothing is stored.
        Files.write(bad.toPath(), ":0400000001020304F2\n".getBytes(StandardCharsets.US_ASCII));
        assertEquals(101, new FirmWareFile(bad.getPath(), true).getCode());
    }

    @Test
    public void aesRoundTripOnTheFips197Vector() {
        String key = "000102030405060708090A0B0C0D0E0F";
        // Both the key and the block are hex strings, and the cipher comes back as uppercase hex.
        String cipher = AESTool.encrypt("00112233445566778899AABBCCDDEEFF", key);
        assertEquals("69C4E0D86A7B0430D8CDB78070B4C55A", cipher);
        assertEquals("00112233445566778899AABBCCDDEEFF", AESTool.decrypt(cipher, key));
    }

    @Test
    public void crc16OfTheCheckString() {
        // CRC-16/MODBUS of "123456789" is 0x4B37, given little-endian.
        assertEquals("374b", Partition.Make_CRC(0xFFFF, "123456789".getBytes(StandardCharsets.US_ASCII)));
    }
}
