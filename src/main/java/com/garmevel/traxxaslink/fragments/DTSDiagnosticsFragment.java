/*
 * Shows the diagnostic state of the stage and finish boards: battery level, laser temperature, fan
 * state and whether each timing beam works. On resume it either draws a DTSDiagnosticHandler that
 * another screen left on the activity, or, when the auxiliary board is the stage board, sends a
 * diag-info request over the link and arms a six-second timeout. A MessageDTSGetDiagInfoResponse
 * reaching handleMessage while the fragment is started cancels that timeout and feeds its handler
 * to processHandler on the UI thread. If the timeout fires first, a toast reports that no response
 * came. The nav bar action button re-runs the check and stays hidden while a request is
 * outstanding.
 */
package com.garmevel.traxxaslink.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.R;
import com.garmevel.traxxaslink.bart.message.MessageDTSGetDiagInfoRequest;
import com.garmevel.traxxaslink.bart.message.MessageDTSGetDiagInfoResponse;
import com.garmevel.traxxaslink.bart.message.GarmevelMessage;
import com.garmevel.traxxaslink.customviews.DTSDiagnosticsView;
import com.garmevel.traxxaslink.customviews.NavBar;
import com.garmevel.traxxaslink.handlers.DTSDiagnosticHandler;

import java.util.Timer;
import java.util.TimerTask;

public class DTSDiagnosticsFragment extends GarmevelFragment implements NavBar.NavBarDelegate, GarmevelMessage.GarmevelMessageHandler
{
    /**
     * Timer and task for the pending request's timeout; handleMessage cancels both and sets them
     * back to null when a response arrives.
     */
    private Timer _checkSystemTimer = null;
    /**
     * Built with no Looper argument, so it posts to the looper of the thread that constructs the
     * fragment; the timeout work goes through it instead of running on the Timer's own thread.
     */
    private final Handler _checkSystemTimerHandler = new Handler ();
    private checkSystemTimerTask _checkSystemTimerTask = null;

    private DTSDiagnosticsView _diagnosticsView;

    public DTSDiagnosticsFragment ()
    {
        super ();
        _titleResourceId = R.string.Title_DTSDiagnostics;
        _trackingTitle = "dts_diagnostics";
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

        View view = inflater.inflate (R.layout.fragment_dts_diagnostics, container, false);

        _diagnosticsView = (DTSDiagnosticsView) view.findViewById (R.id.dts_diagnostics_view);
        // The view starts hidden with both boards marked disconnected, so nothing is drawn until a
        // result has been processed.
        if (_diagnosticsView != null)
        {
            _diagnosticsView.finishConnected = false;
            _diagnosticsView.stageConnected = false;
            _diagnosticsView.setVisibility (View.INVISIBLE);
        }

        return view;
    }

    @Override
    public void onStart ()
    {
        super.onStart ();

        // Registered only between onStart and onStop, so responses that arrive while the fragment
        // is stopped never reach handleMessage.
        _link.addHandler (this, MessageDTSGetDiagInfoResponse.class);
    }

    @Override
    public void onStop ()
    {
        super.onStop ();

        _link.removeHandler (this, MessageDTSGetDiagInfoResponse.class);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Takes the nav bar's action and back callbacks each time the fragment resumes.
        _activity.navBar.setDelegate (this);

        // Was a handler passed off by another screen?
        DTSDiagnosticHandler handler = _activity.passOffDTSDiagnosticHandler;
        if (handler != null)
        {
            // A handed-off handler already holds results, so it is drawn directly, with no new
            // request and no check-system label.
            _activity.navBar.setActionText (null);
            processHandler (handler);
            // Clear it out so it won't stick around and trigger later
            _activity.passOffDTSDiagnosticHandler = null;
        }
        else
        {
            // Without a handed-off handler, the label is set and a request goes out at once.
            _activity.navBar.setActionText (R.string.Button_CheckSystem);
            checkSystem ();
        }
    }

    @Override
    public void onDestroy ()
    {
        super.onDestroy ();
    }

    /**
     * Sends one diag-info request and arms its timeout. It returns without doing anything when the
     * link or activity is null, when the link is unavailable, when the auxiliary board is not the
     * stage board, or when sendMessage returns false.
     */
    private void checkSystem ()
    {
        if (_link == null || _activity == null)
        {
            return;
        }

        // Must be connected
        if (!_link.isLinkAvailable ())
        {
            return;
        }

        // Diagnostics are only requested from the stage board
        if (_link.auxBoardType == GarmevelMessage.BoardType.BRD_STAGE)
        {
            MessageDTSGetDiagInfoRequest message = new MessageDTSGetDiagInfoRequest ();
            if (_link.sendMessage (message))
            {
                // The view and action button stay hidden until handleMessage or the timeout brings
                // the button back.
                _diagnosticsView.setVisibility (View.INVISIBLE);
                _activity.navBar.showActionButton (false);

                // A timer left by an earlier request is cancelled before the fields are replaced,
                // so only one timeout is pending at a time.
                if (_checkSystemTimer != null)
                {
                    _checkSystemTimer.cancel ();
                    _checkSystemTimerTask.cancel();
                }

                // Start a 6 seconds timer and wait for the response to come back
                _checkSystemTimerTask = new checkSystemTimerTask ();
                _checkSystemTimer = new Timer (false);
                // Fires once after 6000 ms on a non-daemon timer thread.
                _checkSystemTimer.schedule (_checkSystemTimerTask, 6000);
            }
        }
    }

    /**
     * Copies a handler's readings into the view and redraws it. It returns with no change when the
     * view model, the view or the handler is null. A laser temperature above zero is what marks a
     * board as connected.
     */
    private void processHandler (DTSDiagnosticHandler handler)
    {
        if (_mainViewModel == null || _diagnosticsView == null)
        {
            return;
        }

        if (handler == null)
        {
            return;
        }

        _diagnosticsView.setVisibility (View.VISIBLE);

        _diagnosticsView.stageFanOn = handler.stageFanOn;
        _diagnosticsView.finishFanOn = handler.finishFanOn;

        // Update battery level and temperature based on whether devices are connected
        _diagnosticsView.stageVoltage = handler.stageVoltage;
        if (handler.stageLaserTemp > 0)
        {
            _diagnosticsView.stageConnected = true;

            // Convert temperatures to Celsius if necessary based on locale
            if (_mainViewModel.isLocaleCelsius)
            {
                // Readings are converted as Fahrenheit; for example 212 gives (212 - 32) / 1.8 =
                // 100.
                _diagnosticsView.stageLaserTemp = (handler.stageLaserTemp - 32) / 1.8f;
            }
            else
            {
                _diagnosticsView.stageLaserTemp = handler.stageLaserTemp;
            }
        }
        else
        {
            _diagnosticsView.stageConnected = false;
        }

        if (handler.finishLaserTemp > 0)
        {
            _diagnosticsView.finishConnected = true;
            // Finish voltage is copied only when the finish board counts as connected, while stage
            // voltage is copied before its check; both battery levels below are computed from the
            // handler's values either way.
            _diagnosticsView.finishVoltage = handler.finishVoltage;

            if (_mainViewModel.isLocaleCelsius)
            {
                _diagnosticsView.finishLaserTemp = (handler.finishLaserTemp - 32) / 1.8f;
            }
            else
            {
                _diagnosticsView.finishLaserTemp = handler.finishLaserTemp;
            }
        }
        else
        {
            _diagnosticsView.finishConnected = false;
        }

        // Map the voltage fraction to a battery level from 0 to 4
        if (handler.stageVoltage >= 0.75)
        {
            _diagnosticsView.stageBatteryLevel = 4;
        }
        else if (handler.stageVoltage >= 0.50)
        {
            _diagnosticsView.stageBatteryLevel = 3;
        }
        else if (handler.stageVoltage >= 0.25)
        {
            _diagnosticsView.stageBatteryLevel = 2;
        }
        else if (handler.stageVoltage > 0)
        {
            _diagnosticsView.stageBatteryLevel = 1;
        }
        else
        {
            _diagnosticsView.stageBatteryLevel = 0;
        }

        // Same bands as the stage board, applied to the finish voltage.
        if (handler.finishVoltage >= 0.75)
        {
            _diagnosticsView.finishBatteryLevel = 4;
        }
        else if (handler.finishVoltage >= 0.50)
        {
            _diagnosticsView.finishBatteryLevel = 3;
        }
        else if (handler.finishVoltage >= 0.25)
        {
            _diagnosticsView.finishBatteryLevel = 2;
        }
        else if (handler.finishVoltage > 0)
        {
            _diagnosticsView.finishBatteryLevel = 1;
        }
        else
        {
            _diagnosticsView.finishBatteryLevel = 0;
        }

        // A beam is shown as on unless it reports an error or an unknown status
        _diagnosticsView.stageLane1PreStageBeamOn = (handler.lane1PreStageBeam != GarmevelMessage.BEAM_STATUS.BEAM_ERROR && handler.lane1PreStageBeam != GarmevelMessage.BEAM_STATUS.BEAM_UNKNOWN);
        _diagnosticsView.stageLane1StageBeamOn = (handler.lane1StageBeam != GarmevelMessage.BEAM_STATUS.BEAM_ERROR && handler.lane1StageBeam != GarmevelMessage.BEAM_STATUS.BEAM_UNKNOWN);
        _diagnosticsView.stageLane2PreStageBeamOn = (handler.lane2PreStageBeam != GarmevelMessage.BEAM_STATUS.BEAM_ERROR && handler.lane2PreStageBeam != GarmevelMessage.BEAM_STATUS.BEAM_UNKNOWN);
        _diagnosticsView.stageLane2StageBeamOn = (handler.lane2StageBeam != GarmevelMessage.BEAM_STATUS.BEAM_ERROR && handler.lane2StageBeam != GarmevelMessage.BEAM_STATUS.BEAM_UNKNOWN);
        _diagnosticsView.finishLane1SpeedTrapBeamOn = (handler.lane1SpeedTrapBeam != GarmevelMessage.BEAM_STATUS.BEAM_ERROR && handler.lane1SpeedTrapBeam != GarmevelMessage.BEAM_STATUS.BEAM_UNKNOWN);
        _diagnosticsView.finishLane1FinishBeamOn = (handler.lane1FinishBeam != GarmevelMessage.BEAM_STATUS.BEAM_ERROR && handler.lane1FinishBeam != GarmevelMessage.BEAM_STATUS.BEAM_UNKNOWN);
        _diagnosticsView.finishLane2SpeedTrapBeamOn = (handler.lane2SpeedTrapBeam != GarmevelMessage.BEAM_STATUS.BEAM_ERROR && handler.lane2SpeedTrapBeam != GarmevelMessage.BEAM_STATUS.BEAM_UNKNOWN);
        _diagnosticsView.finishLane2FinishBeamOn = (handler.lane2FinishBeam != GarmevelMessage.BEAM_STATUS.BEAM_ERROR && handler.lane2FinishBeam != GarmevelMessage.BEAM_STATUS.BEAM_UNKNOWN);

        // Requests a redraw so the view picks up the fields set above.
        _diagnosticsView.invalidate ();
    }

    // GarmevelMessageHandler

    @Override
    public void handleMessage (GarmevelMessage message)
    {
        // With no activity there is no UI to update; all UI changes below are posted with
        // runOnUiThread.
        if ((_activity == null))
        {
            return;
        }

        // ===================================================================
        // MessageDTSGetDiagInfoResponse
        // ===================================================================
        if (message instanceof MessageDTSGetDiagInfoResponse)
        {
            MessageDTSGetDiagInfoResponse diagInfoMessage = (MessageDTSGetDiagInfoResponse) message;

            // Cancelling here keeps the timeout toast from showing for a request that did get an
            // answer, and nulling the fields lets checkSystem start fresh.
            if (_checkSystemTimer != null)
            {
                _checkSystemTimer.cancel ();
                _checkSystemTimerTask.cancel ();
                _checkSystemTimer = null;
                _checkSystemTimerTask = null;
            }

            // A negative status draws nothing and leaves the view as it was.
            if (diagInfoMessage.status >= 0)
            {
                MainViewModel.instance.log (Log.INFO, TAG, "Successfully received diag info");

                // Update the UI
                DTSDiagnosticHandler handler = diagInfoMessage.handler;
                if (handler != null)
                {
                    _activity.runOnUiThread (() -> {
                        processHandler (handler);
                    });
                }
            }
            // The action button returns for both success and failure, so the user can retry.
            _activity.runOnUiThread (() -> {
                _activity.navBar.showActionButton (true);
            });
        }
    }

    // NavBar.NavBarDelegate

    @Override
    public void handleAction ()
    {
        // Same link and stage-board checks as checkSystem, with the action ignored while
        // disconnected.
        if ((_activity == null) || (_link == null) || !_link.isLinkAvailable ())
        {
            return;
        }

        if (_link.auxBoardType == GarmevelMessage.BoardType.BRD_STAGE)
        {
            checkSystem ();
        }
    }

    @Override
    public void handleBack ()
    {
    }

    /**
     * run executes on the Timer's thread and only posts. The posted runnable posts again to the
     * same handler, where it logs the timeout under the fragment's lock and, while an activity is
     * attached, shows the toast and restores the action button on the UI thread.
     */
    class checkSystemTimerTask extends TimerTask
    {
        private final Runnable _runnable = () -> {
            _checkSystemTimerHandler.post (() -> {
                synchronized (DTSDiagnosticsFragment.this)
                {
                    MainViewModel.instance.log (Log.WARN, TAG, "Check System Timed Out");

                    if (_activity != null)
                    {
                        _activity.runOnUiThread (() -> {
                            // Tell the user that no response came back
                            Toast toast = Toast.makeText (_activity, R.string.Toast_DTS_NoResponseFromDTSStart, Toast.LENGTH_LONG);
                            toast.show ();

                            // Only the button comes back on timeout; the diagnostics view stays
                            // hidden.
                            _activity.navBar.showActionButton (true);
                        });
                    }
                }
            });
        };

        @Override
        public void run ()
        {
            _checkSystemTimerHandler.post (_runnable);
        }
    }

    /**
     * The eight timing beams: a pre-stage, stage, speed trap and finish beam for each of the two
     * lanes.
     */
    enum DTSBeam
    {
        eBeamLane1PreStage, eBeamLane2PreStage, eBeamLane1Stage, eBeamLane2Stage, eBeamLane1SpeedTrap, eBeamLane2SpeedTrap, eBeamLane1Finish, eBeamLane2Finish
    }
}
