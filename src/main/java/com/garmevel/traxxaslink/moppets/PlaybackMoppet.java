/*
 * Replays a recorded time series to its target. play resets the position and loads the track's
 * buffer, but only once per instance. setTime seeks proportionally within the recording and emits
 * that sample, and update re-emits the sample at the current index. When a seek runs past the last
 * sample, the delegate is told once per play that the end was reached.
 */
package com.garmevel.traxxaslink.moppets;

import com.garmevel.traxxaslink.traxxasdb.TLTelemetryRecordingTrack;

public class PlaybackMoppet extends Moppet {
    private boolean _notifiedPlaybackDelegate;

    public interface PlaybackMoppetDelegate {
        void playbackReachedEndOfFile(PlaybackMoppet moppet);
    }

    // the instance variables
    public String type;
    public String guid;
    public int position;
    public String name;

    public float currentTime;
    public int currentIndex;
    public PlaybackMoppetDelegate playbackDelegate;

    public TLTelemetryRecordingTrack recordingTrack;
    public TimeSeriesBuffer timeSeries = null;
    private boolean _loaded;
    public float actualRecordingLength = 1.f;

    public PlaybackMoppet() {
        currentTime = 0;
        _loaded = false;
        // A 600-sample buffer at 0.1 s is kept until load replaces it with the stored track.
        timeSeries = new TimeSeriesBuffer( 600, 0.1f );
    }

    public void play() {

        currentIndex = 0;
        _notifiedPlaybackDelegate = false;

        // Only a track with a guid is loaded; currentIndex is 0 here, so currentTime resets to 0.
        if( recordingTrack != null && guid != null ) {
            load();
            currentTime = currentIndex * timeSeries.samplingPeriod;
        }

        if( timeSeries != null ) {
            timeSeries.size();
        }
    }

    public void load() {
        // Loading happens once per instance, and later plays reuse the same buffer.
        if (_loaded)
            return;

        if (recordingTrack != null && guid != null) {
            // The buffer is fetched by guid, type and position, the same keys RecordMoppet saves
            // under.
            timeSeries = TimeSeriesBuffer.timeSeriesBuffer(guid, type, position);
            actualRecordingLength = timeSeries.lengthTime();
           _loaded = true;
        }
    }

    public void setTime( float f ) {
        actualRecordingLength = timeSeries.lengthTime();
        // Clamping keeps the fraction at most 1; a 60 s recording of 600 samples sought to 30 s
        // gives index 300. Seeking to the very end gives an index equal to the sample count, which
        // takes the end-of-file path.
        f = Math.min( actualRecordingLength, f );

        float fraction = f / actualRecordingLength;
        currentIndex = (int)((float)timeSeries.lengthSamples() * fraction);
        updateCurrent();
    }

    private void updateCurrent() {
        if( currentIndex < timeSeries.lengthSamples() ) {
            Object value = timeSeries.valueAtSampleIndex( currentIndex );
            currentTime = currentIndex * timeSeries.samplingPeriod;
            if (moppetTarget != null)
                moppetTarget.sourceValueUpdated(value);
        } else {
            // The flag is cleared only in play, so repeated seeks past the end notify just once.
            if( !_notifiedPlaybackDelegate && playbackDelegate != null ) {
                playbackDelegate.playbackReachedEndOfFile( this );
                _notifiedPlaybackDelegate = true;
            }
        }
    }

    public void update() {
        if( currentIndex < timeSeries.lengthSamples() ) {
            Object value = timeSeries.valueAtSampleIndex( currentIndex );
            // Time comes from the buffer here, unlike the index-based time in updateCurrent.
            currentTime = timeSeries.currentTime();
            actualRecordingLength = timeSeries.lengthTime();
            if (moppetTarget != null)
                moppetTarget.sourceValueUpdated(value);
        }
    }

    @Override
    public void close() {
        super.close();
    }
}
