/*
 * Builds the top navigation bar from the navbar_view layout: back, action and help buttons, plus a
 * title shown in a text view looked up from the activity. Back and action taps go to a
 * NavBarDelegate, and back also pops the fragment back stack. The help button toggles an overlay:
 * showHelp finds the top back stack entry and maps its name to a bundled help page. It merges that
 * page into a wrapper template, writes it to the cache directory and shows it in a WebView laid
 * over the fragment. The showingHelp flag and the stored title are shared by showHelp and the
 * click handler, and onSetup must run before setTitle can show text on screen.
 */
package com.garmevel.traxxaslink.customviews;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.garmevel.traxxaslink.MainActivity;
import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.R;
import com.garmevel.traxxaslink.fragments.DashboardFragment;
import com.garmevel.traxxaslink.fragments.GarmevelFragment;
import com.garmevel.traxxaslink.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

public class NavBar extends LinearLayout implements View.OnClickListener
{
    protected final String TAG = getClass().getSimpleName();

    /**
     * True while a help overlay is up; showHelp sets it and onClick reads it to decide which way
     * to toggle.
     */
    public boolean showingHelp = false;

    /**
     * Receives back and action taps; when null, back still pops the back stack and action does
     * nothing.
     */
    public NavBarDelegate delegate = null;

    /**
     * Largest height and width seen in onLayout; onLayout only ever raises them, so they hold the
     * biggest size the bar has had.
     */
    public int layoutHeight = 0;
    public int layoutWidth = 0;

    private String _title;
    /**
     * Found in the activity by onSetup rather than in this view; until then setTitle only stores
     * the text.
     */
    TextView _titleTextView;

    private String _currentFragmentName;
    /**
     * Keys are fragment names as used for back stack entries and fragment tags; values are help
     * page base names under the help asset folder, with .html added by showHelp. A fragment
     * missing from this map gets no help button.
     */
    private final HashMap<String, String> _fragment2HtmlLookup = new HashMap<>();

    private final Button _helpButton;
    private final Button _backButton;
    private final Button _actionButton;

    /**
     * Callback for the two buttons whose effect depends on the screen; the help button is handled
     * inside NavBar itself.
     */
    public interface NavBarDelegate
    {
        void handleBack();

        void handleAction();
    }

    public NavBar(Context context)
    {
        this(context, null);
    }

    public NavBar(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);

        // Inflate and initialize
        LayoutInflater inflater = LayoutInflater.from(context);
        // Attaches navbar_view to this bar, so the button lookups below search its children.
        inflater.inflate(R.layout.navbar_view, this, true);

        // Each button may be absent from the layout, so listeners are attached only when the
        // button is found.
        _helpButton = findViewById(R.id.navbar_button_help);
        if (_helpButton != null)
            _helpButton.setOnClickListener(this);
        _backButton = findViewById(R.id.navbar_button_back);
        if (_backButton != null)
            _backButton.setOnClickListener(this);
        _actionButton = findViewById(R.id.navbar_button_action);
        if (_actionButton != null)
        {
            _actionButton.setOnClickListener(this);
            // The action button starts hidden and appears once setActionText is given non-empty
            // text.
            _actionButton.setVisibility(View.GONE);
        }

        // Map of fragment to HTML file
        _fragment2HtmlLookup.put("ProfilesFragment", "TLDriveEffectsLoadViewController");
        _fragment2HtmlLookup.put("DriveEffectsFragment", "TLDriveEffectsViewController");
        _fragment2HtmlLookup.put("TrainingModeFragment", "TLTrainingModeViewController");
        _fragment2HtmlLookup.put("ModelSelectFragment", "TLVehicleModelSelectionViewController");
        _fragment2HtmlLookup.put("ModelSelectSubtypeFragment", "TLVehicleSubtypeSelectionViewController");
        _fragment2HtmlLookup.put("DashboardFragment", "TLDashboardViewController");
        _fragment2HtmlLookup.put("DashboardEditGaugeFragment", "TLEditGaugeViewController");
        _fragment2HtmlLookup.put("DashboardGaugeFaceSelectionFragment", "TLGaugeFaceSelectionViewController");
        _fragment2HtmlLookup.put("DashboardSelectSensorFragment", "TLSelectSensorViewController");
        _fragment2HtmlLookup.put("DashboardWarningThresholdFragment", "TLWarningThresholdViewController");
        _fragment2HtmlLookup.put("MediaFragment", "TLRecordingsViewController");
        _fragment2HtmlLookup.put("GarageFragment", "TLGarageViewController");
        _fragment2HtmlLookup.put("ConnectFragment", "TLLinkBindViewController");
        _fragment2HtmlLookup.put("LaunchControlFragment", "DragESCViewController");
        _fragment2HtmlLookup.put("StabilityControlFragment", "StabilityControlViewController");
        _fragment2HtmlLookup.put("LockUnlockFragment", "SmartESCViewController");
        _fragment2HtmlLookup.put("TelemetrySetupFragment", "ProvisionSyncViewController");
        _fragment2HtmlLookup.put("BluetoothFragment", "TLBluetoothViewController");
        _fragment2HtmlLookup.put("ChannelSetupFragment", "TLChannelSetupSelectViewController");
        _fragment2HtmlLookup.put("ChannelSetupEditFragment", "TLSteeringChannelSetupViewController");
        _fragment2HtmlLookup.put("ModelSetupFragment", "TLQuickEditViewController");
        _fragment2HtmlLookup.put("ModelMemoryFragment", "ModelMemoryViewController");
        _fragment2HtmlLookup.put("DTSFragment", "DTSMenuViewController");
        _fragment2HtmlLookup.put("DTSResultsFragment", "DTSResultsViewController");
        _fragment2HtmlLookup.put("DTSRacersFragment", "DTSRacersViewController");
        _fragment2HtmlLookup.put("DTSRaceHistoryFragment", "DTSRaceHistoryViewController");
        _fragment2HtmlLookup.put("DTSSetupFragment", "DTSStagingViewController");
        _fragment2HtmlLookup.put("DTSSetupLoadFragment", "DTSSetupConfigurationsViewController");
        _fragment2HtmlLookup.put("DTSStartRaceFragment", "DTSStartRaceViewController");
        _fragment2HtmlLookup.put("DTSDiagnosticsFragment", "DTSDiagnosticViewController");
        _fragment2HtmlLookup.put("DTSWaitingFragment", "DTSWaitingViewController");
        _fragment2HtmlLookup.put("DTSRaceDayManagementFragment", "DTSTournamentSetupViewController");
        _fragment2HtmlLookup.put("DTSRaceDayRacingFragment", "DTSTournamentRacingViewController");
        _fragment2HtmlLookup.put("DTSRaceDayHistoryFragment", "DTSTournamentViewController");
        _fragment2HtmlLookup.put("PreferencesFragment", "TLPreferencesViewController");
        _fragment2HtmlLookup.put("FirmwareUpdatesFragment", "TLFirmwareUpdatesViewController");
    }

    /**
     * Stores the title, which showHelp and onClick compare, and shows it only if onSetup has
     * already found the title view.
     */
    public void setTitle(String title)
    {
        _title = title;
        if (_titleTextView != null)
            _titleTextView.setText(title);
        invalidate();
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        // Keeps running maxima: a layout of 1080 by 150 followed by 1080 by 120 leaves
        // layoutHeight at 150.
        int h = bottom - top;
        int w = right - left;

        if (h > layoutHeight)
            layoutHeight = h;
        if (w > layoutWidth)
            layoutWidth = w;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
    }

    public void onSetup(Activity activity)
    {
        // Skipped when isInEditMode is true, as in the layout editor preview.
        if (!isInEditMode())
        {
            _titleTextView = activity.findViewById(R.id.navbar_text_title);
        }
    }

    /**
     * Showing re-enables the button and reattaches this as listener; hiding disables it, removes
     * it from the layout with GONE and drops the listener, so a hidden button cannot fire.
     */
    public void showBackButton(boolean show)
    {
        if (_backButton == null)
            return;
        if (show)
        {
            _backButton.setEnabled(true);
            _backButton.setVisibility(View.VISIBLE);
            _backButton.setOnClickListener(this);
        }
        else
        {
            _backButton.setEnabled(false);
            _backButton.setVisibility(View.GONE);
            _backButton.setOnClickListener(null);
        }
    }

    public void showActionButton(boolean show)
    {
        if (_actionButton == null)
            return;
        if (show)
        {
            _actionButton.setEnabled(true);
            _actionButton.setVisibility(View.VISIBLE);
            _actionButton.setOnClickListener(this);
        }
        else
        {
            _actionButton.setEnabled(false);
            _actionButton.setVisibility(View.GONE);
            _actionButton.setOnClickListener(null);
        }
    }

    /**
     * Resolves the string resource through StringUtil.loc and hands it to the String overload.
     */
    public void setBackText(int stringId)
    {
        setBackText(StringUtil.loc(stringId));
    }

    public void setBackText(String string)
    {
        if (_backButton == null)
            return;
        // Null or empty text hides the button; onClick also ignores the back button while its text
        // is empty.
        if (string == null || string.isEmpty())
        {
            _backButton.setText("");
            showBackButton(false);
        }
        else
        {
            // Prefixes a left-pointing triangle glyph with no space, so "Garage" is shown as the
            // triangle directly followed by "Garage".
            _backButton.setText(String.format("%s%s", "\u25C0", string));
            showBackButton(true);
        }
    }

    public void setActionText(int stringId)
    {
        // Returns before the localized lookup when there is no action button.
        if (_actionButton == null)
            return;
        setActionText(StringUtil.loc(stringId));
    }

    public void setActionText(String string)
    {
        if (_actionButton == null)
            return;
        // Same rule as the back text: null or empty hides the action button, anything else shows
        // it.
        if (string == null || string.isEmpty())
        {
            _actionButton.setText("");
            showActionButton(false);
        }
        else
        {
            _actionButton.setText(String.format("%s", string));
            showActionButton(true);
        }
    }

    public void showHelpButton(boolean show)
    {
        if (show)
            _helpButton.setVisibility(View.VISIBLE);
        else
            _helpButton.setVisibility(View.GONE);
    }

    public void setDelegate(NavBarDelegate delegate)
    {
        this.delegate = delegate;
    }

    /**
     * Closes any open help first so an overlay from the previous screen does not stay up. It shows
     * the help button only for a non-empty name with an entry in the lookup map: "GarageFragment"
     * shows it, while "UnknownFragment" or null hides it.
     */
    public void setHelpFragment(String currentFragmentName)
    {
        boolean showButton = (currentFragmentName != null) && (!currentFragmentName.isEmpty());
        if (showButton)
        {
            String html = _fragment2HtmlLookup.get(currentFragmentName);
            if (html == null)
                showButton = false;
        }

        // Hide current help (if showing)
        showHelp(false);

        if (showButton)
            _helpButton.setVisibility(View.VISIBLE);
        else
            _helpButton.setVisibility(View.GONE);
    }

    /**
     * Toggles the help overlay. It returns without posting anything when there is no main
     * activity, when the state already matches, or when showing and the top fragment is not a
     * GarmevelFragment. Otherwise the state change is posted at the end, even when a show attempt
     * failed and help stays closed.
     */
    public void showHelp(boolean show)
    {
        // The main activity comes from the shared view model; with none, nothing changes and no
        // notification is posted. An equal state also returns early, which keeps a second show
        // from stacking a second overlay.
        MainActivity context = MainViewModel.instance.getMainActivity();
        if (context == null)
            return;

        // No change?
        if (showingHelp == show)
            return;

        // Find the fragment layout
        RelativeLayout layoutFragment = context.findViewById(R.id.layout_fragment);
        // Overlays are searched for under layout_fragment; without it nothing is done.
        if (layoutFragment == null)
            return;

        // Remove the previous tag
        RelativeLayout layout = layoutFragment.findViewWithTag("helpTag");
        // Any overlay tagged helpTag is removed on both show and hide, so hiding needs no other
        // cleanup; clearing layout afterwards keeps the later removal from running again.
        if (layout != null)
        {
            ViewGroup viewGroup = (ViewGroup) layout.getParent();
            if (viewGroup != null)
            {
                viewGroup.removeView(layout);
                layout = null;
            }
        }

        // Assets and the cache directory are reached through the activity's base context, which
        // also builds the overlay and the WebView.
        Context baseContext = context.getBaseContext();
        if (show)
        {
            // Get the last active fragment
            FragmentManager fragmentManager = MainViewModel.instance.getMainActivity().getSupportFragmentManager();
            String lastFragmentName = null;
            Fragment fragment = null;
            // Help follows the topmost back stack entry; its name serves both as the tag used to
            // find the fragment and as the key into the lookup map, so a fragment's back stack
            // name and tag must match for help to appear.
            int backCount = fragmentManager.getBackStackEntryCount();
            if (backCount > 0)
            {
                FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(backCount - 1);
                lastFragmentName = entry.getName();
                fragment = context.getSupportFragmentManager().findFragmentByTag(lastFragmentName);
            }

            // Check for valid fragment
            if (lastFragmentName == null || lastFragmentName.isEmpty() || !(fragment instanceof GarmevelFragment))
                return;

            // Show the help
            GarmevelFragment garmevelFragment = (GarmevelFragment) fragment;

            // Extract appropriate css
            final String cssFileName = baseContext.getCacheDir() + "/style_dark.css";
            // The dark stylesheet is copied from the help assets into the cache directory only
            // when absent and reused on later calls; the generated page is written into the same
            // directory.
            File cssFile = new File(cssFileName);
            if (!cssFile.exists())
            {
                InputStream inputStream;
                try
                {
                    inputStream = baseContext.getAssets().open("help/style_dark.css");
                    // The whole asset is read in one call into a buffer sized from available().
                    int size = inputStream.available();
                    byte[] buffer = new byte[size];
                    inputStream.read(buffer);
                    inputStream.close();

                    FileOutputStream fileOutputStream = new FileOutputStream(cssFile);
                    fileOutputStream.write(buffer);
                    fileOutputStream.close();
                }
                catch (Exception e)
                {
                    // A failed copy is logged and reported to Crashlytics; the exists check below
                    // then skips the page, so help stays closed.
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
            if (cssFile.exists())
            {
                // Read the content
                try
                {
                    // Starts from the mapped page name, then overrides it for two screens whose
                    // help depends on their state.
                    String htmlFileName = _fragment2HtmlLookup.get(lastFragmentName);
                    if (lastFragmentName.equals("DashboardFragment"))
                    {
                        DashboardFragment dashboardFragment = (DashboardFragment) fragment;
                        // A dashboard in playback mode gets the recorded-dashboard page instead of
                        // the live one.
                        if (dashboardFragment.isPlaybackMode())
                            htmlFileName = "TLRecordedDashboardViewController";
                    }
                    else if (lastFragmentName.equals("ChannelSetupEditFragment"))
                    {
                        // The channel edit screen covers several channels, so the page is chosen
                        // by comparing the title set earlier through setTitle with the localized
                        // steering and throttle titles; any other title gets the generic channel
                        // page.
                        if (_title.equalsIgnoreCase(StringUtil.loc(R.string.Title_SteeringChannel)))
                            htmlFileName = "TLSteeringChannelSetupViewController";
                        else if (_title.equalsIgnoreCase(StringUtil.loc(R.string.Title_ThrottleChannel)))
                            htmlFileName = "TLThrottleChannelSetupViewController";
                        else
                            htmlFileName = "TLChannelSetupViewController";
                    }
                    if (htmlFileName == null || htmlFileName.isEmpty())
                    {
                        // With no page name the help button is hidden and showingHelp stays false.
                        _helpButton.setVisibility(View.GONE);
                    }
                    else
                    {
                        // Example: a top entry "GarageFragment" gives
                        // "TLGarageViewController.html", which names both the asset under help/
                        // and the cache file written below.
                        htmlFileName += ".html";

                        // Records an analytics event with the page name before loading it.
                        MainViewModel.instance.sendEventWithCategory("navbar", "show help", htmlFileName, null);

                        // Wrapper
                        InputStream inputStream = baseContext.getAssets().open("help/Wrapper-dark.html");
                        int size = inputStream.available();
                        byte[] bufferWrapper = new byte[size];
                        inputStream.read(bufferWrapper);
                        inputStream.close();

                        // Content
                        inputStream = baseContext.getAssets().open(String.format("help/%s", htmlFileName));
                        size = inputStream.available();
                        byte[] bufferContent = new byte[size];
                        inputStream.read(bufferContent);
                        inputStream.close();

                        // Replace in template
                        String contents = new String(bufferWrapper);
                        // The page body replaces the CONTENT comment marker in the wrapper, so the
                        // wrapper supplies the page frame around each help page.
                        contents = contents.replace("<!--CONTENT-->", new String(bufferContent));

                        if (!contents.isEmpty())
                        {
                            // Copy it to the cache directory
                            String fileName = String.format("%s/%s", baseContext.getCacheDir(), htmlFileName);
                            // The merged page is written into the cache directory under the page
                            // name, replacing any earlier copy, and loaded from there by file URL.
                            final File file = new File(fileName);
                            FileOutputStream fileOutputStream = new FileOutputStream(file);
                            fileOutputStream.write(contents.getBytes(StandardCharsets.UTF_8));
                            fileOutputStream.close();

                            // Create the UI
                            if (file.exists())
                            {
                                // Remove the previous tag
                                if (layout != null)
                                    layoutFragment.removeView(layout);

                                // Add the tag
                                ViewGroup vg = (ViewGroup) fragment.getView();
                                // The overlay is added to the fragment's own root view and brought
                                // to the front to cover the screen's content; its helpTag tag lets
                                // the next showHelp call find and remove it.
                                if (vg != null)
                                {
                                    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                                    layout = new RelativeLayout(baseContext);
                                    layout.setTag("helpTag");
                                    layout.setBackgroundColor(0xFF00FF00);
                                    layout.setLayoutParams(layoutParams);
                                    vg.addView(layout);
                                    layout.bringToFront();
                                    vg.bringChildToFront(layout);
                                    vg.invalidate();
                                }

                                // Web view
                                WebView webView = new WebView(baseContext);
                                // The WebView is attached only when the overlay exists.
                                if (layout != null)
                                {
                                    ViewGroup.LayoutParams webViewLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                                    WebSettings webSettings = webView.getSettings();
                                    // JavaScript and file URL access are turned on for the page
                                    // loaded from the cache directory.
                                    webSettings.setJavaScriptEnabled(true);
                                    webSettings.setAllowFileAccess(true);
                                    webSettings.setAllowFileAccessFromFileURLs(true);
                                    webSettings.setAllowUniversalAccessFromFileURLs(true);

                                    // Force links and redirects to open in WebView.
                                    webView.setWebViewClient(new WebViewClient()
                                    {
                                        @Override
                                        public boolean shouldOverrideUrlLoading(WebView view, String url)
                                        {
                                            // Returning false makes the WebView load links and
                                            // redirects itself instead of handing them to another
                                            // app.
                                            return false;
                                        }
                                    });

                                    webView.loadUrl("file://" + file.getPath());
                                    webView.setLayoutParams(webViewLayoutParams);
                                    layout.addView(webView);
                                }

                                // Set state
                                showingHelp = true;

                                // Change text
                                String button = StringUtil.loc(R.string.Button_Help_Close);
                                // With the overlay up, the button becomes a close button and the
                                // fragment is told through onShowHelp.
                                _helpButton.setText(button);

                                // Notify the fragment
                                garmevelFragment.onShowHelp();
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    // Any read, write or cast failure while building the page is logged and
                    // reported, and showingHelp keeps its earlier value.
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }
        else
        {
            // Hiding only resets the flag and the button text, since the overlay was already
            // removed above.
            showingHelp = false;

            // Change text
            _helpButton.setText(R.string.Button_Help_Open);
        }

        // Post notification
        MainViewModel.instance.notificationCenter.postNotificationName("kKey_HelpShowChange", new HashMap<String, Object>()
        {{
            // Listeners receive the resulting state under "showing", which can still be false
            // after a show attempt.
            put("showing", showingHelp);
        }});
    }

    public void onShutdown()
    {
    }

    @Override
    public void setClickable(boolean clickable)
    {
        // Forwards to the three buttons without calling super, so only their clickable flags
        // change.
        _backButton.setClickable(clickable);
        _actionButton.setClickable(clickable);
        _helpButton.setClickable(clickable);
    }

    @Override
    public void onClick(View view)
    {
        MainActivity context = MainViewModel.instance.getMainActivity();
        if (context == null)
            return;

        if (view == _backButton)
        {
            // Only act when the back button has text
            CharSequence text = _backButton.getText();
            // A back button with empty text is hidden, so a tap on it is ignored; otherwise the
            // delegate runs before the back stack pop.
            if (text != null && text.length() > 0)
            {
                if (delegate != null)
                    delegate.handleBack();

                // Back stack (ignore if empty)
                try
                {
                    // Pop failures are logged and reported instead of propagating out of the
                    // click.
                    context.getSupportFragmentManager().popBackStack();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }
        else if (view == _actionButton)
        {
            // The action button has no built-in behavior; with no delegate a tap does nothing.
            if (delegate != null)
                delegate.handleAction();
        }
        else if (view == _helpButton)
        {
            // Toggle help
            showHelp(showingHelp == false);

            // While help is open the title "Drive Effects Profiles" is shortened to "Profiles",
            // and closing help restores it; other titles are left alone.
            if (showingHelp)
            {
                String title = _title;
                if (title != null && title.compareTo("Drive Effects Profiles") == 0)
                    setTitle("Profiles");
            }
            else if (!showingHelp)
            {
                String title = _title;
                if (title != null && title.compareTo("Profiles") == 0)
                    setTitle("Drive Effects Profiles");
            }
        }
    }
}
