/*
 * Drives the vehicle's channel setup mode over the shared Link and applies individual channel
 * setting values. Callers register with startObserving so that mode responses reach handleMessage,
 * then send a mode request with enableChannelSetupMode or disableChannelSetupMode. The reply
 * arrives later and is passed to the delegate on the UI thread. setValue sends a converted setting
 * to the vehicle, copies the user's value into the local vehicle model at once, and commits
 * pending database changes when saving.
 */
package com.garmevel.traxxaslink.handlers;

import android.util.Log;

import com.garmevel.traxxaslink.MainActivity;
import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.bart.Link;
import com.garmevel.traxxaslink.bart.message.MessageChannelSetupModeRequest;
import com.garmevel.traxxaslink.bart.message.MessageChannelSetupModeResponse;
import com.garmevel.traxxaslink.bart.message.MessageChannelSetupSetValueRequest;
import com.garmevel.traxxaslink.bart.message.GarmevelMessage;
import com.garmevel.traxxaslink.traxxasdb.ManagedObjectContext;
import com.garmevel.traxxaslink.traxxasdb.TLChannelSetup;
import com.garmevel.traxxaslink.traxxasdb.TLVehicleModel;

import java.util.Locale;

public class ChannelSetupHandler implements GarmevelMessage.GarmevelMessageHandler {

    protected final String TAG = this.getClass().getSimpleName();

    /**
     * Receives mode results and refresh requests; when null, those notifications are dropped.
     */
    public ChannelSetupHandlerDelegate delegate;
    private boolean _channelSetupModeEnabled;
    /**
     * Keeps the handler from being registered or removed twice; the Link itself is looked up from
     * MainViewModel on each call.
     */
    private boolean _observing = false;

    public interface ChannelSetupHandlerDelegate {
        void modeUpdated(GarmevelMessage.ChannelSetupMode mode);

        void refreshChannelControls(boolean forceReloadFromDb);

        void modeFailed();
    }

    public ChannelSetupHandler() {
    }

    public void stopObserving() {
        if (!_observing)
            return;

        MainActivity activity = MainViewModel.i.getMainActivity();

        Link link = MainViewModel.i.link;

        // No Link means we are disconnected
        if (link != null)
            link.removeHandler(this, MessageChannelSetupModeResponse.class);

        _observing = false;
    }

    /**
     * Registers for MessageChannelSetupModeResponse only. The flag is set even when no Link
     * exists, so a second call returns early until stopObserving clears it.
     */
    public void startObserving() {
        if (_observing)
            return;

        MainActivity activity = MainViewModel.i.getMainActivity();

        Link link = MainViewModel.i.link;

        if (link != null)
            link.addHandler(this, MessageChannelSetupModeResponse.class);

        _observing = true;
    }

    /**
     * Returns without sending when there is no Link or it is unavailable. Otherwise the outcome
     * arrives later through handleMessage, not from this call.
     */
    public void enableChannelSetupMode() {
        MainViewModel.i.log(Log.INFO, TAG, "Attempting to enable Channel Setup mode");

        Link link = MainViewModel.i.link;

        if (link == null || !link.isLinkAvailable())
            return;

        MessageChannelSetupModeRequest mcsmr = new MessageChannelSetupModeRequest();
        mcsmr.mode = GarmevelMessage.ChannelSetupMode.TRX_CHANNEL_SETUP_MODE;
        link.sendMessage(mcsmr);
    }

    public void disableChannelSetupMode() {
        MainViewModel.i.log(Log.INFO, TAG, "Attempting to disable Channel Setup mode");

        Link link = MainViewModel.i.link;

        if (link == null || !link.isLinkAvailable())
            return;

        MessageChannelSetupModeRequest mcsmr = new MessageChannelSetupModeRequest();
        mcsmr.mode = GarmevelMessage.ChannelSetupMode.TRX_NOT_CHANNEL_SETUP_MODE;
        link.sendMessage(mcsmr);
    }

    /**
     * The converted value is what goes to the vehicle, truncated toward zero by the int cast (12.7
     * becomes 12). The local model receives the unconverted user value.
     */
    public void setValue(float value, GarmevelMessage.ChannelSettingId settingId, GarmevelMessage.ChannelSetupId setupId, boolean save) {
        MainViewModel mvm = MainViewModel.i;
        Link link = null;

        if (mvm != null)
            link = mvm.link;

        float adjustedValue = TLChannelSetup.convertAndValidateUserValue(value, settingId);

        if (link != null && link.isLinkAvailable()) {
            MessageChannelSetupSetValueRequest mcssvr = new MessageChannelSetupSetValueRequest();
            mcssvr.channelId = setupId;
            mcssvr.settingId = settingId;
            mcssvr.settingValue = (int) adjustedValue;
            mcssvr.save = save;

            // The log entry is written only when sendMessage reports success.
            if (link.sendMessage(mcssvr)) {
                MainViewModel.i.log(Log.INFO,
                        TAG,
                        String.format(Locale.US, "> setValue ch_id: %d, setting_id: %d, uiValue: %3.4f (%d), save: %d",
                                setupId.ordinal(),
                                settingId.getVal(),
                                value,
                                mcssvr.settingValue,
                                save ? 1 : 0));
            }
        }

        // Let's update our UI here without waiting for the actual report from the vehicle
        if (link != null) {
            // This local update runs whenever a Link object exists, even if the send above was
            // skipped because the link was unavailable.
            if (link.vehicle != null) {
                TLVehicleModel vm = link.vehicle.get_model();

                if (vm != null) {
                    vm.setChannelValue(value, settingId, setupId);

                    if (delegate != null)
                        delegate.refreshChannelControls(false);
                }
            }
        }

        // Save all pending changes to database on save
        if (save) {
            // The commit runs on save whether or not the message was sent.
            ManagedObjectContext context = ManagedObjectContext.sharedContext;
            context.commitChanges();
        }
    }

    @Override
    public void handleMessage(GarmevelMessage msg) {
        // Only mode responses are handled; a negative status or a missing mode counts as a
        // failure.
        if (msg instanceof MessageChannelSetupModeResponse) {
            MessageChannelSetupModeResponse mcsmr = (MessageChannelSetupModeResponse) msg;
            if (mcsmr.status >= 0 && mcsmr.mode != null) {
                MainViewModel.i.log(Log.INFO,
                        TAG,
                        String.format(Locale.US, "Channel Setup mode changed to mode: 0x%02X", mcsmr.mode.ordinal()));

                MainActivity activity = MainViewModel.i.getMainActivity();

                if (activity == null)
                    return;

                // The delegate is read inside the runnable, so it is the delegate set when the UI
                // thread runs the code that gets called. With no activity, the delegate is not
                // notified at all.
                activity.runOnUiThread(() -> {
                    if (delegate != null)
                        delegate.modeUpdated(mcsmr.mode);
                });
            } else {
                MainViewModel.i.log(Log.WARN, TAG, "We are unable to set channel setup mode. Are we in training mode?");

                MainActivity activity = MainViewModel.i.getMainActivity();

                if (activity == null)
                    return;

                activity.runOnUiThread(() -> {
                    if (delegate != null)
                        delegate.modeFailed();
                });
            }
        }

    }
}
