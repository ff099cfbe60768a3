/*
 * Plays PCM audio that callers queue into three rotating buffers, each buffer becoming one
 * streaming AudioTrack write. After open fixes the format and sizes the buffers, play hands a
 * PlayRunnable to a shared thread pool. That task creates a track, runs playAudioLoop until the
 * queue runs dry or stop clears the flag, then destroys the track. Callers fill buffers taken from
 * getEmptyQueueBuffer while the loop advances with nextQueueBuffer. Every live track of every
 * instance sits in one static list guarded by the class lock, so a global volume change reaches
 * all of them.
 */
package com.pelsaro.speech;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AudioPlayer {

    /**
     * Tracks now playing for any instance; LinkedList is not synchronized, so it is only touched
     * through operationAudioTrackList.
     */
    private static List<AudioTrack> audioTrackList = new LinkedList<AudioTrack>();
    /**
     * Shared by all players: 32 core threads and an unbounded queue, so up to 32 playbacks run at
     * once and later ones wait in the queue.
     */
    private static ThreadPoolExecutor executor = new ThreadPoolExecutor(32, 32, 30, TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>());
    private static float volume = 1.0f;

    static {
        // Lets idle core threads exit after the 30-second keep-alive.
        executor.allowCoreThreadTimeOut(true);
    }

    private int audioFormatSampleRate;
    private int audioFormatChannel;
    private int audioFormatEncoding;

    private int minAudioBufSize;

    private int curBufferIndex;
    /**
     * Three buffers, allocated by open; curBufferIndex points at the one playAudioLoop is writing.
     */
    private AudioQueueBuffer bufferQueue[];
    private AudioQueueBuffer curWorkingBuffer;


    private boolean isOpened;
    /**
     * Volatile because stop runs on a caller thread while playAudioLoop polls it on a pool thread.
     */
    private volatile boolean isPlaying;

    private PlayRunnable playThread;
    /**
     * Negative means unset, so createAudioTrack falls back to the global volume.
     */
    private float customVolume = -1.0f;

    /**
     * Track used by the running loop, or null; setVolume reads it from other threads.
     */
    private AudioTrack mAudioTrack;

    /**
     * Being static synchronized, this runs op under the AudioPlayer class lock, which serialises
     * every access to audioTrackList across instances.
     */
    public static synchronized void operationAudioTrackList(Runnable op) {
        op.run();
    }

    /**
     * Applies the new global level to every live track, which overrides any level set on those
     * tracks through setVolume.
     */
    public static void setAudioVolume(final float volume) {
        AudioPlayer.volume = volume;
        operationAudioTrackList(new Runnable() {
            @Override
            public void run() {
                ListIterator<AudioTrack> it = audioTrackList.listIterator();
                while (it.hasNext()) {
                    AudioTrack track = it.next();
                    track.setStereoVolume(AudioPlayer.volume, AudioPlayer.volume);
                }

            }
        });
    }

    public AudioTrack createAudioTrack() {
        // The track's internal buffer is just the minimum size computed in open.
        final AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, audioFormatSampleRate, audioFormatChannel,
                audioFormatEncoding, minAudioBufSize, AudioTrack.MODE_STREAM);
        if (audioTrack == null || audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
            return null;
        }
        operationAudioTrackList(new Runnable() {
            @Override
            public void run() {
                audioTrackList.add(audioTrack);
            }
        });
        // A custom level of zero or above wins over the global one.
        audioTrack.setStereoVolume(customVolume < 0.0f ? volume : customVolume, customVolume < 0.0f ? volume : customVolume);
        audioTrack.play();
        return audioTrack;
    }

    public void destroyAudioTrack(final AudioTrack audioTrack) {
        if (audioTrack != null) {
            operationAudioTrackList(new Runnable() {
                @Override
                public void run() {
                    audioTrackList.remove(audioTrack);
                }
            });
            // Removed from the list before stop and release, so a later setAudioVolume does not
            // reach a released track.
            audioTrack.stop();
            audioTrack.release();
        }
    }

    public AudioQueueBuffer getEmptyQueueBuffer() {
        // When playing, the search starts after the buffer being played and wraps, skipping it;
        // with curBufferIndex 2 it checks 0 then 1. When idle, seekPos -1 also checks 0 then 1, so
        // index 2 is not handed out.
        int seekPos = isPlaying() ? curBufferIndex : -1;
        for (int i = 1; i < bufferQueue.length; ++i) {
            int index = (seekPos + i) % bufferQueue.length;
            if (bufferQueue[index].isEmpty()) {
                return bufferQueue[index];
            }
        }
        return null;
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public AudioQueueBuffer nextQueueBuffer() {
        // Advances unconditionally, then returns the buffer only if it holds at least one block;
        // null tells playAudioLoop the queue is drained.
        curBufferIndex = (curBufferIndex + 1) % bufferQueue.length;
        if (!bufferQueue[curBufferIndex].isEmpty()) {
            return bufferQueue[curBufferIndex];
        }
        return null;
    }

    public boolean open(int audioChannel, int bitsPerSample, int sampleRate) {
        if (isOpened) {
            Log.e("AudioPlayer", "Player has been opened, can't open again!");
            return false;
        }
        audioFormatEncoding = AudioFormat.ENCODING_DEFAULT;
        if (bitsPerSample == 16) {
            audioFormatEncoding = AudioFormat.ENCODING_PCM_16BIT;
        } else if (bitsPerSample == 8) {
            audioFormatEncoding = AudioFormat.ENCODING_PCM_8BIT;
        } else {
            Log.e("AudioPlayer", "Unsuppoted bits per sample " + bitsPerSample);
            return false;
        }

        audioFormatChannel = AudioFormat.CHANNEL_OUT_DEFAULT;
        if (audioChannel == 1) {
            audioFormatChannel = AudioFormat.CHANNEL_OUT_MONO;
        } else if (audioChannel == 2) {
            audioFormatChannel = AudioFormat.CHANNEL_OUT_STEREO;
        } else {
            Log.e("AudioPlayer", "Unsuppoted audio channel " + audioChannel);
            return false;
        }

        audioFormatSampleRate = sampleRate;
        minAudioBufSize = AudioTrack.getMinBufferSize(audioFormatSampleRate, audioFormatChannel, audioFormatEncoding);

        // Each buffer holds two minimum-size blocks.
        bufferQueue = new AudioQueueBuffer[3];
        for (int i = 0; i < bufferQueue.length; ++i) {
            bufferQueue[i] = new AudioQueueBuffer(minAudioBufSize * 2, minAudioBufSize);
        }

        isOpened = true;
        return true;
    }

    public boolean play() {
        if (!isOpened) {
            Log.e("AudioPlayer", "Player can't play before open!");
            return false;
        } else if (isPlaying) {
            Log.e("AudioPlayer", "Player is running, can't start playing!");
            return false;
        }

        // Restarts at buffer 0, which is played whatever its size.
        curBufferIndex = 0;
        curWorkingBuffer = bufferQueue[curBufferIndex];
        isPlaying = true;
        playThread = new PlayRunnable();
        executor.execute(playThread);

        return true;
    }

    public void playAudioLoop(final AudioTrack audioTrack) {
        mAudioTrack = audioTrack;
        while (isPlaying) {
            //no queued data left, stop playing
            if (curWorkingBuffer == null) {
                isPlaying = false;
                break;
            }

            //write at least one minimum buffer size of data
            if (curWorkingBuffer.getSize() > minAudioBufSize) {
                // Anything above one block is written whole; with minAudioBufSize 4096, a
                // 6000-byte buffer goes out as one 6000-byte write.
                audioTrack.write(curWorkingBuffer.getData(), 0, curWorkingBuffer.getSize());
            } else {
                // Pads with silence, so no bytes of an earlier playback are heard.
                Arrays.fill(curWorkingBuffer.getData(), curWorkingBuffer.getSize(), minAudioBufSize,
                        (byte) (audioFormatEncoding == AudioFormat.ENCODING_PCM_8BIT ? 0x80 : 0));
                // Exactly one block goes out; 3000 bytes with minAudioBufSize 4096 become 3000
                // bytes of audio plus 1096 of silence (0x80 for unsigned 8-bit, 0 for 16-bit).
                audioTrack.write(curWorkingBuffer.getData(), 0, minAudioBufSize);
            }

            // Emptied before advancing so getEmptyQueueBuffer can hand it out again.
            curWorkingBuffer.reset();
            curWorkingBuffer = nextQueueBuffer();

            try {
                // Paces writes 50 ms apart; an interrupt of the pool thread ends the loop.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                break;
            }
        }
        // Cleared first so setVolume stops addressing a track about to be destroyed.
        mAudioTrack = null;
        try {
            // Holds the pool thread half a second before PlayRunnable destroys the track.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Discards all queued data; curBufferIndex is left as it is.
     */
    public void resetQueueBuffer() {
        for (int i = 0; i < bufferQueue.length; ++i) {
            bufferQueue[i].reset();
        }
    }

    public void setVolume(float volume) {
        customVolume = volume;
        // Copied to a local because the loop thread may null the field between the check and the
        // call.
        AudioTrack audioTrack = mAudioTrack;
        if (audioTrack != null) {
            audioTrack.setStereoVolume(customVolume, customVolume);
        }
    }

    public void stop() {
        // Only clears the flag; the loop sees it on its next pass and the pool thread then
        // destroys the track.
        if (isPlaying) {
            isPlaying = false;
        }
    }

    class PlayRunnable implements Runnable {

        @Override
        public void run() {
            AudioTrack audioTrack = createAudioTrack();
            if (audioTrack == null) {
                Log.e("AudioPalyer", "Create audio track failed!");
                return;
            }
            playAudioLoop(audioTrack);
            destroyAudioTrack(audioTrack);
        }
    }

}
