package com.pelsaro.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioQueueBufferTest {
    @Test
    public void wholeBlocksAndTheirRules() {
        AudioQueueBuffer buffer = new AudioQueueBuffer(10000, 3000);
        assertEquals(9000, buffer.getCapacity());

        buffer.appendData(new byte[2999], 2999);
        assertTrue(buffer.isEmpty());
        buffer.appendData(new byte[1], 1);
        assertFalse(buffer.isEmpty());
        buffer.appendData(new byte[3000], 3000);
        assertFalse(buffer.isFull());
        buffer.appendData(new byte[1], 1);
        assertTrue(buffer.isFull());

        buffer.appendData(new byte[5000], 5000);
        assertEquals(9000, buffer.getSize());
    }
}
