package com.garmevel.traxxaslink.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.NotificationObserver;
import com.garmevel.traxxaslink.R;
import com.garmevel.traxxaslink.bart.message.MessageNetwork;
import com.garmevel.traxxaslink.bart.message.GarmevelMessage;
import com.garmevel.traxxaslink.util.StringUtil;
import com.garmevel.traxxaslink.util.TimeUtil;
import com.garmevel.traxxaslink.util.Version;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This object is used to test SPS firmware updates
 */
public class TestSPSFirmwareUpdateFragment extends GarmevelFragment
        implements NotificationObserver,
                   GarmevelMessage.GarmevelMessageHandler
{
	private int    _retryCount;
	/**
	 * This is the time of the last block send that the link accepted, and retries are timed from
	 * it.
	 */
	double         _lastFWUpdateTimeReference;

	private enum UpdateState
	{
		Idle, RequestUpdate, RequestUpdateTimedOut, RequestUpdateFailed,
		ReadyToUpdate, Update, UpdateTimedOut, UpdateFailed, UpdateCompleted,
		NotDetected, Count
	}
	/**
	 * This is the time the current state was entered. Only the RequestUpdate timeout reads it.
	 */
	double      _lastStateChangeTimeReference;
	double      _currentTime;
	private int _chunkSize;

	/**
	 * This is the byte offset of the block currently sent and awaiting acknowledgement.
	 */
	private int _lastDataIndex;

	// Views
	private TextView       _descriptionTextView;
	private ProgressBar    _progressBar;
	private Button         _actionButton;
	private UpdateState    _updateState           = UpdateState.Idle;
	private byte[]         _latestFirmwareData;
	private String         _latestFirmwareVersionString;
	private String         _detectedFirmwareVersionString;
	private MessageNetwork.SpsInfoResponse _latestFirmwareVersion;
	private MessageNetwork.SpsInfoResponse _detectedFirmwareVersion;
	private Timer          _updateTimer      = null;
	private final Handler  _updateTimerHandler
	    = new Handler();
	private updateTimerTask _updateTimerTask = null;

	/**
	 * Constructor
	 */
	public TestSPSFirmwareUpdateFragment()
	{
		_trackingTitle = "tester_firmware_sps";
	}

	////////////////////////////////////////////////
	// region LIFECYCLE
	////////////////////////////////////////////////

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container,
	                          Bundle savedInstanceState )
	{
		super.onCreateView( inflater, container, savedInstanceState );
		// Inflate the layout for this fragment
		return inflater.inflate( R.layout.fragment_test_sps_firmware_update,
		                         container, false );
	}

	@Override
	public void onViewCreated( View view, Bundle savedInstanceState )
	{
		super.onViewCreated( view, savedInstanceState );
		// Bind Views
		_actionButton =
		    view.findViewById( R.id.test_sps_firmware_update_action_button );
		if( _actionButton != null )
		{
			_actionButton.setOnClickListener(
			    v -> { actionButtonTouched(); } );
		}

		_progressBar =
		    view.findViewById( R.id.test_sps_firmware_update_progressbar );
		if( _progressBar != null )
		{
			// A max of Integer.MAX_VALUE lets updateUI map the 0..1 fraction straight onto the bar
			// without knowing the firmware size.
			_progressBar.setMax( Integer.MAX_VALUE );
			_progressBar.setProgress( 0 );
		}

		_descriptionTextView = view.findViewById(
		    R.id.test_sp_firmware_update_status_testview );
		if( _descriptionTextView != null )
		{
			_descriptionTextView.setText( "" );
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// IMPORTANT
		MessageNetwork.firmwareUpdateOnly = true;

		// The observer and handler added here are removed in onStop, which pairs them with the
		// start/stop lifecycle.
		_mainViewModel.notificationCenter.addObserver(
		    this, "TLLinkAvailabilityChangedNotification" );
		_link.addHandler( this, MessageNetwork.class );

		// Each block contains this many bytes.
		_chunkSize = 115;
		// The latest data has not been sent yet
		_lastDataIndex = 0;

		// Default firmware version string
		_latestFirmwareVersionString  = "0.0.0";
		_detectedFirmwareVersionString = "0.0.0";

		// Obtain the latest version of the firmware to use.
		// If the tester places the firmware update files
		// in the correct folder, then this fragment will detect it
		// and use it for updates
		File fwDir =
		    new File(
		        MainViewModel.i.getFirmwareFolderPath() );
		if( fwDir.exists() )
		{
			// We found the FW folder. At this point, we can
			// iterate through all of the files in the folder
			// Our objective is to find the latest version.
			// We do this by deriving the version from the filename

			File[] files = fwDir.listFiles();

			// Firmware files must end in .bin and begin with a
			// name followed by the version values. They need to be
			// in the following format:
			//
			// <NAME>_<VERSION_MAJOR>_<VERSION_MINOR>_<VERSION_BUILD>.bin
			// Leading zeroes on the version numbers are ignored so if
			// you end up with something like: sps_004_002_0123.bin don't
			// worry, things will continue normally
			if( files != null )
			{
				for( File file : files )
				{
					String path           = file.getName();
					// The 0* before each number drops leading zeros, so sps_004_002_0123.bin gives
					// 4.2.123. An all-zero field such as 000 still yields 0, because [0-9]+ keeps
					// at least one digit. The name must start with a letter and have at least two
					// characters.
					Pattern fwPattern     = Pattern.compile(
					    "^([A-Za-z][A-Za-z0-9]+)_0*([0-9]+)_0*([0-9]+)_0*([0-9]+)\\.bin$" );
					Matcher fwPatternMatch = fwPattern.matcher( path );
					if( fwPatternMatch.matches() &&
					    fwPatternMatch.groupCount() >= 4 )
					{
						String fwVersionMajorStr = fwPatternMatch.group( 2 );
						String fwVersionMinorStr = fwPatternMatch.group( 3 );
						String fwVersionBuildStr = fwPatternMatch.group( 4 );
						if( fwVersionMajorStr != null &&
						    !fwVersionMajorStr.isEmpty()
						    && fwVersionMinorStr != null &&
						    !fwVersionMinorStr.isEmpty()
						    && fwVersionBuildStr != null &&
						    !fwVersionBuildStr.isEmpty() )
						{
							// We have the version information.
							int fwVersionMajor =
							    Integer.parseInt(
							        fwVersionMajorStr );
							int fwVersionMinor =
							    Integer.parseInt(
							        fwVersionMinorStr );
							int fwVersionBuild =
							    Integer.parseInt(
							        fwVersionBuildStr );

							Version fwVersion = new Version(
							    fwVersionMajor, fwVersionMinor,
							    fwVersionBuild );

							MainViewModel.i.log(
							    Log.DEBUG,
							    TAG,
							    String.format(
							        Locale.US,
							        "Firmware: %s (%s)",
							        path,
							        fwVersion.toString() ) );

							// if this is greater than the latest,
							// load it in to memory
							if( fwVersion.compare(
							        _latestFirmwareVersionString ) > 0 )
							{
								// This firmware version is later
								// than any we've seen so far.
								// Load the data into memory and
								// set the version.
								try( InputStream is =
								         new FileInputStream( file ) )
								{
									// available() stands in for the file size here. Empty files
									// are skipped and leave the previous best in place.
									int         bufSize = is.available();
									if( bufSize > 0 )
									{
										byte[] newFWData = new byte[bufSize];
										is.read( newFWData );
										_latestFirmwareData = newFWData;
										// The version string is updated only after the data is
										// read, so the next comparison uses this file's version.
										_latestFirmwareVersionString =
										    fwVersion.toString();
									}
								}
								catch( IOException e )
								{
									e.printStackTrace();
								}
							}
						}
					}
				}
			}
		}

		MainViewModel.i.log(
		    Log.DEBUG, TAG,
		    String.format( Locale.US,
		                   "Latest version string = %s / length = %d",
		                   _latestFirmwareVersionString,
		                   _latestFirmwareData != null ?
		                       _latestFirmwareData.length : 0 ) );

		// Set the initial state depending on whether an SPS is connected
		if( _link.isSpsConnected() )
		{
			_updateState = UpdateState.Idle;
		}
		else
		{
			_updateState = UpdateState.NotDetected;
		}

	} // onStart()

	@Override
	public void onStop()
	{
		super.onStop();
		// This undoes the firmware-update-only flag set in onStart, so other messages flow again
		// once this screen stops.
		MessageNetwork.firmwareUpdateOnly = false;

		if( _updateTimer != null )
		{
			_updateTimer.cancel();
			_updateTimerTask.cancel();
			_updateTimer     = null;
			_updateTimerTask = null;
		}

		_mainViewModel.notificationCenter.removeObserver(
		    this, "TLLinkAvailabilityChangedNotification" );
		_link.removeHandler( this, MessageNetwork.class );
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Any previous timer is cancelled first so that two timers never tick at once.
		if( _updateTimer != null )
		{
			_updateTimer.cancel();
			_updateTimerTask.cancel();
			_updateTimer     = null;
			_updateTimerTask = null;
		}

		_updateTimerTask          = new updateTimerTask();
		// A non-daemon timer first fires after 500 ms, then every 100 ms. It exists only between
		// onResume and onPause.
		_updateTimer              = new Timer( false );
		long fUpdateTimerInterval = 100;
		_updateTimer.schedule( _updateTimerTask, 500, fUpdateTimerInterval );

		updateUI();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		if( _updateTimer != null )
		{
			_updateTimer.cancel();
			_updateTimerTask.cancel();
			_updateTimer     = null;
			_updateTimerTask = null;
		}
	}

	/**
	 * The tick hops threads twice: the Timer thread posts to the Handler, and that post hands
	 * updateTimeout to runOnUiThread. State changes from incoming messages also go through
	 * runOnUiThread, so they and the timeout checks are applied on the UI thread one at a time.
	 */
	class updateTimerTask extends TimerTask
	{
		private final Runnable _runnable = () -> {
			_updateTimerHandler.post( () -> {
				synchronized( TestSPSFirmwareUpdateFragment.this )
				{
					if( _activity != null )
					{
						_activity.runOnUiThread(
						    TestSPSFirmwareUpdateFragment
						        .this::updateTimeout );
					}
				}
			} );
		};

		@Override
		public void run()
		{
			_updateTimerHandler.post( _runnable );
		}
	};

	void updateUI()
	{
		int fShowButton      = 0;
		int fProgressBarShow = 0;
		double fProgress = 0;
		String fDescription;
		String fTitle = "";

		switch( _updateState )
		{
			case Idle:
				if( _latestFirmwareVersionString != null &&
				    !_latestFirmwareVersionString.isEmpty() )
				{
					fDescription = String.format(
					    "SPS Version: %s / Latest: %s",
					    _detectedFirmwareVersionString,
					    _latestFirmwareVersionString );
					fTitle      = "Request Update";
					fShowButton = 1;
				}
				else
				{
					fDescription =
					    "Failed to load firmware data";
				}
				break;

			case RequestUpdate:
				fDescription = "Requesting update...";
				break;

			case RequestUpdateTimedOut:
				fTitle       = "Request Update Again";
				fShowButton  = 1;
				fDescription =
				    "Timed out waiting for a update response. \"Request Update Again\" to retry sending an "
				        + "update request.";
				break;

			case RequestUpdateFailed:
				fTitle       = "Request Update";
				fShowButton  = 1;
				fDescription =
				    "Request to update resulted in a failed response. Select \"Request Update\" to try again.";
				break;

			case ReadyToUpdate:
				fTitle       = "Begin Update";
				fShowButton  = 1;
				fDescription =
				    "Ready to update. Please select \"Begin Update\"";
				break;

			case Update:
				fDescription = "Updating SPS firmware...";
				if( _retryCount != 0 )
				{
					fDescription += String.format(
					    Locale.US, "\n(retry %d)",
					    _retryCount );
				}
				fProgressBarShow = 1;
				// _lastDataIndex is the offset of the block still awaiting acknowledgement, so
				// this shows acknowledged bytes only. For example, 230 of 1150 bytes gives 0.2.
				fProgress =
				    (double)_lastDataIndex / (double)_latestFirmwareData.length;
				break;

			case UpdateTimedOut:
				fTitle       = "Request Update Again";
				fShowButton  = 1;
				fDescription =
				    "Update timed out. Select \"Request Update Again\" to retry sending an update request.";
				break;

			case UpdateFailed:
				fTitle       = "Request Update Again";
				fShowButton  = 1;
				fDescription =
				    "Failed to update firmware. Select \"Request Update Again\" to retry sending an update "
				        + "request.";
				break;

			case NotDetected:
				fDescription = "Unable to detect SPS. Select \"Proceed\" to ignore and continue.";
				fTitle = "Proceed";
				fShowButton = 1;
				break;

			case UpdateCompleted:
				fDescription = "The update is completed!";
				break;

			default:
				fDescription = String.format(
				    Locale.US, "Unknown State: %s",
				    _updateState.name() );
				break;
		}

		_actionButton.setText( fTitle );
		_descriptionTextView.setText( fDescription );
		// The bar's max is Integer.MAX_VALUE, so the fraction is scaled to that range. 0.2 becomes
		// about 429496729.
		_progressBar.setProgress(
		    (int)(fProgress * Integer.MAX_VALUE) );

		// Only show the Update button if one of the update options
		// are possible.
		_actionButton.setVisibility(
		    fShowButton != 0 ? View.VISIBLE : View.INVISIBLE );
		_progressBar.setVisibility(
		    fProgressBarShow != 0 ? View.VISIBLE : View.INVISIBLE );
	};

	void updateTimeout()
	{
		// _currentTime is refreshed only here, once per 100 ms tick, and is 0 until the first tick
		// at 500 ms. setUpdateState and sendDataBlock stamp their references with this value, so
		// those stamps can lag real time by up to one tick.
		_currentTime = TimeUtil.elapsedTimeSeconds();
		double fElapsedTimeSinceLastState =
		    _currentTime - _lastStateChangeTimeReference;

		switch( _updateState )
		{
			case RequestUpdate:
				// Give up on the request after 5 seconds
				if( fElapsedTimeSinceLastState >= 5 )
				{
					setUpdateState(
					    UpdateState.RequestUpdateTimedOut );
				}
				break;

			case Update:
				// Resend the block if no response arrived within a second
				if( _currentTime - _lastFWUpdateTimeReference >=
				    1 )
				{
					if( _retryCount >= 5 )
					{
						this.setUpdateState(
						    UpdateState.UpdateTimedOut );
					}
					else
					{
						_retryCount++;
						this.sendDataBlock();

						this.updateUI();
					}
				}
				break;

			default:
				// do nothing
		}
	};

	void setUpdateState( UpdateState state )
	{
		// Re-entering the current state does nothing. In particular, no second request is sent and
		// the state timestamp is not reset.
		if( _updateState == state )
		{
			return;
		}

		// assume that the state is set.
		_updateState                 = state;
		_lastStateChangeTimeReference = _currentTime;

		MainViewModel.i.log(
		    Log.INFO, TAG,
		    String.format( Locale.US,
		                   "SPSFirmware: State changed to %s",
		                   _updateState.name() ) );

		switch( _updateState )
		{
			case RequestUpdate:
			{
				// Send the OpenPD version of the request update
				// message
				// here
				MessageNetwork spsReset =
				    MessageNetwork
				        .spsFirmwareUpgradeRequest();
				_link.sendMessage( spsReset );
				break;
			}

			case Update:
			{
				// Start the actual update process.
				_lastDataIndex = 0;
				_retryCount    = 0;

				// Start sending the first data block
				this.sendDataBlock();
				break;
			}
			case UpdateFailed:
			case UpdateCompleted:
			{
				// Cause the SPS to reconnect
				_link.setSpsConnected( false );
				_link.requestSpsVersion();
				_link.requestSpsBoot();
				break;
			}
		}

		this.updateUI();
	}

	/**
	 * NotDetected's "Proceed" sends an update request like the retry states. While a request or
	 * update is in progress, or after completion, the button is hidden and taps do nothing.
	 */
	void actionButtonTouched()
	{
		switch( _updateState )
		{
			case Idle:
			case NotDetected:
			case RequestUpdateTimedOut:
			case RequestUpdateFailed:
			case UpdateTimedOut:
			case UpdateFailed:
				// Send the OpenPD version of the request update
				// message
				// here
				this.setUpdateState( UpdateState.RequestUpdate );
				break;

			case ReadyToUpdate:
				this.setUpdateState( UpdateState.Update );
				break;
			default:
				break;
		}
	}

	/**
	 * Sends the firmware version request to the SPS
	 */
	private void requestFirmwareVersion()
	{
		// Send the OpenPD version of the request version message
		// here
		MessageNetwork spsReset =
		    MessageNetwork.spsCheckVersionRequest();
		_link.sendMessage( spsReset );
	}

	/**
	 * Sends another data block
	 */
	private void sendDataBlock()
	{
		// send another message with this data
		if( _lastDataIndex >= _latestFirmwareData.length )
		{
			return;
		}

		// Obtain the next data block
		int fCurrentBlockSize =
		    Math.min( _chunkSize,
		              _latestFirmwareData.length - _lastDataIndex );

		// Is this the last block?
		boolean fIsLastDataBlock =
		    (_lastDataIndex + fCurrentBlockSize ==
		     _latestFirmwareData.length);

		MainViewModel.i.log(
		    Log.INFO, TAG,
		    String.format(
		        Locale.US,
		        "SPSFirmware: Sending fw block ( index: %d / length: %d /  retry: %d / last: %s / state: %s )",
		        _lastDataIndex, fCurrentBlockSize, _retryCount,
		        (fIsLastDataBlock ? "YES" : "NO"),
		        _updateState.name() ) );

		MainViewModel.i.log(
		    Log.INFO, TAG,
		    String.format(
		        Locale.US, "SPSFirmware: data = %s",
		        StringUtil.bytesToHexString( Arrays.copyOfRange(
		            _latestFirmwareData, _lastDataIndex,
		            _lastDataIndex + fCurrentBlockSize ) ) ) );

		//send another message with this data
		MessageNetwork spsFwUpdateMessage =
		    MessageNetwork.spsPushFirmwareData(
		        _latestFirmwareData, _lastDataIndex,
		        fCurrentBlockSize );

		/* send OpenPD message here */
		if( _link.sendMessage( spsFwUpdateMessage ) )
		{
			// The send is timed only when the link accepted it. updateTimeout measures retries
			// from this point.
			_lastFWUpdateTimeReference = _currentTime;

			MainViewModel.i.log(
			    Log.INFO, TAG,
			    String.format( Locale.US,
			                   "SPSFirmware: Sent fw update packet: %d",
			                   _lastDataIndex ) );
		}
	}

	/**
	 * Determines the next data block length and data
	 */
	private void sendNextDataBlock()
	{
		// reset the retry counter as we are about to send a new
		// block of data
		_retryCount = 0;

		// set the new LastDataIndex
		_lastDataIndex += _chunkSize;

		MainViewModel.i.log(
		    Log.INFO, TAG,
		    String.format(
		        Locale.US,
		        "SPSFirmware: Sending next fw update packet: %d",
		        _lastDataIndex ) );

		// The UI is updated before the send, so the bar reflects the newly acknowledged bytes.
		this.updateUI();
		this.sendDataBlock();
	}

	/**
	 * Handles Event Notifications
	 */
	@Override
	public void handleNotification(
	    String name, HashMap<String, Object> userInfo )
	{
		if( "TLLinkAvailabilityChangedNotification".equals( name ) )
		{
			// When the link drops, this screen leaves itself. popBackStack runs on the UI thread
			// and its exceptions are caught.
			if( !_link.isLinkAvailable() && _activity != null )
			{
				_activity.runOnUiThread( () -> {
					try
					{
						_activity.getSupportFragmentManager()
						    .popBackStack();
					}
					catch( Exception e )
					{
						e.printStackTrace();
					}
				} );
			}
		}
	}

	/**
	 * Handle messages
	 *
	 * @param m  Message to handle
	 */
	@Override
	public void handleMessage( GarmevelMessage m )
	{
		if( m instanceof MessageNetwork )
		{
			MessageNetwork mn = (MessageNetwork)m;

			// Filter out the one-off messages
			if( mn.transparentData == null ||
			    mn.transparentData.length < 10 )
			{
				return;
			}

			MessageNetwork.DatagramHeader hdr =
			    mn.getDatagramHeader();

			// Only datagrams addressed to node type 14 and coming from node type 11 or 12 are
			// handled here.
			if( hdr == null || hdr.destAddress.nodeType != 14 )
			{
				return;
			}

			if( hdr.sourceAddress.nodeType != 11 &&
			    hdr.sourceAddress.nodeType != 12 )
			{
				return;
			}

			MessageNetwork.NodeHeader nodeHdr =
			    mn.getNodeHeader();
			if( nodeHdr == null )
			{
				return;
			}

			// OpenPD Update Versions:
			// OpenPD message will have the OpenPD-defined
			// command/response types
			if( nodeHdr.packetId == 65530 )
			{
				MainViewModel.i.log(
				    Log.INFO, TAG,
				    "SPSFirmware: Received Upgrade Response" );
				// Upgrade responses outside RequestUpdate are dropped, so a late reply after the
				// 5-second timeout cannot move the state.
				if( _updateState != UpdateState.RequestUpdate )
				{
					return;
				}

				MessageNetwork.SpsUpgradeResponse fResp =
				    mn.getSpsUpgradeResponse();

				// The upgrade message indicates that the
				// SPS is in a state to receive an update
				// message.
				if( _activity != null )
				{
					// Only status 1 is success. Any other value is treated as a failed request.
					if( fResp.status == 1 )
					{
						_activity.runOnUiThread(
						    () -> {
							    setUpdateState(
							        UpdateState
							            .ReadyToUpdate );
						    } );
					}
					else
					{
						_activity.runOnUiThread(
						    () -> {
							    setUpdateState(
							        UpdateState
							            .RequestUpdateFailed );
						    } );
					}
				}
			}
			else if( nodeHdr.packetId == 65532 )
			{
				MainViewModel.i.log(
				    Log.INFO, TAG,
				    "SPSFirmware: Received Write Response" );
				// The SPS may be in the process of receiving
				// firmware updates so double check the
				// state
				if( _updateState != UpdateState.Update )
				{
					return;
				}

				// Fetch the response
				MessageNetwork.SpsUpdateResponse fResp =
				    mn.getSpsUpdateResponse();

				if( _activity != null )
				{
					if( fResp.status == 1 )
					{
						// Are we done?
						if( _lastDataIndex +
						    _chunkSize >=
						    _latestFirmwareData
						        .length )
						{
							_activity.runOnUiThread(
							    () -> {
								    setUpdateState(
								        UpdateState
								            .UpdateCompleted );
							    } );
						}
						else
						{
							_activity.runOnUiThread(
							    this::
							        sendNextDataBlock );
						}
					}
					else
					{
						// The SPS responded with update
						// failed. Show the state and
						// allow the customer to request
						// the update again or allow
						// normal connections
						_activity.runOnUiThread(
						    () -> {
							    setUpdateState(
							        UpdateState
							            .UpdateFailed );
						    } );
					}
				}
			}
		}
	}

	///////////////////////////////////////////////////////////////
	/////////////////////// endregion LIFECYCLE ///////////////////
	///////////////////////////////////////////////////////////////

} // class TestSPSFirmwareUpdateFragment
