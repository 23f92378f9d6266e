/*
 * Callback that NotificationCenter invokes for each post of a registered name.
 */
package com.garmevel.traxxaslink;

import java.util.HashMap;

public interface NotificationObserver {

    public void handleNotification(String notification, HashMap<String, Object> userInfo);
}
