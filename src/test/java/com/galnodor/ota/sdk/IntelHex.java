package com.galnodor.ota.sdk;

/** Builds Intel HEX text for the tests: one partition per 04 record. */
public final class IntelHex {
    private final StringBuilder text = new StringBuilder();

    /** A partition at upper << 16 holding length bytes of value (i * seed) & 0xFF. */
    public IntelHex partition(int upper, int length, int seed) {
        record(4, 0, new byte[]{(byte) (upper >> 8), (byte) upper});
        for (int offset = 0; offset < length; offset += 16) {
            byte[] data = new byte[Math.min(16, length - offset)];
            for (int i = 0; i < data.length; i++) data[i] = (byte) ((offset + i) * seed + 1);
            record(0, offset, data);
        }
        return this;
    }

    public String end() {
        record(1, 0, new byte[0]);
        return text.toString();
    }

    private void record(int type, int offset, byte[] data) {
        int sum = data.length + (offset >> 8) + (offset & 0xFF) + type;
        text.append(String.format(":%02X%04X%02X", data.length, offset, type));
        for (byte b : data) {
            text.append(String.format("%02X", b & 0xFF));
            sum += b & 0xFF;
        }
        text.append(String.format("%02X%n", (-sum) & 0xFF));
    }
}
