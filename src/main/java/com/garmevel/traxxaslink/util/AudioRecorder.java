/*
 * Records microphone audio as raw 16-bit mono PCM at 11025 Hz into a file, in the format
 * AudioPlayer reads back. start builds a fresh AudioRecord, opens the output file and launches a
 * low-priority thread that reads blocks of samples and writes each one through a buffered
 * DataOutputStream. stop interrupts that thread and waits for it before stopping the recorder and
 * closing the stream, so no write follows the close.
 */
package com.garmevel.traxxaslink.util;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.garmevel.traxxaslink.MainViewModel;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class AudioRecorder {
    protected final String TAG = this.getClass().getSimpleName();

    static final int RECORDER_SAMPLE_RATE = 11025;
    static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
    static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;

    AudioRecord _audioRecord = null;
    boolean _isRecording = false;
    private Thread _recordThread;
    private short[] _audioBuffer;
    private int _bufferSize;
    private DataOutputStream _dataOutputStream;
    private String _outputFilePath;

    public AudioRecorder() {
        if (MainViewModel.instance.getMainActivity() != null) {
            String path = MainViewModel.instance.getApplication().getFilesDir().getAbsolutePath();
            // Default target inside the app's private files directory; it is set only when a main
            // activity exists, otherwise setOutputFile must be called before start.
            _outputFilePath = path + "/test.pcm";
        }
    }

    public void setOutputFile(String filePath) {
        _outputFilePath = filePath;
    }

    public AudioRecord findAudioRecord() {
        int bufferSize = AudioRecord.getMinBufferSize(RECORDER_SAMPLE_RATE, RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING);
        if (bufferSize > 0) {
            // The read buffer holds 50 times as many shorts as the minimum size in bytes, so a
            // minimum of 1024 gives 51200 samples per read, while the recorder itself is given
            // only the minimum.
            _bufferSize = 50 * bufferSize;     // Allocate 50 times the minimum buffer size
            AudioRecord recorder = null;
            // No recorder is built while the record permission is still needed; this falls through
            // to the warning and a null result.
            if (!MainViewModel.instance.needsAudioRecordPermission()) {
                recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, RECORDER_SAMPLE_RATE, RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING, bufferSize);
            }
            if (recorder != null) {
                if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                    _audioBuffer = new short[_bufferSize];
                    return recorder;
                }
                recorder.release();
            }
        } else {
            // getMinBufferSize reports errors as zero or negative codes, which are logged here.
            MainViewModel.instance.log(Log.WARN, TAG, "Getting bad value error when attempting to get the minimum buffer size. " + bufferSize);
        }
        MainViewModel.instance.log(Log.WARN, TAG, "Unable to find a valid AudioRecord instance");
        return null;
    }

    public void start() {
        if (_isRecording) return;

        release();
        _audioRecord = findAudioRecord();
        if (_audioRecord == null || _audioBuffer == null) {
            return;
        }

        if (_audioRecord.getState() ==  AudioRecord.STATE_UNINITIALIZED) {
            return;
        }

        File file = new File(_outputFilePath);
        try {
            // createNewFile returns false when the file already exists. In that case the existing
            // file is opened and overwritten.
            if(file.createNewFile() || file.exists()) {
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
                _dataOutputStream = new DataOutputStream(bufferedOutputStream);
            }
        } catch (IOException e) {
            // If the file cannot be opened, _dataOutputStream stays null and the thread still
            // reads audio but writes nothing.
            e.printStackTrace();
        }

        try {
            _audioRecord.startRecording();
            _isRecording = true;
            _recordThread = new Thread(_recordRunnable);
            _recordThread.setPriority(Thread.MIN_PRIORITY);
            _recordThread.start();
        } catch (IllegalStateException e) {
            // On a failed start the recorder is released and _isRecording stays false.
            _audioRecord.release();
            e.printStackTrace();
        }
    }

    public void stop() {
        if (!_isRecording) return;

        if (!_recordThread.isInterrupted()) {
            // Interrupting and then joining makes sure the thread has left its loop before the
            // stream below is closed.
            _recordThread.interrupt();
            try {
                _recordThread.join();
                MainViewModel.instance.log(Log.INFO, TAG, "Exited audio recording thread.");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            _recordThread = null;
        }

        if (_audioRecord != null && _audioRecord.getState() == _audioRecord.STATE_INITIALIZED) {
            _audioRecord.stop();
        }

        _isRecording = false;
        if (_dataOutputStream != null) {
            try {
                // Closing also flushes the buffered stream, so the last samples reach the file
                // only here.
                _dataOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            _dataOutputStream = null;
        }
    }

    public void release() {
        if (_isRecording) stop();
        if (_audioRecord == null) return;
        _audioRecord.release();
        _audioRecord = null;
    }

    private final Runnable _recordRunnable = new Runnable() {
        @Override
        public void run() {
            MainViewModel.instance.log(Log.INFO, TAG, "Starting audio recording thread...");

            int n;
            while(true) {
                try {
                    // read blocks until samples arrive; a negative error code makes the copy loop
                    // run zero times.
                    n = _audioRecord.read(_audioBuffer,0, _bufferSize);
                    if(_audioBuffer != null) {
                        if(_audioBuffer.length >= n) {
                            for(int i = 0; i < n; i++) {
                                if(_dataOutputStream != null) {
                                    // writeShort writes the high byte first, the order that
                                    // AudioPlayer's byte2short expects.
                                    _dataOutputStream.writeShort(_audioBuffer[i]);
                                }
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                try {
                    // The sleep is where interruption is seen: an interrupt during read leaves the
                    // flag set and this sleep throws at once, ending the thread.
                    Thread.sleep(1, 0);
                } catch (InterruptedException e) {
                    MainViewModel.instance.log(Log.INFO, TAG, "Exiting audio recording thread...");
                    return;
                }
            }
        }
    };
}
