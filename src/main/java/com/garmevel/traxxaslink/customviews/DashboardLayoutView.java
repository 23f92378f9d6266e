/*
 * Builds a vehicle dashboard inside a RelativeLayout. Sockets and gauge views come from a
 * DashboardLayoutDataSource, and the view overlays top-speed, lights and reset controls on them.
 * init inflates the base layout and creates the overlay controls. reloadData rebuilds the
 * background image and one LinearLayout per socket, then moves each gauge view into its socket.
 * updateLayout, run from onLayout on size changes, maps the 568 x 300 virtual coordinates into
 * pixels through the shared scale ratio and offsets, which editModeAppearing also reads to place
 * its per-socket label and buttons. A timer that runs between attach and detach turns any gauge
 * warning into a sound or vibration, and button taps are routed to the delegate.
 */
package com.garmevel.traxxaslink.customviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmevel.traxxaslink.MainActivity;
import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.R;
import com.garmevel.traxxaslink.fragments.DashboardFragment;
import com.garmevel.traxxaslink.moppets.Moppet;
import com.garmevel.traxxaslink.traxxasdb.TLDashboard;
import com.garmevel.traxxaslink.traxxasdb.TLDashboardSocket;
import com.garmevel.traxxaslink.traxxasdb.TLGauge;
import com.garmevel.traxxaslink.traxxasdb.TLGaugeInstance;
import com.garmevel.traxxaslink.util.SoundPlayer;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class DashboardLayoutView extends RelativeLayout implements View.OnClickListener {
    public boolean isRecordedDashboard;
    public TLDashboard dashboard;
    public DashboardLayoutDelegate delegate;
    public DashboardLayoutDataSource dataSource;
    protected final String TAG = this.getClass().getSimpleName();
    /**
     * One container per socket, keyed by socket position; filled by reloadData and positioned by
     * updateLayout, so updateLayout only moves sockets that a prior reloadData created.
     */
    private final SparseArray<LinearLayout> _socketLayouts = new SparseArray<>();
    /**
     * Gauge views loaded by the last reloadData; the warning timer scans this list for a gauge in
     * its warning state.
     */
    public final ArrayList<GaugeView> gaugeViews = new ArrayList<>();
    /**
     * Name labels and buttons added by editModeAppearing, kept here so editModeDisappearing can
     * remove exactly those views.
     */
    private final ArrayList<View> _viewArray = new ArrayList<>();
    private final android.content.Context _context;
    private boolean _audioWarningEnabled = false;
    private boolean _thresholdWarningEnabled = false;
    private boolean _tactileWarningEnabled = false;
    private String _dashboardTheme = "dark";
    private int _layoutWidth = 1280;
    private int _layoutHeight = 720;
    /**
     * Largest width and height seen so far in onLayout; these only grow, and updateLayout bases
     * its scale on the largest height rather than the current one.
     */
    private int _maxWidth = 0;
    private int _maxHeight = 0;

    /**
     * Created on the constructing thread, so the warning work posted to it runs on that thread's
     * looper.
     */
    private final Handler _warningHandler = new Handler();

    private Timer _warningTimer = null;
    private warningTimerTask _warningTimerTask = null;
    private Vibrator vibrator = null;
    private MediaPlayer mediaPlayer = null;

    private ImageView _dashboardImageView = null;

    private boolean _editMode = false;

    /**
     * Socket position reported by the large-gauge reset button; updateLayout overwrites it for
     * every socket, so it ends as the position of the last socket in the data source's array.
     */
    private int _largeGaugePosition = 0;

    private boolean _clusterOnyx = false;

    private ImageButton _largeGaugeResetButton;
    private Button _tapButton;
    private TextView _maxSpeedDisplayLabel;
    /**
     * Highest speed passed to updateSpeed since the last reload or reset; shown by
     * _maxSpeedDisplayLabel.
     */
    private float _maxValue;
    private Moppet _moppet;

    // Compatibility Mode
    private ImageButton _maxSpeedResetButton;
    private ImageButton _lightsButton;
    private TextView _maxSpeedResetLabel;
    private TextView _lightsLabel;
    private TextView _maxSpeedTitleLabel;

    // Support for fixed resolution, aspect ratio, and position
    double _layoutScaleRatio = 1.0;
    double _layoutOffsetX = 0.0;
    double _layoutOffsetY = 0.0;
    double _aspectAdjustedWidth = 0.0;
    double _aspectAdjustedHeight = 0.0;

    /**
     * Constructor used for layout inflation; it always treats the dashboard as live rather than
     * recorded.
     */
    public DashboardLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        isRecordedDashboard = false;
        _context = context;
        init();
    }

    /**
     * Constructor for code-created views, where the caller states whether the dashboard is
     * recorded.
     */
    public DashboardLayoutView(Context context, boolean isRecorded) {
        super(context);
        isRecordedDashboard = isRecorded;
        _context = context;
        init();
    }

    /**
     * Reads theme and warning preferences, then creates every overlay control once with full-size
     * placeholder params; updateLayout later gives each control its real margins.
     */
    private void init() {
        _dashboardTheme = MainViewModel.i.sharedSettings.getString("kKey_Dashboard_Theme", "dark");
        _audioWarningEnabled = MainViewModel.i.sharedSettings.getBoolean("audio", true);
        _thresholdWarningEnabled = MainViewModel.i.sharedSettings.getBoolean("globalWarningEnable", true);
        _tactileWarningEnabled = MainViewModel.i.sharedSettings.getBoolean("tactileFeedback", true);
        // Inflated with attachToRoot true, so the base layout is this view's first child and
        // everything added below it draws over it.
        LayoutInflater.from(_context).inflate(R.layout.dashboard_layout_view, this, true);
        RelativeLayout.LayoutParams params;

        params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // A transparent, silent full-size button that catches taps on the dashboard; onClick
        // forwards them to the fragment.
        _tapButton = new Button(getContext());
        _tapButton.setLayoutParams(params);
        _tapButton.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        _tapButton.setText("");
        _tapButton.setSoundEffectsEnabled(false);
        _tapButton.setOnClickListener(this);
        // Added after the inflated content and before the other controls, so it covers the
        // dashboard but sits under the controls added later.
        this.addView(_tapButton);

        // Compatibility Mode
        params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Keeps a second reference to the reset button's params so the reset label can share that
        // same instance until updateLayout replaces both.
        RelativeLayout.LayoutParams maxSpeedResetParams = params;
        _maxSpeedResetButton = new ImageButton(getContext());
        _maxSpeedResetButton.setLayoutParams(params);
        _maxSpeedResetButton.setScaleType(ImageView.ScaleType.FIT_XY);
        _maxSpeedResetButton.setSoundEffectsEnabled(true);
        _maxSpeedResetButton.setBackgroundColor(android.graphics.Color.TRANSPARENT);
       // Resetting clears the stored maximum, so the next updateSpeed call with any positive speed
       // sets a new top speed.
       _maxSpeedResetButton.setOnClickListener(view-> {
                _maxValue = 0;
                if (_maxSpeedDisplayLabel != null) {
                    _maxSpeedDisplayLabel.setText("000");
                }
            });
        this.addView(_maxSpeedResetButton);

        params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        _lightsButton = new ImageButton(getContext());
        _lightsButton.setLayoutParams(params);
        _lightsButton.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        _lightsButton.setSoundEffectsEnabled(false);
        _lightsButton.setVisibility(GONE);
        // Lights taps go straight to the delegate; a null delegate makes the tap do nothing.
        _lightsButton.setOnClickListener(view-> {
                if (delegate != null) {
                    delegate.lightsButtonTouched();
                }
            });
        this.addView(_lightsButton);

        _lightsLabel = new TextView(getContext());
        // The label reuses the lights button's params object, so both start with identical
        // placement.
        _lightsLabel.setLayoutParams(params);
        _lightsLabel.setTextColor(android.graphics.Color.WHITE);
        _lightsLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        _lightsLabel.setText(R.string.Button_Lights);
        _lightsLabel.setAllCaps(true);
        _lightsLabel.setGravity(Gravity.CENTER);
        this.addView(_lightsLabel);

        params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        _maxSpeedTitleLabel = new TextView(getContext());
        _maxSpeedTitleLabel.setLayoutParams(params);
        _maxSpeedTitleLabel.setText(R.string.Label_TopSpeed);
        _maxSpeedTitleLabel.setAllCaps(true);
        _maxSpeedTitleLabel.setTextColor(android.graphics.Color.WHITE);
        _maxSpeedTitleLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        _maxSpeedTitleLabel.setGravity(Gravity.CENTER);
        this.addView(_maxSpeedTitleLabel);

        params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        _maxSpeedDisplayLabel = new TextView(getContext());
        _maxSpeedDisplayLabel.setLayoutParams(params);
        _maxSpeedDisplayLabel.setText("000");
        _maxSpeedDisplayLabel.setTextColor(android.graphics.Color.WHITE);
        _maxSpeedDisplayLabel.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        _maxSpeedDisplayLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
        _maxSpeedDisplayLabel.setGravity(Gravity.CENTER);
        this.addView(_maxSpeedDisplayLabel);

        // Force Mode
        params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        _largeGaugeResetButton = new ImageButton(getContext());
        _largeGaugeResetButton.setLayoutParams(params);
        _largeGaugeResetButton.setBackgroundResource(R.drawable.dashboard_largegauge_largegauge_reset_selector);
        _largeGaugeResetButton.setSoundEffectsEnabled(true);
        // Reports _largeGaugePosition, which only holds a real value after updateLayout has run
        // over the sockets.
        _largeGaugeResetButton.setOnClickListener(view-> {
            MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "Reset button pressed for position %d", _largeGaugePosition));
            delegate.resetButtonTouchedForPosition(_largeGaugePosition);
        });
        this.addView(_largeGaugeResetButton);

        _maxSpeedResetLabel = new TextView(getContext());
        // Shares the params instance created for _maxSpeedResetButton, as captured in
        // maxSpeedResetParams.
        _maxSpeedResetLabel.setLayoutParams(maxSpeedResetParams);
        _maxSpeedResetLabel.setTextColor(android.graphics.Color.WHITE);
        _maxSpeedResetLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        _maxSpeedResetLabel.setText(R.string.Button_Reset);
        _maxSpeedResetLabel.setAllCaps(true);
        _maxSpeedResetLabel.setGravity(Gravity.CENTER);
        this.addView(_maxSpeedResetLabel);
    }

    /**
     * Creates the ping player and vibrator only when the main activity is available, then restarts
     * the warning timer. Any earlier timer is cancelled first, so repeated attaches never leave
     * two timers running.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        MainActivity mainActivity = MainViewModel.i.getMainActivity();

        if (mediaPlayer == null && mainActivity != null) {
            mediaPlayer = MediaPlayer.create(mainActivity, R.raw.ping);
        }
        if (vibrator == null && mainActivity != null) {
            vibrator = (Vibrator) mainActivity.getSystemService(Context.VIBRATOR_SERVICE);
        }

        if (_warningTimer != null) {
            _warningTimer.cancel();
            _warningTimerTask.cancel();
        }
        _warningTimerTask = new warningTimerTask();
        // A non-daemon timer that first fires after 2 s and then every 2 s until detach cancels
        // it.
        _warningTimer = new Timer(false);
        _warningTimer.schedule(_warningTimerTask, 2000, 2000);
    }

    /**
     * Stops warnings and releases the media player and vibrator; the fields are nulled so the next
     * attach builds fresh ones, because a cancelled Timer cannot schedule again.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (_warningTimer != null) {
            _warningTimer.cancel();
            _warningTimerTask.cancel();
            _warningTimer = null;
            _warningTimerTask = null;
        }
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Recomputes the layout only when the size changes, and records the largest width and height
     * seen before calling updateLayout.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        int w = right - left;
        int h = bottom - top;
        // The early return avoids re-laying out every child on layout passes that keep the same
        // size.
        if (w == _layoutWidth && h == _layoutHeight) {
            return;
        }
        _layoutWidth = w;
        _layoutHeight = h;

        if (_layoutWidth > _maxWidth) {
            _maxWidth = _layoutWidth;
        }
        if (_layoutHeight > _maxHeight) {
            _maxHeight = _layoutHeight;
        }

        MainViewModel.i.log(Log.VERBOSE, TAG, String.format(Locale.US, "DashboardLayoutView.onLayout() width = %d / height = %d",
                        _layoutWidth, _layoutHeight));
        this.updateLayout();
    }

    /**
     * Computes the scale and offsets that map virtual coordinates to pixels, then sets margins on
     * every socket and control. dataSource must be set, because it is read here without a null
     * check. Each control rect is given as x, y, width, height, with width and height stored in
     * the RectF's right and bottom fields; every control then gets left = x + offsetX, top = y +
     * offsetY, and right and bottom margins equal to the view size minus the far edge.
     */
    public void updateLayout() {
        // The dashboard is laid out in a 568 x 300 virtual resolution and then letterboxed or pillarboxed
        // to fit the screen.
        final double kVirtualWidth = 568.0;
        final double kVirtualHeight = 300.0;
        // The letterbox test divides the current width by the largest height seen; for example
        // 1200 / 900 = 1.33 is below 1.6, so it letterboxes, while 1280 / 720 = 1.78 takes the
        // pillarbox branch.
        final double kMinimumAspectRatio = 1.6;

        // Layout scale ratio is the ratio for fixed-size calculations
        boolean letterBox = ((double) _layoutWidth / (double) _maxHeight < kMinimumAspectRatio);
        // Screen is too tall - letterbox
        if (letterBox) {
            // Letterbox traced for 1200 x 900: the scale is 1200 / 568 = 2.113, offsetX = 2.113 *
            // 88 / 2 = 92.96, and offsetY = (900 - 1200 / 1.8933) / 2 = (900 - 633.8) / 2 = 133.1.
            _aspectAdjustedWidth = _layoutWidth;
            _aspectAdjustedHeight = _layoutHeight / (kVirtualWidth / kVirtualHeight);
            _layoutScaleRatio = _aspectAdjustedWidth / kVirtualWidth;
            _layoutOffsetX = _layoutScaleRatio * 88.0 / 2.0;
            _layoutOffsetY = (_layoutHeight - _layoutWidth / (kVirtualWidth / kVirtualHeight)) / 2.0;
        }
        // Screen is too wide - pillarbox
        else {
            // Pillarbox traced for 1280 x 720 with a largest height of 720: the scale is 720 / 300
            // = 2.4, offsetX = (1280 - 2.4 * 480) / 2 = 64, and offsetY = (720 - 720) / 2 = 0.
            _aspectAdjustedWidth = _layoutWidth / (kVirtualWidth / kVirtualHeight);
            _aspectAdjustedHeight = _maxHeight;
            _layoutScaleRatio = _aspectAdjustedHeight / kVirtualHeight;
            _layoutOffsetX = (_layoutWidth - _layoutScaleRatio * 480.0) / 2.0;
            _layoutOffsetY = (_layoutHeight - _maxHeight) / 2.0;
        }
        RelativeLayout.LayoutParams params;

        // A null socket array skips socket placement but still positions the overlay controls.
        TLDashboardSocket[] sockets = dataSource.sockets();
        if (sockets != null) {
            for (TLDashboardSocket socket : sockets) {
                int position = socket.get_position();
                // Set before the container check, so even a socket with no container updates the
                // large-gauge position.
                _largeGaugePosition = position;
                LinearLayout layout = _socketLayouts.get(position);
                if (layout == null) {
                    continue;
                }

                // Support for fixed layout dimensions

                double socket_x = socket.get_xValue();
                double socket_y = socket.get_yValue();
                double socket_width = socket.get_widthValue();
                double socket_height = socket.get_heightValue();

                // The onyx cluster theme nudges sockets 0 to 3 by fixed virtual amounts before
                // scaling; any other position keeps its stored coordinates.
                if (_clusterOnyx) {
                    switch (position) {
                        case 0:
                            socket_x -= 3.15;
                            socket_y += 1.0;
                            break;

                        case 1:
                            socket_x -= 0.6;
                            socket_y -= 1.5;
                            break;

                        case 2:
                            socket_x -= 1.2;
                            socket_y += 1.0;
                            break;

                        case 3:
                            socket_x += 1.75;
                            socket_y -= 0.5;
                            break;
                    }
                }

                // Example with scale 2.4, offsets (64, 0) and a socket at (10, 20) sized 100 x 80
                // in a 1280 x 720 view: left 88, top 48, right 1280 - (88 + 240) = 952, bottom 720
                // - (48 + 192) = 480.
                int leftMargin = (int) (socket_x * _layoutScaleRatio + _layoutOffsetX);
                int topMargin = (int) (socket_y * _layoutScaleRatio + _layoutOffsetY);
                int rightMargin = _layoutWidth - (leftMargin + (int)(socket_width * _layoutScaleRatio));
                int bottomMargin = _layoutHeight - (topMargin + (int)(socket_height * _layoutScaleRatio));

                params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                params.leftMargin = leftMargin;
                params.topMargin = topMargin;
                params.rightMargin = rightMargin;
                params.bottomMargin = bottomMargin;
                layout.setLayoutParams(params);
            }
        }

        // The background is inset by the letterbox or pillarbox padding, split evenly between the
        // two sides; for 1200 x 900 letterboxed, paddingHeight = 266.2, giving top and bottom
        // margins of 133.
        if (_dashboardImageView != null) {
            params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            double paddingWidth = 0;
            double paddingHeight = 0;

            if (letterBox) {
                paddingHeight = _layoutHeight - _layoutWidth / (kVirtualWidth / kVirtualHeight);
            } else {
                paddingWidth = (_layoutWidth - _maxHeight * (kVirtualWidth / kVirtualHeight)) / 2.0;
                paddingHeight = _layoutHeight - _maxHeight;
            }
            params.leftMargin = (int) paddingWidth;
            params.rightMargin = (int) paddingWidth;
            params.topMargin = (int) (paddingHeight / 2.0);
            params.bottomMargin = (int) (paddingHeight / 2.0);
            _dashboardImageView.setLayoutParams(params);
        }

        // The top-speed reset button's rect; its third and fourth values act as width and height
        // in the margin maths below.
        RectF controlRect = new RectF((float)(150.0 * _layoutScaleRatio), (float)(238.0 * _layoutScaleRatio),
                (float)(120.0 * _layoutScaleRatio), (float)(36.0 * _layoutScaleRatio));

        if (_maxSpeedResetButton != null) {
            double left = controlRect.left + _layoutOffsetX;
            double right = _layoutWidth - (controlRect.right + left);
            double top = controlRect.top + _layoutOffsetY;
            double bottom = _layoutHeight - (controlRect.bottom + top);
            params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            params.leftMargin = (int) left;
            params.rightMargin = (int) right;
            params.topMargin = (int) top;
            params.bottomMargin = (int) bottom;
            _maxSpeedResetButton.setLayoutParams(params);
        }

        if (_maxSpeedResetLabel != null) {
            params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            // A single socket means the full-screen gauge layout, which moves the reset label onto
            // the large-gauge reset button's rect.
            if (_socketLayouts.size() == 1) {
                controlRect = new RectF((float)(356.0 * _layoutScaleRatio), (float)(184.0 * _layoutScaleRatio),
                        (float)(106.0 * _layoutScaleRatio), (float)(44.0 * _layoutScaleRatio));
            } else {
                controlRect = new RectF((float)(212.0 * _layoutScaleRatio), (float)(244.0 * _layoutScaleRatio),
                        (float)(55.0 * _layoutScaleRatio), (float)(26.0 * _layoutScaleRatio));
            }

            double left = controlRect.left + _layoutOffsetX;
            double right = _layoutWidth - (controlRect.right + left);
            double top = controlRect.top + _layoutOffsetY;
            double bottom = _layoutHeight - (controlRect.bottom + top);
            params.leftMargin = (int) left;
            params.rightMargin = (int) right;
            params.topMargin = (int) top;
            params.bottomMargin = (int) bottom;
            _maxSpeedResetLabel.setLayoutParams(params);
            // The text size is the control's pixel height divided by 2.6; with two or more sockets
            // at scale 2.4, that is 26 * 2.4 / 2.6 = 24 px.
            _maxSpeedResetLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, controlRect.bottom / 2.6f);
        }

        if (_lightsButton != null) {
            if (_socketLayouts.size() == 1) {
                controlRect = new RectF((float)(13.0 * _layoutScaleRatio), (float)(236.0 * _layoutScaleRatio),
                        (float)(50.0 * _layoutScaleRatio), (float)(50.0 * _layoutScaleRatio));
            } else {
                controlRect = new RectF((float)(285.0 * _layoutScaleRatio), (float)(224.0 * _layoutScaleRatio),
                        (float)(50.0 * _layoutScaleRatio), (float)(46.0 * _layoutScaleRatio));
            }

            double left = controlRect.left + _layoutOffsetX;
            double right = _layoutWidth - (controlRect.right + left);
            double top = controlRect.top + _layoutOffsetY;
            double bottom = _layoutHeight - (controlRect.bottom + top);
            params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            params.leftMargin = (int) left;
            params.rightMargin = (int) right;
            params.topMargin = (int) top;
            params.bottomMargin = (int) bottom;
            _lightsButton.setLayoutParams(params);
        }

        // This lights-label rect is also the one the top-speed title reads for its text size
        // further down.
        controlRect = new RectF((float)(292.0 * _layoutScaleRatio), (float)(244.0 * _layoutScaleRatio),
                (float)(40.0 * _layoutScaleRatio), (float)(26.0 * _layoutScaleRatio));

        if (_lightsLabel != null) {
            double left;
            double right;
            double top;
            double bottom;

            left = controlRect.left + _layoutOffsetX;
            right = _layoutWidth - (controlRect.right + left);
            top = controlRect.top + _layoutOffsetY;
            bottom = _layoutHeight - (controlRect.bottom + top);
            params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            params.leftMargin = (int) left;
            params.rightMargin = (int) right;
            params.topMargin = (int) top;
            params.bottomMargin = (int) bottom;
            _lightsLabel.setLayoutParams(params);
            _lightsLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, controlRect.bottom / 2.6f);
        }

        if (_maxSpeedTitleLabel != null) {
            RectF titleRect = new RectF((float)(150.0 * _layoutScaleRatio), (float)(226.0 * _layoutScaleRatio),
                    (float)(118.0 * _layoutScaleRatio), (float)(18.0 * _layoutScaleRatio));
            double left;
            double right;
            double top;
            double bottom;

            left = titleRect.left + _layoutOffsetX;
            right = _layoutWidth - (titleRect.right + left);
            top = titleRect.top + _layoutOffsetY;
            bottom = _layoutHeight - (titleRect.bottom + top);
            params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            params.leftMargin = (int) left;
            params.rightMargin = (int) right;
            params.topMargin = (int) top;
            params.bottomMargin = (int) bottom;
            _maxSpeedTitleLabel.setLayoutParams(params);
            // Text size follows the lights label height
            _maxSpeedTitleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, controlRect.bottom / 4.4f);
        }

        // The top-speed digits use 1/1.7 of their rect height as the pixel text size, so at scale
        // 2.4 that is 30 * 2.4 / 1.7 = 42.4 px.
        if (_maxSpeedDisplayLabel != null) {
            params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            controlRect = new RectF((float)(152.0 * _layoutScaleRatio), (float)(242.0 * _layoutScaleRatio),
                    (float)(53.0 * _layoutScaleRatio), (float)(30.0 * _layoutScaleRatio));

            double left = controlRect.left + _layoutOffsetX;
            double right = _layoutWidth - (controlRect.right + left);
            double top = controlRect.top + _layoutOffsetY;
            double bottom = _layoutHeight - (controlRect.bottom + top);
            params.leftMargin = (int) left;
            params.rightMargin = (int) right;
            params.topMargin = (int) top;
            params.bottomMargin = (int) bottom;
            _maxSpeedDisplayLabel.setLayoutParams(params);
            _maxSpeedDisplayLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, controlRect.bottom / 1.7f);
        }

        // Always positioned, even when hidden, so the button is already in place if reloadData
        // later makes it visible.
        if (_largeGaugeResetButton != null) {
            RectF resetRect = new RectF((float)(356.0 * _layoutScaleRatio), (float)(184.0 * _layoutScaleRatio),
                    (float)(106.0 * _layoutScaleRatio), (float)(44.0 * _layoutScaleRatio));
            params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

            double left = resetRect.left + _layoutOffsetX;
            double right = _layoutWidth - (resetRect.right + left);
            double top = resetRect.top + _layoutOffsetY;
            double bottom = _layoutHeight - (resetRect.bottom + top);
            params.leftMargin = (int) left;
            params.rightMargin = (int) right;
            params.topMargin = (int) top;
            params.bottomMargin = (int) bottom;
            _largeGaugeResetButton.setLayoutParams(params);
        }

        // Re-applies edit mode after every layout pass. Each of the two calls returns at once
        // unless the flag matches, so exactly one of them does any work.
        if (_editMode) {
            editModeAppearing();
        } else {
            editModeDisappearing();
        }
    }

    /**
     * Rebuilds the dashboard from the data source: background, socket containers, gauge placement
     * and the visibility of the overlay controls. updateLayout must run afterwards to give the new
     * containers their margins.
     */
    public void reloadData() {
        // Does nothing when the inflated base layout is missing, leaving every earlier state
        // untouched.
        RelativeLayout layout = findViewById(R.id.dashboard_layout_view);
        if (layout == null) {
            return;
        }

        Bundle bundle = new Bundle();
        // Logs an analytics event with the socket count each time the dashboard is loaded.
        bundle.putInt("sockets", dataSource.numberOfSockets());
        MainViewModel.i.firebaseAnalytics.logEvent("load_dashboard", bundle);

        _dashboardTheme = MainViewModel.i.sharedSettings.getString("kKey_Dashboard_Theme", "dark");

        // True only for a dashboard whose layout name is exactly "cluster" while the current theme
        // is "onyx"; updateLayout uses it to nudge socket positions.
        _clusterOnyx = dashboard != null && dashboard.get_layout().get_name().equals("cluster") && _dashboardTheme.equals("onyx");

        // Clearing the map and the base layout discards the old containers; the gauge views are
        // re-parented below.
        _socketLayouts.clear();
        layout.removeAllViews();

        _maxValue = 0.0f;

        if (_dashboardImageView != null) {
            removeView(_dashboardImageView);
            _dashboardImageView = null;
        }

        // A resource ID of 0 from the data source falls back to a theme background: "dark" uses
        // the dark image and any other theme uses the onyx image.
        int resourceID = dataSource.backgroundForLayout();
        if (resourceID == 0) {
            if (_dashboardTheme.equals("dark")) {
                resourceID = R.drawable.dashboard3_background_with_logo_dark;
            } else {
                resourceID = R.drawable.dashboard3_background_with_logo_onyx;
            }
        }
        Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), resourceID);
        if (bitmap != null) {
            // A bitmap with no reported config is copied as ARGB_8888, so the mutable copy can
            // always be made.
            Bitmap.Config configType = bitmap.getConfig();
            if (configType == null) {
                configType = Bitmap.Config.ARGB_8888;
            }
            Bitmap bitmapCopy = bitmap.copy(configType, true);

            RelativeLayout.LayoutParams params;
            params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            _dashboardImageView = new ImageView(getContext());
            _dashboardImageView.setImageBitmap(bitmapCopy);
            _dashboardImageView.setLayoutParams(params);
            _dashboardImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            // Added to the base layout before the sockets, so every socket draws over the
            // background.
            layout.addView(_dashboardImageView);

        }

        // Reset the feedback handler
        dataSource.resetFeedbackHandler();

        // Makes one container per socket and tags it with its position; two sockets with the same
        // position leave only the later container in the map.
        TLDashboardSocket[] sockets = dataSource.sockets();
        if (sockets != null) {
            for (TLDashboardSocket socket: sockets) {
                Rect socketRect = new Rect();
                RectF controlRect = new RectF(socket.get_x().floatValue(), socket.get_y().floatValue(),
                        socket.get_x().floatValue() + socket.get_width().floatValue(),
                        socket.get_y().floatValue() + socket.get_height().floatValue());
                controlRect.round(socketRect);
                LinearLayout socketLayout = new LinearLayout(getContext());
                socketLayout.setTag(socket.get_positionValue());
                _socketLayouts.put(socket.get_positionValue(), socketLayout);
            }
        }

        // Rebuilt from scratch so the warning timer never scans gauges from a previous load.
        gaugeViews.clear();
        TLGaugeInstance[] gauges = dataSource.gauges();
        if (gauges != null) {
            for (TLGaugeInstance gaugeInstance: gauges) {
                int position = gaugeInstance.get_position();
                // Positions with no gauge view are skipped, and a view with no matching socket is
                // still kept in gaugeViews for warnings but is never shown.
                GaugeView gaugeView = dataSource.gaugeViewForPosition(position);
                if (gaugeView != null) {
                    Bundle gaugeBundle = new Bundle();
                    gaugeBundle.putString("type", gaugeView.gauge.get_typeName());
                    gaugeBundle.putString("name", gaugeView.gauge.get_name());
                    gaugeBundle.putString("display_name", gaugeView.gauge.get_displayName());
                    gaugeBundle.putInt("position", position);
                    MainViewModel.i.firebaseAnalytics.logEvent("load_gauge", gaugeBundle);

                    gaugeViews.add(gaugeView);
                    ViewGroup outerContainer = _socketLayouts.get(position);
                    if (outerContainer != null) {
                        ViewParent parent = gaugeView.getParent();
                        // A view can have only one parent, so the gauge is detached from any old
                        // container before being added to its socket.
                        if (parent != outerContainer) {
                            if (parent instanceof ViewGroup) {
                                ((ViewGroup) parent).removeView(gaugeView);
                            }
                            outerContainer.addView(gaugeView);
                        }
                    }
                }
            }
        }

        // SparseArray keys are sorted, so containers are added in ascending position order and
        // higher positions draw on top.
        int socketLayoutCount = _socketLayouts.size();
        for (int i = 0; i < socketLayoutCount; i++) {
            int position = _socketLayouts.keyAt(i);
            LinearLayout socketLayout = _socketLayouts.get(position);
            layout.addView(socketLayout);
        }

        // Compatibility Mode
        _lightsButton.setVisibility(GONE);
        _lightsLabel.setVisibility(GONE);
        // The case-sensitive "Cluster" name check turns on the top-speed controls; every other
        // dashboard hides them.
        if (this.dashboard != null && this.dashboard.get_name().contains("Cluster")) {
            _maxSpeedResetButton.setVisibility(VISIBLE);
            _maxSpeedResetLabel.setVisibility(VISIBLE);
            _maxSpeedDisplayLabel.setVisibility(VISIBLE);
            _maxSpeedTitleLabel.setVisibility(VISIBLE);
            _lightsButton.setBackgroundResource(0);
        }
        else {
            _maxSpeedResetButton.setVisibility(GONE);
            _maxSpeedResetLabel.setVisibility(GONE);
            _maxSpeedDisplayLabel.setVisibility(GONE);
            _maxSpeedTitleLabel.setVisibility(GONE);
        }

        // Force Mode - Single Gauge Full Screen
        if (_socketLayouts.size() == 1) {
            // The single-socket layout shows the large-gauge reset button and its label and gives
            // the lights button the dark lights image.
            _largeGaugeResetButton.setVisibility(VISIBLE);
            _maxSpeedResetLabel.setVisibility(VISIBLE);
            _lightsButton.setBackgroundResource(R.drawable.dashboard_common_lights_dark);
        }
        else {
            _largeGaugeResetButton.setVisibility(GONE);
        }

        // Lights controls appear only when the top-speed display is visible, which happens only
        // for cluster dashboards.
        if (_maxSpeedDisplayLabel.getVisibility() == VISIBLE) {
            _lightsButton.setVisibility(VISIBLE);
            _lightsLabel.setVisibility(VISIBLE);
        }
    }

    public void showGaugeLabels(boolean show) {
    }

    /**
     * In edit mode, adds a name label, plus reset and edit buttons when the data source allows
     * editing, for each socket that has a container. It uses the scale and offsets from the last
     * updateLayout, and records every added view in _viewArray.
     */
    public void editModeAppearing() {
        if (! _editMode) {
            return;
        }
        MainViewModel.i.log(Log.INFO, TAG, "Edit mode appearing");
        RelativeLayout.LayoutParams params;

        TLDashboardSocket[] sockets = dataSource.sockets();
        if (sockets == null) {
            return;
        }
        for (TLDashboardSocket socket: sockets) {
            int position = socket.get_position();
            LinearLayout layout = _socketLayouts.get(position);
            if (layout == null) {
                continue;
            }

            TextView nameLabel = dataSource.nameLabelForPosition(position);
            ImageButton resetButton = null;
            ImageButton editButton = null;
            // When editing is not allowed, only the name label is placed, and that label is
            // centered because no reset button offsets it.
            if (dataSource.canEdit()) {
                resetButton = dataSource.resetButtonForPosition(position);
                editButton = dataSource.editButtonForPosition(position);
            }

            double socketWidth = socket.get_widthValue();
            double socketHeight = socket.get_heightValue();
            double socketX = socket.get_xValue();
            double socketY = socket.get_yValue();

            // The label is a fifth of the socket height; for a 100-unit socket that is 20 units,
            // which sockets 0 and 2 reduce to 14 with 3 units of padding above.
            double nameHeight = socketHeight / 5.0;
            double paddingWidth = 0.0;
            double buttonWidth = _layoutScaleRatio * 50.0;

            // When present, the reset and edit buttons sit a third of a button width either side
            // of center; at scale 2.4 the buttons are 120 px square and offset by 40 px.
            double buttonOffset;
            if (resetButton == null)
                buttonOffset = 0.0;
            else
                buttonOffset = buttonWidth / 3.0;

            if (nameLabel != null) {
                params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

                double nameWidth;
                double paddingHeight;
                // Positions 0 and 2 get a label 70 % of the socket width, centered by equal
                // horizontal padding; other positions span the full width.
                if (position != 0 && position != 2) {
                    nameWidth = socketWidth;
                    paddingHeight = 0.0;
                } else {
                    nameWidth = socketWidth * 0.7;
                    double reducedNameHeight = 0.7 * nameHeight;
                    paddingWidth = (socketWidth - nameWidth) / 2.0;
                    paddingHeight = (nameHeight - reducedNameHeight) / 2.0;
                    nameHeight = reducedNameHeight;
                }

                // The label's top sits 10 % of the socket height below the socket's top, plus the
                // vertical padding from the branch above.
                RectF labelRect = new RectF((float)((socketX + paddingWidth) * _layoutScaleRatio),
                        (float)((socketY + paddingHeight + 0.1 * socketHeight) * _layoutScaleRatio),
                        (float)(paddingWidth + nameWidth * _layoutScaleRatio),
                        (float)(paddingHeight + nameHeight * _layoutScaleRatio));
                double left = labelRect.left + _layoutOffsetX;
                double right = _layoutWidth - (labelRect.right + left);
                double top = labelRect.top + _layoutOffsetY;
                double bottom = _layoutHeight - (labelRect.bottom + top);
                params.leftMargin = (int) left;
                params.rightMargin = (int) right;
                params.topMargin = (int) top;
                params.bottomMargin = (int) bottom;
                nameLabel.setLayoutParams(params);
                nameLabel.setBackgroundResource(R.drawable.border_label);
                nameLabel.setMaxLines(1);
                nameLabel.setSingleLine(true);
                nameLabel.setEllipsize(TextUtils.TruncateAt.END);
                // The text size in dip is an eighth of the label's virtual width, so a full-width
                // 160-unit socket gets 20 dip text.
                nameLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float)(nameWidth / 8.0));
                addView(nameLabel);
                _viewArray.add(nameLabel);
            }

            // The reset and edit buttons sit on either side of the gauge's center.
            double gaugeCenterX = socketX + socketWidth / 2.0;
            double gaugeCenterY = socketY + socketHeight / 2.0;
            // The first coordinates place the reset button, shifted right by buttonOffset; the
            // same center with the offset subtracted places the edit button.
            double buttonCenterX = gaugeCenterX * _layoutScaleRatio + _layoutOffsetX - buttonWidth / 2.0 + buttonOffset;
            double buttonCenterY = gaugeCenterY * _layoutScaleRatio + _layoutOffsetY - buttonWidth / 2.0;

            if (resetButton != null) {
                resetButton.setOnClickListener(this);
                params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                params.leftMargin = (int) buttonCenterX;
                params.topMargin = (int) buttonCenterY;
                // Margins are taken from the full view size, so each button's box is buttonWidth
                // on both axes.
                params.rightMargin = (int) (_layoutWidth - buttonCenterX - buttonWidth);
                params.bottomMargin = (int) (_layoutHeight - buttonCenterY - buttonWidth);
                resetButton.setLayoutParams(params);
                resetButton.setScaleType(ImageView.ScaleType.FIT_XY);
                this.addView(resetButton);
                _viewArray.add(resetButton);
            }

            if (editButton != null) {
                editButton.setOnClickListener(this);
                params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                buttonCenterX = gaugeCenterX * _layoutScaleRatio + _layoutOffsetX - buttonWidth / 2.0 - buttonOffset;
                buttonCenterY = gaugeCenterY * _layoutScaleRatio + _layoutOffsetY - buttonWidth / 2.0;
                params.leftMargin = (int) buttonCenterX;
                params.topMargin = (int) buttonCenterY;
                params.rightMargin = (int) (_layoutWidth - buttonCenterX - buttonWidth);
                params.bottomMargin = (int) (_layoutHeight - buttonCenterY - buttonWidth);
                editButton.setLayoutParams(params);
                editButton.setScaleType(ImageView.ScaleType.FIT_XY);
                this.addView(editButton);
                _viewArray.add(editButton);
            }
        }
    }

    /**
     * Runs only when edit mode is off, and removes exactly the views that editModeAppearing
     * recorded.
     */
    public void editModeDisappearing() {
        if (_editMode) {
            return;
        }
        MainViewModel.i.log(Log.INFO, TAG, "Edit mode disappearing");
        for (View v: _viewArray) {
            this.removeView(v);
        }
        _viewArray.clear();
    }

    public boolean isEditMode() {
        return _editMode;
    }
    /**
     * Only stores the flag; the edit controls change on the next updateLayout, which calls the
     * matching appear or disappear method.
     */
    public void setEditMode(boolean editMode) {
        if (editMode == _editMode) {
            return;
        }
        _editMode = editMode;
    }

    /**
     * Keeps the highest speed seen and shows it as three zero-padded digits with no decimals, for
     * example 45.6 becomes "046"; lower speeds leave the display unchanged.
     */
    public void updateSpeed(float speed) {
        if (speed > _maxValue) {
            _maxValue = speed;
            if (_maxSpeedDisplayLabel != null) {
                _maxSpeedDisplayLabel.setText(String.format(Locale.getDefault(), "%03.0f", _maxValue));
            }
        }
    }

    /**
     * Taps on the full-screen button go to the data source, which must be a DashboardFragment for
     * the cast to succeed. Any other view is matched by its edit or reset tag, and views with
     * neither tag are ignored.
     */
    @Override
    public void onClick(View view) {
        if (view == _tapButton) {
            ((DashboardFragment) dataSource).screenTapped();
        }
        else {
            Integer editPosition = (Integer) view.getTag(R.string.tag_edit_button);
            Integer resetPosition = (Integer) view.getTag(R.string.tag_reset_button);

            // A view carrying both tags is treated as an edit button, because the edit tag is
            // checked first.
            if (editPosition != null) {
                MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "Edit button pressed for position %d", editPosition));
                delegate.editButtonTouchedForPosition(editPosition);
            } else if (resetPosition != null) {
                MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "Reset button pressed for position %d", resetPosition));
                delegate.resetButtonTouchedForPosition(resetPosition);
            }
        }
    }

    /**
     * Fires on the timer thread every two seconds and hands the warning check to _warningHandler's
     * thread, where views and the vibrator are touched.
     */
    class warningTimerTask extends TimerTask {

        /**
         * Running the check by posting through the handler keeps the scan of gaugeViews on the
         * handler thread rather than the timer thread.
         */
        private final Runnable _runnable = () -> _warningHandler.post(() -> {
            // Locks the view while scanning the gauge list for a gauge whose warning state is set.
            synchronized (DashboardLayoutView.this) {
                for (GaugeView gaugeView: gaugeViews) {
                    if (!gaugeView.warningStateEnabled)
                        continue;
                    // The sound needs both the global threshold warning and the audio setting;
                    // vibration needs the threshold warning, the tactile setting and a vibrator
                    // obtained at attach.
                    if (_thresholdWarningEnabled && _audioWarningEnabled) {
                        SoundPlayer.playSound(getContext(), R.raw.ping);
                    }
                    if (_thresholdWarningEnabled && _tactileWarningEnabled && vibrator != null) {
                        vibrator.cancel();
                        // Devices below API 26 use the plain 500 ms vibrate call; newer ones use a
                        // one-shot effect of the same length at default amplitude.
                        if (Build.VERSION.SDK_INT < 26) {
                            vibrator.vibrate(500);
                        } else {
                            vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
                        }
                    }
                    // The loop stops at the first warning gauge, so each tick gives at most one
                    // sound and one vibration, however many gauges warn.
                    break;
                }
            }
        });

        @Override
        public void run() {
            DashboardLayoutView.this._warningHandler.post(_runnable);
        }
    };

    /**
     * Receives the user actions this view reports: reset and edit taps by socket position, and
     * taps on the lights button.
     */
    public interface DashboardLayoutDelegate {
        void resetButtonTouchedForPosition(int position);
        void editButtonTouchedForPosition(int position);
        void lightsButtonTouched();
        void chooseThemeSelected();

    }

    /**
     * Supplies the sockets, gauge instances, gauge views, background and per-position edit
     * controls that reloadData, updateLayout and editModeAppearing read. A background of 0 selects
     * the theme default, and a null socket or gauge array is treated as empty.
     */
    public interface DashboardLayoutDataSource {

        boolean canEdit();
        int numberOfSockets();

        TLDashboardSocket[] sockets();

        int backgroundForLayout();

        int socketImageForPosition(int position);

        TLGauge gaugeForPosition(int position);

        GaugeView gaugeViewForPosition(int position);

        int gaugeBackgroundImageForPosition(int position);

        int gaugeForegroundImageForPosition(int position);

        void resetFeedbackHandler();

        int numberOfGauges();

        TLGaugeInstance[] gauges();

        TextView nameLabelForPosition(int position);

        ImageButton resetButtonForPosition(int position);

        ImageButton editButtonForPosition(int position);
    }
}
