package com.garmevel.traxxaslink.moppets;

import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.util.ByteBufferArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

// a time series buffer that stores objects (could be numbers or generic objects)
// the buffer manages its own size by starting at 0 and filling up until it reaches a agreed max,
// then the buffer starts replacing existing elements as if it was a FIFO queue.
// the fifo queue top index acts as a wrap-around as to always maintain a fixed size buffer.

public class TimeSeriesBuffer {

    public float samplingPeriod;

    /**
     * 36000 samples, the size that setMaxSize falls back to when given zero or less.
     */
    double _lastSampleTime = 0;
    private int _startIndex = 0;
    private int _currentIndex = 0;
    private int _bufferSize = RECORDING_BUFFER_DEFAULT_SIZE;
    private Object _buffer[] = null;

    private static final int RECORDING_BUFFER_DEFAULT_SIZE = 60 * 10 * 60; // 1 hr at 10 samples/sec

    // constructor using the default sample period.
    public TimeSeriesBuffer(int buffer_size) {
        this(buffer_size, 0.1f); // default to 100ms sample period (10 samples/sec)
    }

    public TimeSeriesBuffer(int buffer_size, float sampling_period) {
        samplingPeriod = sampling_period;
        setMaxSize(buffer_size);

    }

    // how many samples in the currrent buffer
    public int currentSamples() {
        // Once the buffer is full this stays at _bufferSize. For example, size 3 after 5 writes
        // gives current 5 and start 2, so 3 samples.
        return _currentIndex - _startIndex;
    }

    // how many samples in the entire buffer
    public int lengthSamples() {
        return _bufferSize;
    }

    // how many seconds in the buffer
    public float currentTime() {
        return currentSamples() * samplingPeriod;
    }

    // max number of seconds the buffer can store
    public float lengthTime() {
        return lengthSamples() * samplingPeriod;
    }

    // public method to add value to the buffer
    public void addSampleValue(Object value) {

        // circular buffer: the write position wraps around, overwriting the oldest value once full
        _buffer[_currentIndex % _bufferSize] = value;
        // The pre-increment means the start index only moves once the write count exceeds the
        // size. With size 3, the 4th write makes current 4 and start 1, dropping the oldest
        // sample.
        if (++_currentIndex > _bufferSize) {

            _startIndex = _currentIndex - _bufferSize;

        }

    }

    // public method to get a value from the buffer
    public Object valueAtSampleIndex(int index) {
        // Index 0 is the oldest retained sample. Meaningful indexes run from 0 to
        // currentSamples()-1.
        return _buffer[(_startIndex + index) % _bufferSize];

    }


    public void clearBuffer() {
        // Only the indices are reset. The old objects stay in the array but are no longer
        // reachable through valid indexes.
        _currentIndex = _startIndex = 0;

    }

    // static method to generate a new timeseriesbuffer based on the contents of a specified filename
    public static TimeSeriesBuffer timeSeriesBuffer(String sensorPef, String dataType, int index) {
        // Size 0 allocates the default size. loadBufferFile then resizes to the file's sample
        // count, or leaves an empty default-size buffer if no file exists.
        TimeSeriesBuffer buffer = new TimeSeriesBuffer(0, 0.1f); // we start with nothing yet.
        try {
            buffer.loadBufferFile(sensorPef, dataType, index);

        } catch (IOException e) {
            e.printStackTrace();
        }
        return buffer;

    }

    // writes the buffered samples as little-endian floats to the recording file, then clears the buffer
    public Object[]  saveDataToFile(String sensorPref, String dataType, int index, float maxSaveSeconds) {

        // Callers must handle null, which is also returned when writing fails.
        if (sensorPref == null || sensorPref.isEmpty() || MainViewModel.i.getMainActivity() == null) {
            return null; // nothing to save without a sensor preference or an activity
        }

        ArrayList<Object> list = new ArrayList<>();
        // build the recording file name & path
        String filepath = MainViewModel.i.getApplication().getFilesDir().getAbsolutePath();
        // loadBufferFile reads the same name pattern, so both must change together. Locale.US
        // keeps the index in ASCII digits.
        filepath += "/" + String.format(Locale.US, "recordings_%s_%s_%d.track", sensorPref, dataType, index);
        OutputStream stream = null;
        int numSamples = 0;

        try {
            stream = new FileOutputStream(filepath);
            numSamples = currentSamples();
            // Float.MAX_VALUE means no time limit.
            if (maxSaveSeconds != Float.MAX_VALUE) {
                // For example, 30 s at a 0.1 s period allows 300 samples. The loop starts at
                // _startIndex, so the limit keeps the oldest samples.
                if (numSamples > ((int) (maxSaveSeconds / samplingPeriod))) {
                    numSamples = ((int) (maxSaveSeconds / samplingPeriod));
                }
            }
            for (int i = 0; i < numSamples; i++) {
                byte b[];
                // Record layout is 12 bytes for AccelValue, 8 for AngleValue and 4 for any Number.
                // Doubles are narrowed to float.
                Object entry = _buffer[(_startIndex + i) % _bufferSize];

                if (entry instanceof AccelValue) {
                    AccelValue av = (AccelValue) entry;
                    float accelx = (float) av.accelX;
                    float accely = (float) av.accelY;
                    float accelz = (float) av.accelZ;

                    byte[] accelx_ba = ByteBuffer.allocate(4)
                            .order(ByteOrder.LITTLE_ENDIAN)
                            .putFloat(accelx)
                            .array();
                    byte[] accely_ba = ByteBuffer.allocate(4)
                            .order(ByteOrder.LITTLE_ENDIAN)
                            .putFloat(accely)
                            .array();
                    byte[] accelz_ba = ByteBuffer.allocate(4)
                            .order(ByteOrder.LITTLE_ENDIAN)
                            .putFloat(accelz)
                            .array();

                    stream.write(accelx_ba);
                    stream.write(accely_ba);
                    stream.write(accelz_ba);
                } else if (entry instanceof AngleValue) {
                    AngleValue av = (AngleValue) entry;
                    float anglex = (float) av.angleX;
                    float angley = (float) av.angleY;

                    byte[] anglex_ba = ByteBuffer.allocate(4)
                            .order(ByteOrder.LITTLE_ENDIAN)
                            .putFloat(anglex)
                            .array();
                    byte[] angley_ba = ByteBuffer.allocate(4)
                            .order(ByteOrder.LITTLE_ENDIAN)
                            .putFloat(angley)
                            .array();

                    stream.write(anglex_ba);
                    stream.write(angley_ba);
                } else if (entry instanceof  Number) {
                    float temp = ((Number) entry).floatValue();
                    b = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(temp).array();
                    stream.write(b);
                }

                // Entries of other types write no bytes but are still returned in the list.
                list.add(entry);

            }

            stream.flush();
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
            return null;
        }

        // The buffer is cleared only after a successful write. On an IOException the samples are
        // kept.
        this.clearBuffer();
        return list.toArray(new Object[list.size()]);

    }

    // loads the recording file, falling back to the file name without the data type
    private void loadBufferFile(String sensorPref, String dataType, int index) throws IOException {

        if (sensorPref != null && !sensorPref.isEmpty() && MainViewModel.i.getMainActivity() != null) {


            String filename = MainViewModel.i.getApplication().getFilesDir().getAbsolutePath();
            filename += "/" + String.format(Locale.US, "recordings_%s_%s_%d.track", sensorPref, dataType, index);
            File file = new File(filename);
            // If the data-typed file is missing, fall back to the name without the data type. If
            // neither exists, the buffer is left as it was.
            if (file.exists() == false) {
                filename = MainViewModel.i.getApplication().getFilesDir().getAbsolutePath();
                filename += "/" + String.format(Locale.US, "recordings_%s_%d.track", sensorPref, index);
                file = new File(filename);
                if (file.exists() == false) {
                    return;
                }
            }

            float value = 0;
            long length = file.length();
            InputStream stream = null;
            try {
                stream = new FileInputStream(file);
                byte buffer[] = new byte[1024]; //adjust if you want
                int bytesRead;
                // Pre-sized to the file length so appends should not need to grow it.
                ByteBufferArray pre_buffer = new ByteBufferArray((int) length);

                while ((bytesRead = stream.read(buffer)) > 0) {

                    for (int i = 0; i < bytesRead; i++) {
                        pre_buffer.append(buffer[i]);
                    }
                }

                byte[] buffer2 = pre_buffer.toByteArray();
                int number_of_samples = 0;

                // dataType must match the type used when saving, or records are split at the wrong
                // size. Integer division drops a trailing partial record: 20 bytes read as angle
                // gives 2 samples.
                if (dataType != null && dataType.compareTo("angle") == 0){
                    number_of_samples = (buffer2.length/8); // 8 bytes per sample
                } else if (dataType != null && dataType.compareTo("accel") == 0){
                    number_of_samples = (buffer2.length/12);
                } else {
                    number_of_samples = (buffer2.length/4); // 4 bytes per float
                }


                // Sizing the buffer to exactly the sample count means loading never wraps. An
                // empty file falls back to the default size.
                setMaxSize(number_of_samples);
                int entry_index = 0;

                for (int i = 0; i < number_of_samples; i++) {
                    if (dataType != null && dataType.compareTo("angle") == 0) {
                        // get anglex byte buffer
                        byte anglex_by[] = Arrays.copyOfRange(buffer2, 8*i, 8*i+4);
                        // get angley byte buffer
                        byte angley_by[] = Arrays.copyOfRange(buffer2, 8*i+4, 8*i+8);

                        // convert byte buffers
                        float anglex = ByteBuffer.wrap(anglex_by).order(ByteOrder.LITTLE_ENDIAN).getFloat();
                        float angley = ByteBuffer.wrap(angley_by).order(ByteOrder.LITTLE_ENDIAN).getFloat();
                        this.addSampleValue(new AngleValue(anglex, angley));

                    } else  if (dataType != null && dataType.compareTo("accel") == 0){
                        // get accelx byte buffer
                        byte accelx_by[] = Arrays.copyOfRange(buffer2, 12*i, 12*i+4);
                        // get accely byte buffer
                        byte accely_by[] = Arrays.copyOfRange(buffer2, 12*i+4, 12*i+8);
                        // get accelz byte buffer
                        byte accelz_by[] = Arrays.copyOfRange(buffer2, 12*i+8, 12*i+12);

                        // convert byte buffers
                        float accelx = ByteBuffer.wrap(accelx_by).order(ByteOrder.LITTLE_ENDIAN).getFloat();
                        float accely = ByteBuffer.wrap(accely_by).order(ByteOrder.LITTLE_ENDIAN).getFloat();
                        float accelz = ByteBuffer.wrap(accelz_by).order(ByteOrder.LITTLE_ENDIAN).getFloat();
                        this.addSampleValue(new AccelValue(accelx, accely, accelz));

                    } else {
                        // entry_index always equals 4*i here.
                        byte tempBytes[] = Arrays.copyOfRange(buffer2, entry_index, entry_index+4);
                        entry_index += 4;

                        value = ByteBuffer.wrap(tempBytes).order(ByteOrder.LITTLE_ENDIAN).getFloat();
                        // Stored as a boxed Float, which saveDataToFile writes back as a Number.
                        this.addSampleValue(value);

                    }
                }

                stream.close();

            } catch (FileNotFoundException e) {
                // track doesnt exist!
                e.printStackTrace();
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }

    }

    public int size() {
        return 0;
    }

    public void setMaxSize(int newSize) {
        // All existing samples are discarded on any resize, even when growing.
        clearBuffer(); // force the buffer to re-initialized
        if (newSize <= 0) {
            _bufferSize = RECORDING_BUFFER_DEFAULT_SIZE;
        } else {
            _bufferSize = newSize;
        }
        _buffer = new Object[_bufferSize]; // recreate the array.
    }
}
