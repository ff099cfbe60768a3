package com.pelsaro.speech;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.AudioFormat;
import android.media.AudioRecord;

import java.util.Arrays;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.Game;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class AudioRecorderTest {
    @Test
    public void asksForTheMicrophoneThenFillsBuffersFromIt() throws Exception {
        AppActivity activity = Game.launch(null);
        AudioRecorder recorder = new AudioRecorder();
        assertTrue(recorder.open(1, 16, 8000));

        assertFalse(recorder.record());
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                Arrays.fill(data, offset, offset + size, (byte) 7);
                return size;
            }
        });
        assertTrue(recorder.record());
        // the buffer being filled is never handed out, so two of the three come back
        for (int i = 0; i < 2; i++) {
            Game.await(() -> recorder.getFullQueueBuffer() != null);
            AudioQueueBuffer buffer = recorder.getFullQueueBuffer();
            assertTrue(buffer.isFull());
            byte[] sevens = new byte[buffer.getSize()];
            Arrays.fill(sevens, (byte) 7);
            assertArrayEquals(sevens, Arrays.copyOf(buffer.getData(), buffer.getSize()));
            buffer.reset();
        }
        recorder.stop();
    }

    @Test
    public void aRecordingThatFailedCanBeStartedAgain() throws Exception {
        AppActivity activity = Game.launch(null);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                throw new IllegalStateException("microphone busy");
            }
        });
        AudioRecorder recorder = new AudioRecorder();
        assertTrue(recorder.open(1, 16, 8000));
        assertTrue(recorder.record());
        boolean[] startedAgain = {false};
        Game.await(() -> startedAgain[0] || (startedAgain[0] = recorder.record()));
        recorder.stop();
    }

    @Test
    public void openTwiceOrWithABadFormatFails() {
        AudioRecorder recorder = new AudioRecorder();
        assertTrue(recorder.open(2, 16, 16000));
        assertFalse(recorder.open(2, 16, 16000));
        // each buffer holds five blocks of the minimum for the real rate
        assertEquals(5 * AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT),
                recorder.nextQueueBuffer().getCapacity());
        // this Android's recorder takes no 8-bit PCM
        assertFalse(new AudioRecorder().open(1, 8, 8000));
        assertFalse(new AudioRecorder().open(1, 12, 8000));
        assertFalse(new AudioRecorder().open(3, 16, 8000));
    }
}
