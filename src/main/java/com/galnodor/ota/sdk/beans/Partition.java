/*
 * Holds one contiguous run of data as a hex string, with its start address and byte length, and
 * splits it into packets as soon as it is constructed. The packets are grouped into blocks of up
 * to 16, so getBlocks gives them in send order.
 */
package com.galnodor.ota.sdk.beans;

import com.galnodor.ota.sdk.OTAUtils;
import com.galnodor.ota.sdk.util.Util;

import java.util.ArrayList;
import java.util.List;

public class Partition {
    private String address;
    private String data;
    private int partitionLength;
    private List<List<String>> blocks = new ArrayList<>();

    public Partition(String address, String data, boolean isOTA) {
        this.address = address;
        this.data = data;
        this.partitionLength = data.length() / 2;
        analyzePartition(data, isOTA);
    }

    public String getAddress() {
        return address;
    }

    public String getData() {
        return data;
    }

    public int getPartitionLength() {
        return partitionLength;
    }

    public List<List<String>> getBlocks() {
        return blocks;
    }

    // Splits the hex data into packets of (MTU - 3) bytes, grouped 16 packets per block
    private void analyzePartition(String data, boolean isOTA) {
        List<String> block = null;
        int packetSize = OTAUtils.MTU_SIZE - 3;
        while (true) {
            // A new block starts once the previous one reaches 16 packets; that full block has
            // already been appended to blocks.
            if (block == null || block.size() == 16) {
                block = new ArrayList<>();
            }
            // The last piece, at most packetSize bytes long, joins whatever block is open. For
            // example, with MTU_SIZE 23, 700 bytes make 35 packets of 20 bytes, in blocks of 16,
            // 16 and 3. Empty data gives one block holding one empty packet.
            if (data.length() <= packetSize * 2) {
                block.add(data);
                blocks.add(block);
                break;
            }
            String chunk = data.substring(0, packetSize * 2);
            data = data.substring(packetSize * 2);
            block.add(chunk);
            if (block.size() == 16) {
                blocks.add(block);
            }
        }
    }

    @Deprecated
    public static String Make_CRC(int crc, byte[] data) {
        int xdata;
        for (int i = 0; i < data.length; i++) {
            xdata = data[i];
            // Maps the signed byte to 0..255 before it is XORed into the CRC.
            if (xdata < 0) {
                xdata += 256;
            }
            crc = crc ^ xdata;
            for (int j = 8; j != 0; j--) {
                if ((crc & 0x0001) != 0) {
                    crc = (crc >> 1) ^ 0xa001;
                } else {
                    crc = crc >> 1;
                }
            }
        }
        return Util.translateStr(Util.strAdd0(Integer.toHexString(crc & 0xFFFF), 4));
    }
}
