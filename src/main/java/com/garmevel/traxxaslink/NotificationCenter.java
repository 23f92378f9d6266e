/*
 * Keeps a list of observers per notification name; postNotificationName calls handleNotification
 * on each observer registered under that name with the optional userInfo map, which is null from
 * the one-argument form. Adding, removing and posting all lock the same instance, so another
 * thread cannot change a list mid-dispatch.
 */
package com.garmevel.traxxaslink;

import java.util.ArrayList;
import java.util.HashMap;

public class NotificationCenter {
    protected final String TAG = this.getClass().getSimpleName();

    /**
     * Lists are created on first add and never removed from the map, even when emptied.
     */
    private final HashMap<String, ArrayList<NotificationObserver>> _observerMap = new HashMap<>();

    public void addObserver(NotificationObserver observer, String notification) {
        synchronized (this) {
            ArrayList<NotificationObserver> map = _observerMap.get(notification);
            if (map == null) {
                map = new ArrayList<>();
                _observerMap.put(notification, map);
            } else {
                for (NotificationObserver obs : map) {
                    // Reference comparison, so the same object is registered at most once per
                    // name.
                    if (obs == observer)
                        return;     // Already in list, nothing to do...
                }
            }
            map.add(observer);
        }
    }

    public void removeObserver(NotificationObserver observer) {
        synchronized (this) {
            for (ArrayList<NotificationObserver> map : _observerMap.values()) {
                // Removes one equals-matching entry per name; emptied lists stay.
                map.remove(observer);
            }
        }
    }

    public void removeObserver(NotificationObserver observer, String notification) {
        synchronized (this) {
            ArrayList<NotificationObserver> map = _observerMap.get(notification);
            if (map == null)    // No list, nothing to remove
                return;
            for (NotificationObserver obs : map) {
                if (obs == observer) {
                    // Found in list, remove from list and return
                    map.remove(observer);
                    // Returning right after removal stops iterating a list that has just changed.
                    return;
                }
            }
            // Nothing found to remove
        }
    }

    public void postNotificationName(String notification) {
        postNotificationName(notification, null);
    }

    public void postNotificationName(String notification, HashMap<String, Object> userInfo) {
        synchronized (this) {
            if (_observerMap.isEmpty())
                return;
            ArrayList<NotificationObserver> list = _observerMap.get(notification);
            if (list == null || list.isEmpty())
                return;
            for (NotificationObserver obs : list) {
                // Runs on the posting thread, in registration order, while the lock is held.
                obs.handleNotification(notification, userInfo);
            }
        }
    }
}
