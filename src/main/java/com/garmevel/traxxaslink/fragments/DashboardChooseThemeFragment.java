/*
 * Lets the user pick the dark or onyx dashboard theme. Each button saves its theme name under
 * kKey_Dashboard_Theme in the shared settings, asks the dashboard fragment found by tag to
 * refresh, and pops this screen. While resumed, it sets the activity's backDisabled flag; onStop
 * and handleBack clear it. The nav bar action refreshes the dashboard and returns straight to it.
 */
package com.garmevel.traxxaslink.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.garmevel.traxxaslink.R;
import com.garmevel.traxxaslink.customviews.NavBar;

public class DashboardChooseThemeFragment
        extends GarmevelFragment
        implements NavBar.NavBarDelegate {

    // MARK: - Dashboard Choose Theme Constructor

    public DashboardChooseThemeFragment() {
        super();

        _titleResourceId = R.string.Title_SelectDashboardTheme;
        _trackingTitle = "dashboard_theme";
    }

    // MARK: - Fragment Lifecycle Methods

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_dashboard_choose_theme, container, false);

        ImageButton imageButton = view.findViewById(R.id.dashboard_choose_theme_dark_imagebutton);
        if (imageButton != null) {
            imageButton.setOnClickListener(view1 -> {
                // make 'dark' the current theme
                _mainViewModel.sharedSettings.edit().putString("kKey_Dashboard_Theme", "dark").apply();

                // reload dashboard
                _activity.runOnUiThread(() -> {

                    notifyDashboard();

                    try {
                        _activity.getSupportFragmentManager().popBackStack();
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }

                });
            });
        }

        imageButton = view.findViewById(R.id.dashboard_choose_theme_onyx_imagebutton);
        if (imageButton != null) {
            imageButton.setOnClickListener(view2 -> {
                // make 'onyx' the current theme
                _mainViewModel.sharedSettings.edit().putString("kKey_Dashboard_Theme", "onyx").apply();

                // reload dashboard
                _activity.runOnUiThread(() -> {

                    notifyDashboard();

                    try {
                        _activity.getSupportFragmentManager().popBackStack();
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }

                });
            });
        }

        return view;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Clears backDisabled when leaving, so later screens are not left with back disabled.
        _activity.backDisabled = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    @Override
    public void onResume() {
        super.onResume();

        _activity.navBar.setDelegate(this);
        // Set on every resume together with the nav bar delegate, since onStop clears it.
        _activity.backDisabled = true;

    }

    // MARK: - NavBar Delegate Methods

    public void notifyDashboard() {
        if (_activity == null) {
            return;
        }

        // If no fragment has the tag "DashboardFragment", or it is another type, nothing is
        // refreshed.
        Fragment fragment = _activity.getSupportFragmentManager().findFragmentByTag("DashboardFragment");
        if (fragment instanceof DashboardFragment) {
            _activity.runOnUiThread(() -> ((DashboardFragment) fragment).prepareForViewAppearing());
        }
    }

    @Override
    public void handleAction() {
        if (_activity == null) {
            return;
        }

        notifyDashboard();

        // With flags 0, this pops every entry above the back stack entry named
        // "DashboardFragment", leaving the dashboard on top.
        _activity.getSupportFragmentManager().popBackStack("DashboardFragment", 0);
    }

    @Override
    public void handleBack() {
        if (_activity == null) {
            return;
        }

        // Clears backDisabled before the dashboard refresh, so the back navigation can go ahead.
        _activity.backDisabled = false;
        notifyDashboard();
    }

}
