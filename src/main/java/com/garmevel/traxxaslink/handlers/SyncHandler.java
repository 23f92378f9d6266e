/*
 * Registers for the provisioning-sync and link-availability notifications and for four link
 * response types, but sync, handleNotification and handleMessage have empty bodies, so delivered
 * events cause no action. startObserving and stopObserving mirror each other and skip the
 * notification center or the link when either is null.
 */
package com.garmevel.traxxaslink.handlers;

import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.NotificationObserver;
import com.garmevel.traxxaslink.bart.message.MessageCompletionResponse;
import com.garmevel.traxxaslink.bart.message.MessageProvisioningReadDeviceTableResponse;
import com.garmevel.traxxaslink.bart.message.MessageProvisioningReadRouteTableResponse;
import com.garmevel.traxxaslink.bart.message.MessageSetSystemModeResponse;
import com.garmevel.traxxaslink.bart.message.GarmevelMessage;

import java.util.HashMap;

public class SyncHandler implements GarmevelMessage.GarmevelMessageHandler, NotificationObserver {

    /**
     * Callbacks for a newly found device, passed as an Object, and for raw route data as bytes.
     */
    public static interface SyncHandlerDelegate {
        public void handleNewDevice(Object device);
        public void handleNewRoute(byte[] receivedData);
    };

    public SyncHandlerDelegate delegate = null;

    /**
     * Set by startObserving and cleared by stopObserving whether or not any registration took
     * place.
     */
    private boolean _observing = false;

    /**
     * There is no early return on _observing, so each call repeats the registrations; if
     * MainViewModel.i is null, nothing is registered but the flag still becomes true.
     */
    public void startObserving() {
        MainViewModel mainVM = MainViewModel.i;
        if (mainVM != null) {
            if (mainVM.notificationCenter != null) {
                mainVM.notificationCenter.addObserver(this, "TLProvisionSyncRequestNotification");
                mainVM.notificationCenter.addObserver(this, "TLLinkAvailabilityChangedNotification");
            }
            if (mainVM.link != null) {
                mainVM.link.addHandler(this, MessageSetSystemModeResponse.class);
                mainVM.link.addHandler(this, MessageProvisioningReadRouteTableResponse.class);
                mainVM.link.addHandler(this, MessageProvisioningReadDeviceTableResponse.class);
                mainVM.link.addHandler(this, MessageCompletionResponse.class);
            }
        }

        _observing = true;
    }

    /**
     * Removes exactly the two notifications and four message types that startObserving adds.
     */
    public void stopObserving() {
        MainViewModel mainVM = MainViewModel.i;
        if (mainVM != null) {
            if (mainVM.notificationCenter != null) {
                mainVM.notificationCenter.removeObserver(this, "TLProvisionSyncRequestNotification");
                mainVM.notificationCenter.removeObserver(this, "TLLinkAvailabilityChangedNotification");
            }
            if (mainVM.link != null) {
                mainVM.link.removeHandler(this, MessageSetSystemModeResponse.class);
                mainVM.link.removeHandler(this, MessageProvisioningReadRouteTableResponse.class);
                mainVM.link.removeHandler(this, MessageProvisioningReadDeviceTableResponse.class);
                mainVM.link.removeHandler(this, MessageCompletionResponse.class);
            }
        }

        _observing = false;
    }

    /**
     * The body is empty, so calling it has no effect.
     */
    public void sync() {

    }

    @Override
    public void handleNotification(String notificationName, HashMap<String, Object> userInfo) {

    }

    /**
     * Responses of the four registered types arrive here and are ignored.
     */
    @Override
    public void handleMessage(GarmevelMessage message) {

    }
}
