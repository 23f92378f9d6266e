package com.garmevel.traxxaslink.fragments;

import com.garmevel.traxxaslink.R;

/**
 * Fragment that allows the user to lock or unlock the ESCs other than the XO-1: the XO-1 screen on
 * its own layout, which has no safety video and no factory lock.
 */
public class LockUnlockFragment extends XO1LockUnlockFragment {
    public LockUnlockFragment() {
        _layoutId = R.layout.fragment_garmevel_esc_lock_unlock;
    }
}
