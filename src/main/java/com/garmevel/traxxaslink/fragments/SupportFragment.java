/*
 * Support screen with five icon buttons that open the vendor web page or push the test, about,
 * preferences and firmware-update screens, plus a hidden gesture that toggles tester mode.
 * onCreateView inflates the layout, wires the buttons to onClick, attaches the gesture detector to
 * the root view and registers a layout listener that sizes icons and labels from the activity's
 * computed pixel values. The gesture listener moves _testerModeStep from Normal to Down to Right,
 * and a long press then flips _testingEnabled, stores it through the view model and shows or hides
 * the test container. onViewCreated and onResume read the flag back from the view model so the
 * container matches it.
 */
package com.garmevel.traxxaslink.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.R;

public class SupportFragment extends GarmevelFragment implements View.OnClickListener
{
    //region Instance Variables

    // Views
    private ImageButton _websiteImageButton;
    private ImageButton _testImageButton;
    private ImageButton _aboutImageButton;
    private ImageButton _preferencesImageButton;
    private ImageButton _updatesImageButton;

    private TextView _websiteTextView;
    private TextView _testTextView;
    private TextView _aboutTextView;
    private TextView _preferencesTextView;
    private TextView _updatesTextView;

    /**
     * Row holding the test button; onLongPress and onResume make it visible only while tester mode
     * is on.
     */
    private LinearLayout _testContainer;

    //endregion
    //region Top Flyout Testing
    enum TesterModeStep {
        /**
         * Progress through the unlock sequence: Normal before any valid swipe, Down after a
         * downward swipe, Right after a following rightward swipe.
         */
        Normal,
        Down,
        Right
    }

    /**
     * Mirrors the view model's tester-mode flag; while true, swipes are ignored and a single long
     * press turns the mode off.
     */
    private boolean _testingEnabled;
    /**
     * Reset to Normal after every long press, whether or not it toggled the mode, so a partial
     * sequence never carries over to a later attempt.
     */
    private TesterModeStep _testerModeStep = TesterModeStep.Normal;

    // Gesture detection
    final GestureDetector gesture = new GestureDetector(getActivity(),
            new GestureDetector.SimpleOnGestureListener()
            {
                // Tester mode is toggled by swiping down, then right, then long pressing
                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
                {
                    // Get swipe delta value in pixels
                    float swipeMinDistance = 120;
                    // A qualifying fling must travel more than 120 px along its axis at over 200
                    // px/s and stray no more than 250 px across it; e.g. 200 px down with 50 px
                    // sideways counts, but 200 px down with 300 px sideways does not.
                    float singleDirectionSwipeMax = 250;

                    // Top to bottom
                    if (e2.getY() - e1.getY() > swipeMinDistance && Math.abs(velocityY) > 200)
                    {
                        // ignore swipes that stray too far sideways
                        if (Math.abs(e1.getX() - e2.getX()) > singleDirectionSwipeMax) {
                            return false;
                        }

                        // The fling and scroll callbacks can both report the same downward drag;
                        // the second report finds the step already at Down and returns at the
                        // order check without changing it.
                        if (_testingEnabled) {
                            return false; // already on
                        }
                        else if (_testerModeStep != TesterModeStep.Normal) {
                            return false; // wrong order
                        }

                        MainViewModel.i.log(Log.INFO, TAG, "Fling: Top to Bottom");
                        _testerModeStep = TesterModeStep.Down;
                    }
                    else if (e2.getX() - e1.getX() > swipeMinDistance && Math.abs(velocityX) > 200) // left right
                    {
                        // ignore swipes that stray too far up or down
                        if (Math.abs(e1.getY() - e2.getY()) > singleDirectionSwipeMax) {
                            return false;
                        }

                        if (_testingEnabled) {
                            return false; // already on
                        }
                        else if (_testerModeStep != TesterModeStep.Down) {
                            return false; // wrong order
                        }

                        MainViewModel.i.log(Log.INFO, TAG, "Fling: Left to Right");
                        _testerModeStep = TesterModeStep.Right;
                    }

                    // Any other fling, including leftward or upward ones, leaves the step as it
                    // was rather than resetting it.
                    return super.onFling(e1, e2, velocityX, velocityY);
                }

                //region Scrolls
                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    // Deltas are start minus end, so a downward or rightward drag gives a negative
                    // value; onScroll fires repeatedly during one drag, each time measured from
                    // the first touch.
                    float deltaX = e1.getX() - e2.getX();
                    float deltaY = e1.getY() - e2.getY();

                    // The drag counts as vertical when its sideways travel is under a tenth of its
                    // vertical travel and it has moved more than 200 px down; e.g. 300 px down
                    // with 20 px sideways passes because 20 < 30, but with 40 px sideways it
                    // fails.
                    if (Math.abs(deltaX) < Math.abs(deltaY) / 10.0 && deltaY < -200) { // UD negative because its backward
                        if (_testingEnabled) {
                            return false; // already on
                        } else if (_testerModeStep != TesterModeStep.Normal) {
                            return false; // wrong order
                        }
                        MainViewModel.i.log(Log.INFO, TAG, "Swipe: Top to Bottom");
                        _testerModeStep = TesterModeStep.Down;
                    } else if (deltaX < -200 && Math.abs(deltaY) < Math.abs(deltaX) / 10.0) { // LR negative because its backward
                        if (_testingEnabled) {
                            return false; // already on
                        } else if (_testerModeStep != TesterModeStep.Down) {
                            return false; // wrong order
                        }
                        MainViewModel.i.log(Log.INFO, TAG, "Swipe: Left to Right");
                        _testerModeStep = TesterModeStep.Right;
                    }
                    return super.onScroll(e1, e2, distanceX, distanceY);
                }
                //endregion

                @Override
                public boolean onDown(MotionEvent e) {
                    // Returning true for the down event lets the root view's touch listener
                    // consume it, so the rest of the touch stream keeps reaching the detector and
                    // scrolls, flings and long presses can be reported.
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    MainViewModel.i.log(Log.INFO, TAG, "onLongPress has been called!");
                    // make sure the user did the full sequence of swipes accurately
                    if (_testingEnabled || _testerModeStep == TesterModeStep.Right) {
                        _testingEnabled = !_testingEnabled;
                        // The new value is written to the view model, which is where onViewCreated
                        // and onResume read it back from.
                        _mainViewModel.setTesterMode(_testingEnabled);

                        if (_testingEnabled) {
                            _activity.runOnUiThread(() -> _testContainer.setVisibility(View.VISIBLE));

                            // without a short id, open the test page right away
                            String shortId = _mainViewModel.uniqueShortId();

                            if (null == shortId || shortId.isEmpty())
                            {
                                _activity.pushFragment(R.layout.fragment_test);
                            }
                        } else {
                            _activity.runOnUiThread(() -> _testContainer.setVisibility(View.GONE));
                        }
                        _testerModeStep = TesterModeStep.Normal;
                    } else {
                        _testerModeStep = TesterModeStep.Normal;
                        return;
                    }
                    super.onLongPress(e);
                }
            });

    //endregion
    //region GarmevelFragment Overrides

    public SupportFragment()
	{
		// Sets the title resource and tracking name held in fields inherited from
		// GarmevelFragment.
		_titleResourceId = R.string.Title_Support;
		_trackingTitle = "support";
	}

	@Override
	public void onClick(View v)
	{
		// Buttons are told apart by identity against the fields set in onCreateView; clicks on any
		// other view do nothing.
		if (v == _websiteImageButton)
		{
			if (_activity != null)
			{
                Uri webpage = Uri.parse("https://vendor.example/products/app");
                Intent intent = new Intent(Intent.ACTION_VIEW, webpage);

                // The intent is started only when some installed activity resolves it, since
                // startActivity with an unresolvable implicit intent throws
                // ActivityNotFoundException.
                if (_activity != null && intent.resolveActivity(_activity.getPackageManager()) != null) {
                    startActivity(intent);
                }
            }
		}
		else if (v == _testImageButton)
		{
			// Each remaining button pushes a screen through the activity, chosen by its layout
			// resource id.
			_activity.pushFragment(R.layout.fragment_test);
		}
		else if (v == _aboutImageButton)
		{
			_activity.pushFragment(R.layout.fragment_about);
		}
		else if (v == _preferencesImageButton)
		{
			_activity.pushFragment(R.layout.fragment_preferences);
		}
		else if (v == _updatesImageButton)
		{
			_activity.pushFragment(R.layout.fragment_firmware_updates);
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@SuppressWarnings("RedundantCast")
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		// The root is inflated without attaching it to container, because the fragment framework
		// adds the returned view itself.
		View view = inflater.inflate(R.layout.fragment_support, container, false);

        ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();

        // The listener stays registered and resizes the buttons and labels that lack the
        // activity's computed sizes, so that resizing does not start another layout pass.
        if(viewTreeObserver.isAlive())
        {
            @SuppressWarnings("RedundantCast")
            final ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = (ViewTreeObserver.OnGlobalLayoutListener)(() ->
            {
                // The listener can run on any later layout pass, so it exits when the fragment has
                // no activity to read the sizes from.
                if (_activity == null) {
                    return;
                }

                // The arrays are rebuilt on each pass, after onCreateView has assigned the fields;
                // a button or label absent from the layout stays null and is skipped.
                ImageButton[] buttons = { _websiteImageButton, _testImageButton, _aboutImageButton,
                        _preferencesImageButton, _updatesImageButton };

                for (int i = 0; i < buttons.length; i++) {
                    ImageButton b = buttons[i];

                    if (b != null && b.getLayoutParams().width != _activity.iconSizePx) {
                        // New LinearLayout params are created and both MATCH_PARENT defaults are
                        // overwritten, so each icon becomes a square of iconSizePx by iconSizePx.
                        LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT);

                        imageLayoutParams.width = _activity.iconSizePx;
                        imageLayoutParams.height = _activity.iconSizePx;
                        b.setLayoutParams(imageLayoutParams);
                    }
                }

                TextView[] textViews = { _websiteTextView, _testTextView, _aboutTextView, _preferencesTextView, _updatesTextView };

                for (int i = 0; i < textViews.length; i++) {
                    TextView t = textViews[i];

                    // Labels are checked by height only; when it differs, the height and the pixel
                    // text size are applied together.
                    if (t != null && t.getLayoutParams().height != _activity.iconLabelHeightPx) {
                        LinearLayout.LayoutParams textViewLayoutParams = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT);

                        textViewLayoutParams.height = _activity.iconLabelHeightPx;
                        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, _activity.iconLabelTextSizePx);
                        t.setLayoutParams(textViewLayoutParams);
                    }
                }
            });

            viewTreeObserver.addOnGlobalLayoutListener(onGlobalLayoutListener);
        }

		// set up the touch listener for the tester mode gestures
        view.setOnTouchListener((v, event) -> gesture.onTouchEvent(event));

        _websiteImageButton = (ImageButton)view.findViewById(R.id.image_button_support_website);
        if (_websiteImageButton != null)
		{
			_websiteImageButton.setOnClickListener(this);
			// Each label is looked up only when its button exists, so a label without a button
			// stays null and the layout listener skips it.
			_websiteTextView = (TextView)view.findViewById(R.id.text_button_support_website);
		}

		_testImageButton = (ImageButton)view.findViewById(R.id.image_button_test);
		if (_testImageButton != null)
		{
			_testImageButton.setOnClickListener(this);
			_testTextView = (TextView)view.findViewById(R.id.text_button_test);
		}

		_aboutImageButton = (ImageButton)view.findViewById(R.id.image_button_about);
		if (_aboutImageButton != null)
		{
			_aboutImageButton.setOnClickListener(this);
			_aboutTextView = (TextView)view.findViewById(R.id.text_button_about);
		}

		_preferencesImageButton = (ImageButton)view.findViewById(R.id.image_button_preferences);
		if (_preferencesImageButton != null)
		{
			_preferencesImageButton.setOnClickListener(this);
			_preferencesTextView = (TextView)view.findViewById(R.id.text_button_preferences);
		}

		_updatesImageButton = (ImageButton)view.findViewById(R.id.image_button_updates);
		if (_updatesImageButton != null)
		{
			_updatesImageButton.setOnClickListener(this);
			_updatesTextView = (TextView)view.findViewById(R.id.text_button_updates);
		}

		// onResume skips its visibility update when this lookup returns null.
		_testContainer = (LinearLayout)view.findViewById(R.id.support_container_testing);

		return view;
	}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        if (_activity == null) {
            // When the base class has not supplied an activity, the one held by MainViewModel is
            // used.
            _activity = MainViewModel.i.getMainActivity();
        }

        if (_activity != null) {
            _activity.loadBackground(R.drawable.backgrounds_bart_blank_background_dark_2x);
        }

        // Seeds the flag before any gesture, so a long press knows whether it is turning the mode
        // off or needs the full sequence.
        _testingEnabled = _mainViewModel.testerMode();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (_activity.navBar != null) {
            _activity.navBar.setVisibility(View.VISIBLE);
        }

        if (_testContainer != null) {
            // Re-read on every resume so both the container's visibility and the gesture logic
            // follow the stored flag.
            _testingEnabled = _mainViewModel.testerMode();

            if (_testingEnabled) {
                _testContainer.setVisibility(View.VISIBLE);
            } else {
                _testContainer.setVisibility(View.GONE);
            }
        }
    }

	//endregion
}
