/*
 * Base for data nodes: each holds an optional target that receives values through
 * sourceValueUpdated, and close is a hook that subclasses extend.
 */
package com.garmevel.traxxaslink.moppets;

public class Moppet {
    public interface MoppetTarget {
        void sourceValueUpdated( Object value );
    }

    protected final String TAG = this.getClass().getSimpleName();   // for debug messages

    public MoppetTarget moppetTarget;

    public void close() {

    }
}
