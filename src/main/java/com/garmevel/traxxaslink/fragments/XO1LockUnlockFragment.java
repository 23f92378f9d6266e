package com.garmevel.traxxaslink.fragments;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.garmevel.traxxaslink.MainActivity;
import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.NotificationObserver;
import com.garmevel.traxxaslink.R;
import com.garmevel.traxxaslink.bart.message.MessageCompletionResponse;
import com.garmevel.traxxaslink.bart.message.MessageESCLockRequest;
import com.garmevel.traxxaslink.bart.message.MessageESCLockResponse;
import com.garmevel.traxxaslink.bart.message.MessageGetSystemModeRequest;
import com.garmevel.traxxaslink.bart.message.MessageGetSystemModeResponse;
import com.garmevel.traxxaslink.bart.message.MessageProvisioningReadRXDeviceTableRequest;
import com.garmevel.traxxaslink.bart.message.MessageProvisioningReadRXDeviceTableResponse;
import com.garmevel.traxxaslink.bart.message.MessageSetSystemModeRequest;
import com.garmevel.traxxaslink.bart.message.MessageSetSystemModeResponse;
import com.garmevel.traxxaslink.bart.message.GarmevelMessage;
import com.garmevel.traxxaslink.bart.message.GarmevelMessage.ESCLockType;
import com.garmevel.traxxaslink.bart.message.GarmevelMessage.ESCRequestMode;
import com.garmevel.traxxaslink.customviews.NavBar;
import com.garmevel.traxxaslink.util.StringUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import static com.garmevel.traxxaslink.bart.message.GarmevelMessage.ESCLockType.ESC_ALT_LOCK;
import static com.garmevel.traxxaslink.bart.message.GarmevelMessage.ESCLockType.ESC_ALT_UNLOCK;
import static com.garmevel.traxxaslink.bart.message.GarmevelMessage.ESCLockType.ESC_LOCK_STATUS;
import static com.garmevel.traxxaslink.bart.message.GarmevelMessage.ESCLockType.ESC_MAIN_LOCK;
import static com.garmevel.traxxaslink.bart.message.GarmevelMessage.ESCLockType.ESC_MAIN_UNLOCK;
import static com.garmevel.traxxaslink.bart.message.GarmevelMessage.TRXStatus.TRX_STATUS_IN_PROGRESS;

/**
 * Fragment that allows the user to lock or unlock the XO-1 ESC
 */
public class XO1LockUnlockFragment extends GarmevelFragment implements NavBar.NavBarDelegate, GarmevelMessage.GarmevelMessageHandler, NotificationObserver {
    public XO1LockUnlockFragment(){
        _titleResourceId = R.string.Title_PowerSystem;
        _trackingTitle = "power_system";
    }

    private static final String kSmartESC_Filename = "smart_esc_store.json";
    private static final String kSmartESC_Passcode = "passcode";
    /**
     * This is used for the table-read and lock-request timeouts. The other steps use a fixed 5000
     * ms.
     */
    private static final float kTimeoutInSeconds = 4;
    /**
     * This is the wait, in seconds, before the run-mode request so the ESC can finish the previous
     * command.
     */
    private static final float kSystemModeDelay = 1;

    // UI state
    private TextView _statusLabel;
    private Button _factoryLockButton;
    private Button _mainButton;
    private LinearLayout _mainContainer;

    private LinearLayout _termsContainer;
    private LinearLayout _termsPageIntro;
    private LinearLayout _termsPageWarning;
    private LinearLayout _termsPageTermsOfUse1;
    private LinearLayout _termsPageTermsOfUse2;
    private LinearLayout _termsPageTermsOfUse3;
    private LinearLayout _termsPageTermsOfUse4;
    private LinearLayout _termsPageTermsOfUse5;
    private LinearLayout _termsPageTermsOfUse6;
    private LinearLayout _termsPagePreVideo;
    private LinearLayout _termsPageVideo;
    private LinearLayout _termsPageTermsOfUse7;
    private Button _termsPreviousButton;
    private Button _termsNextButton;
    private CheckedTextView _termsAcceptCheckedTextView;
    private VideoView _termsVideoView;

    // Handler used for delaying system mode set requests.
    private final Handler _setModeHandler = new Handler();

    // Handler for timing out.
    private final Handler _timeoutTimerHandler = new Handler();

    // Handler for delaying after sync completes -before attempting to lock / unlock.
    private final Handler _postSyncDelayTimerHandler = new Handler();

    // Handler for checking if the user can navigate out of the view.
    private final Handler _canExitCheckTimerHandler = new Handler();

    // Handler for acquiring the device table.
    private final Handler _acquireTableHandler = new Handler();

    // Flag that tracks whether we are currently observing notifications or not.
    private boolean _observing = false;

    // Flag that tracks if we are currently prompting the user to enter a passcode.
    private boolean _enteringPasscode = false;

    // Flag that tracks if we are currently reviewing the Terms of Use.
    private boolean _termsInProgress = false;

    // Flag that tracks if we have information about the current ESC.
    private boolean _haveESCInfo = false;

    // The GUID for the currently connected ESC.
    private byte[] _guid = {0, 0, 0, 0, 0, 0, 0, 0, 0};

    // Flag that tracks whether the ESC currently has the main lock flag set or not.
    private boolean _mainLocked = false;

    // Flag that tracks whether the ESC currently has the alt lock flag set or not.
    private boolean _altLocked = false;

    // Flag that tracks if the current ESC is lockable or not.
    private boolean _isLockableESC = false;

    // The passcode entered by the user either when setting or entering a passcode.
    private String _enteredPasscode;

    // The passcode (if any) that's currently set for the app.
    private String _storedPasscode;

    // The currently requested mode that is in progress.
    private ESCRequestMode _currentRequestMode = ESCRequestMode.Inactive;

    // The pending system mode that we are currently trying to set.
    private GarmevelMessage.SystemMode _pendingSystemMode = GarmevelMessage.SystemMode.TRX_SYSTEM_MODE_RUN;

    // Timer for timing out if we can't communicate with the ESC.
    private Timer _timeoutTimer = null;
    private timeoutTimerTask _timeoutTimerTask = null;

    // Timer for delaying after sync completes - before attempting to lock / unlock.
    private Timer _postSyncDelayTimer = null;
    private postSyncDelayTimerTask _postSyncDelayTimerTask = null;

    // Timer for checking if user can navigate out of the view.
    private final Timer _canExitCheckTimer = null;
    private final canExitCheckTimerTask _canExitCheckTimerTask = null;

    // User has accepted terms.
    private final boolean _termsAccepted = false;

    /**
     * _highestPage only ever moves forward, except when the video completes, which sets it
     * directly to TermsOfUse7.
     */
    private TermsPage _currentPage = TermsPage.Intro;
    private TermsPage _highestPage = TermsPage.Intro;

    // The name of the currently active model.
    private String _activeModelName = "<active model>";

    /**
     * The screen's layout. LockUnlockFragment, the screen of the other ESCs, has the same views
     * under garmevel_esc_lock_unlock_ ids, less the video, pre-video and factory lock ones.
     */
    protected int _layoutId = R.layout.fragment_xo1_lock_unlock;

    /**
     * The id in this screen's layout of the view that the XO-1 layout holds under xo1Id; 0 when
     * the layout has no such view.
     */
    private int id(int xo1Id) {
        if (_layoutId == R.layout.fragment_xo1_lock_unlock) {
            return xo1Id;
        }
        String name = getResources().getResourceEntryName(xo1Id).replaceFirst("^xo1_", "garmevel_esc_");
        return getResources().getIdentifier(name, "id", requireContext().getPackageName());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Sync with current valid data.
        if (_link == null) {
            _link = MainViewModel.i.link;
        }

        // If there is no vehicle model or its name is empty, the placeholder text stays in place.
        if (_link != null && _link.vehicle != null) {
            if (_link.vehicle.get_model() != null) {
                String _currentModelName = _link.vehicle.get_model().get_name();
                if (!_currentModelName.isEmpty()) {
                    _activeModelName = _currentModelName;
                }
            }
        }

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(_layoutId, container, false);

        // Wire up button delegates and look up UI references.
        // ---------------------------------------------------
        // Main button.
        _mainButton = rootView.findViewById(id(R.id.xo1_lock_unlock_main_button));
        if (_mainButton != null) {

            _mainButton.setOnClickListener(v -> {

                // If no other requests are in flight...
                if (_currentRequestMode == ESCRequestMode.Inactive) {

                    // Branch depending on current mode.
                    if (_mainLocked || (_altLocked && (_storedPasscode == null || _storedPasscode.isEmpty()))) {
                        launchTermsReview();
                    } else if (_altLocked && (_storedPasscode != null && !_storedPasscode.isEmpty())) {
                        _currentRequestMode = ESCRequestMode.AltUnlock;
                        verifyPasscodeBeforeUnlock();
                    } else if (!_altLocked) {
                        _currentRequestMode = ESCRequestMode.AltLock;
                        setPasscodeBeforeLock();
                    }
                } else {
                    if (_activity != null) {
                        Toast.makeText(_activity, R.string.Android_Toast_OtherProcessRunning, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }

        // Factory lock button.
        _factoryLockButton = rootView.findViewById(id(R.id.xo1_lock_unlock_reset_factory_lock));
        if (_factoryLockButton != null) {

            // Set touch handlers.
            _factoryLockButton.setOnClickListener(v -> {

                // If no other requests are in flight...
                if (_currentRequestMode == ESCRequestMode.Inactive) {

                    // Prompt the user with a warning.
                    if (_activity != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
                        builder.setTitle(R.string.Alert_Notice_Title);
                        builder.setMessage(R.string.PowerSystem_FactoryLockNotice_Message);
                        builder.setPositiveButton(R.string.Button_FactoryLock, (dialog, id) -> {

                            // User chose to continue with the lock request.
                            _currentRequestMode = ESCRequestMode.MainLock;
                            sendLockRequest();
                        });

                        builder.setNegativeButton(R.string.Button_Cancel, (dialog, id) -> {
                            // Do nothing.
                        });
                        builder.show();
                    }
                } else { if (_activity != null) { Toast.makeText(_activity, R.string.Android_Toast_OtherProcessRunning, Toast.LENGTH_LONG).show(); } }
            });
        }

        // Status label.
        _statusLabel = rootView.findViewById(id(R.id.xo1_lock_unlock_status_textview));

        // Container based on whether we show lock / unlock instructions or the terms of use review.
        _mainContainer = rootView.findViewById(id(R.id.xo1_lock_unlock_main_container));
        if (_mainContainer != null) {
            // The main container starts hidden and the terms container visible. updateUIState,
            // called from onStart, picks which one is actually shown.
            _mainContainer.setVisibility(View.INVISIBLE);
        }

        _termsContainer = rootView.findViewById(id(R.id.xo1_lock_unlock_terms_container));
        if (_termsContainer != null) {
            _termsContainer.setVisibility(View.VISIBLE);
        }

        // Terms pages.
        RelativeLayout termsPageContainer = rootView.findViewById(id(R.id.xo1_lock_unlock_terms_page_container));

        // Intro page.
        _termsPageIntro = rootView.findViewById(id(R.id.xo1_lock_unlock_terms_page_intro));
        if (_termsPageIntro != null) {
            TextView introTextView = rootView.findViewById(id(R.id.xo1_lock_unlock_terms_page_intro_textview));
            if (introTextView != null) {

                // Get the current text.
                String introTextViewText = introTextView.getText().toString();

                // Insert the model name.
                String introTextViewTextWithModelName = introTextViewText.replace("[MODEL_NAME]", _activeModelName);

                // Store the new value.
                introTextView.setText(introTextViewTextWithModelName);
            }
        }

        // Warning page.
        _termsPageWarning = rootView.findViewById(id(R.id.xo1_lock_unlock_terms_page_warning));
        if (_termsPageWarning != null) {
            TextView warningTextView = rootView.findViewById(id(R.id.xo1_lock_unlock_terms_page_warning_textview));
            if (warningTextView != null) {

                // Get the current text.
                String warningTextViewText = warningTextView.getText().toString();

                // Insert the model name.
                String warningTextViewTextWithModelName = warningTextViewText.replace("[MODEL_NAME]", _activeModelName);

                // Store the new value.
                warningTextView.setText(warningTextViewTextWithModelName);
            }
        }

        // Terms of Use 1.
        _termsPageTermsOfUse1 = rootView.findViewById(id(R.id.xo1_lock_unlock_terms_page_terms_of_use_1));
        if (_termsPageTermsOfUse1 != null) {
            TextView termsOfUse1TextView = rootView.findViewById(id(R.id.xo1_lock_unlock_terms_page_terms_of_use_1_textview));
            if (termsOfUse1TextView != null) {

                // Get the current text.
                String termsOfUse1TextViewText = termsOfUse1TextView.getText().toString();

                // Insert the model name.
                String termsOfUse1TextViewTextWithModelName = termsOfUse1TextViewText.replace("[MODEL_NAME]", _activeModelName);

                // Store the new value.
                termsOfUse1TextView.setText(termsOfUse1TextViewTextWithModelName);
            }
        }

        // Terms of Use 2.
        _termsPageTermsOfUse2 = rootView.findViewById(id(R.id.xo1_lock_unlock_terms_page_terms_of_use_2));
        if (_termsPageTermsOfUse2 != null) {
            TextView termsOfUse2TextView = rootView.findViewById(id(R.id.xo1_lock_unlock_terms_page_terms_of_use_2_textview));
            if (termsOfUse2TextView != null) {

                // Get the current text.
                String termsOfUse2TextViewText = termsOfUse2TextView.getText().toString();

                // Insert the model name.
                String termsOfUse2TextViewTextWithModelName = termsOfUse2TextViewText.replace("[MODEL_NAME]", _activeModelName);

                // Store the new value.
                termsOfUse2TextView.setText(termsOfUse2TextViewTextWithModelName);
            }
        }

        // Terms of Use 3.
        _termsPageTermsOfUse3 = rootView.findViewById(id(R.id.xo1_lock_unlock_terms_page_terms_of_use_3));
        if (_termsPageTermsOfUse3 != null) {
            TextView termsOfUse3TextView = rootView.findViewById(id(R.id.xo1_lock_unlock_terms_page_terms_of_use_3_textview));
            if (termsOfUse3TextView != null) {

                // Get the current text.
                String termsOfUse3TextViewText = termsOfUse3TextView.getText().toString();

                // Insert the model name.
                String termsOfUse3TextViewTextWithModelName = termsOfUse3TextViewText.replace("[MODEL_NAME]", _activeModelName);

                // Store the new value.
                termsOfUse3TextView.setText(termsOfUse3TextViewTextWithModelName);
            }
        }

        // Terms of Use 4.
        _termsPageTermsOfUse4 = rootView.findViewById(id(R.id.xo1_lock_unlock_terms_page_terms_of_use_4));
        if (_termsPageTermsOfUse4 != null) {
            TextView termsOfUse4TextView = rootView.findViewById(id(R.id.xo1_lock_unlock_terms_page_terms_of_use_4_textview));
            if (termsOfUse4TextView != null) {

                // Get the current text.
                String termsOfUse4TextViewText = termsOfUse4TextView.getText().toString();

                // Insert the model name.
                String termsOfUse4TextViewTextWithModelName = termsOfUse4TextViewText.replace("[MODEL_NAME]", _activeModelName);

                // Store the new value.
                termsOfUse4TextView.setText(termsOfUse4TextViewTextWithModelName);
            }
        }

        // Terms of Use 5.
        _termsPageTermsOfUse5 = rootView.findViewById(id(R.id.xo1_lock_unlock_terms_page_terms_of_use_5));
        if (_termsPageTermsOfUse5 != null) {
            TextView termsOfUse5TextView = rootView.findViewById(id(R.id.xo1_lock_unlock_terms_page_terms_of_use_5_textview));
            if (termsOfUse5TextView != null) {

                // Get the current text.
                String termsOfUse5TextViewText = termsOfUse5TextView.getText().toString();

                // Insert the model name.
                String termsOfUse5TextViewTextWithModelName = termsOfUse5TextViewText.replace("[MODEL_NAME]", _activeModelName);

                // Store the new value.
                termsOfUse5TextView.setText(termsOfUse5TextViewTextWithModelName);
            }
        }

        // Terms of Use 6.
        _termsPageTermsOfUse6 = rootView.findViewById(id(R.id.xo1_lock_unlock_terms_page_terms_of_use_6));
        if (_termsPageTermsOfUse6 != null) {
            TextView termsOfUse6TextView = rootView.findViewById(id(R.id.xo1_lock_unlock_terms_page_terms_of_use_6_textview));
            if (termsOfUse6TextView != null) {

                // Get the current text.
                String termsOfUse6TextViewText = termsOfUse6TextView.getText().toString();

                // Insert the model name.
                String termsOfUse6TextViewTextWithModelName = termsOfUse6TextViewText.replace("[MODEL_NAME]", _activeModelName);

                // Store the new value.
                termsOfUse6TextView.setText(termsOfUse6TextViewTextWithModelName);
            }
        }

        // Terms of Use 7.
        _termsPageTermsOfUse7 = rootView.findViewById(id(R.id.xo1_lock_unlock_terms_page_terms_of_use_7));
        if (_termsPageTermsOfUse7 != null) {
            TextView termsOfUse7TextView = rootView.findViewById(id(R.id.xo1_lock_unlock_terms_page_terms_of_use_7_textview));
            if (termsOfUse7TextView != null) {

                // Get the current text.
                String termsOfUse7TextViewText = termsOfUse7TextView.getText().toString();

                // Insert the model name.
                String termsOfUse7TextViewTextWithModelName = termsOfUse7TextViewText.replace("[MODEL_NAME]", _activeModelName);

                // Store the new value.
                termsOfUse7TextView.setText(termsOfUse7TextViewTextWithModelName);
            }
        }

        // Pre-video page.
        _termsPagePreVideo = rootView.findViewById(id(R.id.xo1_lock_unlock_terms_page_pre_video));
        if (_termsPagePreVideo != null) {
            TextView preVideoTextView = rootView.findViewById(id(R.id.xo1_lock_unlock_terms_page_pre_video_textview));
            if (preVideoTextView != null) {

                // Get the current text.
                String preVideoTextViewText = preVideoTextView.getText().toString();

                // Insert the model name.
                String preVideoTextViewTextWithModelName = preVideoTextViewText.replace("[MODEL_NAME]", _activeModelName);

                // Store the new value.
                preVideoTextView.setText(preVideoTextViewTextWithModelName);
            }
        }

        // Video page.
        _termsPageVideo = rootView.findViewById(id(R.id.xo1_lock_unlock_terms_page_video));
        _termsVideoView = rootView.findViewById(id(R.id.xo1_lock_unlock_terms_page_video_videoview));
        if (_termsVideoView != null) {
            _termsVideoView.setOnCompletionListener(mp -> {
                MainViewModel.i.log(Log.INFO, TAG, "onCompletion");
                // Marking TermsOfUse7 as reached lets the user go back to the video later with
                // Next already enabled. The last page itself still needs the accept box, because
                // its ordinal equals _highestPage.
                _highestPage = TermsPage.TermsOfUse7;
                _termsVideoView.setBackgroundColor(Color.BLACK);
                if (_activity != null) {
                    _activity.runOnUiThread(() -> {
                        _termsNextButton.setEnabled(true);
                        _termsNextButton.setAlpha(1);
                    });
                }
            });

            _termsVideoView.setOnErrorListener((mp, what, extra) -> {
                MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "onError (,%d,%d)", what, extra));
                return false;
            });

            _termsVideoView.setOnInfoListener((mp, what, extra) -> {
                MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "onInfo (,%d,%d)", what, extra));
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    _termsVideoView.setBackgroundColor(Color.TRANSPARENT);
                }
                return false;
            });

            _termsVideoView.setOnPreparedListener(mp -> {
                MainViewModel.i.log(Log.INFO, TAG, "onPrepared");
            });
        }

        // Previous and next buttons.
        _termsPreviousButton = rootView.findViewById(id(R.id.xo1_lock_unlock_terms_previous_button));
        if (_termsPreviousButton != null) {
            _termsPreviousButton.setOnClickListener(v -> _activity.runOnUiThread(() -> {
                TermsPage previousPage = null;
                if (_currentPage != TermsPage.Intro) {
                    if (_currentPage == TermsPage.Warning) {
                        previousPage = TermsPage.Intro;
                    } else if (_currentPage == TermsPage.TermsOfUse1) {
                        previousPage = TermsPage.Warning;
                    } else if (_currentPage == TermsPage.TermsOfUse2) {
                        previousPage = TermsPage.TermsOfUse1;
                    } else if (_currentPage == TermsPage.TermsOfUse3) {
                        previousPage = TermsPage.TermsOfUse2;
                    } else if (_currentPage == TermsPage.TermsOfUse4) {
                        previousPage = TermsPage.TermsOfUse3;
                    } else if (_currentPage == TermsPage.TermsOfUse5) {
                        previousPage = TermsPage.TermsOfUse4;
                    } else if (_currentPage == TermsPage.TermsOfUse6) {
                        previousPage = TermsPage.TermsOfUse5;
                    } else if (_currentPage == TermsPage.PreVideo) {
                        previousPage = TermsPage.TermsOfUse6;
                    } else if (_currentPage == TermsPage.Video) {
                        previousPage = TermsPage.PreVideo;
                    } else if (_currentPage == TermsPage.TermsOfUse7) {
                        previousPage = _termsPageVideo != null ? TermsPage.Video : TermsPage.TermsOfUse6;
                    }
                }

                if (previousPage != null) {
                    changePage(previousPage);
                }
            }));
        }

        _termsNextButton = rootView.findViewById(id(R.id.xo1_lock_unlock_terms_next_button));
        if (_termsNextButton != null) {
            _termsNextButton.setOnClickListener(v -> _activity.runOnUiThread(() -> {
                TermsPage nextPage = null;
                if (_currentPage == TermsPage.Intro) {
                    nextPage = TermsPage.Warning;
                } else if (_currentPage == TermsPage.Warning) {
                    nextPage = TermsPage.TermsOfUse1;
                } else if (_currentPage == TermsPage.TermsOfUse1) {
                    nextPage = TermsPage.TermsOfUse2;
                } else if (_currentPage == TermsPage.TermsOfUse2) {
                    nextPage = TermsPage.TermsOfUse3;
                } else if (_currentPage == TermsPage.TermsOfUse3) {
                    nextPage = TermsPage.TermsOfUse4;
                } else if (_currentPage == TermsPage.TermsOfUse4) {
                    nextPage = TermsPage.TermsOfUse5;
                } else if (_currentPage == TermsPage.TermsOfUse5) {
                    nextPage = TermsPage.TermsOfUse6;
                } else if (_currentPage == TermsPage.TermsOfUse6) {
                    nextPage = _termsPageVideo != null ? TermsPage.PreVideo : TermsPage.TermsOfUse7;
                } else if (_currentPage == TermsPage.PreVideo) {
                    // Any playback still running is stopped before changePage restarts the video
                    // on the Video page.
                    if (_termsVideoView.isPlaying()) {
                        _termsVideoView.stopPlayback();
                    }
                    nextPage = TermsPage.Video;
                } else if (_currentPage == TermsPage.Video) {
                    nextPage = TermsPage.TermsOfUse7;
                } else if (_currentPage == TermsPage.TermsOfUse7) {
                    // Accept on the last page ends the review and sends an unlock for whichever
                    // lock is set, with the main lock taking precedence. nextPage stays null, so
                    // the page does not change. If neither lock is set, no request is sent.
                    _termsInProgress = false;
                    if (_mainLocked) {
                        _currentRequestMode = ESCRequestMode.MainUnlock;
                        sendLockRequest();
                    } else if (_altLocked) {
                        _currentRequestMode = ESCRequestMode.AltUnlock;
                        sendLockRequest();
                    }
                    updateUIState();
                }

                if (nextPage != null) {
                    changePage(nextPage);
                }
            }));
        }

        // Terms accept checkbox.
        _termsAcceptCheckedTextView = rootView.findViewById(id(R.id.xo1_lock_unlock_terms_accept_checkedtextview));
        if (_termsAcceptCheckedTextView != null) {
            _termsAcceptCheckedTextView.setOnClickListener(v -> {
                if (_termsAcceptCheckedTextView.isChecked()) {
                    _termsAcceptCheckedTextView.setChecked(false);
                    if (_activity != null) {
                        _activity.runOnUiThread(() -> {
                            _termsNextButton.setEnabled(false);
                            _termsNextButton.setAlpha(0.5f);
                        });
                    }
                } else {
                    _termsAcceptCheckedTextView.setChecked(true);
                    if (_activity != null) {
                        _activity.runOnUiThread(() -> {
                            _termsNextButton.setEnabled(true);
                            _termsNextButton.setAlpha(1);
                        });
                    }
                }
            });
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        changePage(TermsPage.Intro);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Load stored info.
        loadStoredData();

        // Query the ESC for a device table.
        if (_currentRequestMode == ESCRequestMode.Inactive) {
            acquireTable();
        }

        // Update our UI.
        updateUIState();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Cancel any delayed request to enqueue an acquire table operation.
        _acquireTableHandler.removeCallbacksAndMessages(null);

        // Save persistent data.
        saveStoredData();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (_activity != null && _link != null) {

            // Navbar tuning.
            if (_activity.navBar != null) {
                _activity.navBar.setDelegate(this);

                // If we are running in tester mode, we show a button for testing the terms review.
                if (_mainViewModel.testerMode()) {
                    // In tester mode the nav bar action starts the terms review, handled by
                    // handleAction.
                    _activity.navBar.setActionText("Test Terms");
                } else {
                    _activity.navBar.setActionText(null);
                }
            }

            // Begin observing notifications.
            startObserving();

            // Stop any timeout left over with no request in flight.
            if (_timeoutTimer != null && _currentRequestMode == ESCRequestMode.Inactive) {
                _timeoutTimer.cancel();
                _timeoutTimerTask.cancel();
                _timeoutTimer = null;
                _timeoutTimerTask = null;
            }

            // Read the device table again, as onPause drops any request in flight.
            if (_currentRequestMode == ESCRequestMode.Inactive) {
                acquireTable();
                updateUIState();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stop observing notifications.
        stopObserving();

        // Drop any delayed run-mode request and the request in flight.
        _setModeHandler.removeCallbacksAndMessages(null);
        if (!_enteringPasscode) {
            _currentRequestMode = ESCRequestMode.Inactive;
        }

        // Stop the timeout timer.
        if (_timeoutTimer != null) {
            _timeoutTimer.cancel();
            _timeoutTimerTask.cancel();
            _timeoutTimer = null;
            _timeoutTimerTask = null;
        }
    }

    // Misc
    // -------------------------------------------------------------------------------------
    private void changePage(TermsPage page) {
        // Swap pages.
        _termsPageIntro.setVisibility(View.INVISIBLE);
        _termsPageWarning.setVisibility(View.INVISIBLE);
        _termsPageTermsOfUse1.setVisibility(View.INVISIBLE);
        _termsPageTermsOfUse2.setVisibility(View.INVISIBLE);
        _termsPageTermsOfUse3.setVisibility(View.INVISIBLE);
        _termsPageTermsOfUse4.setVisibility(View.INVISIBLE);
        _termsPageTermsOfUse5.setVisibility(View.INVISIBLE);
        _termsPageTermsOfUse6.setVisibility(View.INVISIBLE);
        if (_termsPagePreVideo != null) _termsPagePreVideo.setVisibility(View.INVISIBLE);
        if (_termsPageVideo != null) _termsPageVideo.setVisibility(View.INVISIBLE);
        _termsPageTermsOfUse7.setVisibility(View.INVISIBLE);

        // Update button states.
        if (_currentPage == TermsPage.Video) {
            _termsVideoView.setBackgroundColor(Color.BLACK);
            _termsVideoView.stopPlayback();
        }

        _termsPreviousButton.setVisibility(View.VISIBLE);
        _termsPreviousButton.setEnabled(true);
        _termsNextButton.setVisibility(View.VISIBLE);
        _termsNextButton.setText(R.string.Button_Next);
        _termsAcceptCheckedTextView.setVisibility(View.VISIBLE);
        _termsAcceptCheckedTextView.setEnabled(true);

        // Pages not yet reached must be accepted before moving on (unless in tester mode).
        if (!_mainViewModel.testerMode() && _highestPage.ordinal() <= page.ordinal()) {
            _termsAcceptCheckedTextView.setChecked(false);
            _termsNextButton.setEnabled(false);
            _termsNextButton.setAlpha(0.5f);
        } else {
            _termsAcceptCheckedTextView.setChecked(true);
            _termsNextButton.setEnabled(true);
            _termsNextButton.setAlpha(1);
        }

        if (page == TermsPage.Intro) {
            _termsPageIntro.setVisibility(View.VISIBLE);
            _termsPreviousButton.setVisibility(View.INVISIBLE);
        } else if (page == TermsPage.Warning) {
            _termsPageWarning.setVisibility(View.VISIBLE);
        } else if (page == TermsPage.TermsOfUse1) {
            _termsPageTermsOfUse1.setVisibility(View.VISIBLE);
        } else if (page == TermsPage.TermsOfUse2) {
            _termsPageTermsOfUse2.setVisibility(View.VISIBLE);
        } else if (page == TermsPage.TermsOfUse3) {
            _termsPageTermsOfUse3.setVisibility(View.VISIBLE);
        } else if (page == TermsPage.TermsOfUse4) {
            _termsPageTermsOfUse4.setVisibility(View.VISIBLE);
        } else if (page == TermsPage.TermsOfUse5) {
            _termsPageTermsOfUse5.setVisibility(View.VISIBLE);
        } else if (page == TermsPage.TermsOfUse6) {
            _termsPageTermsOfUse6.setVisibility(View.VISIBLE);
        } else if (page == TermsPage.PreVideo) {
            _termsPagePreVideo.setVisibility(View.VISIBLE);
            _termsAcceptCheckedTextView.setVisibility(View.INVISIBLE);
            _termsNextButton.setEnabled(true);
            _termsNextButton.setAlpha(1);
        } else if (page == TermsPage.Video) {
            // On a first visit the gate above leaves Next disabled. It is enabled only by the
            // completion listener, so the video must play to the end before moving on.
            _termsPageVideo.setVisibility(View.VISIBLE);
            _termsAcceptCheckedTextView.setVisibility(View.INVISIBLE);
            _termsVideoView.setBackgroundColor(Color.BLACK);
            String videoPath = "android.resource://" + _activity.getPackageName() + "/" + R.raw.xo1_terms_review;
            _termsVideoView.setVideoPath(videoPath);
            _termsVideoView.start();
        } else if (page == TermsPage.TermsOfUse7) {
            _termsPageTermsOfUse7.setVisibility(View.VISIBLE);
            _termsNextButton.setText(R.string.Button_Accept);
        }

        // Update our state.
        _currentPage = page;
        if (page.ordinal() > _highestPage.ordinal()) {
            _highestPage = _currentPage;
        }
    }

    /**
     * Queries the ESC for a device table.
     */
    private void acquireTable() {
        // Make sure we have a receiver before going any further.
        if (!_link.isRxConnected()) {
            return;
        }

        MessageGetSystemModeRequest request = new MessageGetSystemModeRequest();
        if (_link.sendMessage(request)) {
            _link.addHandler(this, MessageGetSystemModeResponse.class);

            // Flag that we don't have current device information yet.
            _haveESCInfo = false;

            // Start timing out in case we don't hear back from the broadcast link in time.
            _timeoutTimerTask = new timeoutTimerTask();
            // Timer(false) starts a non-daemon thread. Each timer is cancelled and nulled together
            // with its task wherever the timeout is stopped.
            _timeoutTimer = new Timer(false);
            _timeoutTimer.schedule(_timeoutTimerTask, 5000L);

            // Update our tracking variable.
            _currentRequestMode = ESCRequestMode.AcquireTable;
        }
    }

    // Observers
    // -------------------------------------------------------------------------------------
    /**
     * Starts observing important notifications.
     */
    private void startObserving() {
        // Make sure we aren't already observing...
        if (_observing) {
            return;
        }

        // Add instance as an observer of the receiver status changed notification.
        if (_mainViewModel != null && _mainViewModel.notificationCenter != null) {
            _mainViewModel.notificationCenter.addObserver(this, "TLReceiverStatusChangedNotification");
        }

        // Update state.
        _observing = true;
    }

    /**
     * Stop observing important notifications.
     */
    private void stopObserving() {
        // Make sure we are observing something first...
        if (!_observing) {
            return;
        }

        // Remove ourself as a message handler.
        if (_link != null) {
            _link.removeHandler(this);
        }

        // Stop observing receiver status changed notifications.
        if (_mainViewModel != null && _mainViewModel.notificationCenter != null) {
            _mainViewModel.notificationCenter.removeObserver(this);
        }

        // Update state.
        _observing = false;
    }

    // UI
    // -------------------------------------------------------------------------------------

    /**
     * Updates the enabled state of all UI controls based on our current internal state.
     */
    private void updateUIState() {
        // Make sure we have an activity.
        if (_activity == null) { return; }

        if (_termsInProgress) {
            _activity.navBar.setActionText("");

            _mainContainer.setVisibility(View.GONE);
            _termsContainer.setVisibility(View.VISIBLE);
        } else {
            if (_mainViewModel.testerMode()) {
                _activity.navBar.setActionText("Test Terms");
            } else {
                _activity.navBar.setActionText("");
            }

            _mainContainer.setVisibility(View.VISIBLE);
            _termsContainer.setVisibility(View.GONE);
        }

        if (_factoryLockButton != null) _factoryLockButton.setVisibility(View.GONE);
        _mainButton.setVisibility(View.VISIBLE);
        // The checks run in order. While the table is being read only the checking text shows.
        // _mainLocked wins over any alt-lock state, so the branch for both flags set is only
        // reached when _mainLocked is false.
        if (_currentRequestMode == ESCRequestMode.AcquireTable) {

            // We are currently downloading the ESC info.
            _statusLabel.setText(R.string.PowerSystem_Status_CheckingPowerSystem);
            _mainButton.setVisibility(View.GONE);
        } else if (_mainLocked) {

            // Main lock is set; the terms must be reviewed to unlock.
            _statusLabel.setText(R.string.PowerSystem_Status_ReviewTermsNotice);
            _mainButton.setText(R.string.Button_ReviewTerms);
        } else if (_altLocked && (_storedPasscode == null  || _storedPasscode.isEmpty())) {

            // Alt lock is set but no passcode is stored, so the terms must be reviewed again.
            _statusLabel.setText(R.string.PowerSystem_Status_ReReviewTermsNotice);
            _mainButton.setText(R.string.Button_ReviewTerms);
            if (_factoryLockButton != null) _factoryLockButton.setVisibility(View.VISIBLE);
        } else if (_altLocked && (_storedPasscode != null && !_storedPasscode.isEmpty())) {

            // Passcode is set and we can unlock.
            _statusLabel.setText(R.string.PowerSystem_Status_Unlock);
            _mainButton.setText(R.string.Button_Unlock);
            if (_factoryLockButton != null) _factoryLockButton.setVisibility(View.VISIBLE);
        } else if (_altLocked && _mainLocked) {

            // Both locks are set; nothing further can be offered.
            _statusLabel.setText("");
            _mainButton.setVisibility(View.GONE);
        } else {

            // Otherwise we can simply lock the ESC.
            String statusLabelInsertionText = StringUtil.loc(R.string.Powersystem_Status_Lock);
            _statusLabel.setText(statusLabelInsertionText.replace("[MODEL_NAME]", _activeModelName));
            _mainButton.setText(R.string.Button_Lock);
            if (_factoryLockButton != null) _factoryLockButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Launches the terms review page.
     */
    private void launchTermsReview() {
        if (_mainViewModel.firebaseAnalytics != null) {
            _mainViewModel.sendEventWithCategory("screen view", "power_system_terms", "power_system_terms", null);
        }

        _termsInProgress = true;
        _currentPage = TermsPage.Intro;

        changePage(_currentPage);
        updateUIState();
    }

    /**
     * Used to send the lock request after any necessary setup has been done.
     */
    private void sendLockRequest() {
        if (_link == null) { return; }

        // Make sure we have a receiver before going any further.
        if (_link.isRxConnected()) {
            // Make sure that we have a valid lock request mode...
            if ((_currentRequestMode == ESCRequestMode.AltLock || _currentRequestMode == ESCRequestMode.AltUnlock) || (_currentRequestMode == ESCRequestMode.MainLock|| _currentRequestMode == ESCRequestMode.MainUnlock)) {

                // Move to the correct system mode. We must send a system mode of config before we can send the lock request.
                MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "Preparing to submit an ESC lock request to mode %s. Requesting the current system mode", _currentRequestMode));
                MessageGetSystemModeRequest request = new MessageGetSystemModeRequest();
                if (_link.sendMessage(request)) {
                    _link.addHandler(this, MessageGetSystemModeResponse.class);

                    return;
                }
            }
        } else {
            // Alert the user.
            if (_activity != null) {
                Toast.makeText(_activity, R.string.PowerSystem_Alert_ReceiverNotConnected_Message, Toast.LENGTH_LONG).show();
            }
        }

        // If we got here and didn't return, we had a problem
        // and should cancel whatever request was currently in progress.
        _currentRequestMode = ESCRequestMode.Inactive;
    }

    /**
     * Used to set the lock or unlock states when we get a notification of success.
     */
    private void handleLockSuccess() {
        // update model with result of the lock/unlock.
        if (_currentRequestMode == ESCRequestMode.MainLock) {
            _mainLocked = true;
            _altLocked = true;
        } else if (_currentRequestMode == ESCRequestMode.MainUnlock) {
            _mainLocked = false;
            _altLocked = false;
        } else if (_currentRequestMode == ESCRequestMode.AltLock) {
            _altLocked = true;
        } else if (_currentRequestMode == ESCRequestMode.AltUnlock) {
            _altLocked = false;
        }

        // Log to firebase analytics.
        String msg = String.format("Main: %s / Alt:%s", (_mainLocked ? "YES" : "NO") ,(_altLocked ? "YES" : "NO"));
        _mainViewModel.sendEventWithCategory("xo-1 unlock", "success", msg, null);

        // Log to the terminal.
        MainViewModel.i.log(Log.DEBUG, TAG, msg);

        // Update the UI.
        if (_activity != null) {
            // The reply may arrive on a non-UI thread, so view updates are sent to the UI thread.
            _activity.runOnUiThread(this::updateUIState);
        }
    }

    /**
     * Used to set the lock or unlock failure state when we get a notification of non success.
     */
    private void handleLockFailure(int errorCode) {
        String errorMessage;

        MainViewModel.i.log(Log.INFO, TAG, "handleLockFailure called");

        if (_currentRequestMode == ESCRequestMode.MainLock || _currentRequestMode == ESCRequestMode.AltLock) {
            // Codes -3, -2 and -1 have their own messages. Any other code is formatted into the
            // "unknown" message, for example -7 with a %d placeholder.
            errorMessage = errorCode == -3  ? StringUtil.loc(R.string.PowerSystem_LockRequestFailed_NoCommunication) : errorCode == -2  ? StringUtil.loc(R.string.PowerSystem_LockRequestFailed_NoResponse) : errorCode == -1  ? StringUtil.loc(R.string.PowerSystem_LockRequestFailed_NotConfigMode) : String.format(Locale.US, StringUtil.loc(R.string.PowerSystem_LockRequestFailed_Unknown), errorCode);

            // Track the error for analytics.
            if (_mainViewModel != null) {
                _mainViewModel.sendEventWithCategory("xo-1 unlock", "failed", "lock", (long) errorCode);
            }
        } else if (_currentRequestMode == ESCRequestMode.MainUnlock || _currentRequestMode == ESCRequestMode.AltUnlock) {
            errorMessage = errorCode == -3  ? StringUtil.loc(R.string.PowerSystem_UnlockRequestFailed_NoCommunication) : errorCode == -2  ? StringUtil.loc(R.string.PowerSystem_UnlockRequestFailed_NoResponse) : errorCode == -1  ? StringUtil.loc(R.string.PowerSystem_UnlockRequestFailed_NotConfigMode) : String.format(Locale.US, StringUtil.loc(R.string.PowerSystem_UnlockRequestFailed_Unknown), errorCode);

            // Track the error for analytics.
            if (_mainViewModel != null) {
                _mainViewModel.sendEventWithCategory("xo-1 unlock", "failed", "unlock", (long) errorCode);
            }
        } else if (_currentRequestMode == ESCRequestMode.StatusCheck) {
            errorMessage = errorCode == -3  ? StringUtil.loc(R.string.PowerSystem_CheckRequestFailed_NoCommunication) : errorCode == -2  ? StringUtil.loc(R.string.PowerSystem_CheckRequestFailed_NoResponse) : errorCode == -1  ? StringUtil.loc(R.string.PowerSystem_CheckRequestFailed_NotConfigMode) : String.format(Locale.US, StringUtil.loc(R.string.PowerSystem_CheckRequestFailed_Unknown), errorCode);

            // Track the error for analytics.
            if (_mainViewModel != null) {
                _mainViewModel.sendEventWithCategory("xo-1 unlock", "failed", "status", (long) errorCode);
            }
        } else {
            errorMessage = errorCode == -3  ? StringUtil.loc(R.string.PowerSystem_RequestFailed_NoCommunication) : errorCode == -2  ? StringUtil.loc(R.string.PowerSystem_RequestFailed_NoResponse) : errorCode == -1  ? StringUtil.loc(R.string.PowerSystem_RequestFailed_NotConfigMode) : String.format(Locale.US, StringUtil.loc(R.string.PowerSystem_RequestFailed_Unknown), errorCode);

            // Track the error for analytics.
            if (_mainViewModel != null) {
                _mainViewModel.sendEventWithCategory("xo-1 unlock", "failed", "unhandled", (long) errorCode);
            }
        }

        if (_activity != null) {
            if (_currentRequestMode == ESCRequestMode.MainUnlock || _currentRequestMode == ESCRequestMode.MainLock) {

                // Reacquire device table after waiting two seconds.
                long acquireTableDelayMilliseconds = (long)2 * 1000;
                // Main lock and unlock failures do not show an error. Instead the table is read
                // again after 2 * 1000 = 2000 ms so the screen shows the ESC's actual state.
                // onStop removes this pending post.
                _acquireTableHandler.postDelayed(() -> _activity.runOnUiThread(this::acquireTable), acquireTableDelayMilliseconds);
            } else {
                // Update the UI status field with information about the error.
                _activity.runOnUiThread(() -> {
                    // For other failures, the error text replaces the status and both action
                    // buttons are hidden until the screen is rebuilt.
                    _statusLabel.setText(errorMessage);
                    _mainButton.setVisibility(View.GONE);
                    if (_factoryLockButton != null) _factoryLockButton.setVisibility(View.GONE);
                });
            }
        }
    }

    /**
     * Used to set the correct lock or unlock states when we get the result of a status check.
     */
    private void handleStatusCheck(MessageESCLockResponse response) {
        // A reply that is not ESC_LOCK_STATUS leaves the flags untouched.
        if (response == null) { return; }

        // Get out non-status check messages.
        if (response.lockType != ESC_LOCK_STATUS) { return; }

        // Apply results.
        _mainLocked = response.mainLocked;
        _altLocked = response.altLocked;
        MainViewModel.i.log(Log.DEBUG, TAG, String.format(Locale.US, "Lock status check response: Main Locked: %s / Alt Locked: %s", (_mainLocked ? "YES" : "NO"), (_altLocked ? "YES" : "NO")));

        // Update UI.
        if (_activity != null) {
            _activity.runOnUiThread(this::updateUIState);
        }
    }

    // Persistent storage
    // -------------------------------------------------------------------------------------
    /**
     * Load our stored data from SharedPreferences.
     */
    private void loadStoredData() {
        // A single preference key holds the passcode for every ESC. It is not keyed by GUID.
        _storedPasscode = _mainViewModel.sharedSettings.getString(kSmartESC_Passcode, null);
    }

    /**
     * Save our stored data to SharedPreferences.
     */
    private void saveStoredData() {
        SharedPreferences.Editor editor = _mainViewModel.sharedSettings.edit();
        // A null _storedPasscode written with putString removes the key, which is how a
        // forgotten-passcode reset is persisted.
        editor.putString(kSmartESC_Passcode, _storedPasscode);
        editor.apply();
    }

    // Passcode
    // -------------------------------------------------------------------------------------
    /**
     * Ask the user to set the passcode.
     */
    private void setPasscodeBeforeLock() {
        // Make sure we have an activity.
        if (_activity == null) { return; }

        // Update state.
        _enteringPasscode = true;

        AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
        builder.setTitle(R.string.Android_Alert_SetPasscode_Title);

        final EditText input = new EditText(_activity);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        // Numeric password entry of up to four digits.
        input.setFilters(new InputFilter [] {new InputFilter.LengthFilter(4)});
        builder.setView(input);

        builder.setPositiveButton(R.string.Button_Save, (dialog, which) -> {

            // Make sure we got something to work with.
            Editable inputText = input.getText();
            _enteringPasscode = false;
            if (inputText == null) {
                _currentRequestMode = ESCRequestMode.Inactive;
                return;
            }

            // Cache the entered passcode to check against the user's input.
            _enteredPasscode = inputText.toString();

            // An empty entry cancels the request instead of storing an empty passcode, which the
            // button logic would treat as having no passcode.
            if (_enteredPasscode.isEmpty()) {
                _currentRequestMode = ESCRequestMode.Inactive;
                return;
            }

            if (_currentRequestMode == ESCRequestMode.AltUnlock) {
                if (_enteredPasscode.equals(_storedPasscode)) {

                    // The passcodes match so send the lock request.
                    sendLockRequest();
                } else {
                    // Cancel this request.
                    _currentRequestMode = ESCRequestMode.Inactive;
                }
            } else if (_currentRequestMode == ESCRequestMode.AltLock) {
                // Save given passcode.
                _storedPasscode = _enteredPasscode;
                // The passcode is saved right away rather than waiting for onStop, so it is kept
                // even if the lock step fails.
                _mainViewModel.sharedSettings.edit().putString(kSmartESC_Passcode, _storedPasscode).apply();

                // Now that we have a passcode set, send the lock request.
                sendLockRequest();
            } else {
                _currentRequestMode = ESCRequestMode.Inactive;

            }
        });

        builder.setNegativeButton(R.string.Button_Cancel, (dialog, which) -> {
            _enteringPasscode = false;
            _currentRequestMode = ESCRequestMode.Inactive;
        });

        builder.show();

        if (_mainViewModel.firebaseAnalytics != null) {
            _mainViewModel.sendEventWithCategory("screen view", "power_system_passcode", "power_system_passcode", null);
        }
    }

    /**
     * Ask the user to verify their passcode before unlocking.
     */
    private void verifyPasscodeBeforeUnlock() {
        // Make sure we got a stored passcode to work with.
        if (_storedPasscode == null|| _storedPasscode.isEmpty()) {
            return;
        }

        // Update state.
        _enteringPasscode = true;

        // Make sure we have an activity.
        MainActivity _localActivity = _activity;
        if (_localActivity == null) { return; }

        AlertDialog.Builder builder = new AlertDialog.Builder(_localActivity);
        builder.setTitle(R.string.Android_Toast_VerifyUnlockPasscode);

        final EditText input = new EditText(_localActivity);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        input.setFilters(new InputFilter [] {new InputFilter.LengthFilter(4)});
        builder.setView(input);

        builder.setPositiveButton(R.string.Android_Button_Verify, (dialog, which) -> {

            // Make sure we got something to work with.
            Editable inputText = input.getText();
            _enteringPasscode = false;
            if (inputText == null) {
                _currentRequestMode = ESCRequestMode.Inactive;
                return;
            }

            // Cache the current input for checking against the stored passcode.
            _enteredPasscode = inputText.toString();

            // There is no check for an empty entry here. An empty entry never equals the stored
            // passcode, which is non-empty by the check at the top.
            if (_currentRequestMode == ESCRequestMode.AltUnlock) {
                if (_enteredPasscode.equals(_storedPasscode)) {

                    // The passcodes match so send the lock request.
                    sendLockRequest();
                } else  {
                    // Cancel this request.
                    _currentRequestMode = ESCRequestMode.Inactive;

                    // Inform the user that the passcodes don't match.
                    Toast.makeText(_activity, R.string.Passcode_Alert_WrongPasscode_Message, Toast.LENGTH_LONG).show();
                }
            } else if (_currentRequestMode == ESCRequestMode.AltLock) {
                // Save given passcode.
                _storedPasscode = _enteredPasscode;
                _mainViewModel.sharedSettings.edit().putString(kSmartESC_Passcode, _storedPasscode).apply();

                // Now that we have a passcode set, send the lock request.
                sendLockRequest();
            } else {
                _currentRequestMode = ESCRequestMode.Inactive;
            }
        });

        // The current request is cancelled before the reset dialog appears, so cancelling that
        // dialog leaves nothing in flight.
        builder.setNeutralButton(R.string.Button_ForgotPasscode, (dialog, which) -> {
            _currentRequestMode = ESCRequestMode.Inactive;

            if (_activity != null) {
                _activity.runOnUiThread(this::forgotPasscode);
            }
        });

        builder.setNegativeButton(R.string.Button_Cancel, (dialog, which) -> {
            _enteringPasscode = false;
            _currentRequestMode =ESCRequestMode.Inactive;// Update state.
        });

        builder.show();

        if (_mainViewModel.firebaseAnalytics != null) {
            _mainViewModel.sendEventWithCategory("screen view", "power_system_passcode", "power_system_passcode", null);

        }
    }

    /**
     * Called when the user forgets their passcode.
     */
    private void forgotPasscode() {
        if (_activity == null) { return; }

        AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
        builder.setTitle(R.string.Alert_ForgotPasscode_Title);
        builder.setMessage(R.string.Passcode_Alert_ForgotPasscode_Message);

        // This clears the passcode only in memory. It is removed from storage when saveStoredData
        // runs in onStop.
        builder.setPositiveButton(R.string.Button_Reset, (dialog, which) -> {
            _currentRequestMode = ESCRequestMode.Inactive;
            _enteringPasscode = false;
            _storedPasscode = null;
            _enteredPasscode = null;

            if (_activity != null) {
                updateUIState();
            }
        });

        builder.setNegativeButton(R.string.Button_Dismiss, (dialog, which) -> {
            _enteringPasscode = false;
            _currentRequestMode = ESCRequestMode.Inactive;
        });

        builder.show();
    }

    /**
     * Clears out the stored passcode and removes it from persistent storage.
     */
    private void revokeTerms() {
        // Clear out the stored passcode.
        _storedPasscode = null;

        // Save the data (if possible).
        if (_mainViewModel != null) {
            SharedPreferences.Editor editor = _mainViewModel.sharedSettings.edit();
            editor.remove(kSmartESC_Passcode);
            editor.apply();
        }
    }

    private void resumeRunMode() {
        // Stop the timeout timer.
        if (_timeoutTimer != null) {
            _timeoutTimer.cancel();
            _timeoutTimerTask.cancel();
            _timeoutTimer = null;
            _timeoutTimerTask = null;
        }

        if (_link == null) {
            return;
        }

        // Wait a little bit before we send this request (to give the ESC time to finish processing the lock request)...
        Runnable runnable = () -> {
            MainViewModel.i.log(Log.INFO, TAG, "Requesting to set the system mode to TRK_SYSTEM_MODE_RUN");
            MessageSetSystemModeRequest request = new MessageSetSystemModeRequest(GarmevelMessage.SystemMode.TRX_SYSTEM_MODE_RUN);
            // _link is checked again because the fragment may have lost its link during the
            // one-second delay.
            if (_link != null && _link.sendMessage(request)) {
                _link.addHandler(this, MessageSetSystemModeResponse.class);

                // Start timing out if we don't hear back from the subject before the timer expires.
                _timeoutTimerTask = new timeoutTimerTask();
                _timeoutTimer = new Timer(false);
                _timeoutTimer.schedule(_timeoutTimerTask, 5000L);
            }
        };
        // kSystemModeDelay of 1 second gives a 1000 ms delay before the run-mode request is sent.
        _setModeHandler.postDelayed(runnable, (long) (kSystemModeDelay * 1000));
    }

    // Handle new system mode success.
    private void handleNewSystemMode(GarmevelMessage.SystemMode newMode) {
        if (newMode == null) {
            MainViewModel.i.log(Log.ERROR, TAG, "handleNewSystemMode called with a null mode");
            return;
        }

        // Log that the system mode was successfully set.
        MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "Successfully set the system mode to %s", newMode.name()));

        // Mode changes that arrive with no request in flight are ignored entirely, including their
        // timeout handling.
        if (_currentRequestMode != ESCRequestMode.Inactive) {
            // Stop the timeout timer.
            if (_timeoutTimer != null) {
                _timeoutTimer.cancel();
                _timeoutTimerTask.cancel();
                _timeoutTimer = null;
                _timeoutTimerTask = null;
            }

            // Config mode is where the ESC accepts device-table and lock commands. The step that
            // follows depends on what the user started: AcquireTable reads the table, and the four
            // lock modes send the lock request.
            if (newMode == GarmevelMessage.SystemMode.TRX_SYSTEM_MODE_CONFIG) {
                // We are now in system config mode. Let's check to see if there is a receiver / esc.
                if (_link.isRxConnected()) {
                    // Query the device table to find out about the connected ESC.
                    if (_currentRequestMode == ESCRequestMode.AcquireTable) {
                        // We've now entered an acquire table state.
                        MainViewModel.i.log(Log.INFO, TAG, "We are now in system config mode. Requesting RX device table");
                        MessageProvisioningReadRXDeviceTableRequest request = new MessageProvisioningReadRXDeviceTableRequest();
                        if (_link.sendMessage(request)) {
                            _link.addHandler(this, MessageProvisioningReadRXDeviceTableResponse.class);

                            // Start timing out in case we don't hear back from the broadcast link.
                            _timeoutTimerTask = new timeoutTimerTask();
                            _timeoutTimer = new Timer(false);
                            // kTimeoutInSeconds of 4 gives a 4000 ms timeout here. The get-mode
                            // and run-mode steps use a fixed 5000 ms instead.
                            _timeoutTimer.schedule(_timeoutTimerTask, (long) (kTimeoutInSeconds * 1000));
                        }
                    } else if (_currentRequestMode == ESCRequestMode.MainLock || _currentRequestMode == ESCRequestMode.MainUnlock || _currentRequestMode == ESCRequestMode.AltLock || _currentRequestMode == ESCRequestMode.AltUnlock) {
                        MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "We are now in system config mode. Requesting lock mode %s", _currentRequestMode));
                        byte[] lockKey = {0, 0, 0, 0};
                        ESCLockType requestedLock = null;
                        if (_currentRequestMode == ESCRequestMode.MainLock) {
                            requestedLock = ESC_MAIN_LOCK;
                        } else if (_currentRequestMode == ESCRequestMode.MainUnlock) {
                            requestedLock = ESC_MAIN_UNLOCK;
                        } else if (_currentRequestMode == ESCRequestMode.AltLock) {
                            requestedLock = ESC_ALT_LOCK;
                        } else if (_currentRequestMode == ESCRequestMode.AltUnlock) {
                            requestedLock = ESC_ALT_UNLOCK;
                        } else {
                            MainViewModel.i.log(Log.ERROR, TAG, "Unsupported request mode");
                        }

                        // If unlocking compute the key before sending the request.
                        if (_currentRequestMode == ESCRequestMode.MainUnlock) {
                            // The main-unlock key is four fixed bytes, each XORed with one byte of
                            // the ESC GUID at indices 6, 8, 5 and 7. For example, if _guid[6] is
                            // 0x01 then lockKey[0] is 0x23 ^ 0x01 = 0x22. Every other request mode
                            // sends the four zero bytes set above. The key is only as good as
                            // _guid, which is taken from the device table read earlier in this
                            // sequence.
                            lockKey[0] = (byte)(0x23 ^ _guid[6]);
                            lockKey[1] = (byte)(0x3F ^ _guid[8]);
                            lockKey[2] = (byte)(0x1A ^ _guid[5]);
                            lockKey[3] = (byte)(0x10 ^ _guid[7]);
                        }

                        // We're ready to request an ESC lock/unlock state change.
                        if (requestedLock != null) {
                            MessageESCLockRequest request = new MessageESCLockRequest(requestedLock, lockKey, _guid);
                            if (_link.sendMessage(request)) {
                                _link.addHandler(this, MessageESCLockResponse.class);

                                // Start timing out in case we don't get a completion notification in time.
                                _timeoutTimerTask = new timeoutTimerTask();
                                _timeoutTimer = new Timer(false);
                                _timeoutTimer.schedule(_timeoutTimerTask, (long) (kTimeoutInSeconds * 1000));
                            }
                        }
                    } else {
                        MainViewModel.i.log(Log.WARN, TAG, String.format(Locale.US, "Unhandled current request mode (%s) in handleNewSystemMode", _currentRequestMode.name()));
                        resumeRunMode();
                    }
                }
            } else if (newMode == GarmevelMessage.SystemMode.TRX_SYSTEM_MODE_RUN) {

                // We are now back in run mode.
                _currentRequestMode = ESCRequestMode.Inactive;

                // _isLockableESC is set only when a device table reply is parsed, so a
                // non-lockable or absent ESC makes this screen close itself after returning to run
                // mode.
                if (!_isLockableESC) {
                    // Notify the user that there is no power system.
                    if (_activity != null) {
                        _activity.runOnUiThread(() -> {
                            Toast.makeText(_activity, R.string.PowerSystem_Alert_NoPowerSystemDetected_Message, Toast.LENGTH_LONG).show();

                            // popBackStack is wrapped so that a failure while leaving the screen
                            // is logged and recorded to Crashlytics rather than thrown on the UI
                            // thread.
                            try {
                                _activity.getSupportFragmentManager().popBackStack();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(ex);
                            }
                        });
                    }
                } else {
                    // Start the post-sync delay timer to wait before attempting to lock / unlock.
                    if (_postSyncDelayTimer != null) {
                        _postSyncDelayTimer.cancel();
                        _postSyncDelayTimerTask.cancel();
                        _postSyncDelayTimer = null;
                        _postSyncDelayTimerTask = null;
                    }
                    _postSyncDelayTimerTask = new postSyncDelayTimerTask();
                    _postSyncDelayTimer = new Timer(false);
                    // 4 * 1000 = 4000 ms after returning to run mode.
                    _postSyncDelayTimer.schedule(_postSyncDelayTimerTask, (long) (4 * 1000));
                }
            } else {
                MainViewModel.i.log(Log.ERROR, TAG, "BAD SYSTEM MODE");
            }
        }
    }

    // Timer
    // ---------------------------------------------------------------------------------------------------------------------------------------------
    class timeoutTimerTask extends TimerTask {
        /**
         * Work is posted to _timeoutTimerHandler, which is bound to the thread that created the
         * fragment. State is then changed under the fragment's monitor rather than on the Timer
         * thread. A timeout always abandons the current request. Run mode is requested again only
         * if the pending mode was config.
         */
        private final Runnable _runnable = () -> _timeoutTimerHandler.post(() -> {
            synchronized (XO1LockUnlockFragment.this) {
                // Log that we timed out.
                MainViewModel.i.log(Log.WARN, TAG, String.format(Locale.US, "Timed out attempting to set system config mode to %s", _pendingSystemMode.name()));

                // Update state.
                _currentRequestMode = ESCRequestMode.Inactive;

                // Stop handling replies to the abandoned request and refresh the UI.
                if (_link != null) {
                    _link.removeHandler(XO1LockUnlockFragment.this);
                }
                updateUIState();

                // Resume run mode if we were setting the state to config mode to begin with.
                if (_pendingSystemMode == GarmevelMessage.SystemMode.TRX_SYSTEM_MODE_CONFIG) {
                    resumeRunMode();
                }
            }
        });

        // This method is called by the Timer class when it is signaled.
        @Override
        public void run() {
            // The Timer calls this on its own background thread. The post is what moves the
            // timeout handling off that thread.
            _timeoutTimerHandler.post(_runnable);
        }
    }

    class postSyncDelayTimerTask extends TimerTask {
        private final Runnable _runnable = () -> _postSyncDelayTimerHandler.post(() -> {
            synchronized (XO1LockUnlockFragment.this) {
                // Nothing is done once the delay has passed.
            }
        });

        @Override
        public void run() {
            _postSyncDelayTimerHandler.post(_runnable);
        }
    }

    /**
     * The back text reads "Garage" while a request is in flight and is cleared once the fragment
     * is Inactive again.
     */
    class canExitCheckTimerTask extends TimerTask {
        private final Runnable _runnable = () -> _canExitCheckTimerHandler.post(() -> {
            synchronized (XO1LockUnlockFragment.this) {
                // Make sure we have the activity and a navbar.
                if (_activity != null && _activity.navBar != null) {

                    // Check our current mode to determine if it is safe to transition away.
                    if (_currentRequestMode == ESCRequestMode.Inactive) {

                        // Safe to transition away.
                        _activity.navBar.setBackText(null);
                    } else {

                        // Not safe to transition away at this time.
                        _activity.navBar.setBackText("Garage");
                    }
                }
            }
        });

        @Override
        public void run() {
            _canExitCheckTimerHandler.post(_runnable);
        }
    }

    // Messages
    // -------------------------------------------------------------------------------------
    @Override
    public void handleMessage(GarmevelMessage _message) {
        // Each branch removes its own handler first, so a single reply is handled once. The next
        // expected reply type is registered only after its request has been sent.
        if (_message instanceof MessageCompletionResponse) {
            MessageCompletionResponse completion = (MessageCompletionResponse)_message;

            // Remove the handler to avoid duplicate delivery.
            _link.removeHandler(this, MessageCompletionResponse.class);

            if (completion.completedCommand == GarmevelMessage.CommandCode.TRX_CMD_SET_SYSTEM_MODE) {
                // Success here is routed with _pendingSystemMode, which is set only by an
                // in-progress set-mode reply. If no such reply came first, the field still holds
                // its starting value of RUN.
                if (completion.status >= 0) {
                    if (_pendingSystemMode != null) {
                        handleNewSystemMode(_pendingSystemMode);
                    }
                } else { // Negative status indicates Failure.
                    MainViewModel.i.log(Log.WARN, TAG, " *** Failed To Set System Mode *** ");
                    // Stop the timeout timer.
                    if (_timeoutTimer != null) {
                        _timeoutTimer.cancel();
                        _timeoutTimerTask.cancel();
                        _timeoutTimer = null;
                        _timeoutTimerTask = null;
                    }

                    _currentRequestMode = ESCRequestMode.Inactive;

                    if (_activity != null) {
                        _activity.runOnUiThread(() -> Toast.makeText(_activity, R.string.PowerSystem_Alert_SystemModeFailed_Message, Toast.LENGTH_LONG).show());
                    }
                }
            } else if (completion.completedCommand == GarmevelMessage.CommandCode.TRX_CMD_LOCK) {
                // Handle lock success or error.
                if (completion.status >= 0) {
                    handleLockSuccess();
                } else {
                    // Handle lock error.
                    handleLockFailure(completion.status);
                }

                // Reset system mode to run.
                resumeRunMode();
            }
        } else if (_message instanceof MessageGetSystemModeResponse) {
            MessageGetSystemModeResponse response = (MessageGetSystemModeResponse)_message;

            // Remove the handler to avoid duplicate delivery.
            _link.removeHandler(this, MessageGetSystemModeResponse.class);

            // Stop the timeout timer.
            if (_timeoutTimer != null) {
                _timeoutTimer.cancel();
                _timeoutTimerTask.cancel();
                _timeoutTimer = null;
                _timeoutTimerTask = null;
            }

            // Start timing out in case we don't hear back from receiver in time.
            _timeoutTimerTask = new timeoutTimerTask();
            _timeoutTimer = new Timer(false);
            _timeoutTimer.schedule(_timeoutTimerTask, 5000L);

            // Make sure we have a connected receiver.
            if (response.mode == GarmevelMessage.SystemMode.TRX_SYSTEM_MODE_CONFIG) {
                // Check to see if we have a receiver connected.
                if (_link.isRxConnected() && (_currentRequestMode == ESCRequestMode.MainLock || _currentRequestMode == ESCRequestMode.MainUnlock || _currentRequestMode == ESCRequestMode.AltLock || _currentRequestMode == ESCRequestMode.AltUnlock)) {
                    // Already in config mode, so go on to the lock request.
                    handleNewSystemMode(response.mode);
                } else if (_link.isRxConnected()) {
                    MessageProvisioningReadRXDeviceTableRequest request = new MessageProvisioningReadRXDeviceTableRequest();
                    if (_link.sendMessage(request)) {
                        _link.addHandler(this, MessageProvisioningReadRXDeviceTableResponse.class);
                    }

                    MainViewModel.i.log(Log.INFO, TAG, "Requesting the receiver device table");
                } else {
                    // Start the process of leaving config mode.
                    resumeRunMode();
                }
            } else {
                MainViewModel.i.log(Log.INFO, TAG, "Requesting to set the system mode to TRX_SYSTEM_MODE_CONFIG");
                MessageSetSystemModeRequest setModeRequest = new MessageSetSystemModeRequest(GarmevelMessage.SystemMode.TRX_SYSTEM_MODE_CONFIG);
                if (_link.sendMessage(setModeRequest)) {
                    _link.addHandler(this, MessageSetSystemModeResponse.class);
                }
            }
        } else if (_message instanceof MessageESCLockResponse) {
            MessageESCLockResponse response = (MessageESCLockResponse)_message;

            // Remove the handler to avoid duplicate delivery.
            _link.removeHandler(this, MessageESCLockResponse.class);

            // An in-progress reply only acknowledges the request. The real outcome arrives later
            // as a MessageCompletionResponse for TRX_CMD_LOCK, so the completion handler is
            // registered here and run mode is not resumed yet.
            if (response.status == TRX_STATUS_IN_PROGRESS.getVal()) {
                // Request is pending, and we wait for completion notification.
                _link.addHandler(this, MessageCompletionResponse.class);
                if (_currentRequestMode == ESCRequestMode.MainLock|| _currentRequestMode == ESCRequestMode.AltLock) {
                    MainViewModel.i.log(Log.INFO, TAG, "Pending ESC Lock");
                } else if (_currentRequestMode == ESCRequestMode.MainUnlock|| _currentRequestMode == ESCRequestMode.AltUnlock) {
                    MainViewModel.i.log(Log.INFO, TAG, "Pending ESC Unlock");
                } else if (_currentRequestMode == ESCRequestMode.StatusCheck) {
                    MainViewModel.i.log(Log.INFO, TAG, "Pending ESC Status Check");
                }
            } else {
                // A final (not in-progress) reply counts as a status check when either the request
                // mode or the reply's lock type says so. This keeps a status reply from reaching
                // handleLockSuccess, which would flip the lock flags based on _currentRequestMode.
                if (response.status >= 0 && (_currentRequestMode == ESCRequestMode.StatusCheck || response.lockType == ESC_LOCK_STATUS)) {
                    // Grab the current lock states from the message.
                    handleStatusCheck(response);
                } else if (response.status >= 0) {
                    handleLockSuccess();
                } else {
                    handleLockFailure(response.status);
                }

                // Reset system mode to run.
                resumeRunMode();
            }
        } else if (_message instanceof MessageSetSystemModeResponse) {
            MessageSetSystemModeResponse response = (MessageSetSystemModeResponse)_message;

            // Remove the handler to avoid duplicate delivery.
            _link.removeHandler(this, MessageSetSystemModeResponse.class);

            if (response.newMode != null) {
                MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "Response to setting the system mode: %s status: %d", response.newMode, response.status));
            } else {
                MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "Response to setting the system mode with status: %d", response.status));
            }

            if (response.status < 0) { // Negative Status indicates failure
                MainViewModel.i.log(Log.WARN, TAG, " *** Failed To Set System Mode *** ");
                if (_timeoutTimer != null) {
                    _timeoutTimer.cancel();
                    _timeoutTimerTask.cancel();
                    _timeoutTimer = null;
                    _timeoutTimerTask = null;
                }

                _currentRequestMode = ESCRequestMode.Inactive;

                if (_activity != null) {
                    _activity.runOnUiThread(() -> Toast.makeText(_activity, R.string.PowerSystem_Alert_SystemModeFailed_Message, Toast.LENGTH_LONG).show());
                }
            } else if (response.status == TRX_STATUS_IN_PROGRESS.getVal()) {
                if (response.newMode != null) {
                    _link.addHandler(this, MessageCompletionResponse.class);
                    MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "Pending system mode change to mode: %s", response.newMode.name()));
                    // A completion message carries only the command and a status, not the mode.
                    // This value is what lets the completion branch, and the timeout task, know
                    // which system mode was being entered.
                    _pendingSystemMode = response.newMode;
                }
            } else {
                // A final success status moves straight on without waiting for a completion
                // message.
                if (response.newMode != null) {
                    handleNewSystemMode(response.newMode);
                }
            }
        } else if (_message instanceof MessageProvisioningReadRXDeviceTableResponse) {
            MessageProvisioningReadRXDeviceTableResponse response = (MessageProvisioningReadRXDeviceTableResponse)_message;

            // Remove the handler to avoid duplicate delivery.
            _link.removeHandler(this, MessageProvisioningReadRXDeviceTableResponse.class);

            if (response.status < 0) { // Negative Status indicates failure
                MainViewModel.i.log(Log.WARN, TAG, String.format(Locale.US, "Failed to get the TX device table - Status: %d(0x%02x)", response.status, response.status & 0xFF));
            } else {

                // Assume there is no lockable ESC until the table shows one.
                _isLockableESC = false;

                MainViewModel.i.log(Log.INFO, TAG, "Successfully received RX device table");

                int device_arr_idx = 0;
                GarmevelMessage.LocalDevice[] deviceArray = response.device_table;

                for (GarmevelMessage.LocalDevice device : deviceArray) {

                    // Only the entry at index 1 of the device table is treated as the ESC. Its
                    // GUID, lockability and the passcode reload all come from that entry alone,
                    // and every other slot is only logged.
                    if (device_arr_idx == 1) {
                        // The ESC counts as lockable if its GUID holds any byte other than zero or '0'.
                        for (int i = 0; i < 9; i++) {
                            // A GUID byte of 0 or of the character '0' (0x30) counts as blank. An
                            // ESC is lockable only if at least one of bytes 0 to 8 is anything
                            // else. For example, an array holding the ASCII text "000000000" gives
                            // _isLockableESC == false. The loop reads nine bytes, so guid_array
                            // must hold at least nine.
                            if (device.guid_array[i] == 0 || device.guid_array[i] == '0') {

                            } else {
                                _isLockableESC = true;
                                break;
                            }
                        }

                        // Save the guid for the esc to use.
                        _guid = device.guid_array;

                        // Flag that we have good device information.
                        _haveESCInfo = true;

                        // Now that we have a GUID we should load any stored passcode.
                        loadStoredData();
                    }

                    // Slots are checked using the guid string, while lockability above uses
                    // guid_array.
                    if (device.guid == null || device.guid.isEmpty()) {
                        // Uninitialized slots have empty GUIDs. Just skip.
                    } else {
                        // In this case we have a valid guid
                        MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "model: \"%s\" / vers: \"%s\" / guid: \"%s\" / rev: %d.%d.%d / slot: %d / device : %d", device.deviceModel, device.deviceVersion, device.guid, device.revMajor, device.revMinor, device.revInc, device.slot, device.device));
                    }

                    device_arr_idx++;

                }
            }

            // This runs for both a failed and a successful table read. After a failed read,
            // _isLockableESC keeps whatever value it had before. A lockable ESC moves straight
            // into a status check using the all-zero key. Otherwise the run-mode return leads
            // handleNewSystemMode to show the "no power system" toast and leave the screen.
            if (_isLockableESC) {
                _currentRequestMode = ESCRequestMode.StatusCheck;

                ESCLockType requestedLock = ESC_LOCK_STATUS;
                byte[] lockKey = {0, 0, 0, 0};
                MessageESCLockRequest request = new MessageESCLockRequest(requestedLock, lockKey, _guid);
                if (_link.sendMessage(request)) {
                    _link.addHandler(this, MessageESCLockResponse.class);
                }
            } else {
                MainViewModel.i.log(Log.WARN, TAG, "ESC is not lockable");
                resumeRunMode();
            }
        }
    }

    // NotificationObserver
    // -------------------------------------------------------------------------------------
    /**
     * Sent when the status of the receiver changes.
     */
    private void receiverStatusChanged() {
        // No action is taken on a receiver status change.
    }

    @Override
    public void handleNotification(String notification, HashMap<String, Object> userInfo) {
        // Handler for the TLReceiverStatusChangedNotification.
        if ((notification.equals("TLReceiverStatusChangedNotification")) && _activity != null) {
            // Make sure to dispatch on UI thread.
            _activity.runOnUiThread(this::receiverStatusChanged);
        }
    }

    // NavBar delegate methods
    // -------------------------------------------------------------------------------------
    @Override
    public void handleAction() {
        // Make sure we have an activity.
        if (_activity == null) { return; }

        // Start the terms review if it isn't already running.
        Runnable runnable = () -> {

            // Start at the beginning and work forward.
            if (!_termsInProgress) {
                _termsInProgress = true;
                _currentPage = TermsPage.Intro;
                changePage(_currentPage);
                updateUIState();
            }
        };
        _activity.runOnUiThread(runnable);
    }

    @Override
    public void handleBack() {
        // Nothing to do as we will accept a back request at any time.
    }

    // Helper types
    private enum TermsPage {
        Intro,
        Warning,
        TermsOfUse1,
        TermsOfUse2,
        TermsOfUse3,
        TermsOfUse4,
        TermsOfUse5,
        TermsOfUse6,
        PreVideo,
        Video,
        TermsOfUse7,
    }
}
