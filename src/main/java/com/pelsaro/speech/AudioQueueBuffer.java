/*
 * Fixed-size byte store used as one slot of the player and recorder queues; emptiness and fullness
 * are measured in whole blocks, not bytes.
 */
package com.pelsaro.speech;

import android.util.Log;

public class AudioQueueBuffer {
    private int capacity;
    private int size;
    private int blockSize;
    private byte[] data;

    public AudioQueueBuffer(int capacity, int blockSize) {
        this.capacity = capacity;
        this.blockSize = blockSize;
        // Rounds capacity down to whole blocks, e.g. 7000 with blockSize 3000 gives 6000; a
        // blockSize of zero throws ArithmeticException.
        this.capacity = (this.capacity / this.blockSize) * this.blockSize;
        data = new byte[this.capacity];
        size = 0;
    }

    public void appendData(byte[] in, int newSize) {
        // Data beyond the free space is cut off, not rejected.
        if (newSize > (capacity - size)) {
            newSize = capacity - size;
            Log.e("AudioQueueBuffer", "No more space for appending data, some data may be lost!");
        }
        System.arraycopy(in, 0, data, size, newSize);
        size += newSize;
    }

    public int getCapacity() {
        return capacity;
    }

    public byte[] getData() {
        return data;
    }

    public int getSize() {
        return size;
    }

    public boolean isEmpty() {
        // Less than one block counts as empty even if some bytes are held.
        return size < blockSize;
    }

    public boolean isFull() {
        return (capacity - size) < blockSize;
    }

    public void reset() {
        size = 0;
    }

    public void setSize(int dataSize) {
        size = dataSize;
        if (size > capacity) {
            size = capacity;
        }
    }

}
