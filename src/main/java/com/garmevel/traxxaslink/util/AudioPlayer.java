/*
 * Plays a raw, headerless file of big-endian 16-bit mono PCM at 11025 Hz through an AudioTrack in
 * streaming mode. Calls go setDataSource, then prepare, which builds the track, then start, which
 * begins a background loop that reads the file from _sampleIndex, turns the bytes into samples and
 * writes them to the track. stop and pause only raise _stopThread and change the track state, so
 * the position survives and the next start resumes from it unless seekTo moves it. release frees
 * the track under the lock the playback loop holds while writing.
 */
package com.garmevel.traxxaslink.util;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class AudioPlayer {
    protected final String TAG = this.getClass().getSimpleName();

    /**
     * Must match the rate the file was recorded at; seekTo, getCurrentPosition and getDuration all
     * convert between milliseconds and samples with it.
     */
    private static final int RECORDER_SAMPLE_RATE = 11025;
    private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_OUT_MONO;
    private static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;

    private AudioTrack _audioTrack = null;
    private int _minBufferSize;
    private long _audioFileLength = 0;
    private File _audioFile = null;
    /**
     * Position in samples, not bytes; each sample is two bytes of the file, so the byte offset is
     * twice this value. It is shared with the playback thread and advanced by the number of
     * samples the track accepted.
     */
    private long _sampleIndex = 0;
    private volatile boolean _stopThread = false;

    public AudioPlayer() {}

    public void setDataSource(File file) {
        _audioFile = file;
    }

    public void prepare() {
        if (_audioFile == null) {
            return;
        }

        _audioFileLength = _audioFile.length();

        // An empty or missing file (File.length gives 0 for a missing file) leaves the track
        // unbuilt, so start does nothing.
        if (_audioFileLength <= 0) {
            return;
        }

        _minBufferSize = AudioTrack.getMinBufferSize(RECORDER_SAMPLE_RATE, RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING);

        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                _audioTrack = new AudioTrack(
                        AudioManager.STREAM_MUSIC,
                        RECORDER_SAMPLE_RATE,
                        RECORDER_CHANNELS,
                        RECORDER_AUDIO_ENCODING,
                        _minBufferSize,
                        AudioTrack.MODE_STREAM);
            } else {
                _audioTrack = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(RECORDER_AUDIO_ENCODING)
                            .setSampleRate(RECORDER_SAMPLE_RATE)
                            .setChannelMask(RECORDER_CHANNELS)
                            .build())
                    .setBufferSizeInBytes(_minBufferSize)
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build();
            }
        } catch (UnsupportedOperationException e) {
            e.printStackTrace();
            // A failed build is reported to Crashlytics and leaves the track null, which makes
            // start, getDuration and the state queries inert.
            FirebaseCrashlytics.getInstance().recordException(e);
            _audioTrack = null;
        }
    }

    public void start() {
        if (isPlaying()) return;
        if (_audioFileLength == 0) return;
        if (_audioTrack == null) return;

        _stopThread = false;
        _audioTrack.play();
        playbackRunnable playbackThread = new playbackRunnable();
        new Thread(playbackThread).start();
    }

    public void stop() {
        if (isStopped()) return;

        _stopThread = true;
        if (_audioTrack == null) return;
        _audioTrack.stop();
    }

    public void pause() {
        if (isPaused()) return;

        _stopThread = true;
        if (_audioTrack == null) return;
        _audioTrack.pause();
    }

    public void seekTo(int msec) {
        synchronized (this) {
            // Milliseconds to samples, truncated: 500 ms gives 11025 × 0.5 = 5512.5, stored as
            // 5512. It is locked so the position does not change in the middle of a read-and-write
            // step.
            _sampleIndex = (int)(RECORDER_SAMPLE_RATE * ( (float)msec / (float)1000 ));
        }
    }

    public int getCurrentPosition() {
        // Inverse of seekTo: 5512 samples give 1000 × 5512 / 11025 ≈ 499.95, returned as 499 ms.
        return (int)(1000.0f * ((float)_sampleIndex / (float)RECORDER_SAMPLE_RATE));
    }

    public int getDuration() {
        if (_audioTrack == null) return 0;
        // Two bytes per sample: a 22050-byte file holds 11025 samples and lasts 1000 ms.
        return (int)(1000.0f * ((float)(_audioFileLength / 2) / (float)RECORDER_SAMPLE_RATE));
    }

    public boolean isPlaying() {
        return (_audioTrack != null &&
                _audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING);
    }

    public boolean isPaused() {
        return (_audioTrack != null &&
                _audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PAUSED);
    }

    public boolean isStopped() {
        return (_audioTrack != null &&
                _audioTrack.getPlayState() == AudioTrack.PLAYSTATE_STOPPED);
    }

    public void release() {
        _stopThread = true;
        synchronized (this) {
            if (_audioTrack == null) return;

            _audioTrack.release();
            _audioTrack = null;
        }
    }

    public class playbackRunnable implements Runnable {

        // Converts big-endian 16-bit PCM bytes to samples
        private short[] byte2short(byte[] bData, int offset, int length) {
            int size = Math.min(bData.length, length);
            short[] sData = new short[size / 2];
            for (int i =  0; i < sData.length; i++) {
                int Hbyte = bData[i * 2 + offset];
                int Lbyte = bData[i * 2 + 1 + offset] & 0xff;
                // The high byte keeps its sign and the low byte is masked to 0–255; the shift pair
                // sign-extends the low 16 bits, so bytes 0xFF, 0x38 become -256 | 0x38 = -200.
                sData[i] = (short) ((Hbyte << 8 | Lbyte) << 16 >> 16);
            }
            return sData;
        }

        @Override
        public void run() {
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

            int count;
            byte[] bData = new byte[_minBufferSize];
            RandomAccessFile waveFile = null;
            try {
                waveFile = new RandomAccessFile(_audioFile.getPath(), "r");
            } catch(IOException ex) {

            }
            if (waveFile == null)
                return;

            while (!_stopThread) {
                // Remaining bytes from the current position, capped at one track buffer; at the
                // end of the file this is zero and the loop keeps turning without writing until
                // _stopThread is set.
                long sampleOffset = (_sampleIndex * 2);
                int sampleCount = (int)(_audioFileLength - sampleOffset);
                int buffLen = Math.min(sampleCount, _minBufferSize);

                if (buffLen > 0) {

                    try {
                        long sampleAddress = waveFile.getFilePointer();

                        // Re-align the file pointer when seekTo has moved _sampleIndex since the
                        // last read.
                        if (sampleAddress != _sampleIndex * 2) {
                            waveFile.seek(_sampleIndex * 2);
                        }

                        if (_audioFileLength - waveFile.getFilePointer() < buffLen) {
                            continue;
                        }

                        // Holding the player's lock means release cannot free the track between
                        // the null check and the write, and seekTo cannot move the position
                        // mid-step.
                        synchronized (AudioPlayer.this) {
                            count = waveFile.read(bData, 0, buffLen);

                            if (count > 0) {
                                short[] buffer = byte2short(bData,0, buffLen);

                                if (_audioTrack != null) {
                                    int csamples = _audioTrack.write(buffer, 0, buffer.length);
                                    // Advance by the count that write returns rather than by the
                                    // bytes read.
                                    _sampleIndex += csamples;
                                }
                            }
                        }
                    } catch(IOException ex) {

                    } catch(IllegalStateException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                }
            }
            try {
                waveFile.close();
            } catch(IOException e) {
            }
        }
    }
}
