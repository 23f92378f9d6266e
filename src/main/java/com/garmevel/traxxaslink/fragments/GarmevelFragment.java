/*
 * Base screen that caches the shared MainViewModel singleton, its link and the main activity, and
 * logs each lifecycle callback it overrides with the screen's English title and a per-instance
 * number. onCreate fills the cached references from MainViewModel.i, and onViewCreated reads them
 * again so a recreated view sees what the singleton holds now. onDestroy clears the activity
 * reference, which onDetach then expects to be null. onResume resets the activity's nav bar to
 * this screen's title and back text and clears the delegate and action text, so subclasses install
 * their own after calling super. onDestroyView commits the shared managed-object context.
 */
package com.garmevel.traxxaslink.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.garmevel.traxxaslink.MainActivity;
import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.R;
import com.garmevel.traxxaslink.bart.Link;
import com.garmevel.traxxaslink.traxxasdb.ManagedObjectContext;
import com.garmevel.traxxaslink.util.StringUtil;

import java.util.Locale;

public class GarmevelFragment extends Fragment {

    /**
     * Holds the runtime subclass's simple name, e.g. "TrainingModeFragment", so log lines and the
     * help key passed to setHelpFragment in onResume name the concrete screen.
     */
    final String TAG = this.getClass().getSimpleName();

    /**
     * String resource for the title, set by subclasses; 0 means none, and getLocalizedTitle then
     * returns _trackingTitle instead.
     */
    int _titleResourceId;
    /**
     * Text for the nav bar's back button; onResume uses R.string.Title_Back when this is null or
     * empty.
     */
    public String backTitle;
    public final int uniqueId;
    /**
     * Static, so one counter is shared by every subclass: the first screen constructed gets 1, the
     * next 2, and so on.
     */
    static int _uniqueIdCounter;

    MainActivity _activity;
    MainViewModel _mainViewModel;
    Link _link;
    protected View firstBinding;

    /**
     * Serves both as the analytics screen name sent in onResume and as the title fallback when no
     * resource is set; stays "undefined" unless a subclass replaces it.
     */
    String _trackingTitle;

    public GarmevelFragment() {
        _titleResourceId = 0;

        _activity = null;
        _mainViewModel = null;
        _link = null;

        firstBinding = null;

        _trackingTitle = "undefined";
        uniqueId = ++_uniqueIdCounter;
    }

    /**
     * A null locale becomes the device default; when _titleResourceId is 0, the locale is ignored
     * and the tracking title is returned as is.
     */
    public String getLocalizedTitle(Locale locale) {
        if (locale == null) {
            locale = Locale.getDefault();
        }

        if (_titleResourceId == 0) {
            return _trackingTitle;
        }

        return StringUtil.loc(_titleResourceId, locale);
    }

    public String getLocalizedTitle() {
        return getLocalizedTitle(Locale.getDefault());
    }

    /**
     * Uses Locale.US so every lifecycle log line shows the same title whatever the device
     * language.
     */
    public String getEnglishTitle() {
        return getLocalizedTitle(Locale.US);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // garmevelAssert does nothing, but Java still evaluates its argument, so this assignment,
        // and the one below, takes effect. Removing the call would leave the field unset.
        garmevelAssert(null != (_mainViewModel = MainViewModel.i));
        MainViewModel.i.log(Log.VERBOSE, TAG, "Fragment state change: \"" + getEnglishTitle() + "\" on create - " + uniqueId);
        // Reads the link only after the assert call above has stored _mainViewModel, so these two
        // steps must stay in this order.
        _link = _mainViewModel.link;
        garmevelAssert(null != (_activity = _mainViewModel.getMainActivity()));
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MainViewModel.i.log(Log.VERBOSE, TAG, "Fragment state change: \"" + getEnglishTitle() + "\" view created - " + uniqueId);
        // Refreshes the cached view model, link and activity from MainViewModel.i, so a view
        // created after onCreate uses whatever the singleton currently holds.
        garmevelAssert(_mainViewModel == MainViewModel.i);
        if (_mainViewModel != MainViewModel.i) {
            _mainViewModel = MainViewModel.i;
        }
        if (null == _link || _link != _mainViewModel.link) {
            _link = _mainViewModel.link;
        }
        garmevelAssert(null != _link);
        if (_activity != _mainViewModel.getMainActivity()) {
            // As in onCreate, the assignment happens inside the assert call's argument.
            garmevelAssert(null != (_activity = _mainViewModel.getMainActivity()));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        garmevelAssert(null != _activity);
        garmevelAssert(null != _mainViewModel);
        garmevelAssert(null != _link);
        MainViewModel.i.log(Log.VERBOSE, TAG, "Fragment state change: \"" + getEnglishTitle() + "\" start - " + uniqueId);
    }

    @Override
    public void onResume() {
        super.onResume();
        garmevelAssert(null != _activity);
        garmevelAssert(null != _mainViewModel);
        garmevelAssert(null != _link);
        String title = getEnglishTitle();
        MainViewModel.i.log(Log.VERBOSE, TAG, "Fragment state change: \"" + title + "\" resumed - " + uniqueId);

        // Sends the analytics event only when there is a non-empty tracking title and the view
        // model has an analytics instance.
        if (null != _trackingTitle && !_trackingTitle.isEmpty() && null != _mainViewModel.firebaseAnalytics) {
            _mainViewModel.sendEventWithCategory("screen view", _trackingTitle, TAG, null);
        }

        // apply display timeout setting
        if (_activity != null) {
            _activity.applyDisplayTimeoutSetting();

            // Clearing the action text and delegate stops a previous screen's nav bar handlers
            // from carrying over; a subclass that needs them sets them after super.onResume.
            if (_activity.navBar != null) {
                if (backTitle != null && !backTitle.isEmpty()) {
                    _activity.navBar.setBackText(backTitle);
                } else {
                    _activity.navBar.setBackText(R.string.Title_Back);
                }
                _activity.navBar.setTitle(getLocalizedTitle());
                _activity.navBar.setActionText(null);
                _activity.navBar.setDelegate(null);
                _activity.navBar.setClickable(true);
                _activity.navBar.setHelpFragment(TAG);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        garmevelAssert(null != _activity);
        garmevelAssert(null != _mainViewModel);
        garmevelAssert(null != _link);
        MainViewModel.i.log(Log.VERBOSE, TAG, "Fragment state change: \"" + getEnglishTitle() + "\" pause - " + uniqueId);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        MainViewModel.i.log(Log.VERBOSE, TAG, "Fragment state change: \"" + getEnglishTitle() + "\" save instance state - " + uniqueId);
    }

    @Override
    public void onStop() {
        super.onStop();
        garmevelAssert(null != _activity);
        garmevelAssert(null != _mainViewModel);
        garmevelAssert(null != _link);
        MainViewModel.i.log(Log.VERBOSE, TAG, "Fragment state change: \"" + getEnglishTitle() + "\" stop - " + uniqueId);

        if (_activity != null && _activity.navBar != null) {
            _activity.navBar.showHelp(false);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the view reference so the screen holds nothing from a view that has been
        // destroyed.
        firstBinding = null;
        garmevelAssert(null != _activity);
        garmevelAssert(null != _mainViewModel);
        garmevelAssert(null != _link);
        MainViewModel.i.log(Log.VERBOSE, TAG, "Fragment state change: \"" + getEnglishTitle() + "\" destroyed view - " + uniqueId);

        // Commits pending changes of the shared context each time a screen's view is torn down.
        if (ManagedObjectContext.sharedContext != null) {
            ManagedObjectContext.sharedContext.commitChanges();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        garmevelAssert(null != _activity);
        garmevelAssert(null != _mainViewModel);
        garmevelAssert(null != _link);
        // onDetach checks that this is null, and getPx and getDp return 0 from here on.
        _activity = null;
        MainViewModel.i.log(Log.VERBOSE, TAG, "Fragment state change: \"" + getEnglishTitle() + "\" destroyed - " + uniqueId);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        garmevelAssert(null == _activity);
        garmevelAssert(null != _mainViewModel);
        garmevelAssert(null != _link);
        MainViewModel.i.log(Log.VERBOSE, TAG, "Fragment state change: \"" + getEnglishTitle() + "\" detached - " + uniqueId);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        MainViewModel.i.log(Log.VERBOSE, TAG, "Fragment state change: \"" + getEnglishTitle() + "\" low memory - " + uniqueId);
    }

    // Assertions are disabled; this is intentionally a no-op
    void garmevelAssert(boolean cond) {}

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating: 10 dp at density 2.75 gives
     * 27.5 + 0.5 = 28.0, so 28. Returns 0 when there is no activity.
     */
    public int getPx(int dp) {
        if (_activity == null) {
            return 0;
        }

        Resources r = _activity.getResources();
        return (int) (dp * r.getDisplayMetrics().density + 0.5f);
    }

    /**
     * Divides by densityDpi / 160 rather than by density: 480 px at 480 dpi gives 480 / 3 = 160
     * dp. Returns 0 when there is no activity.
     */
    public float getDp(int px) {
        if (_activity == null) {
            return 0;
        }

        Resources r = _activity.getResources();
        return px / (r.getDisplayMetrics().densityDpi / 160f);
    }

    public void onShowHelp() {
        MainViewModel.i.log(Log.VERBOSE, TAG, "Fragment show help: \"" + getEnglishTitle() + "\"");
    }
    public void onHideHelp() {
        MainViewModel.i.log(Log.VERBOSE, TAG, "Fragment hide help: \"" + getEnglishTitle() + "\"");
    }
}
