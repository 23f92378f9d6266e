/*
 * Keeps local state for the multifunction knob (MFK) and sends drive-effect values over the shared
 * Link held by MainViewModel.i. startObserving registers this object for four response types and
 * for the link-availability notification. When the link comes up it requests the knob assignment,
 * and the assignment response fills MFKnobEnabled, MFKnobAssignedId and MFKnobEffect and then
 * starts polling. While the knob is enabled, a Timer posts through an Android Handler every 250 ms
 * to request the knob value; each value response becomes an angle and a percentage, and the
 * delegate is told on the UI thread. enableMFKnob and changeMFKnobEffect push an assignment to the
 * device, and setValue sends a value unless the knob owns that effect.
 */
package com.garmevel.traxxaslink.handlers;

import android.os.Handler;
import android.util.Log;

import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.NotificationObserver;
import com.garmevel.traxxaslink.bart.Link;
import com.garmevel.traxxaslink.bart.message.MessageDriveEffectSetValueRequest;
import com.garmevel.traxxaslink.bart.message.MessageDriveEffectSetValueResponse;
import com.garmevel.traxxaslink.bart.message.MessageMFKnobGetAssignmentRequest;
import com.garmevel.traxxaslink.bart.message.MessageMFKnobGetAssignmentResponse;
import com.garmevel.traxxaslink.bart.message.MessageMFKnobGetValueRequest;
import com.garmevel.traxxaslink.bart.message.MessageMFKnobGetValueResponse;
import com.garmevel.traxxaslink.bart.message.MessageMFKnobSetAssignmentRequest;
import com.garmevel.traxxaslink.bart.message.MessageMFKnobSetAssignmentResponse;
import com.garmevel.traxxaslink.bart.message.GarmevelMessage;
import com.garmevel.traxxaslink.bart.message.GarmevelMessage.DriveEffect;
import com.garmevel.traxxaslink.bart.message.GarmevelMessage.TRX_MFK;
import com.garmevel.traxxaslink.traxxasdb.TLDriveEffect;
import com.garmevel.traxxaslink.traxxasdb.TLDriveEffectSetting;

import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implementing both interfaces lets the link deliver responses to handleMessage and the
 * notification center deliver link changes to handleNotification.
 */
public class DriveEffectsHandler implements GarmevelMessage.GarmevelMessageHandler, NotificationObserver {

    protected final String TAG = this.getClass().getSimpleName();

    /**
     * Every call to these callbacks is posted with runOnUiThread, so implementations run on the UI
     * thread.
     */
    public static interface DriveEffectsHandlerDelegate {
        void driveEffectMFKAssignmentChanged(TRX_MFK trx_mfk, boolean enabled);
        void driveEffectMFKValueUpdated(DriveEffect driveEffect);
    }

    public DriveEffectsHandlerDelegate delegate;
    /**
     * The database entity chosen for the knob, set by changeMFKnobEffect or by an assignment
     * response; enableMFKnob does nothing while it is null.
     */
    public TLDriveEffect MFKnobEffect;
    /**
     * Enum form of MFKnobEffect's entity id; setValue and value responses compare against it.
     */
    public DriveEffect MFKnobAssignedId;
    /**
     * Knob angle in radians, centred on zero, rewritten by each value response.
     */
    public float MFKnobAngle;
    /**
     * Gates polling, value requests and the processing of value responses.
     */
    public boolean MFKnobEnabled;

    /**
     * A no-argument Handler binds to the Looper of the thread that constructs this object, so that
     * thread needs a Looper, and each poll runs there rather than on the timer thread.
     */
    private final Handler _mfkPollTimerHandler = new Handler();
    /**
     * The timer and its task are non-null together only while polling; startPolling and
     * stopPolling cancel and null both.
     */
    private Timer _mfkPollTimer;
    private TimerTask _mfkPollTimerTask;

    /**
     * Lets startObserving return early so handlers are not added twice, and lets stopObserving
     * skip removal when nothing was added.
     */
    public boolean observing;

    /**
     * In seconds; multiplied by 1000 it gives the 250 ms timer period.
     */
    private static final float kMFNOB_POLLING_INTERVAL = 0.25f;

    public DriveEffectsHandler() {
        super();
        MFKnobEffect = null;
        MFKnobEnabled = false;
        observing = false;
        _mfkPollTimer = null;
        _mfkPollTimerTask = null;
    }

    public void stopObserving() {
        // Polling is stopped before the observing check, so the timer is cancelled even when this
        // object never registered or the link is null.
        stopPolling();

        if (!observing)
            return;

        Link link = MainViewModel.i.link;
        if (link == null)
            return;

        link.removeHandler(this, MessageMFKnobGetAssignmentResponse.class);
        link.removeHandler(this, MessageMFKnobSetAssignmentResponse.class);
        link.removeHandler(this, MessageDriveEffectSetValueResponse.class);
        link.removeHandler(this, MessageMFKnobGetValueResponse.class);

        MainViewModel.i.notificationCenter.removeObserver(this, "TLLinkAvailabilityChangedNotification");

        observing = false;
    }

    public void startObserving() {
        if (observing)
            return;

        Link link = MainViewModel.i.link;
        // Returning here leaves observing false, so a later call can retry once a link exists.
        if (link == null)
            return;

        link.addHandler(this, MessageMFKnobGetAssignmentResponse.class);
        link.addHandler(this, MessageMFKnobSetAssignmentResponse.class);
        link.addHandler(this, MessageDriveEffectSetValueResponse.class);
        link.addHandler(this, MessageMFKnobGetValueResponse.class);

        MainViewModel.i.notificationCenter.addObserver(this, "TLLinkAvailabilityChangedNotification");

        observing = true;
    }

    /**
     * Only sends the request; the value arrives later as a MessageMFKnobGetValueResponse in
     * handleMessage.
     */
    public void updateMFKnobValue() {
        /* Ignore if the MFK isn't turned on. */
        if (!MFKnobEnabled)
            return;

        Link link = MainViewModel.i.link;
        if (link == null)
            return;
        if (!link.isLinkAvailable())
            return;

        /* Send the message to get the updated MFKnob value. */
        MessageMFKnobGetValueRequest knobValueRequest = new MessageMFKnobGetValueRequest();
        link.sendMessage(knobValueRequest);
    }

    /**
     * Runs on the Handler's thread for each timer tick.
     */
    private void pollMFKnobAndDriveEffects() {
        updateMFKnobValue();
    }

    /**
     * The reply is handled by the assignment branch of handleMessage; the log line appears only
     * when sendMessage returns true.
     */
    public void updateMFKnobAssignment() {
        Link link = MainViewModel.i.link;
        if (link == null)
            return;
        if (!link.isLinkAvailable())
            return;

        MessageMFKnobGetAssignmentRequest knobAssignmentRequest;
        knobAssignmentRequest = new MessageMFKnobGetAssignmentRequest();
        boolean rv = link.sendMessage(knobAssignmentRequest);
        if (rv)
            MainViewModel.i.log(Log.INFO, TAG, "Requesting the MFKnob assignment");
    }

    /**
     * Refuses a value for the effect the enabled knob controls, since the knob drives that effect;
     * otherwise it converts the value and sends it only when a link is present and available.
     */
    public void setValue(float value, DriveEffect driveEffect, boolean saveToFlash) {
        /* Ignore if MFKnob is assigned to this drive effect. */
        if (MFKnobEnabled) {
            if (MFKnobAssignedId == driveEffect) {
                MainViewModel.i.log(Log.WARN, TAG, String.format(Locale.US, "We can't send a new value: %f for effect: %d because the MFKnob is assigned to it", value, driveEffect.getVal()));
                return;
            }
        }

        TLDriveEffect driveEffectEntity = TLDriveEffect.driveEffectForId(driveEffect);
        if (driveEffectEntity == null)
            return;

        // The real value, such as a percentage, is converted into the setting object that the
        // request carries together with the saveToFlash flag.
        TLDriveEffectSetting driveEffectSetting = driveEffectEntity.settingWithRealValue(value);

        if (null != MainViewModel.i) {
            Link link = MainViewModel.i.link;

            if (link != null) {
                if (link.isLinkAvailable()) {
                    MessageDriveEffectSetValueRequest setValueRequest = new MessageDriveEffectSetValueRequest(driveEffectSetting, saveToFlash);
                    link.sendMessage(setValueRequest);
                }
            }
        }
    }

    /**
     * Returns null when the id has no entity.
     */
    public TLDriveEffectSetting settingForDriveEffectId(DriveEffect effect) {
        TLDriveEffectSetting setting = null;
        TLDriveEffect driveEffect = TLDriveEffect.driveEffectForId(effect);
        if (driveEffect != null) {
            setting = driveEffect.driveEffectSetting();
        }

        return setting;
    }

    public void enableMFKnob(boolean enabled) {
        /* Ignore if no drive effect selected. */
        if (MFKnobEffect == null)
            return;

        /* Ignore if no link connection. */
        if (!MainViewModel.i.link.isLinkAvailable())
            return;

        /* Convert integer to a drive effect */
        int effectId = MFKnobEffect.get_entityId();

        /* fromVal yields null for an id without a drive effect */
        MFKnobAssignedId = DriveEffect.fromVal(effectId);

        // MFKnobAssignedId has already been overwritten with null here, while MFKnobEnabled keeps
        // its previous value.
        if (MFKnobAssignedId == null)
            return;

        /* Don't allow the fake drive effect "TRX_DRVEFF_ALL" to be enabled for MFK.  Instead just switch it off. */
        if (MFKnobAssignedId == DriveEffect.TRX_DRVEFF_ALL)
            enabled = false;

        /* Update the MFK status. */
        MFKnobEnabled = enabled;

        /* Log whether the MFKnob is being enabled or disabled. */
        if (!enabled) {
            MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "Requesting to disable the multifunction knob for effect %s", MFKnobAssignedId.name()));
        } else {
            MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "Requesting to enable the multifunction knob for effect %s", MFKnobAssignedId.name()));
        }

        /* Send the active/inactive status and the assigned drive effect ID. */
        MessageMFKnobSetAssignmentRequest mfkAssignmentRequest = new MessageMFKnobSetAssignmentRequest();
        mfkAssignmentRequest.enabled = enabled;
        // The TRX_MFK constant whose ordinal equals the entity id is chosen; for example, id 3
        // picks values()[3]. The TRX_DRVEFF_ALL case maps to TRX_MFK_DISABLED.
        mfkAssignmentRequest.mfk_id = MFKnobAssignedId == DriveEffect.TRX_DRVEFF_ALL ? TRX_MFK.TRX_MFK_DISABLED : TRX_MFK.values()[effectId];
        MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "TLMFKnobSetAssignmentRequest effect id: %s, enabled: %s", mfkAssignmentRequest.mfk_id.name(), enabled ? "YES" : "NO"));
        boolean rv = MainViewModel.i.link.sendMessage(mfkAssignmentRequest);
        if (rv)
            MainViewModel.i.log(Log.VERBOSE, TAG, String.format(Locale.US, "Successfully sent the MFKnob request"));

        // MFKnobEnabled is set above before this, because startPolling returns early while it is
        // false.
        if (enabled) {
            startPolling();
        } else {
            stopPolling();
        }
    }

    /**
     * Compares by reference, then resends the assignment with the current enabled flag so the
     * device follows the new effect.
     */
    public void changeMFKnobEffect(TLDriveEffect effect) {
        /* Ignore if the effect is the same. */
        if (effect == MFKnobEffect)
            return;

        MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "Changing the MFKnob effect to \"%s\" / enabled = \"%s\"", effect.get_name(), MFKnobEnabled ? "true" : "false"));
        MFKnobEffect = effect;
        enableMFKnob(MFKnobEnabled);
    }

    /**
     * Cancels any running timer first so only one timer polls. Timer(false) uses a non-daemon
     * thread, and the first tick comes after 1 ms, then every 250 ms.
     */
    public void startPolling() {
        /* If MFK is not enabled, don't poll it. */
        if (!MFKnobEnabled)
            return;

        /* Log that polling is starting. */
        MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "Starting polling for MFKnob position"));

        /* Kill existing timer if present. */
        if (_mfkPollTimer != null) {
            _mfkPollTimer.cancel();
            _mfkPollTimerTask.cancel();

            _mfkPollTimer = null;
            _mfkPollTimerTask = null;
        }

        /* Kick off the MFK polling timer. */
        _mfkPollTimerTask = new mfkPollTimerTask();
        _mfkPollTimer = new Timer(false);
        _mfkPollTimer.schedule(_mfkPollTimerTask, 1, (long) (kMFNOB_POLLING_INTERVAL * 1000));
    }

    /**
     * run executes on the Timer's background thread and only posts the shared runnable, so
     * pollMFKnobAndDriveEffects runs on the Handler's thread.
     */
    public class mfkPollTimerTask extends TimerTask {

        private final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                pollMFKnobAndDriveEffects();
            }
        };

        public void run() {
            _mfkPollTimerHandler.post(runnable);
        }
    }

    /**
     * When no timer exists, only the log line runs.
     */
    public void stopPolling() {
        /* Log that polling is stopping. */
        MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "Stopping polling for MFKnob position"));

        /* Kill existing timer if present. */
        if (_mfkPollTimer != null) {
            _mfkPollTimer.cancel();
            _mfkPollTimerTask.cancel();

            _mfkPollTimer = null;
            _mfkPollTimerTask = null;
        }
    }

    /**
     * Runs on the UI thread through handleNotification. On connect it rereads the assignment,
     * which restarts polling if the device reports the knob enabled; on loss it stops polling but
     * leaves MFKnobEnabled unchanged.
     */
    private void linkAvailabilityChanged() {
        if (MainViewModel.i.link.isLinkAvailable()) {
            MainViewModel.i.log(Log.INFO, TAG, "Drive Effects handler object informed of link connection");
            updateMFKnobAssignment();
        } else {
            /* Stop polling if connection is lost. */
            stopPolling();
        }
    }

    @Override
    public void handleNotification(String notificationName, HashMap<String, Object> userInfo) {
        if (notificationName.equals("TLLinkAvailabilityChangedNotification")) {
            // Without a main activity the notification is dropped.
            if (MainViewModel.i.getMainActivity() != null) {
                MainViewModel.i.getMainActivity().runOnUiThread(this::linkAvailabilityChanged);
            }
        }
    }

    @Override
    public void handleMessage(GarmevelMessage message) {
        if (message instanceof MessageMFKnobGetAssignmentResponse) {
            final MessageMFKnobGetAssignmentResponse mfkGetAssignmentResponse = (MessageMFKnobGetAssignmentResponse) message;

            // A disabled assignment turns the local knob off, stops polling and tells the delegate,
            // which returns the sliders to manual.
            if (!mfkGetAssignmentResponse.enabled) {
                MFKnobEnabled = false;
                stopPolling();
                if (MainViewModel.i.getMainActivity() != null) {
                    MainViewModel.i.getMainActivity().runOnUiThread(() -> {
                        if (delegate != null) {
                            delegate.driveEffectMFKAssignmentChanged(mfkGetAssignmentResponse.mfk_id, true);
                        }
                    });
                }
                return;
            }

            // An enabled response with no knob id changes nothing.
            if (mfkGetAssignmentResponse.mfk_id == null)
                return;

            // The knob id's ordinal is used as the drive-effect value, the reverse of the
            // values()[effectId] lookup in enableMFKnob.
            DriveEffect driveEffect = DriveEffect.fromVal(mfkGetAssignmentResponse.mfk_id.ordinal());
            if (driveEffect != null) {
                TLDriveEffect effect = TLDriveEffect.driveEffectForId(driveEffect);

                if (effect != null) {
                    // enabled is true here because disabled responses returned above, so
                    // startPolling goes ahead.
                    MFKnobEnabled = mfkGetAssignmentResponse.enabled;
                    MFKnobAssignedId = driveEffect;
                    MFKnobEffect = effect;

                    /* Kick off polling (if MFK is enabled). */
                    startPolling();

                    if (MainViewModel.i.getMainActivity() != null) {
                        MainViewModel.i.getMainActivity().runOnUiThread(() -> {
                            if (delegate != null) {
                                delegate.driveEffectMFKAssignmentChanged(mfkGetAssignmentResponse.mfk_id, mfkGetAssignmentResponse.enabled);
                            }
                        });
                    }
                }
            }
        } else if (message instanceof MessageMFKnobSetAssignmentResponse) {
            final MessageMFKnobSetAssignmentResponse mfkSetAssignmentResp = (MessageMFKnobSetAssignmentResponse) message;

            // Both outcomes are logged, and the delegate gets the success flag as the enabled
            // argument.
            if (mfkSetAssignmentResp.success) {
                MainViewModel.i.log(Log.WARN, TAG, String.format(Locale.US, "Successfully assigned the MFKnob to %s", mfkSetAssignmentResp.mfk_id.name()));
            } else {
                MainViewModel.i.log(Log.WARN, TAG, "Unable to assign the MFKnob");
            }

            if (delegate != null && MainViewModel.i.getMainActivity() != null) {
                MainViewModel.i.getMainActivity().runOnUiThread(() -> delegate.driveEffectMFKAssignmentChanged(mfkSetAssignmentResp.mfk_id, mfkSetAssignmentResp.success));
            }
        } else if (message instanceof MessageDriveEffectSetValueResponse) {
            final MessageDriveEffectSetValueResponse driveEffecSetValueResponse = (MessageDriveEffectSetValueResponse) message;

            // A failed set is only logged; no local state is rolled back.
            if (!driveEffecSetValueResponse.success) {
                MainViewModel.i.log(Log.WARN, TAG, String.format(Locale.US,
                        "Unable to set drive effect value: %d for effect: %d", driveEffecSetValueResponse.value, driveEffecSetValueResponse.effectId.getVal()));
            }
        } else if (message instanceof MessageMFKnobGetValueResponse) {
            final MessageMFKnobGetValueResponse mfkGetValueResp = (MessageMFKnobGetValueResponse) message;

            /* If MFK is not enabled, don't bother to convert data. */
            if (!MFKnobEnabled) {
                return;
            }

            /* If MFK is enabled but the assigned drive effect is
             * "TRX_DRVEFF_ALL" there is a mismatch and the MFKnob
             * control shouldn't have been enabled.
             */
            if (MFKnobAssignedId != DriveEffect.TRX_DRVEFF_ALL) {
                /* Calculate the angle of the knob. */
                double fBaseAngle = 5.235987755982989; //300 degrees
                // For example, a knobValue of 0.25 gives 5.236 × 0.25 − 2.618 = −1.309 rad (−75°),
                // 0.5 gives 0 and 1 gives +2.618 rad (+150°).
                MFKnobAngle = (float) ((fBaseAngle * mfkGetValueResp.knobValue) - (fBaseAngle / 2));

                float percentage;
                // For example, 0.25 becomes 25%.
                percentage = mfkGetValueResp.knobValue * 100;

                /* This drive effect has a range from -60% to 60%. */
                if (MFKnobAssignedId == DriveEffect.TRX_DRVEFF_THROTTLE_TRIM) {
                    // For example, 0.25 gives 30 − 60 = −30%, 0 gives −60% and 1 gives 60%.
                    percentage = (mfkGetValueResp.knobValue * 120) - 60;
                }

                /* Update the local knob effect (i.e. the effect that's assigned to the MFKnob). */
                TLDriveEffect knobEffect = TLDriveEffect.driveEffectForId(MFKnobAssignedId);
                if (knobEffect != null) {
                    // The returned setting is discarded; only the call on knobEffect matters here.
                    knobEffect.settingWithRealValue(percentage);
                }

                /* Notify the delegate */
                if (MainViewModel.i.getMainActivity() != null) {
                    // MFKnobAssignedId is read when the lambda runs, so a change made before then
                    // reaches the delegate instead of the id used for this value.
                    MainViewModel.i.getMainActivity().runOnUiThread(() -> {
                        if (delegate != null) {
                            delegate.driveEffectMFKValueUpdated(MFKnobAssignedId);
                        }
                    });
                }
            } else {
                MainViewModel.i.log(Log.WARN, TAG, "Received knob value for a non-specific drive effect");
            }
        }
    }
}
