/*
 * Parses Intel HEX records, read from a file or from a string, into a list of Partition objects,
 * and records the outcome as a status code. Each constructor runs one analyze pass straight away,
 * so getCode, getList and getLength reflect the parse once construction returns. Both analyze
 * paths share parseLines, which fills the list field. Afterwards code is 200 only if at least one
 * partition was produced; otherwise it is 101, or 100 when the file cannot be found.
 */
package com.galnodor.ota.sdk.beans;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

public class FirmWareFile {
    private ArrayList<Partition> list = new ArrayList<>();
    private int code;
    private String path;

    /**
     * When isParseFile is true, content is parsed as HEX text; when it is false, content is opened
     * as a file path, and path is "memory" either way.
     */
    public FirmWareFile(String content, boolean isOTA, boolean isParseFile) {
        this.path = "memory";
        if (isParseFile) {
            analyzeContent(content, isOTA);
        } else {
            analyzeFile(content, isOTA);
        }
    }

    public FirmWareFile(String path, boolean isOTA) {
        this.path = path;
        analyzeFile(path, isOTA);
    }

    private void analyzeFile(String path, boolean isOTA) {
        BufferedReader reader = null;
        try {
            File file = new File(path);
            reader = new BufferedReader(new FileReader(file));
            parseLines(reader, isOTA);
        } catch (FileNotFoundException e) {
            code = 100;
        } catch (IOException e) {
            code = 101;
        } catch (RuntimeException e) {
            Log.e("FirmWareFile", "parseLines parse error: " + e.getMessage(), e);
            code = 101;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }

        // code is still 0 unless a catch block set it, so this check skips the empty-result test
        // after an error.
        if (code == 100 || code == 101) {
            return;
        }

        // Input that reads without error can still give no partition, for example when it ends
        // without a 01 or 05 record and has no earlier 04 record to flush data.
        if (list.isEmpty()) {
            Log.e("FirmWareFile", "parseLines 结果为空（可能全是 02/03 记录），报 FILE_ERROR");
            code = 101;
            return;
        }
        code = 200;
    }

    private void analyzeContent(String content, boolean isOTA) {
        try {
            BufferedReader reader = new BufferedReader(new StringReader(content));
            parseLines(reader, isOTA);
            reader.close();
        } catch (IOException e) {
            code = 101;
            return;
        } catch (RuntimeException e) {
            Log.e("FirmWareFile", "parseLines content parse error: " + e.getMessage(), e);
            code = 101;
            return;
        }
        // Applies the same empty-result rule as the file path.
        if (list.isEmpty()) {
            Log.e("FirmWareFile", "analyzeContent 结果为空，报 FILE_ERROR");
            code = 101;
            return;
        }
        code = 200;
    }

    /**
     * Walks the records in order while building one partition at a time: a 04 record starts a new
     * one, 00 records append data to it, and a 01 or 05 record ends parsing.
     */
    private void parseLines(BufferedReader reader, boolean isOTA) throws IOException {
        boolean hasRecord = false;
        StringBuffer partitionData = new StringBuffer();
        String address = "";
        String line;
        String recordType;
        boolean extendedAddressPresent = false;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            // Takes the byte count from the two hex digits after the start character; for example
            // ":10..." gives 0x10 = 16 bytes, so the data slice below takes 32 hex characters
            // starting at index 9.
            int len = Integer.parseInt(line.substring(1, 3), 16);
            recordType = line.substring(7, 9);
            // Flushes any data collected so far, then keeps the four hex digits of the upper
            // address; for example ":020000040800F2" sets address to "0800".
            if (recordType.equals("04")) {
                if (partitionData.length() > 0) {
                    list.add(new Partition(address, partitionData.toString(), isOTA));
                }
                address = line.substring(9, 13);
                partitionData = new StringBuffer("");
                extendedAddressPresent = false;
            } else if (recordType.equals("05") || recordType.equals("01")) {
                hasRecord = true;
                break;
            } else if (recordType.equals("00")) {
                // Only the first data record after a 04 adds its 16-bit offset, so "0800" plus
                // "0000" becomes "08000000"; later records only append data, whatever their
                // offset.
                if (!extendedAddressPresent) {
                    address = address + line.substring(3, 7);
                    extendedAddressPresent = true;
                }
                partitionData.append(line.substring(9, len * 2 + 9));
            } else {
                // Covers any other type, such as 02 or 03; a bad substring or parseInt also raises
                // a RuntimeException, and both callers catch it and set code 101.
                throw new RuntimeException("Unsupported HEX recordType=" + recordType + "，HEX 格式异常，解析终止");
            }
        }
        // Data still buffered when input ends without a 01 or 05 record is dropped, because only
        // this flag adds the final partition.
        if (hasRecord) {
            list.add(new Partition(address, partitionData.toString(), isOTA));
        }
    }

    public int getCode() {
        return code;
    }

    public ArrayList<Partition> getList() {
        return list;
    }

    public String getPath() {
        return path;
    }

    /**
     * Sums the byte counts of all partitions, each of which is half its hex character count.
     */
    public long getLength() {
        long length = 0;
        for (Partition partition : list) {
            length += partition.getPartitionLength();
        }
        return length;
    }
}
