package com.galnodor.ota.sdk.util;

/**
 * A growable byte array: length counts the valid bytes, while buffer.length is the capacity and
 * may be larger.
 */
public class ByteBuffer {
    byte[] buffer = null;
    //记录 buffer 中数据的长度
    int length = 0;

    /**
     * 构造函数
     * 默认大小: 16 字节
     */
    public ByteBuffer() {
        this(16);
    }

    /**
     * 构造函数
     *
     * @param length 指定初始化的大小
     */
    public ByteBuffer(int length) {
        buffer = new byte[length];
    }

    /**
     * 构造函数
     *
     * @param buffer 初始化数据
     */
    public ByteBuffer(byte[] buffer) {
        // The array is kept rather than copied, so the caller's later writes show through until
        // the first growth replaces it.
        this.buffer = buffer;
        length = buffer.length;
    }

    /**
     * 在缓冲区尾添加数据
     *
     * @param b 添加的单个字节
     * @return 返回此缓冲区
     */
    public ByteBuffer append(byte b) {
        //默认是接着上一个 length 的位置
        return insert(length, b);
    }

    /**
     * 在缓冲区尾添加数据
     *
     * @param buffer 添加的数据
     * @return 返回此缓冲区
     */
    public ByteBuffer append(byte[] buffer) {
        return insert(length, buffer);
    }

    /**
     * 当缓冲区大小不够时，自动扩容
     *
     * @param minimumCapacity 需要的最小容量
     */
    void ensureCapacity(int minimumCapacity) {
        if (minimumCapacity > buffer.length) {
            //此处扩容规律是：翻倍+2 减少扩容次数，与 jdk StringBuffer 中扩容规律一致
            int newCapacity = (buffer.length << 1) + 2;
            byte[] newValue = new byte[(minimumCapacity > newCapacity) ? minimumCapacity : newCapacity];
            // Only the valid bytes are copied; the spare capacity is left as zeros.
            System.arraycopy(buffer, 0, newValue, 0, length);
            buffer = newValue;
        }
    }

    /**
     * 插入数据到指定位置
     *
     * @param dstOffset 表示从哪个位置开始插入数据
     * @param buffer    指定插入的数据
     * @param bufLen    表示插入多长的数据
     * @return 返回此缓冲区
     * @throws IndexOutOfBoundsException 如果{@code dstOffset < 0}<br>
     *                                   或者 {@code dstOffset > this.length()}
     */
    public ByteBuffer insert(int dstOffset, byte buffer[], int bufLen) throws IndexOutOfBoundsException {
        // An offset equal to length is allowed, and this is how append adds to the end.
        if (dstOffset > length || dstOffset < 0) {
            throw new IndexOutOfBoundsException();
        }
        //扩容
        ensureCapacity(length + bufLen);
        //dstOffset 位置后面的数据集体往后挪 bufLen
        System.arraycopy(this.buffer, dstOffset, this.buffer, dstOffset + bufLen, (length - dstOffset));
        //将需要插入的数据拷贝到指定位置
        System.arraycopy(buffer, 0, this.buffer, dstOffset, bufLen);
        //改变 buffer 数据的长度
        length += bufLen;
        return this;
    }

    /**
     * 插入数据到指定位置
     *
     * @param dstOffset 插入单个字节的位置
     * @param b         指定插入的字节
     * @return 返回此缓冲区
     * @throws IndexOutOfBoundsException 如果{@code dstOffset < 0}<br>
     *                                   或者 {@code dstOffset > this.length()}
     */
    public ByteBuffer insert(int dstOffset, byte b) throws IndexOutOfBoundsException {
        return insert(dstOffset, new byte[]{b}, 1);
    }

    /**
     * 插入数据到指定位置
     *
     * @param dstOffset 表示从哪个位置开始插入数据
     * @param buffer    指定插入的数据
     * @return 返回此缓冲区
     * @throws IndexOutOfBoundsException 如果{@code dstOffset < 0}<br>
     *                                   或者 {@code dstOffset > this.length()}
     */
    public ByteBuffer insert(int dstOffset, byte[] buffer) throws IndexOutOfBoundsException {
        return insert(dstOffset, buffer, buffer.length);
    }

    public int length() {
        return length;
    }

    /**
     * Returns a copy trimmed to length, so spare capacity and the internal array stay hidden.
     */
    public byte[] getBytes() {
        byte[] results = new byte[length];
        System.arraycopy(buffer, 0, results, 0, length);
        return results;
    }
}
