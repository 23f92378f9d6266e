/*
 * Offers two buttons that send a link or a bind request to the board through _link; when the send
 * succeeds, a blocking overlay with a progress bar appears and a 10 second timer starts. The
 * overlay is hidden when the timer fires, or when a DTS, DTF or receiver status notification
 * reports a connection; a notification that the link is no longer available pops the back stack.
 * onResume rebuilds the overlay and timer from _link.linkTime, so the countdown resumes after the
 * screen returns. _linkBindTimer and _linkBindTimerTask are always replaced or cleared together,
 * and each new schedule uses a fresh Timer. Bind/link responses are only logged.
 */
package com.garmevel.traxxaslink.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.garmevel.traxxaslink.MainActivity;
import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.NotificationObserver;
import com.garmevel.traxxaslink.R;
import com.garmevel.traxxaslink.bart.message.MessageBindLinkRequest;
import com.garmevel.traxxaslink.bart.message.MessageBindLinkResponse;
import com.garmevel.traxxaslink.bart.message.GarmevelMessage;

import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * "Bind and Link" or just "Connect" window
 */
public class ConnectFragment extends GarmevelFragment implements NotificationObserver, GarmevelMessage.GarmevelMessageHandler {
    /**
     * Timeout in seconds; every use multiplies it by 1000, giving 10000 ms.
     */
    private static final float kLinkBindTimerTimeout = 10.0f;
    private LinearLayout _blockingContainer;
    private ProgressBar _blockingProgressBar;
    /**
     * A cancelled java.util.Timer cannot schedule again, so each countdown creates a new Timer and
     * the old one is cancelled first; a non-null timer always has a matching task.
     */
    private Timer _linkBindTimer = null;
    /**
     * Created with the fragment and used by the timer task to move timeout work off the Timer's
     * own thread.
     */
    private final Handler _linkBindTimerHandler = new Handler();
    private linkBindTimerTask _linkBindTimerTask = null;
    public ConnectFragment() {
    	_titleResourceId = R.string.Title_Connect;
    	_trackingTitle = "connect";
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_connect, container, false);
        Button connectLinkTxButton = view.findViewById(R.id.connect_link_tx_button);
        if (connectLinkTxButton != null) {
            connectLinkTxButton.setOnClickListener(v -> {
                if (_link == null) {
                    return;
                }
                // Only a true result from sendMessage shows the overlay and starts the countdown;
                // a failed send leaves the screen unchanged.
                MessageBindLinkRequest messageBindLinkRequest = new MessageBindLinkRequest(_link.txBoardType, GarmevelMessage.TRX_CMD_BIND_CMD.TRX_LINK_TO_BOARD);
                boolean success = _link.sendMessage(messageBindLinkRequest);
                if (success) {
                    showBlockingView();
                    // start the timer
                    if (_linkBindTimer != null) {
                        _linkBindTimer.cancel();
                        _linkBindTimerTask.cancel();
                    }
                    _linkBindTimerTask = new linkBindTimerTask();
                    _linkBindTimer = new Timer(false);
                    _linkBindTimer.schedule(_linkBindTimerTask, (long)(kLinkBindTimerTimeout * 1000));
                }
            });
        }
        Button connectBindTxButton = view.findViewById(R.id.connect_bind_tx_button);
        if (connectBindTxButton != null) {
            connectBindTxButton.setOnClickListener(v -> {
                if (_link == null) {
                    return;
                }
                // send a bind/link message to the board
                MessageBindLinkRequest messageBindLinkRequest = new MessageBindLinkRequest(_link.txBoardType, GarmevelMessage.TRX_CMD_BIND_CMD.TRX_BIND_TO_BOARD);
                // Same flow as the link button, with TRX_BIND_TO_BOARD as the command.
                boolean success = _link.sendMessage(messageBindLinkRequest);
                if (success) {
                    showBlockingView();
                    // start the timer
                    if (_linkBindTimer != null) {
                        _linkBindTimer.cancel();
                        _linkBindTimerTask.cancel();
                    }
                    _linkBindTimerTask = new linkBindTimerTask();
                    _linkBindTimer = new Timer(false);
                    _linkBindTimer.schedule(_linkBindTimerTask, (long)(kLinkBindTimerTimeout * 1000));
                }
            });
        }
        // get the blocking container
        _blockingContainer = view.findViewById(R.id.connect_blocking_container);
        if (_blockingContainer != null) {
            // The progress bar is looked up only when the container exists; showBlockingView and
            // hideBlockingView use both.
            _blockingProgressBar = view.findViewById(R.id.connect_blocking_progress_bar);
        }
        return view;
    }
    @Override
    public void onStart() {
        super.onStart();
        // add ourselves as a notification observer
        if (_activity != null) {
            if (_mainViewModel.notificationCenter != null) {
                // Four names are registered here and the same four are removed in onStop; a name
                // added to one list must be added to the other.
                _mainViewModel.notificationCenter.addObserver(this, "TLLinkAvailabilityChangedNotification");
                _mainViewModel.notificationCenter.addObserver(this, "TLDTSStatusChangedNotification");
                _mainViewModel.notificationCenter.addObserver(this, "TLDTFStatusChangedNotification");
                _mainViewModel.notificationCenter.addObserver(this, "TLReceiverStatusChangedNotification");
            }
        }
        if (_link != null) {
            // Registers for bind/link responses only while started; onStop removes the same
            // handler and class pair.
            _link.addHandler(this, MessageBindLinkResponse.class);
        }
    }
    @Override
    public void onStop() {
        super.onStop();
        // remove ourselves as a notification observer
        if (_activity != null) {
            if (_mainViewModel.notificationCenter != null) {
                _mainViewModel.notificationCenter.removeObserver(this, "TLLinkAvailabilityChangedNotification");
                _mainViewModel.notificationCenter.removeObserver(this, "TLDTSStatusChangedNotification");
                _mainViewModel.notificationCenter.removeObserver(this, "TLDTFStatusChangedNotification");
                _mainViewModel.notificationCenter.removeObserver(this, "TLReceiverStatusChangedNotification");
            }
        }
        if (_link != null) {
            _link.removeHandler(this, MessageBindLinkResponse.class);
        }
        // stop the timer if it is running
        if (_linkBindTimer != null) {
            _linkBindTimer.cancel();
            _linkBindTimerTask.cancel();
            _linkBindTimer = null;
            _linkBindTimerTask = null;
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // Re-derives the overlay from the link's own request time, so state lost while stopped is
        // restored.
        checkLinkTime();
    }
    /**
     * Show the blocking view
     */
    private void showBlockingView() {
        // Returning early keeps a repeated press from restarting the progress animation.
        if (_blockingContainer.getVisibility() == View.VISIBLE) {
            // already visible
            return;
        }
        _blockingContainer.setVisibility(View.VISIBLE);
        // Progress runs from 0 to Integer.MAX_VALUE over Integer.MAX_VALUE milliseconds, about
        // 24.8 days, so the bar keeps moving for as long as the overlay can be shown.
        ProgressBarAnimation anim = new ProgressBarAnimation(_blockingProgressBar, 0.0f, (float)Integer.MAX_VALUE);
        anim.setDuration(Integer.MAX_VALUE);
        _blockingProgressBar.startAnimation(anim);
    }
    /**
     * Hide the blocking view
     */
    private void hideBlockingView() {
        if (_blockingContainer.getVisibility() != View.VISIBLE) {
            // already hidden
            return;
        }
        // GONE, unlike INVISIBLE, also frees the overlay's space in the layout.
        _blockingContainer.setVisibility(View.GONE);
        _blockingProgressBar.clearAnimation();
    }

    /**
     * This method will show the blocking view if the time since the link request is <
     * kLinkBindTimerTimeout, and schedules the timer for the remaining time.
     */
    private void checkLinkTime() {
        if (_link == null) {
            return;
        }
        long nowTime = System.currentTimeMillis();
        // Example: if the request was made 4000 ms ago, elapsed is 4000, below 10000, so the
        // overlay shows and the timer is set for 6000 ms; at 12000 ms elapsed the overlay is
        // hidden instead.
        long timeElapsedMs = nowTime - _link.linkTime;
        long timerActiveTime = (long)(kLinkBindTimerTimeout * 1000);
        if (timeElapsedMs < timerActiveTime) {
            showBlockingView();
            if (_linkBindTimer != null) {
                _linkBindTimer.cancel();
                _linkBindTimerTask.cancel();
            }
            _linkBindTimerTask = new linkBindTimerTask();
            _linkBindTimer = new Timer(false);
            _linkBindTimer.schedule(_linkBindTimerTask, timerActiveTime - timeElapsedMs);
        } else {
            hideBlockingView();
        }
    }
    /**
     * Handle notifications
     * @param notificationName The name of the notification
     * @param userInfo Optional user info
     */
    @Override
    public void handleNotification(String notificationName, HashMap<String, Object> userInfo) {
        // Each connected status stops the countdown and hides the overlay on the main thread,
        // where the click handlers also change the timer fields; returning on a null link has the
        // same effect as break.
        switch (notificationName) {
            case "TLDTSStatusChangedNotification":
                if (_link == null) {
                    return;
                }
                if (_link.isDtsConnected()) {
                    // stop the timer and hide the view
                    if (_activity != null) {
                        _activity.runOnUiThread(() -> {
                            if (_linkBindTimer != null) {
                                _linkBindTimer.cancel();
                                _linkBindTimerTask.cancel();
                                _linkBindTimer = null;
                                _linkBindTimerTask = null;
                            }
                            hideBlockingView();
                        });
                    }
                }
                break;
            case "TLDTFStatusChangedNotification":
                if (_link == null) {
                    return;
                }
                if (_link.isDtfConnected()) {
                    // stop the timer and hide the view
                    if (_activity != null) {
                        _activity.runOnUiThread(() -> {
                            if (_linkBindTimer != null) {
                                _linkBindTimer.cancel();
                                _linkBindTimerTask.cancel();
                                _linkBindTimer = null;
                                _linkBindTimerTask = null;
                            }
                            hideBlockingView();
                        });
                    }
                }
                break;
            case "TLLinkAvailabilityChangedNotification":
                if (_link == null) {
                    return;
                }
                if (!_link.isLinkAvailable()) {
                    // remove ourselves from the fragment manager stack
                    if (_activity != null) {
                        _activity.runOnUiThread(() -> {
                            try {
                                FragmentManager fragmentManager = _activity.getSupportFragmentManager();
                                // Any exception from popping the back stack is printed and
                                // recorded with Firebase Crashlytics instead of ending the app.
                                fragmentManager.popBackStack();
                            } catch (Exception e) {
                                e.printStackTrace();
                                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                                crashlytics.recordException(e);
                            }
                        });
                    }
                } else {
                    // show the blocking view if necessary
                    if (_activity != null) {
                        // When the link is available again, the overlay is shown or hidden from
                        // the remaining time since the request.
                        _activity.runOnUiThread(this::checkLinkTime);
                    }
                }
                break;
            case "TLReceiverStatusChangedNotification":
                if (_link == null) {
                    return;
                }
                if (_link.isRxConnected()) {
                    // stop the timer and hide the view
                    if (_activity != null) {
                        _activity.runOnUiThread(() -> {
                            if (_linkBindTimer != null) {
                                _linkBindTimer.cancel();
                                _linkBindTimerTask.cancel();
                                _linkBindTimer = null;
                                _linkBindTimerTask = null;
                            }
                            hideBlockingView();
                        });
                    }
                }
                break;
            default:
                break;
        }
    }
    @Override
    public void handleMessage(GarmevelMessage message) {
        if (message instanceof MessageBindLinkResponse) {
            // this is a link/bind response
            MessageBindLinkResponse messageLinkBindResponse = (MessageBindLinkResponse) message;
            // Locale.US keeps the number format the same whatever the device locale is.
            String logMessage = String.format(Locale.US, "Bind/Link request returned a status of %d", messageLinkBindResponse.status);
            MainViewModel.instance.log(Log.INFO, TAG, logMessage);
        }
    }
    /**
     * @name class linkBindTimerTask
     */
    class linkBindTimerTask extends TimerTask {
        // runnable that handles the UI updating
        private final Runnable _runnable = () -> {
            // Runs on the fragment's handler, locks on the fragment, logs the timeout, then hides
            // the overlay on the activity's main thread when the fragment is still attached.
            _linkBindTimerHandler.post(() -> {
                synchronized (ConnectFragment.this) {
                    MainViewModel.instance.log(Log.DEBUG, TAG, "Link Bind Timer Timed Out");
                    if (_activity != null) {
                        MainActivity activity = _activity;
                        activity.runOnUiThread(() -> hideBlockingView());
                    }
                }
                return;
            });
        };
        @Override
        public void run() {
            // do the actual work of the timeout on the handler
            _linkBindTimerHandler.post(_runnable);
        }
    };
    /**
     * @name class ProgressBarAnimation
     */
    public static class ProgressBarAnimation extends Animation {
        private final ProgressBar progressBar;
        private final float from;
        private final float to;
        public ProgressBarAnimation(ProgressBar progressBar, float from, float to) {
            super();
            this.progressBar = progressBar;
            this.from = from;
            this.to = to;
        }
        @Override
        protected void applyTransformation(float interpolatedTime,
                                           Transformation t){
            super.applyTransformation(interpolatedTime, t);
            // The value moves from 'from' to 'to' as interpolatedTime goes from 0 to 1; with 0 and
            // Integer.MAX_VALUE, a time of 0.25 gives about 536,870,912, and the int cast caps at
            // Integer.MAX_VALUE.
            float value = from + (to - from) * interpolatedTime;
            progressBar.setProgress((int) value);
        }
    }
}
