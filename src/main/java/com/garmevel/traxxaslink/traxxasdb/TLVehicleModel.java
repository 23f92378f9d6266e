/*
 * Extends the generated vehicle-model entity with lookups, cloning and per-channel settings
 * access. Static finders query ManagedObjectContext.defaultContext or sharedContext by the
 * "version" attribute. createModelWithModelVersion copies a default-context model into the shared
 * context and patches gauges on the copy only. Instance methods map a channel setup id and a
 * setting id onto the matching ch1 to ch5 accessors, build sensor instances and order the active
 * ones, and resolve body and overlay image paths under the models folder, picking numbered
 * variants by the active body index. The name getter prefers a Base64-encoded, decrypted stored
 * name over the plain one.
 */
package com.garmevel.traxxaslink.traxxasdb;

import android.text.TextUtils;
import android.util.Base64;

import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.R;
import com.garmevel.traxxaslink.bart.message.GarmevelMessage;
import com.garmevel.traxxaslink.traxxasdb.generated._TLVehicleModel;
import com.garmevel.traxxaslink.util.StringUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class TLVehicleModel extends _TLVehicleModel {

    public boolean modified = false;

    /**
     * Passes both arguments straight to the generated superclass; the entity name and context come
     * from whoever creates the object.
     */
    public TLVehicleModel( String entityName, ManagedObjectContext inObjectContext ) {
        super ( entityName, inObjectContext );
    }

    /**
     * Returns every vehicle model in the default context, in ascending "version" order. A null
     * fetch result gives an empty array, not null.
     */
    public static TLVehicleModel[] allModels() {
        ArrayList<TLVehicleModel> models = new ArrayList<>();
        TLVehicleModel[] theModels;

        Sort[] sorters = {
                new Sort ( "version" ),
        };
        ManagedObject[] data = ManagedObjectContext.defaultContext.fetchEntities("TLVehicleModel", sorters );

        if( data != null ){
            for (ManagedObject datum : data) {
                models.add((TLVehicleModel) datum);
            }
        }
        theModels = models.toArray(new TLVehicleModel[models.size()]);

        return theModels;
    }
    /**
     * Same fetch and ordering as allModels, but keeps only models whose category count is zero. A
     * null fetch result gives an empty array.
     */
    public static TLVehicleModel[] allUncategorizedModels() {
        ArrayList<TLVehicleModel> models = new ArrayList<>();
        TLVehicleModel[] theModels;

        Sort[] sorters = {
                new Sort ( "version" ),
        };
        ManagedObject[] data = ManagedObjectContext.defaultContext.fetchEntities("TLVehicleModel", sorters );

        if( data != null ){
            for (ManagedObject datum : data) {
                TLVehicleModel model = (TLVehicleModel) datum;
                if (model.get_categoriesCount() == 0) {
                    models.add((TLVehicleModel) datum);
                }
            }
        }
        theModels = models.toArray(new TLVehicleModel[models.size()]);

        return theModels;
    }
    /**
     * Shared lookup for the two public finders. A null or empty version returns null without
     * querying. Otherwise the result is whatever fetchEntity returns for an equality match on
     * "version" in the given context, which may be null.
     */
    private static TLVehicleModel modelWithModelVersion( String modelVersion, ManagedObjectContext inObjectContext ) {
        if( modelVersion != null && !modelVersion.isEmpty() ) {
            Predicate[] predicates ={
                    new Predicate ( "version", Predicate.Condition.EQUAL, modelVersion ),
            };
            return (TLVehicleModel) inObjectContext.fetchEntity ( "TLVehicleModel", predicates );
        }
        else {
            return null;
        }
    }
    /**
     * Looks up the model in the default context. The default context holds the reference copies
     * that channelSetupStoreForId and defaultName read from.
     */
    public static TLVehicleModel defaultModelWithModelVersion( String modelVersion ) {
        return modelWithModelVersion ( modelVersion, ManagedObjectContext.defaultContext );
    }

    /**
     * Looks up the model in the shared context, where the clones made by
     * createModelWithModelVersion are placed.
     */
    public static TLVehicleModel sharedModelWithModelVersion( String modelVersion ) {
        return modelWithModelVersion ( modelVersion, ManagedObjectContext.sharedContext );
    }

    /**
     * Checks only the default context, so a version that exists only as a shared clone reports
     * false.
     */
    public static boolean modelVersionExists( String modelVersion ) {
        TLVehicleModel model = defaultModelWithModelVersion ( modelVersion );
        return model != null;
    }

    // Remaps the speed gauges to MPH gauge faces for models whose version begins with "6407".
    private static void fixXO1SpeedGauge( TLVehicleModel model ) {
        if (model == null) {
            return;
        }
        // Compares the first four characters of the version. For example, a version of "6407x"
        // matches, and gauges are remapped below.
        if (model.get_version().substring(0,4).compareTo("6407") == 0) {
            for ( TLDashboard dashboard : model.get_dashboards() ) {
                // Dashboard names are matched without regard to case. Dashboards with any other
                // name are left unchanged.
                if ( dashboard.get_name().equalsIgnoreCase("Gauge Cluster Dashboard") ) {
                    // Map the gauge at position 2 to an MPH gauge
                    for ( TLGaugeInstance gauge : dashboard.get_gauges() ) {
                        if ( gauge.get_positionValue() == 2 ) {
                            gauge.set_gaugeObject(TLGauge.gaugeWithName("GaugeFaceMPH120"));
                        }
                    }
                }
                else if ( dashboard.get_name().equalsIgnoreCase("Grid Dashboard") ) {
                    // Map the gauge at position 9 to an MPH gauge
                    for ( TLGaugeInstance gauge : dashboard.get_gauges() ) {
                        if ( gauge.get_positionValue() == 9 ) {
                            // Only a TLGridGauge gets the range index of 3. Any other gauge type
                            // returned for this name is assigned as is.
                            TLGauge speedGauge = TLGauge.gaugeWithName("GaugeFaceMPHGrid");
                            if (speedGauge instanceof TLGridGauge) {
                                ((TLGridGauge)speedGauge).set_rangeIndex(3);
                            }
                            gauge.set_gaugeObject(speedGauge);
                        }
                    }
                }
            }
        }
    }

    /// Clone a shared model based on the modelVersion string.
    public static TLVehicleModel createModelWithModelVersion( String modelVersion ) {
        if( modelVersion != null && !modelVersion.isEmpty() ) {
            Predicate[] predicates ={
                    new Predicate ( "version", Predicate.Condition.EQUAL, modelVersion ),
            };
            TLVehicleModel originalModel = (TLVehicleModel) ManagedObjectContext.defaultContext.fetchEntity ( "TLVehicleModel", predicates );
            if ( originalModel == null ) {
                return null;
            }

            TLVehicleModel sharedModel = (TLVehicleModel) ManagedObjectContext.sharedContext.cloneObject ( originalModel );
            // Runs after cloning so the speed-gauge remap lands on the shared copy and not on the
            // default-context reference.
            fixXO1SpeedGauge( sharedModel );
            return sharedModel;
        }
        else {
            return null;
        }

    }

    /// Given a ChannelSetupId, find and return the channel setup group for that id.
    public TLChannelSetup channelSetupForId (GarmevelMessage.ChannelSetupId setupId) {
        TLChannelSetup theSetup = null;

        TLChannelSetup[] channels = get_channels();

        if (channels != null) {
            for (TLChannelSetup setup : channels) {
                if (setup.get_entityId() == setupId.ordinal()) {
                    theSetup = setup;
                    break;
                }
            } // end for
        }

        return theSetup;
    }

    /**
     * Builds a ChannelSetupStore from the primitive-value getters of one channel. It has a side
     * effect: a NaN midpoint is replaced by the midpoint of the default-context model with the
     * same version, and that value is written back into this model. A setup id outside the five
     * cases returns a store with all fields at 0.
     */
    public ChannelSetupStore channelSetupStoreForId( GarmevelMessage.ChannelSetupId setupId ) {
        // Fetched before the switch because every case may need its midpoint as a fallback. The
        // lookup happens even when the stored midpoint is valid.
        TLVehicleModel defaultModel = defaultModelWithModelVersion ( get_version() );
        ChannelSetupStore store = new ChannelSetupStore();

        switch ( setupId ) {
            case eChannel_Steering:
                store.hiEndPt   = get_ch1EndPointHighValue();
                store.loEndPt   = get_ch1EndPointLowValue();

                // NaN marks a midpoint that was never set. Writing the fallback back through
                // set_ch1EndPointMid means later reads of this model see the default value
                // directly.
                float mid = get_ch1EndPointMidValue ();
                if ( Float.isNaN( mid ) ) {
                    mid = defaultModel.get_ch1EndPointMidValue ();
                    set_ch1EndPointMid (mid);
                }
                store.midEndPt  = mid;
                store.trim      = get_ch1TrimValue();
                store.subtrim      = get_ch1SubTrimValue();
                store.reversed  = get_ch1ServoReverseValue();
                break;
            case eChannel_Throttle:
                store.hiEndPt   = get_ch2EndPointHighValue();
                store.loEndPt   = get_ch2EndPointLowValue();

                // Reuses the mid variable declared in the steering case. Java switch cases share
                // one scope, so it is only reassigned here.
                mid = get_ch2EndPointMidValue ();
                if ( Float.isNaN( mid ) ) {
                    mid = defaultModel.get_ch2EndPointMidValue ();
                    set_ch2EndPointMid (mid);
                }
                store.midEndPt  = mid;
                store.trim      = get_ch2TrimValue();
                store.subtrim      = get_ch2SubTrimValue();
                store.reversed  = get_ch2ServoReverseValue();
                break;
            case eChannel_Channel3:
                store.hiEndPt   = get_ch3EndPointHighValue();
                store.loEndPt   = get_ch3EndPointLowValue();

                mid = get_ch3EndPointMidValue ();
                if ( Float.isNaN( mid ) ) {
                    mid = defaultModel.get_ch3EndPointMidValue ();
                    set_ch3EndPointMid (mid);
                }
                store.midEndPt  = mid;
                store.trim      = get_ch3TrimValue();
                store.subtrim      = get_ch3SubTrimValue();
                store.reversed  = get_ch3ServoReverseValue();
                break;
            case eChannel_Channel4:
                store.hiEndPt   = get_ch4EndPointHighValue();
                store.loEndPt   = get_ch4EndPointLowValue();
                mid = get_ch4EndPointMidValue ();
                if ( Float.isNaN( mid ) ) {
                    mid = defaultModel.get_ch4EndPointMidValue ();
                    set_ch4EndPointMid (mid);
                }
                store.midEndPt  = mid;
                store.trim      = get_ch4TrimValue();
                store.subtrim      = get_ch4SubTrimValue();
                store.reversed  = get_ch4ServoReverseValue();
                break;
            case eChannel_Channel5:
                store.hiEndPt   = get_ch5EndPointHighValue();
                store.loEndPt   = get_ch5EndPointLowValue();
                mid = get_ch5EndPointMidValue ();
                if ( Float.isNaN( mid ) ) {
                    mid = defaultModel.get_ch5EndPointMidValue ();
                    set_ch5EndPointMid (mid);
                }
                store.midEndPt  = mid;
                store.trim      = get_ch5TrimValue();
                store.subtrim      = get_ch5SubTrimValue();
                store.reversed  = get_ch5ServoReverseValue();
                break;
        }

        return store;
    }
    /**
     * Fills a caller-supplied store from the boxed getters instead of creating a new one. A
     * missing low or high end point falls back to the midpoint, so an unset range collapses to the
     * centre. Fields for any setup id other than the five listed are left untouched.
     */
    public void fillChannelStore( ChannelSetupStore store, GarmevelMessage.ChannelSetupId setupId ) {

        if(setupId == GarmevelMessage.ChannelSetupId.eChannel_Steering) {
            store.reversed = get_ch1ServoReverse();
            store.trim = get_ch1Trim();
            store.subtrim = get_ch1SubTrim();
            // Example: with the low end point unset and the midpoint at 1500, loEndPt becomes
            // 1500.
            store.loEndPt = get_ch1EndPointLow() != null ? get_ch1EndPointLow() : get_ch1EndPointMid();
            store.midEndPt = get_ch1EndPointMid();
            store.hiEndPt = get_ch1EndPointHigh() != null ? get_ch1EndPointHigh() : get_ch1EndPointMid();
        } else if(setupId == GarmevelMessage.ChannelSetupId.eChannel_Throttle) {
            store.reversed = get_ch2ServoReverse();
            store.trim = get_ch2Trim();
            store.subtrim = get_ch2SubTrim();
            store.loEndPt = get_ch2EndPointLow() != null ? get_ch2EndPointLow() : get_ch2EndPointMid();
            store.midEndPt = get_ch2EndPointMid();
            store.hiEndPt = get_ch2EndPointHigh() != null ? get_ch2EndPointHigh() : get_ch2EndPointMid();
        } else if(setupId == GarmevelMessage.ChannelSetupId.eChannel_Channel3) {
            store.reversed = get_ch3ServoReverse();
            store.trim = get_ch3Trim();
            store.subtrim = get_ch3SubTrim();
            store.loEndPt = get_ch3EndPointLow() != null ? get_ch3EndPointLow() : get_ch3EndPointMid();
            store.midEndPt = get_ch3EndPointMid();
            store.hiEndPt = get_ch3EndPointHigh() != null ? get_ch3EndPointHigh() : get_ch3EndPointMid();
        } else if(setupId == GarmevelMessage.ChannelSetupId.eChannel_Channel4) {
            store.reversed = get_ch4ServoReverse();
            store.trim = get_ch4Trim();
            store.subtrim = get_ch4SubTrim();
            store.loEndPt = get_ch4EndPointLow() != null ? get_ch4EndPointLow() : get_ch4EndPointMid();
            store.midEndPt = get_ch4EndPointMid();
            store.hiEndPt = get_ch4EndPointHigh() != null ? get_ch4EndPointHigh() : get_ch4EndPointMid();
        } else if(setupId == GarmevelMessage.ChannelSetupId.eChannel_Channel5) {
            store.reversed = get_ch5ServoReverse();
            store.trim = get_ch5Trim();
            store.subtrim = get_ch5SubTrim();
            store.loEndPt = get_ch5EndPointLow() != null ? get_ch5EndPointLow() : get_ch5EndPointMid();
            store.midEndPt = get_ch5EndPointMid();
            store.hiEndPt = get_ch5EndPointHigh() != null ? get_ch5EndPointHigh() : get_ch5EndPointMid();
        }
    }

    /**
     * Two-level dispatch that writes one value to the attribute chosen by the setting and the
     * channel. Any combination not listed is silently ignored. The reverse flag is also stored as
     * a float.
     */
    public void setChannelValue( float value, GarmevelMessage.ChannelSettingId settingId, GarmevelMessage.ChannelSetupId setupId ) {
        switch ( settingId ) {
            case TRX_CH_SETTING_REVERSED:
                switch ( setupId ) {
                    case eChannel_Steering:
                        set_ch1ServoReverse ( value );
                        break;
                    case eChannel_Throttle:
                        set_ch2ServoReverse ( value );
                        break;
                    case eChannel_Channel3:
                        set_ch3ServoReverse ( value );
                        break;
                    case eChannel_Channel4:
                        set_ch4ServoReverse ( value );
                        break;
                    case eChannel_Channel5:
                        set_ch5ServoReverse ( value );
                        break;
                }
                break;
            case TRX_CH_SETTING_HIGH_ENDPT_PWM:
                switch ( setupId ) {
                    case eChannel_Steering:
                        set_ch1EndPointHigh ( value );
                        break;
                    case eChannel_Throttle:
                        set_ch2EndPointHigh ( value );
                        break;
                    case eChannel_Channel3:
                        set_ch3EndPointHigh ( value );
                        break;
                    case eChannel_Channel4:
                        set_ch4EndPointHigh ( value );
                        break;
                    case eChannel_Channel5:
                        set_ch5EndPointHigh ( value );
                        break;
                }
                break;
            case TRX_CH_SETTING_MIDPT_PWM:
                switch ( setupId ) {
                    case eChannel_Steering:
                        set_ch1EndPointMid ( value );
                        break;
                    case eChannel_Throttle:
                        set_ch2EndPointMid ( value );
                        break;
                    case eChannel_Channel3:
                        set_ch3EndPointMid ( value );
                        break;
                    case eChannel_Channel4:
                        set_ch4EndPointMid ( value );
                        break;
                    case eChannel_Channel5:
                        set_ch5EndPointMid ( value );
                        break;
                }
                break;
            case TRX_CH_SETTING_LOW_ENDPT_PWM:
                switch ( setupId ) {
                    case eChannel_Steering:
                        set_ch1EndPointLow ( value );
                        break;
                    case eChannel_Throttle:
                        set_ch2EndPointLow ( value );
                        break;
                    case eChannel_Channel3:
                        set_ch3EndPointLow ( value );
                        break;
                    case eChannel_Channel4:
                        set_ch4EndPointLow ( value );
                        break;
                    case eChannel_Channel5:
                        set_ch5EndPointLow ( value );
                        break;
                }
                break;
            case TRX_CH_SETTING_TRIM_PWM:
                switch ( setupId ) {
                    case eChannel_Steering:
                        set_ch1Trim ( value );
                        break;
                    case eChannel_Throttle:
                        set_ch2Trim ( value );
                        break;
                    case eChannel_Channel3:
                        set_ch3Trim ( value );
                        break;
                    case eChannel_Channel4:
                        set_ch4Trim ( value );
                        break;
                    case eChannel_Channel5:
                        set_ch5Trim ( value );
                        break;
                }
                break;
            case TRX_CH_SETTING_SUBTRIM_PWM:
                switch ( setupId ) {
                    case eChannel_Steering:
                        set_ch1SubTrim ( value );
                        break;
                    case eChannel_Throttle:
                        set_ch2SubTrim ( value );
                        break;
                    case eChannel_Channel3:
                        set_ch3SubTrim ( value );
                        break;
                    case eChannel_Channel4:
                        set_ch4SubTrim ( value );
                        break;
                    case eChannel_Channel5:
                        set_ch5SubTrim ( value );
                        break;
                }
                break;
        }

    }

    /**
     * Mirror of setChannelValue for reading. It returns 0 for any combination not listed. As in
     * fillChannelStore, an unset high or low end point reports the midpoint instead.
     */
    public float getChannelValueForSettingId( GarmevelMessage.ChannelSettingId settingId, GarmevelMessage.ChannelSetupId setupId ) {
        float value = 0;
        switch ( settingId ) {
            case TRX_CH_SETTING_REVERSED:
                switch ( setupId ) {
                    case eChannel_Steering:
                        value = get_ch1ServoReverse();
                        break;
                    case eChannel_Throttle:
                        value = get_ch2ServoReverse();
                        break;
                    case eChannel_Channel3:
                        value = get_ch3ServoReverse();
                        break;
                    case eChannel_Channel4:
                        value = get_ch4ServoReverse();
                        break;
                    case eChannel_Channel5:
                        value = get_ch5ServoReverse();
                        break;
                }
                break;
            case TRX_CH_SETTING_HIGH_ENDPT_PWM:
                switch ( setupId ) {
                    case eChannel_Steering:
                        value = get_ch1EndPointHigh() != null ? get_ch1EndPointHigh() : get_ch1EndPointMid();
                        break;
                    case eChannel_Throttle:
                        value = get_ch2EndPointHigh() != null ? get_ch2EndPointHigh() : get_ch2EndPointMid();
                        break;
                    case eChannel_Channel3:
                        value = get_ch3EndPointHigh() != null ? get_ch3EndPointHigh() : get_ch3EndPointMid();
                        break;
                    case eChannel_Channel4:
                        value = get_ch4EndPointHigh() != null ? get_ch4EndPointHigh() : get_ch4EndPointMid();
                        break;
                    case eChannel_Channel5:
                        value = get_ch5EndPointHigh() != null ? get_ch5EndPointHigh() : get_ch5EndPointMid();
                        break;
                }
                break;
            case TRX_CH_SETTING_MIDPT_PWM:
                switch ( setupId ) {
                    case eChannel_Steering:
                        value = get_ch1EndPointMid();
                        break;
                    case eChannel_Throttle:
                        value = get_ch2EndPointMid();
                        break;
                    case eChannel_Channel3:
                        value = get_ch3EndPointMid();
                        break;
                    case eChannel_Channel4:
                        value = get_ch4EndPointMid();
                        break;
                    case eChannel_Channel5:
                        value = get_ch5EndPointMid();
                        break;
                }
                break;
            case TRX_CH_SETTING_LOW_ENDPT_PWM:
                switch ( setupId ) {
                    case eChannel_Steering:
                        value = get_ch1EndPointLow() != null ? get_ch1EndPointLow() : get_ch1EndPointMid();
                        break;
                    case eChannel_Throttle:
                        value = get_ch2EndPointLow() != null ? get_ch2EndPointLow() : get_ch2EndPointMid();
                        break;
                    case eChannel_Channel3:
                        value = get_ch3EndPointLow() != null ? get_ch3EndPointLow() : get_ch3EndPointMid();
                        break;
                    case eChannel_Channel4:
                        value = get_ch4EndPointLow() != null ? get_ch4EndPointLow() : get_ch4EndPointMid();
                        break;
                    case eChannel_Channel5:
                        value = get_ch5EndPointLow() != null ? get_ch5EndPointLow() : get_ch5EndPointMid();
                        break;
                }
                break;
            case TRX_CH_SETTING_TRIM_PWM:
                switch ( setupId ) {
                    case eChannel_Steering:
                        value = get_ch1Trim();
                        break;
                    case eChannel_Throttle:
                        value = get_ch2Trim();
                        break;
                    case eChannel_Channel3:
                        value = get_ch3Trim();
                        break;
                    case eChannel_Channel4:
                        value = get_ch4Trim();
                        break;
                    case eChannel_Channel5:
                        value = get_ch5Trim();
                        break;
                }
                break;
            case TRX_CH_SETTING_SUBTRIM_PWM:
                switch ( setupId ) {
                    case eChannel_Steering:
                        value = get_ch1SubTrim();
                        break;
                    case eChannel_Throttle:
                        value = get_ch2SubTrim();
                        break;
                    case eChannel_Channel3:
                        value = get_ch3SubTrim();
                        break;
                    case eChannel_Channel4:
                        value = get_ch4SubTrim();
                        break;
                    case eChannel_Channel5:
                        value = get_ch5SubTrim();
                        break;
                }
                break;
        }
        return value;
    }

    /**
     * Returns null for a null or empty sensor id. Otherwise it reuses a shared instance with that
     * name, or creates one with the given device, slot and active flag set. When an instance is
     * reused, its device and slot are not updated. Either way, the instance is added to this
     * model's sensor instances and linked to a sensor found or created under the same id.
     */
    public TLSensorInstance createSensor( String sensorId, int sensorDeviceId, int slot, String sensorName ) {
        TLSensorInstance newInstance;
        TLSensor sensor;
        String version;
        String typeName;

        if ( TextUtils.isEmpty(sensorId) ) {
            return null;
        }

        newInstance = TLSensorInstance.sharedSensorInstanceWithName(sensorId);
        if( newInstance == null ) {
            newInstance = TLSensorInstance.sensorInstance();

            newInstance.set_name(sensorId);
            newInstance.set_device(sensorDeviceId);
            newInstance.set_slot(slot);
            newInstance.set_active(true);
        }

        add_sensorInstancesObject( newInstance );

        // craft a version string for this sensor
        switch ( sensorDeviceId ) {
            case -5:
                typeName = "app";
                break;
            case -4:
                typeName = "exp2";
                break;
            case -3:
                typeName = "esc";
                break;
            case -2:
                typeName = "rx";
                break;
            case -1:
                typeName = "priority";
                break;
            default:
                typeName = "exp";
                break;
        }
        version = String.format( "%s_%s", typeName, sensorName );

        // The crafted version string is applied only when a new sensor is created. A shared sensor
        // that already exists keeps its own name, model, type and version.
        sensor = TLSensor.sharedSensorWithName( sensorId );
        if( sensor == null ) {
            sensor = TLSensor.sensor();
            sensor.set_name(sensorId);
            sensor.set_model(sensorId);
            sensor.set_typeName(sensorName);
            sensor.set_version(version);
        }
        newInstance.set_sensorObject( sensor );

        return newInstance;
    }

    /// Returns a sorted array of TLSensorInstances that are known to be active and contributing to the dashboard.
    public TLSensorInstance[] activeSensorInstances() {
        List<TLSensorInstance> activeInstances = new ArrayList<>();
        TLSensorInstance[] instances = get_sensorInstances();

        // create a list of active sensors
        for( TLSensorInstance instance : instances ) {
            Boolean active = instance.get_activeValue();
            if( active ) {
                activeInstances.add( instance );
            }
        }

        // now sort the active sensors with a bubble sort
        // sorted by slot, then by name
        int hi = activeInstances.size();
        int newhi = 0;
        while (hi > 0) {
            newhi = 0;
            for(int i=1; i<hi; i++) {
                TLSensorInstance instanceLeft = activeInstances.get(i-1);
                TLSensorInstance instanceRight = activeInstances.get(i);
                // The identity check skips comparison when the same object sits in both positions.
                if (instanceLeft != instanceRight) {
                    int slotLeft = instanceLeft.get_slotValue();
                    int slotRight = instanceRight.get_slotValue();
                    if (slotLeft > slotRight) {
                        Collections.swap(activeInstances, i-1, i);
                        newhi = i;
                    } else if (slotLeft == slotRight) {
                        String nameLeft = instanceLeft.get_name();
                        String nameRight = instanceRight.get_name();
                        // If either name is null, the pair is left in its current order.
                        if ((nameLeft != null) && (nameRight != null) && (nameLeft.compareToIgnoreCase(nameRight) > 0)) {
                            Collections.swap(activeInstances, i-1, i);
                            newhi = i;
                        }
                    }
                }
            }
            hi = newhi;
        }

        // return the instances
        return activeInstances.toArray( new TLSensorInstance[0] );
    }

    /**
     * Displays the zero-based slot as one-based: slot 0 with the name "Rig" fills the localized
     * pattern with "Rig" and 1. Locale.US keeps the number formatting fixed regardless of the
     * device locale.
     */
    public String uniqueNameWithSlot( int slot ) {
        return String.format( Locale.US, StringUtil.loc( R.string.VehicleModel_Label_NameWithSlot ), get_name(), slot + 1 );
    }

    /**
     * Multiple bodies are detected only by checking whether the "_1" variant built by
     * StringUtil.injectBeforeExtension exists on disk. A set of variants starting at another index
     * is not detected.
     */
    public boolean hasMultipleBodyImages()
    {
        String bodyImagePath = convertedBodyImagePath();
        if (TextUtils.isEmpty(bodyImagePath)) {
            return false;
        }
        String testBodyImagePath = StringUtil.injectBeforeExtension(bodyImagePath, "_1");
        File imageFile = new File(testBodyImagePath);
        return imageFile.exists();
    }

    /**
     * When multiple bodies exist, it tries variants from the active body index (default 1) up to 9
     * and returns the first that exists on disk. Example: with index 7 and only "_1" and "_8"
     * present, it returns the "_8" path. If nothing is found, it returns the base converted path.
     */
    public String getVehicleBodyImagePath() {
        String imagePath = convertedBodyImagePath();
        if (TextUtils.isEmpty(imagePath)) {
            return imagePath;
        }
        // Check for a multi body image
        String bodyIndexStr;
        if (hasMultipleBodyImages()) {
            // If activeBody is set, start with that image
            bodyIndexStr = get_activeBodyIndex();
            int bodyIndex = 1;
            if (!TextUtils.isEmpty( bodyIndexStr )) {
                // The stored index is text. parseInt turns it into the starting variant number.
                bodyIndex = Integer.parseInt( bodyIndexStr );
            }
            // Try the active body first.  Then try the following body images if the active body doesn't exist.
            for (int testIndex = bodyIndex; testIndex < 10; testIndex++) {
                String bodyPath = StringUtil.injectBeforeExtension(imagePath, String.format(Locale.US, "_%d", testIndex));
                File imageFile = new File(bodyPath);
                if (imageFile.exists()) {
                    return bodyPath;
                }
            }
        }
        return imagePath;
    }

    /**
     * Same variant search as getVehicleBodyImagePath, but applied to the overlay path. Whether to
     * search is decided by body-image variants and the active body index, so the overlay follows
     * the chosen body.
     */
    public String getVehicleOverlayImagePath() {
        String imagePath = convertedOverlayImagePath();
        if (TextUtils.isEmpty(imagePath)) {
            return imagePath;
        }
        // Check for a multi body image
        String bodyIndexStr;
        if (hasMultipleBodyImages()) {
            // If activeBody is set, start with that image
            bodyIndexStr = get_activeBodyIndex();
            int bodyIndex = 1;
            if (!TextUtils.isEmpty( bodyIndexStr )) {
                bodyIndex = Integer.parseInt( bodyIndexStr );
            }
            // Try the active body first.  Then try the following body images if the active body doesn't exist.
            for (int testIndex = bodyIndex; testIndex < 10; testIndex++) {
                String bodyPath = StringUtil.injectBeforeExtension(imagePath, String.format(Locale.US, "_%d", testIndex));
                File imageFile = new File(bodyPath);
                if (imageFile.exists()) {
                    return bodyPath;
                }
            }
        }
        return imagePath;
    }

    /**
     * Keeps only the file name of the stored body path, appends ".enc", and places it in the
     * models folder. Example: a stored path "a/b/car.png" becomes models-folder + "/car.png.enc".
     */
    public String convertedBodyImagePath() {

        String origBodyImagePath = get_bodyImagePath();
        File origBodyImageFile = new File( origBodyImagePath );
        String origBodyImageFileName = origBodyImageFile.getName() + ".enc"; // new encrypted filename

        return MainViewModel.i.getModelsFolderPath() + "/" + origBodyImageFileName;
    }

    /**
     * Same mapping as convertedBodyImagePath, applied to the overlay path. An unset overlay path
     * gives an empty string.
     */
    public String convertedOverlayImagePath() {

        String origOverlayImagePath = get_overlayImagePath();
        if (origOverlayImagePath == null) {
            return "";
        }
        File origOverlayImageFile = new File( origOverlayImagePath );
        String origOverlayImageFileName = origOverlayImageFile.getName() + ".enc"; // new encrypted filename

        return MainViewModel.i.getModelsFolderPath() + "/" + origOverlayImageFileName;
    }

    /**
     * Advances the active body index to the next existing variant, wrapping modulo 10. Example:
     * from index 3, it tries 4 through 9, then 0, 1, 2 and 3. If no variant exists, the stored
     * index is left unchanged.
     */
    public void nextVehicleBody() {
        String imagePath = convertedBodyImagePath();
        if (imagePath.isEmpty()) {
            return;
        }

        String bodyIndexStr = get_activeBodyIndex();
        int bodyIndex = 1;
        if (!TextUtils.isEmpty( bodyIndexStr )) {
            bodyIndex = Integer.parseInt( bodyIndexStr );
        }
        // Try the next ten bodies.
        for (int origBodyIndex = bodyIndex+1; origBodyIndex <= bodyIndex + 10; origBodyIndex++) {
            // The modulo keeps the test index within 0 to 9. Index 10 wraps to 0, so a "_0"
            // variant can be picked here even though the getters start at 1 by default.
            int testIndex = origBodyIndex % 10;
            String bodyPath = StringUtil.injectBeforeExtension(imagePath, String.format(Locale.US, "_%d", testIndex));
            File imageFile = new File(bodyPath);
            if (imageFile.exists()) {
                // Stored as text to match how get_activeBodyIndex is parsed elsewhere.
                set_activeBodyIndex(String.format(Locale.US, "%d", testIndex));
                break;
            }
        }
        return;
    }

    @Override
    public String get_name () {
        String defaultName = super.get_name();

        String encryptedName = get_nameEncoded();
        if ((encryptedName != null) && !encryptedName.isEmpty()) {
            byte[] encryptedData = Base64.decode( encryptedName, Base64.DEFAULT );
            if ((encryptedData != null) && (encryptedData.length > 0)) {
                byte[] clearTextData = MainViewModel.i.decryptByteBuffer( encryptedData );
                if ((clearTextData != null) && (clearTextData.length > 0)) {
                    String clearTextString = new String( clearTextData, StandardCharsets.UTF_8 );
                    if (!clearTextString.isEmpty()) {
                        return clearTextString;
                    }
                }
            }
        }
        return defaultName;
    }

    /**
     * Returns the name of the default-context model with the same version. It goes through the
     * get_name override, so an encoded name is decoded. It returns null when this model's version
     * is null or empty or has no default-context match.
     */
    public String defaultName() {
        TLVehicleModel defaultModel;

        String uniqueIdentifier = get_version();
        if( (uniqueIdentifier != null) && !uniqueIdentifier.isEmpty() ) {
            Predicate[] predicates ={
                    new Predicate ( "version", Predicate.Condition.EQUAL, uniqueIdentifier ),
            };
            defaultModel = (TLVehicleModel) ManagedObjectContext.defaultContext.fetchEntity ( "TLVehicleModel", predicates );
        }
        else
        {
            defaultModel = null;
        }

        return (defaultModel != null) ? defaultModel.get_name() : null;
    }

    /**
     * Sorts the array returned by get_dashboards in place, by ascending sort position, and returns
     * that same array. A null result is returned as null.
     */
    public TLDashboard[] sortedDashboards() {
        TLDashboard[] dashboards = get_dashboards();
        if (dashboards != null) {
            Arrays.sort(dashboards, (TLDashboard d1, TLDashboard d2) -> d1.get_sortPositionValue() - d2.get_sortPositionValue());
        }
        return dashboards;
    }

    // If this model uses the nitro engine properties, return true.  Otherwise false.
    public boolean isNitro() {
        int equationId = get_equationSetValue();

        return equationId == 2 |
                equationId == 3;
    }

    /**
     * Plain value holder for one channel's settings, filled by channelSetupStoreForId or
     * fillChannelStore. Every field starts at 0, which is also what callers see for a setup id
     * that neither method handles.
     */
    public static class ChannelSetupStore {
        public float    reversed = 0.0f;
        public float    trim     = 0.0f;
        public float    subtrim  = 0.0f;
        public float    loEndPt  = 0.0f;
        public float    midEndPt = 0.0f;
        public float    hiEndPt  = 0.0f;
    }
}
