/*
 * Captures microphone PCM into three rotating buffers for a consumer to drain. open fixes the
 * format and sizes the buffers, record checks the microphone permission and starts a RecordThread,
 * and stop clears the volatile flag that thread polls. The thread fills the current buffer and,
 * once it is full, moves on only if the next one has been emptied. Consumers fetch filled buffers
 * with getFullQueueBuffer and must reset them so the thread can reuse them.
 */
package com.pelsaro.speech;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import org.cocos2dx.javascript.AppActivity;

public class AudioRecorder {

    /**
     * Request code passed to requestPermissions; the activity's permission-result callback
     * receives it.
     */
    private static int MY_PERMISSIONS_REQUEST_RECORD_AUDIO = 0;
    private int audioFormatSampleRate;
    private int audioFormatChannel;
    private int audioFormatEncoding;
    private int minAudioBufSize;
    private int curBufferIndex;
    private AudioQueueBuffer bufferQueue[];
    private AudioQueueBuffer curWorkingBuffer;
    private boolean isOpened;
    /**
     * Volatile so that stop, called from another thread, ends the capture loop.
     */
    private volatile boolean isRecording;

    /**
     * Scans the other two buffers starting after the one being filled and returns the first
     * holding at least one block; with curBufferIndex 1 it checks 2 then 0, never the working
     * buffer.
     */
    public AudioQueueBuffer getFullQueueBuffer() {
        for (int i = 1; i < bufferQueue.length; ++i) {
            int index = (curBufferIndex + i) % bufferQueue.length;
            if (!bufferQueue[index].isEmpty()) {
                return bufferQueue[index];
            }
        }
        return null;
    }

    /**
     * Moves on only when the next buffer is empty; otherwise curBufferIndex stays and null is
     * returned, which makes RecordThread stop.
     */
    public AudioQueueBuffer nextQueueBuffer() {
        int index = (curBufferIndex + 1) % bufferQueue.length;
        if (bufferQueue[index].isEmpty()) {
            curBufferIndex = index;
            return bufferQueue[index];
        }
        return null;
    }

    public boolean open(int audioChannel, int bitsPerSample, int sampleRate) {

        if (isOpened) {
            Log.e("AudioRecorder", "Recorder has been opened, can't open again!");
            return false;
        }

        audioFormatEncoding = AudioFormat.ENCODING_DEFAULT;
        if (bitsPerSample == 16) {
            audioFormatEncoding = AudioFormat.ENCODING_PCM_16BIT;
        } else if (bitsPerSample == 8) {
            audioFormatEncoding = AudioFormat.ENCODING_PCM_8BIT;
        } else {
            Log.e("AudioRecorder", "Unsuppoted bits per sample " + bitsPerSample);
            return false;
        }

        audioFormatChannel = AudioFormat.CHANNEL_IN_DEFAULT;
        if (audioChannel == 1) {
            audioFormatChannel = AudioFormat.CHANNEL_IN_MONO;
        } else if (audioChannel == 2) {
            audioFormatChannel = AudioFormat.CHANNEL_IN_STEREO;
        } else {
            Log.e("AudioRecorder", "Unsuppoted audio channel " + audioChannel);
            return false;
        }

        audioFormatSampleRate = sampleRate;
        minAudioBufSize = AudioRecord.getMinBufferSize(audioFormatSampleRate, audioFormatChannel, audioFormatEncoding);
        // getMinBufferSize reports an unsupported format or a failed query as a non-positive
        // value.
        if (minAudioBufSize <= 0) {
            Log.e("AudioRecorder", "Unsupported audio format on this device");
            return false;
        }

        bufferQueue = new AudioQueueBuffer[3];
        for (int i = 0; i < bufferQueue.length; ++i) {
            // Each buffer holds five blocks, so with full one-block reads a buffer fills after
            // five reads.
            bufferQueue[i] = new AudioQueueBuffer(minAudioBufSize * 5, minAudioBufSize);
        }

        isOpened = true;
        return true;

    }

    public boolean record() {
        // Without permission it asks for it and returns false; the caller must call record again
        // once it is granted.
        if (ContextCompat.checkSelfPermission(AppActivity.instance,
                Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(AppActivity.instance,
                    new String[]{android.Manifest.permission.RECORD_AUDIO},
                    MY_PERMISSIONS_REQUEST_RECORD_AUDIO);
            return false;
        }
        if (!isOpened) {
            Log.e("AudioRecorder", "Recorder can't play before open!");
            return false;
        } else if (isRecording) {
            Log.e("AudioRecorder", "Recorder is running, can't start record!");
            return false;
        }

        // Drops data left from an earlier recording so every buffer starts empty.
        for (int i = 0; i < bufferQueue.length; ++i) {
            bufferQueue[i].reset();
        }

        curBufferIndex = 0;
        curWorkingBuffer = bufferQueue[curBufferIndex];
        isRecording = true;

        // A new thread per recording, each with its own AudioRecord.
        new RecordThread().start();

        return true;
    }

    public void stop() {
        isRecording = false;
    }

    class RecordThread extends Thread {

        @Override
        public void run() {
            AudioRecord recorder = null;
            try {
                recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, audioFormatSampleRate,
                        audioFormatChannel, audioFormatEncoding, minAudioBufSize);
                recorder.startRecording();

                // Reads are at most one block, so a read may leave a partial block in the buffer.
                byte data[] = new byte[minAudioBufSize];

                while (isRecording) {
                    int readSize = recorder.read(data, 0, minAudioBufSize);
                    // Zero or negative results, which AudioRecord uses for errors, are skipped and
                    // the next read is tried.
                    if (readSize > 0) {
                        curWorkingBuffer.appendData(data, readSize);
                        // Full means less than one block of free space, so with five-block buffers
                        // and full reads this switches after the fifth read.
                        if (curWorkingBuffer.isFull()) {
                            curWorkingBuffer = nextQueueBuffer();
                            if (curWorkingBuffer == null) {
                                Log.e("RecordThread", "No empty queue buffer to queue audio data! Stop!");
                                // Capture stops instead of overwriting data not yet consumed; what
                                // was appended so far stays queued.
                                isRecording = false;
                            }
                        }
                    }
                }

                // Normal exit path once isRecording is false.
                recorder.stop();
                recorder.release();
            } catch (Throwable t) {
                t.printStackTrace();
                // Lets record() start again, and frees the microphone.
                isRecording = false;
                if (recorder != null) {
                    recorder.release();
                }
            }
        }
    }
}
