/*
 * Shows one stored two-lane drag-race result and renders it as a receipt-style timeslip image that
 * the user can show, annotate with a comment and share as a JPEG. onViewCreated loads the result
 * named by the "identifier" argument, and onResume either pops the fragment when nothing was found
 * or wires the toolbar buttons and calls updateUI. updateUI fills the two lane views and ends by
 * calling generateTimeslip, which builds fixed-width text lines from the result and its mode
 * settings, reads the racer names back from the lane views, and draws everything onto a copy of a
 * logo bitmap shown in the timeslip image view. showComment and hideComment edit the comment
 * stored on the result and redraw the timeslip when it changed; the share button redraws it before
 * exporting.
 */
package com.garmevel.traxxaslink.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.R;
import com.garmevel.traxxaslink.bart.message.GarmevelMessage;
import com.garmevel.traxxaslink.customviews.DTSLaneResultView;
import com.garmevel.traxxaslink.customviews.NavBar;
import com.garmevel.traxxaslink.traxxasdb.TLDTSModeSettings;
import com.garmevel.traxxaslink.traxxasdb.TLDTSRacer;
import com.garmevel.traxxaslink.traxxasdb.TLDTSResults;
import com.garmevel.traxxaslink.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class DTSResultsFragment extends GarmevelFragment implements NavBar.NavBarDelegate {
    /**
     * Used both as the Paint text size in pixels and as the vertical step between text baselines,
     * so changing it scales the text and the line spacing together.
     */
    private static final float kLineHeight = 22f;
    /**
     * Width in characters that every centered or right-aligned timeslip line is padded against;
     * for example, centering a 12-character line gives (42 - 12) / 2 = 15 leading spaces.
     */
    private static final int kLineColumnWidth = 42;

    private LinearLayout _commentContainer;
    private EditText _commentEditText;
    private TextView _elapsedTimeLabelTextView;
    private TextView _speedLabelTextView;
    private DTSLaneResultView _lane1ResultsView;
    private DTSLaneResultView _lane2ResultsView;
    private ImageView _timeslipImageView;
    private ScrollView _timeslipScrollView;
    private Button _showTimeslipButton;
    private Button _addCommentButton;

    /**
     * Set only in onViewCreated from the fragment arguments. While null, onResume pops this
     * fragment before wiring any button, and updateUI and generateTimeslip return at once;
     * showComment and hideComment read it without a null check, so they depend on being reached
     * only through those wired buttons or the comment box.
     */
    private TLDTSResults _results = null;

    public DTSResultsFragment()
    {
        _titleResourceId = R.string.Title_DragRaceResults;
        _trackingTitle = "dts_results";
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // itself.
        final View view = inflater.inflate(R.layout.fragment_dts_results, container, false);

        // Get drawing resources.
        _lane1ResultsView = view.findViewById(R.id.dts_results_lane_1_dtslaneresultsview);
        _lane2ResultsView = view.findViewById(R.id.dts_results_lane_2_dtslaneresultsview);
        _timeslipImageView = view.findViewById(R.id.dts_results_timeslip_imageview);
        _timeslipScrollView = view.findViewById(R.id.dts_results_timeslip_scrollview);
        // The timeslip starts GONE; the toggle button wired in onResume tests for GONE to decide
        // whether to show or hide it.
        if(_timeslipScrollView != null) {
            // Initially hidden.
            _timeslipScrollView.setVisibility(View.GONE);
        }
        _commentContainer = view.findViewById(R.id.dts_results_comment_container);
        if(_commentContainer != null) {
            // Starts INVISIBLE rather than GONE; showComment and hideComment only test for
            // VISIBLE, so every other state counts as hidden, and hideComment later sets GONE.
            _commentContainer.setVisibility(View.INVISIBLE);
        }
        _commentEditText = view.findViewById(R.id.dts_results_comment_edittext);
        if(_commentEditText != null) {
            // The keyboard's Done action commits the comment through hideComment; returning false
            // leaves the event unconsumed, so the editor's default Done handling still runs.
            _commentEditText.setOnEditorActionListener((v, actionId, event) -> {
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    hideComment();
                }
                return false;
            });
        }
        _elapsedTimeLabelTextView = view.findViewById(R.id.dts_results_elapsed_time_label_textview);
        _speedLabelTextView = view.findViewById(R.id.dts_results_speed_label_textview);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Read the supplied DTS results, if we have any.
        Bundle args = getArguments();
        if (args != null) {
            // Bundle.getInt returns 0 for a missing key, so a missing or zero identifier both
            // leave _results null and make onResume close the screen.
            int rowIdentifier = args.getInt("identifier");
            if(rowIdentifier != 0) {
                _results = TLDTSResults.findResultsWithIdentifier(rowIdentifier);
            }
            boolean isRaceInProgress = args.getBoolean("raceinprogress");
        }

        if(_commentEditText != null){
            // Gives the comment box the same receipt font that generateTimeslip uses on the image,
            // so the typed text looks like it will on the slip.
            Typeface font = Typeface.createFromAsset(_activity.getAssets(), "fonts/receipt.ttf");
            if (font != null) {
                _commentEditText.setTypeface(font);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // With no result there is nothing to show, so the fragment removes itself; any exception
        // from the back-stack pop is printed and reported to Crashlytics, and the return skips all
        // toolbar setup.
        if (_results == null) {
            try {
                _activity.getSupportFragmentManager().popBackStack();
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            return;
        }

        // Set up nav bar and tool bar.
        _activity.navBar.setDelegate(this);
        // The toolbar layout is swapped in and its buttons are wired on every resume, so each
        // listener set here replaces the one from the previous resume.
        View view = _activity.toolBar.setLayout(R.layout.toolbar_race_results_layout);
        if(view != null) {
            Button shareResultsButton = view.findViewById(R.id.toolbar_race_results_share_button);
            if (shareResultsButton != null) {
                shareResultsButton.setOnClickListener(v -> {
                    MainViewModel.i.log(Log.VERBOSE, TAG, "Share Button Touched");
                    // Grab timeslip image.
                    generateTimeslip();
                    BitmapDrawable drawable = (BitmapDrawable) _timeslipImageView.getDrawable();
                    if (drawable != null) {
                        Bitmap bitmap = drawable.getBitmap();
                        if (bitmap != null) {
                            try {
                                // Each share writes a new uniquely named temp file in the app
                                // cache directory.
                                File f = File.createTempFile("timeslip", ".jpg", _activity.getCacheDir());
                                try (FileOutputStream fos = new FileOutputStream(f)) {
                                    // The bitmap is compressed at JPEG quality 75 into memory and
                                    // written out in one call; try-with-resources closes the file
                                    // before its content URI is built.
                                    ByteArrayOutputStream fbos = new ByteArrayOutputStream();
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 75, fbos);
                                    fos.write(fbos.toByteArray());
                                }
                                // The authority string must match a FileProvider declared in the
                                // app manifest whose paths cover the cache directory, otherwise
                                // getUriForFile throws IllegalArgumentException.
                                Uri uri = FileProvider.getUriForFile(_activity, "com.garmevel.traxxaslink.provider", f);
                                // ACTION_SEND with the content URI in EXTRA_STREAM lets the user
                                // choose the receiving app from a chooser titled "Share Timeslip".
                                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                                sharingIntent.setType("image/jpeg");
                                sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
                                startActivity(Intent.createChooser(sharingIntent, "Share Timeslip"));
                            } catch (IOException e) {
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                    }
                });
            }
            _addCommentButton = view.findViewById(R.id.toolbar_race_results_comment_button);
            if(_addCommentButton != null) {
                _addCommentButton.setOnClickListener(v -> {
                    MainViewModel.i.log(Log.VERBOSE, TAG, "Add Comment Button Touched");
                    // The same button opens and closes the comment editor, depending on whether
                    // the comment container is currently visible.
                    if(_commentContainer.getVisibility() == View.VISIBLE) {
                        hideComment();
                    } else {
                        showComment();
                    }
                });
            }
            _showTimeslipButton = view.findViewById(R.id.toolbar_race_results_timeslip_button);
            if(_showTimeslipButton != null) {
                // Initially display "Show Timeslip".
                _showTimeslipButton.setText(R.string.Button_ShowTimeslip);
                _showTimeslipButton.setOnClickListener(v -> {
                    MainViewModel.i.log(Log.VERBOSE, TAG, "Show Timeslip Button Touched");
                    // The button text always names the next action: after the slip is shown it
                    // reads "Hide Timeslip", after it is hidden it reads "Show Timeslip".
                    if (_timeslipScrollView.getVisibility() == View.GONE) {
                        _showTimeslipButton.setText(R.string.Button_HideTimeslip);
                        _timeslipScrollView.setVisibility(View.VISIBLE);
                    } else {
                        _showTimeslipButton.setText(R.string.Button_ShowTimeslip);
                        _timeslipScrollView.setVisibility(View.GONE);
                    }
                });
            }
        }
        // Shown here and hidden again in onPause, so the toolbar is visible only while this
        // fragment is resumed.
        _activity.toolBar.setVisibility(View.VISIBLE);

        // Set Up UI.
        updateUI();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        _activity.toolBar.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Does nothing if the editor is already open. Otherwise it loads the stored comment, which
     * hideComment keeps in upper case, into the edit box, hides the timeslip so the editor is not
     * covered, and asks for the soft keyboard.
     */
    private void showComment() {
        if(_commentContainer.getVisibility() == View.VISIBLE) {
            return;
        }

        String comment = _results.get_comment();
        if((comment == null) || comment.isEmpty()) {
            _commentEditText.setText("");
        } else {
            _commentEditText.setText(_results.get_comment());
        }
        _timeslipScrollView.setVisibility(View.GONE);
        _commentContainer.setVisibility(View.VISIBLE);
        // getSystemService may return null, so the keyboard request is skipped in that case.
        InputMethodManager imm = (InputMethodManager) _activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm != null) {
            imm.showSoftInput(_commentEditText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Does nothing unless the editor is open. Otherwise it stores the edited comment on the result
     * in upper case, redraws the timeslip only if the stored text changed, updates the comment
     * button label and closes the editor.
     */
    private void hideComment() {
        if(_commentContainer.getVisibility() != View.VISIBLE) {
            return;
        }

        boolean needsRegenerate = true;
        String oldComment = _results.get_comment();
        if(oldComment == null) {
            oldComment = "";
        }
        Editable newCommentEditable = _commentEditText.getText();
        // An empty box clears the stored comment; the slip needs a redraw only if a comment was
        // there before.
        if((newCommentEditable == null) || (newCommentEditable.length() <= 0)) {
            _results.set_comment("");
            needsRegenerate = !oldComment.isEmpty();
        } else {
            String newComment = newCommentEditable.toString();
            // The comparison is made after upper-casing: typing "fast run" over a stored "FAST
            // RUN" counts as unchanged, so no redraw happens, but the upper-case text is still
            // stored.
            needsRegenerate = !newComment.toUpperCase(Locale.getDefault()).equals(oldComment);
            _results.set_comment(newComment.toUpperCase(Locale.getDefault()));
        }
        if(needsRegenerate) {
            generateTimeslip();
        }
        // The label follows the raw edit-box text: any text gives "Edit Comment", an empty box
        // gives "Add Comment".
        if(_commentEditText.length() > 0) {
            _addCommentButton.setText(R.string.Button_EditComment);
        } else {
            _addCommentButton.setText(R.string.Button_AddComment);
        }
        _commentContainer.setVisibility(View.GONE);
        // Clearing focus stops the hidden edit box from keeping keyboard input.
        _commentEditText.clearFocus();
    }

    /**
     * Set the interface components to values for this event.
     */
    private void updateUI()
    {
        float lane1ReactionedTime;
        float lane1ElapsedTime;
        float lane1VehicleSpeed;
        float lane2ReactionedTime;
        float lane2ElapsedTime;
        float lane2VehicleSpeed;

        // Either early return leaves the lane views at their layout defaults and draws no
        // timeslip.
        if(_results == null) {
            return;
        }

        TLDTSModeSettings modeSettings = _results.get_modeSettings();
        if(modeSettings == null) {
            return;
        }

        lane1ReactionedTime = _results.get_lane1ReactionTimeValue();
        lane2ReactionedTime = _results.get_lane2ReactionTimeValue();
        lane1ElapsedTime = _results.get_lane1ElapsedTimeValue();
        lane2ElapsedTime = _results.get_lane2ElapsedTimeValue();
        lane1VehicleSpeed = _results.get_lane1VehicleSpeedValue();
        lane2VehicleSpeed = _results.get_lane2VehicleSpeedValue();
        int winningLane = _results.get_winnerValue();

        // If we are in imperial, show "MPH".
        // If we are in metric, show "km/h".
        if (_mainViewModel.isLocaleKM) {
            _speedLabelTextView.setText("km/h");
        }
        else {
            _speedLabelTextView.setText("MPH");
        }

        // Practice mode override. Hide speed and show reaction time instead.
        if(modeSettings.get_practiceValue()) {
            _lane1ResultsView.speedTextView.setVisibility(View.INVISIBLE);
            _lane2ResultsView.speedTextView.setVisibility(View.INVISIBLE);
            _speedLabelTextView.setVisibility(View.INVISIBLE);
            _elapsedTimeLabelTextView.setText("R/T");
        }

        // Get tree mode.
        GarmevelMessage.TREE_MODE treeMode = GarmevelMessage.TREE_MODE.PRO_TREE;
        int treeModeSetting = modeSettings.get_treeConfiguration();
        // The stored tree configuration is used as an ordinal into TREE_MODE.values(), so it must
        // be within the enum's range or this line throws ArrayIndexOutOfBoundsException.
        treeMode = GarmevelMessage.TREE_MODE.values()[treeModeSetting];

        // Lane selection.
        int laneSelection = _results.get_laneSelection();
        // The lane selection is also an ordinal; DTS_LANE_BOTH marks both lanes as in use, while
        // DTS_LANE_1 or DTS_LANE_2 marks only one.
        GarmevelMessage.DTS_LANE_NUMBER laneNum = GarmevelMessage.DTS_LANE_NUMBER.values()[laneSelection];
        boolean isLane1InUse = false;
        if( (laneNum == GarmevelMessage.DTS_LANE_NUMBER.DTS_LANE_1) || (laneNum == GarmevelMessage.DTS_LANE_NUMBER.DTS_LANE_BOTH)){
            isLane1InUse = true;
        }
        boolean isLane2InUse = false;
        if( (laneNum == GarmevelMessage.DTS_LANE_NUMBER.DTS_LANE_2) || (laneNum == GarmevelMessage.DTS_LANE_NUMBER.DTS_LANE_BOTH)){
            isLane2InUse = true;
        }

        // Get racer names, or the default lane racer labels in case no racer was selected.
        String racerName = null;
        String lane1RacerGuid = _results.get_lane1RacerGuid();
        TLDTSRacer lane1Racer = null;
        if (lane1RacerGuid != null && !lane1RacerGuid.isEmpty()) lane1Racer = TLDTSRacer.findRacerWithGuid(lane1RacerGuid);
        if (lane1Racer != null) {
            racerName = lane1Racer.get_name();
        }
        if(racerName == null || racerName.isEmpty()) {
            racerName = StringUtil.loc(R.string.Label_Lane1Racer);
        }
        String racerName2 = null;
        String lane2RacerGuid = _results.get_lane2RacerGuid();
        TLDTSRacer lane2Racer = null;
        if (lane2RacerGuid != null && !lane2RacerGuid.isEmpty()) lane2Racer = TLDTSRacer.findRacerWithGuid(lane2RacerGuid);
        if (lane2Racer != null) {
            racerName2 = lane2Racer.get_name();
        }
        if(racerName2 == null || racerName2.isEmpty()){
            racerName2 = StringUtil.loc(R.string.Label_Lane2Racer);
        }
        _lane1ResultsView.racerNameTextView.setText(isLane1InUse ? racerName : StringUtil.loc(R.string.DTSRaceResults_Label_NoRacer_AllCaps));
        _lane2ResultsView.racerNameTextView.setText(isLane2InUse ? racerName2 : StringUtil.loc(R.string.DTSRaceResults_Label_NoRacer_AllCaps));

        // Reset outcome graphics.
        _lane1ResultsView.outcomeTextView.setVisibility(View.INVISIBLE);
        _lane2ResultsView.outcomeTextView.setVisibility(View.INVISIBLE);
        _lane1ResultsView.outcomeWinnerContainer.setVisibility(View.INVISIBLE);
        _lane1ResultsView.outcomeDQContainer.setVisibility(View.INVISIBLE);
        _lane1ResultsView.outcomePAContainer.setVisibility(View.INVISIBLE);
        _lane2ResultsView.outcomeWinnerContainer.setVisibility(View.INVISIBLE);
        _lane2ResultsView.outcomeDQContainer.setVisibility(View.INVISIBLE);
        _lane2ResultsView.outcomePAContainer.setVisibility(View.INVISIBLE);

        // Handle DQ.
        if(_results.get_lane1DisqualifiedValue() && isLane1InUse) {
            _lane1ResultsView.backgroundImageView.setVisibility(View.VISIBLE);
            _lane1ResultsView.backgroundImageView.setImageResource(R.drawable.dts_results_dq_overlay_left);
            _lane1ResultsView.outcomeTextView.setText("DQ");
            _lane1ResultsView.outcomeTextView.setVisibility(View.VISIBLE);
            _lane1ResultsView.outcomeDQContainer.setVisibility(View.VISIBLE);
        }
        if(_results.get_lane2DisqualifiedValue() && isLane2InUse) {
            _lane2ResultsView.backgroundImageView.setVisibility(View.VISIBLE);
            _lane2ResultsView.backgroundImageView.setImageResource(R.drawable.dts_results_dq_overlay_right);
            _lane2ResultsView.outcomeTextView.setText("DQ");
            _lane2ResultsView.outcomeTextView.setVisibility(View.VISIBLE);
            _lane2ResultsView.outcomeDQContainer.setVisibility(View.VISIBLE);
        }

        // Mark lanes without a positive reaction time as PA.
        boolean checkLane1 = (lane1ReactionedTime <= 0.0f) && isLane1InUse;
        boolean checkLane2 = (lane2ReactionedTime <= 0.0f) && isLane2InUse;
        if(checkLane1) {
            _lane1ResultsView.outcomeTextView.setText("PA");
            _lane1ResultsView.outcomeTextView.setVisibility(View.VISIBLE);
            _lane1ResultsView.outcomePAContainer.setVisibility(View.VISIBLE);
        }
        if(checkLane2) {
            _lane2ResultsView.outcomeTextView.setText("PA");
            _lane2ResultsView.outcomeTextView.setVisibility(View.VISIBLE);
            _lane2ResultsView.outcomePAContainer.setVisibility(View.VISIBLE);
        }

        // Handle WINNER.
        if(winningLane == 1 && isLane1InUse) {
            _lane1ResultsView.backgroundImageView.setVisibility(View.VISIBLE);
            _lane1ResultsView.backgroundImageView.setImageResource(R.drawable.dts_results_win_overlay_left);
            _lane1ResultsView.outcomeTextView.setText(R.string.DTSRaceResults_Label_Winner_AllCaps);
            _lane1ResultsView.outcomeTextView.setVisibility(View.VISIBLE);
            _lane1ResultsView.outcomeWinnerContainer.setVisibility(View.VISIBLE);
        }
        if(winningLane == 2 && isLane2InUse) {
            _lane2ResultsView.backgroundImageView.setVisibility(View.VISIBLE);
            _lane2ResultsView.backgroundImageView.setImageResource(R.drawable.dts_results_win_overlay_right);
            _lane2ResultsView.outcomeTextView.setText(R.string.DTSRaceResults_Label_Winner_AllCaps);
            _lane2ResultsView.outcomeTextView.setVisibility(View.VISIBLE);
            _lane2ResultsView.outcomeWinnerContainer.setVisibility(View.VISIBLE);
        }

        // Time and speed values per lane.
        if(isLane1InUse) {
            String reactionTime;
            // The practice reaction time has a fixed tree delay subtracted: 0.4 for the pro tree,
            // otherwise 0.5. A raw 0.523 on a pro tree shows "0.123"; non-positive values are
            // shown as they are, because that lane is already marked PA.
            if(modeSettings.get_practiceValue()) {
                if (lane1ReactionedTime > 0.0f) {
                    float treeDelay = (treeMode == GarmevelMessage.TREE_MODE.PRO_TREE) ? 0.4f : 0.5f;
                    reactionTime = String.format(Locale.getDefault(), "%1.3f", (lane1ReactionedTime - treeDelay));
                } else {
                    reactionTime = String.format(Locale.getDefault(), "%1.3f", lane1ReactionedTime);
                }
                _lane1ResultsView.elapsedTimeTextView.setText(reactionTime);
            } else {
                // Outside practice mode the elapsed time is shown with three decimals, for example
                // 4.2 becomes "4.200".
                _lane1ResultsView.elapsedTimeTextView.setText(String.format(Locale.getDefault(), "%1.3f", lane1ElapsedTime));
            }
            if (_mainViewModel.isLocaleKM) {
                // Stored speeds are treated as MPH and converted for metric: 30 mph times 1.60934
                // gives "48.28" km/h.
                _lane1ResultsView.speedTextView.setText(String.format(Locale.getDefault(), "%1.2f", (lane1VehicleSpeed * 1.60934f)));
            }
            else {
                _lane1ResultsView.speedTextView.setText(String.format(Locale.getDefault(), "%1.2f", lane1VehicleSpeed));
            }
            modeSettings.get_bracketValue();
        } else {
            // Lane 1 was not in use while this run recorded.
            _lane1ResultsView.elapsedTimeTextView.setText("");
            _lane1ResultsView.speedTextView.setText("");
        }
        // Lane 2 follows the same rules as lane 1, using its own values and the same tree delay.
        if(isLane2InUse) {
            String reactionTime;
            if(modeSettings.get_practiceValue()) {
                if (lane2ReactionedTime > 0.0f) {
                    float treeDelay = (treeMode == GarmevelMessage.TREE_MODE.PRO_TREE) ? 0.4f : 0.5f;
                    reactionTime = String.format(Locale.getDefault(), "%1.3f", (lane2ReactionedTime - treeDelay));
                } else {
                    reactionTime = String.format(Locale.getDefault(), "%1.3f", lane2ReactionedTime);
                }
                _lane2ResultsView.elapsedTimeTextView.setText(reactionTime);
            } else {
                _lane2ResultsView.elapsedTimeTextView.setText(String.format(Locale.getDefault(), "%1.3f", lane2ElapsedTime));
            }
            if (_mainViewModel.isLocaleKM) {
                _lane2ResultsView.speedTextView.setText(String.format(Locale.getDefault(), "%1.2f", (lane2VehicleSpeed * 1.60934f)));
            }
            else {
                _lane2ResultsView.speedTextView.setText(String.format(Locale.getDefault(), "%1.2f", lane2VehicleSpeed));
            }
            modeSettings.get_bracketValue();
        } else {
            // Lane 2 was not in use while this run recorded.
            _lane2ResultsView.elapsedTimeTextView.setText("");
            _lane2ResultsView.speedTextView.setText("");
        }

        // Generate timeslip.
        generateTimeslip();
    }

    /**
     * Generates a timeslip and sets it to the _timeslipImageView.
     *
     * If this method is called before the view completes loading, it will likely fail.
     */
    private void generateTimeslip()
    {
        // Every line below is rebuilt from _results on each call, so the slip always matches the
        // stored data, including the current comment.
        if(_results == null) {
            return;
        }

        boolean lane2InUse = false;
        boolean lane1InUse = false;
        // Get track name and creation date.
        double dateValue = _results.get_createdValue();
        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault());
        String dateTime = dateFormat.format(new Date((long) (dateValue * 1000)));
        // Uses the same lane-in-use rule as updateUI, reading the lane selection through
        // get_laneSelectionValue.
        int laneSelection = _results.get_laneSelectionValue();
        GarmevelMessage.DTS_LANE_NUMBER laneNum = GarmevelMessage.DTS_LANE_NUMBER.values()[laneSelection];
        if((laneNum == GarmevelMessage.DTS_LANE_NUMBER.DTS_LANE_1) || (laneNum == GarmevelMessage.DTS_LANE_NUMBER.DTS_LANE_BOTH)){
            lane1InUse = true;
        }
        if((laneNum == GarmevelMessage.DTS_LANE_NUMBER.DTS_LANE_2) || (laneNum == GarmevelMessage.DTS_LANE_NUMBER.DTS_LANE_BOTH)){
            lane2InUse = true;
        }

        // Create the lines to add to our image.
        // Pool of spaces used for padding.
        char[] nSpaces = {' ', ' ', ' ', ' ', ' '
                , ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' '
                , ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' '
                , ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' '
                , ' ', ' ', ' ', ' ', ' ', ' ', ' '
                , ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' '
                , ' ', ' ', ' ', ' ', ' '};

        // Track name and date.
        int spaceCount; // Use this to count / build spaces.
        String trackName = _results.get_trackName();
        // Centering pattern used for most lines: a track named "OVAL" becomes "--- OVAL ---", 12
        // characters, padded with (42 - 12) / 2 = 15 spaces. A line of 41 or more characters still
        // gets one space.
        trackName = String.format("--- %s ---", trackName);
        spaceCount = (kLineColumnWidth - trackName.length()) / 2;
        if(spaceCount < 1) spaceCount = 1;
        trackName = String.format("%s%s", new String(nSpaces, 0, spaceCount), trackName);
        // The date line is centered the same way, using the text produced by the locale's medium
        // date and short time format.
        spaceCount = (kLineColumnWidth - dateTime.length()) / 2;
        if(spaceCount < 1) spaceCount = 1;
        dateTime = String.format("%s%s", new String(nSpaces, 0, spaceCount), dateTime);

        // Distance and Units.
        String distanceAndUnits = null;

        // Staging Mode and Tree Mode.
        String stagingLabel = null;
        // Pre Stage Time, Start Time, Hands Free Stage Time OR Hand Stage Time.
        String preStageTimeLabelString = null;
        String startTimeLabelString = null;
        String stageTimeLabelString = null;

        // Mode Settings.
        TLDTSModeSettings modeSettings = _results.get_modeSettings();
        if(modeSettings != null) {
            // Distance and Units.
            float distance = modeSettings.get_distanceValue();
            // The distance is in feet; the whole part gives feet and the fraction times 12,
            // truncated, gives inches. For example, 66.5 becomes 66'6" / 20.27m, since 66.5 times
            // 0.3048 is 20.2692.
            int feet = (int) Math.floor(distance);
            BigDecimal bd = BigDecimal.valueOf(distance);
            int inches = (int) (bd.divideAndRemainder(BigDecimal.ONE)[1].floatValue() * 12);
            distanceAndUnits = String.format(Locale.getDefault(), "%d'%d\" / %1.2fm", feet, inches, (distance * 0.3048f));
            spaceCount = (kLineColumnWidth - distanceAndUnits.length()) / 2;
            if(spaceCount < 1) spaceCount = 1;
            distanceAndUnits = String.format("%s%s", new String(nSpaces, 0, spaceCount), distanceAndUnits);

            // Staging Settings.
            String stagingModeString;
            String treeModeString;
            int stagingMode = modeSettings.get_stagingModeValue();
            // Both the stage mode and the tree mode are stored as enum ordinals and must be in
            // range for values()[...] to succeed.
            GarmevelMessage.STAGE_MODE stageMode = GarmevelMessage.STAGE_MODE.values()[stagingMode];
            int treeMode = modeSettings.get_treeConfigurationValue();
            GarmevelMessage.TREE_MODE treeModeSettings = GarmevelMessage.TREE_MODE.values()[treeMode];
            // Maps the stage mode to its localized name; a mode not matched here yields null,
            // which String.format prints as "null".
            stagingModeString = (stageMode == GarmevelMessage.STAGE_MODE.NHRA_PRO_STAGE) ? StringUtil.loc(R.string.StagingMode_ProStaging) :
                    ((stageMode == GarmevelMessage.STAGE_MODE.HANDS_FREE_STAGE) ? StringUtil.loc(R.string.StagingMode_EZStaging) :
                            ((stageMode == GarmevelMessage.STAGE_MODE.MANUAL_HAND_STAGE) ? StringUtil.loc(R.string.StagingMode_HandStaging) : null));
            treeModeString = (treeModeSettings == GarmevelMessage.TREE_MODE.PRO_TREE) ? StringUtil.loc(R.string.TreeConfiguration_Pro) :
                    ((treeModeSettings == GarmevelMessage.TREE_MODE.SPORTSMAN_TREE) ? StringUtil.loc(R.string.TreeConfiguration_Sportsman) : null);
            stagingLabel = String.format("%s / %s", stagingModeString, treeModeString);
            spaceCount = (kLineColumnWidth - stagingLabel.length()) / 2;
            if(spaceCount < 1) spaceCount = 1;
            stagingLabel = String.format("%s%s", new String(nSpaces, 0, spaceCount), stagingLabel);

            // Timings Settings.
            String preTime = String.format(Locale.getDefault(), "%1.2f", modeSettings.get_preStageTimeValue());
            String handsFreeStageTime = String.format(Locale.getDefault(), "%1.2f", modeSettings.get_handsFreeStageTimeValue());
            String handStageTime = String.format(Locale.getDefault(), "%1.2f", modeSettings.get_handStageTimeValue());
            String startTime = String.format(Locale.getDefault(), "%1.2f", modeSettings.get_startTimeValue());
            preStageTimeLabelString = String.format("%s: %s %s", StringUtil.loc(R.string.DragRaceResults_ProperyNames_PreStagingTime), preTime, StringUtil.loc(R.string.Time_Second_Plural));
            spaceCount = (kLineColumnWidth - preStageTimeLabelString.length()) / 2;
            if(spaceCount < 1) spaceCount = 1;
            preStageTimeLabelString = String.format("%s%s", new String(nSpaces, 0, spaceCount), preStageTimeLabelString);

            startTimeLabelString = String.format("%s: %s %s", StringUtil.loc(R.string.Label_StartTime), startTime, StringUtil.loc(R.string.Time_Second_Plural));
            spaceCount = (kLineColumnWidth - startTimeLabelString.length()) / 2;
            if(spaceCount < 1) spaceCount = 1;
            startTimeLabelString = String.format("%s%s", new String(nSpaces, 0, spaceCount), startTimeLabelString);

            // Hands-free staging shows the hands-free stage time, manual staging shows the hand
            // stage time, and every other mode takes the fixed value in the last branch.
            if(stageMode == GarmevelMessage.STAGE_MODE.HANDS_FREE_STAGE) {
                stageTimeLabelString = String.format("%s: %s %s", StringUtil.loc(R.string.DragRaceResults_ProperyNames_StageTime), handsFreeStageTime, StringUtil.loc(R.string.Time_Second_Plural));
                spaceCount = (kLineColumnWidth - stageTimeLabelString.length()) / 2;
                if(spaceCount < 1) spaceCount = 1;
                stageTimeLabelString = String.format("%s%s", new String(nSpaces, 0, spaceCount), stageTimeLabelString);
            } else if(stageMode == GarmevelMessage.STAGE_MODE.MANUAL_HAND_STAGE) {
                stageTimeLabelString = String.format("%s: %s %s", StringUtil.loc(R.string.DragRaceResults_ProperyNames_StageTime), handStageTime, StringUtil.loc(R.string.Time_Second_Plural));
                spaceCount = (kLineColumnWidth - stageTimeLabelString.length()) / 2;
                if(spaceCount < 1) spaceCount = 1;
                stageTimeLabelString = String.format("%s%s", new String(nSpaces, 0, spaceCount), stageTimeLabelString);
            } else {
                // Other staging modes show a fixed 0.7 sec stage time.
                stageTimeLabelString = String.format(Locale.getDefault(), "%s: %1.1f %s", StringUtil.loc(R.string.DragRaceResults_ProperyNames_StageTime), 0.7, StringUtil.loc(R.string.Time_Second_Plural));
                spaceCount = (kLineColumnWidth - stageTimeLabelString.length()) / 2;
                if(spaceCount < 1) spaceCount = 1;
                stageTimeLabelString = String.format("%s%s", new String(nSpaces, 0, spaceCount), stageTimeLabelString);
            }
        }

        // Racer name lines.
        String lane1RacerNameLine = String.format("%s",_lane1ResultsView.racerNameTextView.getText());
        String lane2RacerNameLine = String.format("%s",_lane2ResultsView.racerNameTextView.getText());
        String lane1Abbreviation = StringUtil.loc(R.string.Label_Lane1);
        String lane2Abbreviation = StringUtil.loc(R.string.Label_Lane2);
        // Lane 1 Heading, nSpaces, Lane 2 Heading.
        spaceCount = kLineColumnWidth - lane1Abbreviation.length() - lane2Abbreviation.length() - 1;
        if(spaceCount < 1) spaceCount = 1;
        String lanNameHeadingLine = String.format(" %s%s%s", lane1Abbreviation, new String(nSpaces, 0, spaceCount), lane2Abbreviation);
        // Generate new strings with spaces added.
        // Lane #1 name is left aligned, Lane #2 name is right aligned.
        lane1RacerNameLine = String.format(" %s", lane1RacerNameLine);
        // Right-aligns the lane 2 name to column 42: a 10-character name gets 32 spaces. When
        // neither lane won, the winner line is left empty.
        spaceCount = kLineColumnWidth - lane2RacerNameLine.length();
        if(spaceCount < 1) spaceCount = 1;
        String tempSpaces = new String(nSpaces, 0, spaceCount);
        lane2RacerNameLine = String.format("%s%s", tempSpaces, lane2RacerNameLine);
        String dialInTime;
        String reactionTime;
        String elapsedTime;
        String vehicleSpeed;
        String dialinLine;
        String reactionLine;
        String raceTimeLine;
        String speedLine;

        String dqLine;
        // Create the outcome line.
        String winnerCaption = String.format("[%s]", StringUtil.loc(R.string.DTSRaceResults_Label_Winner_AllCaps));
        int winningLaneOutcome = _results.get_winnerValue();
        int temp;
        // For a lane 1 winner the caption is indented 5 spaces; for lane 2 it is padded so it ends
        // at column 37, so an 8-character caption gets 29 spaces.
        temp = (winningLaneOutcome == 1) ? 5 // Lane 1 winner: indent by 5 spaces.
                : ((winningLaneOutcome == 2) ? (37 - winnerCaption.length()) : 0); // Lane 2 winner: pad toward the right side.
        String winnerLine = (winningLaneOutcome == 1 || winningLaneOutcome == 2) ? String.format("%s%s", new String(nSpaces, 0, temp), winnerCaption) : "";
        // Populate the lines that show numeric data values.
        // Set the lane strings if the lane was in use.
        String lane2ElapsedTime =  "       "; // Default.
        String lane2ReactionTime;
        String lane2VehicleSpeed;
        String lane2DialInTime;
        if(lane1InUse) {
            float lane1ReactionTime = _results.get_lane1ReactionTimeValue();
            // On the slip the reaction time also has the tree delay subtracted; a non-positive
            // time prints "  PA   ", and missing mode settings leave the cell blank because the
            // tree mode is unknown.
            if(lane1ReactionTime > 0.0f) {
                if (modeSettings != null) {
                    int treeMode = modeSettings.get_treeConfigurationValue();
                    float treeDelay = (GarmevelMessage.TREE_MODE.values()[treeMode] == GarmevelMessage.TREE_MODE.PRO_TREE) ? 0.4f : 0.5f;
                    reactionTime = String.format(Locale.getDefault(), "%7.3f", (lane1ReactionTime - treeDelay));
                } else {
                    reactionTime = "       ";
                }
            } else {
                reactionTime = "  PA   ";
            }
            elapsedTime = String.format(Locale.getDefault(), "%7.3f", _results.get_lane1ElapsedTimeValue());
            if (_mainViewModel.isLocaleKM) {
                // On the slip, speeds use three decimals in a 7-character field, while the
                // on-screen lane views use two decimals.
                vehicleSpeed = String.format(Locale.getDefault(), "%7.3f", (_results.get_lane1VehicleSpeedValue() * 1.60934f));
            }
            else {
                vehicleSpeed = String.format(Locale.getDefault(), "%7.3f", _results.get_lane1VehicleSpeedValue());
            }
            dialInTime = String.format(Locale.getDefault(), "%7.3f", _results.get_lane1DialInTimeValue());
        } else {
            // Lane 1 was not racing this run.
            dialInTime = "       ";
            reactionTime = "       ";
            elapsedTime =  "       ";
            vehicleSpeed = "       ";
        }
        if(lane2InUse) {
            float lane2ReactionTime2 = _results.get_lane2ReactionTimeValue();
            if(lane2ReactionTime2 > 0.0f) {
                if (modeSettings != null) {
                    int treeMode2 = modeSettings.get_treeConfigurationValue();
                    float lane2TreeDelay = (GarmevelMessage.TREE_MODE.values()[treeMode2] == GarmevelMessage.TREE_MODE.PRO_TREE) ? 0.4f : 0.5f;
                    lane2ReactionTime = String.format(Locale.getDefault(), "%7.3f", (lane2ReactionTime2 - lane2TreeDelay));
                } else {
                    lane2ReactionTime = "       ";
                }
            } else {
                lane2ReactionTime = "  PA   ";
            }
            lane2ElapsedTime = String.format(Locale.getDefault(), "%7.3f", _results.get_lane2ElapsedTimeValue());
            if (_mainViewModel.isLocaleKM) {
                lane2VehicleSpeed = String.format(Locale.getDefault(), "%7.3f", (_results.get_lane2VehicleSpeedValue() * 1.60934f));
            }
            else {
                lane2VehicleSpeed = String.format(Locale.getDefault(), "%7.3f", _results.get_lane2VehicleSpeedValue());
            }
            lane2DialInTime = String.format(Locale.getDefault(), "%7.3f", _results.get_lane2DialInTimeValue());
        } else {
            // Lane 2 was not racing this run.
            lane2DialInTime = "       ";
            lane2ReactionTime = "       ";
            lane2VehicleSpeed =  "       ";
        }
        // Each data row puts the lane 1 value, a centered caption and the lane 2 value on one
        // line; only the speed caption depends on the metric setting.
        raceTimeLine = String.format("   %s   ---   E/T   ---  %s", elapsedTime, lane2ElapsedTime);
        speedLine = String.format("   %s   ---   MPH   ---  %s", vehicleSpeed, lane2VehicleSpeed);
        if (_mainViewModel.isLocaleKM) {
            speedLine = String.format("   %s   ---   km/h  ---  %s", vehicleSpeed, lane2VehicleSpeed);
        }
        reactionLine = String.format("   %s   ---   R/T   ---  %s", reactionTime, lane2ReactionTime);
        dialinLine =  String.format("   %s   --- DIAL-IN ---  %s", dialInTime, lane2DialInTime);
        boolean checkLane1DQ = _results.get_lane1DisqualifiedValue();
        // "NO " carries a trailing space so that it is as wide as "YES" and the DQ row keeps its
        // columns.
        String lane1Disqualified = checkLane1DQ ? "YES" : "NO ";
        String lane2Disqualified = _results.get_lane2DisqualifiedValue() ? "YES" : "NO ";
        dqLine = String.format("      %s    ---   DQ    ---     %s", lane1Disqualified, lane2Disqualified);

        // Finish margin: difference between the lanes' reaction time + elapsed time - dial-in time.
        float lane1FinishTime = _results.get_lane1ReactionTimeValue() + _results.get_lane1ElapsedTimeValue() - _results.get_lane1DialInTimeValue();
        float lane2FinishTime = _results.get_lane2ReactionTimeValue() + _results.get_lane2ElapsedTimeValue() - _results.get_lane2DialInTimeValue();
        float finishMargin = Math.abs(lane1FinishTime - lane2FinishTime);
        String finishMarginLabel = String.format(Locale.getDefault(),
                "%s: %1.3f", StringUtil.loc(R.string.DTSRaceResults_Lable_FinishMargin_AllCaps), finishMargin);
        spaceCount = (kLineColumnWidth - finishMarginLabel.length()) / 2;
        if(spaceCount < 1) spaceCount = 1;
        finishMarginLabel = String.format("%s%s", new String(nSpaces, 0, spaceCount), finishMarginLabel);

        // Draw the lines into the timeslip background image.
        Bitmap logoImageSource = BitmapFactory.decodeResource(getResources(), R.drawable.dts_receipt_logo);
        Bitmap.Config cfg = logoImageSource.getConfig();
        if (cfg == null)
        {
            // If the Bitmap's Bitmap.Config is null, then fallback to the default ARGB_8888;
            cfg = Bitmap.Config.ARGB_8888;
        }
        // Copy the Bitmap's immutable drawing resource into a mutable object so we can
        // draw into it here.
        Bitmap bitmap = logoImageSource.copy(cfg, true);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Semi-transparent blue text: alpha 178 out of 255 over RGB 0, 12, 204.
        paint.setColor(Color.argb(178, 0, 12, 204)); // Text color.
        paint.setTextSize(kLineHeight);
        Typeface typeface = Typeface.createFromAsset(_activity.getAssets(), "fonts/receipt.ttf");
        if(typeface != null) {
            paint.setTypeface(typeface);
        }

        // Track, date, and units.
        float positionY = 208f;
        positionY += kLineHeight;
        canvas.drawText(trackName, 0, positionY, paint);
        positionY += kLineHeight;
        canvas.drawText(dateTime, 0, positionY, paint);
        if((distanceAndUnits != null) && !distanceAndUnits.isEmpty()) {
            positionY += kLineHeight;
            canvas.drawText(distanceAndUnits, 0, positionY, paint);
        }

        // Lane headings and racer names.
        positionY += kLineHeight;
        positionY += kLineHeight;
        canvas.drawText(lanNameHeadingLine, 0.0f, positionY, paint);
        boolean emptyLine1 = lane1RacerNameLine.isEmpty();
        boolean emptyLine2 = lane2RacerNameLine.isEmpty();
        // Both names share one baseline: lane 1 is drawn on the left and lane 2 is drawn
        // right-aligned by its padding.
        if(!emptyLine1 || !emptyLine2) positionY += kLineHeight;
        if(!emptyLine1) canvas.drawText(lane1RacerNameLine, 0.0f, positionY, paint);
        if(!emptyLine2) canvas.drawText(lane2RacerNameLine, 0.0f, positionY, paint);
        positionY += kLineHeight;
        if(!winnerLine.isEmpty()) {
            positionY += kLineHeight;
            canvas.drawText(winnerLine, 0f, positionY, paint);
        }
        positionY += kLineHeight;
        canvas.drawText(dialinLine, 0f, positionY, paint);
        positionY += kLineHeight;
        canvas.drawText(reactionLine, 0f, positionY, paint);
        positionY += kLineHeight;
        canvas.drawText(raceTimeLine, 0f, positionY, paint);
        positionY += kLineHeight;
        canvas.drawText(speedLine, 0f, positionY, paint);
        // The DQ row appears when either lane's disqualified flag is set, whether or not that lane
        // was in use.
        if(_results.get_lane1DisqualifiedValue() || _results.get_lane2DisqualifiedValue()) {
            positionY += kLineHeight;
            canvas.drawText(dqLine, 0f, positionY, paint);
        }
        // The finish margin only has meaning with two lanes, so it is drawn after a blank line
        // only when both lanes raced.
        if(laneNum == GarmevelMessage.DTS_LANE_NUMBER.DTS_LANE_BOTH) {
            positionY += kLineHeight;
            positionY += kLineHeight;
            canvas.drawText(finishMarginLabel, 0f, positionY, paint);
        }

        // A blank line separates the results from the settings lines; these lines stay null, and
        // are skipped, when the result had no mode settings.
        positionY += kLineHeight;
        if((stagingLabel != null) && !stagingLabel.isEmpty()) {
            positionY += kLineHeight;
            canvas.drawText(stagingLabel, 0f, positionY, paint);
        }
        if((preStageTimeLabelString != null) && !preStageTimeLabelString.isEmpty()) {
            positionY += kLineHeight;
            canvas.drawText(preStageTimeLabelString, 0f, positionY, paint);
        }
        if((startTimeLabelString != null) && !startTimeLabelString.isEmpty()) {
            positionY += kLineHeight;
            canvas.drawText(startTimeLabelString, 0f, positionY, paint);
        }
        if((stageTimeLabelString != null) && !stageTimeLabelString.isEmpty()) {
            positionY += kLineHeight;
            canvas.drawText(stageTimeLabelString, 0f, positionY, paint);
        }

        // The comment is drawn last after a blank line, as one line starting at x = 0;
        // Canvas.drawText does not wrap, so text past the bitmap's right edge is not shown.
        String comment = _results.get_comment();
        if((comment != null) && !comment.isEmpty()) {
            positionY += kLineHeight;
            positionY += kLineHeight;
            canvas.drawText(comment, 0f, positionY, paint);
        }

        // Display the new timeslip.
        if(_timeslipImageView != null) {
            _timeslipImageView.setImageBitmap(bitmap);
        }
    }

    /**
     * The nav bar action has no effect on this screen.
     */
    @Override
    public void handleAction()
    {
        // unimplemented
    }

    /**
     * Only acts when the entry under this one is named "DTSWaitingFragment": with a stack of menu,
     * DTSWaitingFragment, results, n is 3, the entry at index 1 matches, and one entry is popped.
     * In every other case this method does nothing.
     */
    @Override
    public void handleBack()
    {
        if(_activity == null) {
            return;
        }

        FragmentManager fm = _activity.getSupportFragmentManager();
        int n = fm.getBackStackEntryCount();
        if(n > 1) {
            FragmentManager.BackStackEntry fragmentEntry = fm.getBackStackEntryAt(n - 2);
            String fragmentTag = fragmentEntry.getName();
            if((fragmentTag != null) && fragmentTag.equals("DTSWaitingFragment")) {
                fm.popBackStack();
            }
        }
    }
}
