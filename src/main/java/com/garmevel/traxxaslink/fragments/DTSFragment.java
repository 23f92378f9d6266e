/*
 * Home screen of the DTS section: six icon buttons with labels, each opening another screen by
 * pushing a fragment layout id onto MainActivity. onCreateView finds the buttons and labels and
 * makes this fragment the click listener of each button. A global layout listener then sizes icons
 * and labels to pixel values held by the activity. The diagnostics button alone checks the link
 * state before it opens its screen.
 */
package com.garmevel.traxxaslink.fragments;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.garmevel.traxxaslink.MainActivity;
import com.garmevel.traxxaslink.R;
import com.garmevel.traxxaslink.bart.message.GarmevelMessage;
import com.garmevel.traxxaslink.util.StringUtil;

public class DTSFragment extends GarmevelFragment implements View.OnClickListener
{
    // Race Day Management
    private ImageButton _raceDayManagementImageButton;
    /**
     * Each label is looked up only when its button is found, so a missing button leaves its label
     * null, and the sizing loops skip nulls.
     */
    private TextView _raceDayManagementTextView;

    // All Racers
    private ImageButton _allRacersImageButton;
    private TextView _allRacersTextView;

    // Start Race
    private ImageButton _startRaceImageButton;
    private TextView _startRaceTextView;

    // Race History
    private ImageButton _raceHistoryImageButton;
    private TextView _raceHistoryTextView;

    // DTS Setup
    private TextView _dtsSetupTextView;
    private ImageButton _dtsSetupImageButton;

    // Diagnostics
    private TextView _diagnosticsTextView;
    private ImageButton _diagnosticsImageButton;

    public DTSFragment ()
    {
        super ();
        _titleResourceId = R.string.Title_DTS;
        _trackingTitle = "dts";
    }

    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView (inflater, container, savedInstanceState);

        View view = inflater.inflate (R.layout.fragment_dts, container, false);

        // The listener is not removed, so it runs after every layout pass; it applies the sizes
        // only where a view lacks them, so that applying them does not start another layout pass.
        ViewTreeObserver viewTreeObserver = view.getViewTreeObserver ();
        // Listeners are added only while the observer is alive, since adding one to a dead
        // observer throws IllegalStateException.
        if (viewTreeObserver.isAlive ())
        {
            // Size the icons and labels once the layout is known
            viewTreeObserver.addOnGlobalLayoutListener (() -> {

                // The listener can fire when no activity is attached, and it needs the activity's
                // sizes.
                if ((_activity == null))
                {
                    return;
                }

                MainActivity activity = _activity;
                // Sizes are read from the activity on each pass, so a later change there is
                // applied on the next layout.
                int iconSizePx = activity.iconSizePx;
                int iconLabelHeightPx = activity.iconLabelHeightPx;
                float iconLabelTextSizePx = activity.iconLabelTextSizePx;

                ImageButton[] imageButtons = {_raceDayManagementImageButton, _allRacersImageButton, _startRaceImageButton, _raceHistoryImageButton, _dtsSetupImageButton, _diagnosticsImageButton};

                for (ImageButton imageButton : imageButtons)
                {
                    // Only the width is compared. New params start as MATCH_PARENT, but both width
                    // and height become iconSizePx, so 96 gives a 96 by 96 square, and they
                    // replace whatever params the XML gave.
                    if (imageButton != null && imageButton.getLayoutParams().width != iconSizePx)
                    {
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                        params.width = iconSizePx;
                        params.height = iconSizePx;
                        imageButton.setLayoutParams (params);
                    }
                }

                TextView[] textViews = {_raceDayManagementTextView, _allRacersTextView, _startRaceTextView, _raceHistoryTextView, _dtsSetupTextView, _diagnosticsTextView};

                for (TextView textView : textViews)
                {
                    // Labels keep MATCH_PARENT width; only the height and the text size, in raw
                    // pixels, are set, and only when the height differs.
                    if (textView != null && textView.getLayoutParams().height != iconLabelHeightPx)
                    {
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                        params.height = iconLabelHeightPx;
                        textView.setTextSize (TypedValue.COMPLEX_UNIT_PX, iconLabelTextSizePx);
                        textView.setLayoutParams (params);
                    }
                }
            });
        }

        // These fields are assigned after the listener is registered; it reads them only when it
        // fires on a later layout pass, by which point they are set.
        _raceDayManagementImageButton = (ImageButton) view.findViewById (R.id.image_button_dts_race_day_management);
        if (_raceDayManagementImageButton != null)
        {
            _raceDayManagementImageButton.setOnClickListener (this);
            _raceDayManagementTextView = (TextView) view.findViewById (R.id.text_button_dts_race_day_management);
        }

        _allRacersImageButton = (ImageButton) view.findViewById (R.id.image_button_dts_all_racers);
        if (_allRacersImageButton != null)
        {
            _allRacersImageButton.setOnClickListener (this);
            _allRacersTextView = (TextView) view.findViewById (R.id.text_button_dts_all_racers);
        }

        _startRaceImageButton = (ImageButton) view.findViewById (R.id.image_button_dts_start_race);
        if (_startRaceImageButton != null)
        {
            _startRaceImageButton.setOnClickListener (this);
            _startRaceTextView = (TextView) view.findViewById (R.id.text_button_dts_start_race);
        }

        _raceHistoryImageButton = (ImageButton) view.findViewById (R.id.image_button_dts_race_history);
        if (_raceHistoryImageButton != null)
        {
            _raceHistoryImageButton.setOnClickListener (this);
            _raceHistoryTextView = (TextView) view.findViewById (R.id.text_button_dts_race_history);
        }

        _dtsSetupImageButton = (ImageButton) view.findViewById (R.id.image_button_dts_setup);
        if (_dtsSetupImageButton != null)
        {
            _dtsSetupImageButton.setOnClickListener (this);
            _dtsSetupTextView = (TextView) view.findViewById (R.id.text_button_dts_setup);
        }

        _diagnosticsImageButton = (ImageButton) view.findViewById (R.id.image_button_dts_diagnostics);
        if (_diagnosticsImageButton != null)
        {
            _diagnosticsImageButton.setOnClickListener (this);
            _diagnosticsTextView = (TextView) view.findViewById (R.id.text_button_dts_diagnostics);
        }

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    // onClick

    @Override
    public void onClick (View view)
    {
        // Nothing opens unless the host is MainActivity; the clicked view is matched to a button
        // by identity.
        FragmentActivity activity = getActivity ();

        if (activity instanceof MainActivity)
        {
            MainActivity mainActivity = (MainActivity) activity;

            if (view == _raceDayManagementImageButton)
            {
                mainActivity.pushFragment (R.layout.fragment_dts_race_day_management);
            }
            else if (view == _allRacersImageButton)
            {
                mainActivity.pushFragment (R.layout.fragment_dts_all_racers);
            }
            else if (view == _startRaceImageButton)
            {
                mainActivity.pushFragment (R.layout.fragment_dts_start_race);
            }
            else if (view == _raceHistoryImageButton)
            {
                mainActivity.pushFragment (R.layout.fragment_dts_race_history);
            }
            else if (view == _dtsSetupImageButton)
            {
                mainActivity.pushFragment (R.layout.fragment_dts_setup);
            }
            else if (view == _diagnosticsImageButton)
            {
                // Example: with screens unblocked and the link down, the toast shows but the
                // screen still opens; with screens blocked and the link down, only the toast
                // shows; with the link up and a stage board, it opens with no toast.
                boolean showDiagnostics = _mainViewModel.screensUnblocked();
                if (_link.isLinkAvailable() && (_link.auxBoardType == GarmevelMessage.BoardType.BRD_STAGE))
                {
                    showDiagnostics = true;
                }
                else
                {
                    Toast.makeText(_activity, StringUtil.loc(R.string.Alert_DTSStartLinkRequired_Message), Toast.LENGTH_LONG).show();
                }

                if (showDiagnostics)
                {
                    // Clear this out so the diagnostics fragment will query the stage board
                    _activity.passOffDTSDiagnosticHandler = null;

                    mainActivity.pushFragment(R.layout.fragment_dts_diagnostics);
                }
            }
        }
    }
}
