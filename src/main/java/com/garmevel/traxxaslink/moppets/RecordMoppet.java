/*
 * Sits between a source and a target, passing every value through while also sampling it into a
 * time series at a fixed 0.1 s rate. setMaxRecordingLength must be called before start, because it
 * creates the buffer. save then writes the buffer under guid, type and position when a recording
 * track is set.
 */
package com.garmevel.traxxaslink.moppets;

import com.garmevel.traxxaslink.traxxasdb.TLTelemetryRecordingTrack;

public class RecordMoppet extends Moppet implements Moppet.MoppetTarget {
    // the instance variables
    public String type;
    public int position;
    public String name;
    public String guid;

    public TLTelemetryRecordingTrack recordingTrack;

    private double _startTime;
    private int _sampleCount;
    private TimeSeriesBuffer _timeSeries;

    public void start() {
        _timeSeries.clearBuffer();
        // Seconds from a monotonic clock, so changes to the wall clock do not disturb the sample
        // count.
        _startTime = System.nanoTime() / 1000000000.;
        _sampleCount = 0;
    }

    public Object[] save( float maxLength ) {
        // Stays null when there is no recording track, in which case nothing is written.
        Object[] data = null;
        if( recordingTrack != null ) {
            data = _timeSeries.saveDataToFile( guid, type, position, maxLength );
        }
        return data;
    }

    public Object[] save() {
        return save( Float.MAX_VALUE );
    }

    public void setMaxRecordingLength( float secondsMax ) {
        if( _timeSeries == null ) {
            // Ten samples per second, so 60 s gives a 600-sample buffer.
            _timeSeries = new TimeSeriesBuffer((int) (secondsMax * 10), 0.1f);
        } else {
            _timeSeries.setMaxSize( (int) (secondsMax * 10) );
        }
    }

    public float recordingLength() {
        if( _timeSeries == null )
            return 0;
        return _timeSeries.currentTime();
    }

    @Override
    public void close() {
        super.close();
    }

    @Override
    public void sourceValueUpdated( Object value ) {
        // Null values are neither recorded nor forwarded.
        if( value == null )
            return;

        if( _timeSeries != null ) {
            double newTime = System.nanoTime() / 1000000000.;
            double deltaTime = newTime - _startTime;
            // Samples due since start at 0.1 s each. If the previous value came at 0.2 s (2
            // samples) and this one at 0.55 s, 5 are due, so this value is written three times.
            // Values arriving within the same tick add nothing.
            int samplesToWrite = (int) (deltaTime / 0.1);
            while (_sampleCount < samplesToWrite) {
                _timeSeries.addSampleValue( value );
                _sampleCount++;
            }
        }
        if (moppetTarget != null)
            moppetTarget.sourceValueUpdated( value );
    }
}
