/*
 * Lets the user create or edit one racer's name, email and avatar inside a modal hosted by another
 * fragment. Before the fragment is shown, the caller sets racer (null for a new racer),
 * racerBitmap and delegate. onCreateView registers two activity-result launchers, builds the
 * avatar source dialog and fills the text fields, and onViewCreated then shows the avatar. A
 * camera capture sets the bitmap straight from its result, while a photo-library pick stores the
 * image URI on the activity and posts a notification that handleNotification decodes; that
 * observer is registered from onStart to onStop. Any change sets _modified, which turns on the nav
 * bar Save action; handleAction validates and commits, and both Save and Dismiss report back
 * through the delegate.
 */
package com.garmevel.traxxaslink.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.ext.SdkExtensions;
import android.provider.MediaStore;
import android.text.Editable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.NotificationObserver;
import com.garmevel.traxxaslink.R;
import com.garmevel.traxxaslink.customviews.NavBar;
import com.garmevel.traxxaslink.traxxasdb.ManagedObjectContext;
import com.garmevel.traxxaslink.traxxasdb.TLDTSRacer;
import com.garmevel.traxxaslink.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;

public class DTSRacerEditFragment
    extends GarmevelFragment
    implements NavBar.NavBarDelegate, NotificationObserver {

    /// Intent/Activity callback value (image picker)
    public static final int kImagePickerSelect = 3534;


    // racer/avatar editing
    private ImageButton _avatarImageButton;
    /**
     * The name field is read only in handleAction, where a non-empty name that no other racer
     * already has is required before anything is saved.
     */
    private EditText    _nameEditText;
    private EditText    _emailEditText;
    // data modified flag
    private boolean _modified = false;
    /// Selecting image flag
    private boolean _selectingImage = false;


    private Cursor cursor = null;


    /* view controller delegate */
    public DTSRacerEditFragmentDelegate delegate = null;


    /* Reference to current racer (if racer data is being edited) */
    Bitmap                      racerBitmap = null;
    /**
     * The caller sets this before attaching the fragment: null means handleAction creates a new
     * racer, otherwise the racer is updated in place, and in both cases it is what the delegate
     * later receives.
     */
    public TLDTSRacer           racer = null;
    // Racer avatar selection dialog support
    /// Image source options
    private int _selectedOption = 0;
    /// Capture image from camera (register result listener with {@link #_takePictureActivityResultLauncher}
    private ActivityResultLauncher<Intent> _takePictureActivityResultLauncher = null;
    /// Select image from media library (register result listener with {@link #_imagePickerActivityResultLauncher}
    private ActivityResultLauncher<Intent> _imagePickerActivityResultLauncher = null;

    public DTSRacerEditFragment() {
        _trackingTitle = "dts_racer_edit";
    }

    /**
     * @inheritDoc
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * @inheritDoc
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result;

        super.onCreateView(inflater, container, savedInstanceState);
        result = inflater.inflate(R.layout.fragment_dts_racer_edit, container, false);

        // Camera result: without an output URI the capture activity returns a small thumbnail
        // Bitmap in the "data" extra, which becomes the new avatar; a cancelled capture or a
        // missing extra leaves the avatar unchanged.
        _takePictureActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result1 -> {

                    if (result1.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result1.getData();

                        MainViewModel.i.log(Log.INFO, TAG, "It appears that the user captured an image for us");
                        if (data != null) {
                            Bundle extras = data.getExtras();
                            if (extras != null) {
                                Bitmap imageBitmap = (Bitmap) extras.get("data");
                                if (imageBitmap != null) {
                                    setRacerBitmap(imageBitmap);
                                }
                            }
                        }
                    }
                    }
                );
        // Library result: the picked image's URI is handed over through the activity's
        // selectedImageURI plus a notification rather than decoded here, and a "data" bitmap, if
        // one is present, is applied directly as well.
        _imagePickerActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result12 -> {
                    if (result12.getResultCode() == Activity.RESULT_OK) {
                        // result was successful
                        Intent data = result12.getData();

                        MainViewModel.i.log(Log.INFO, TAG, "It appears that the user selected an image for us");
                        // the bitmap is expected in the "data" extra; the photo picker gives the
                        // picked image's URI instead, which handleNotification loads
                        if (data != null) {
                            if (data.getData() != null) {
                                _activity.selectedImageURI = data.getData();
                                // handleNotification only receives this while the fragment is
                                // registered as an observer, between onStart and onStop.
                                _mainViewModel.notificationCenter.postNotificationName("TLPhotoLibraryImageSelectedNotification");
                            }
                            Bundle extras2 = data.getExtras();
                            if (extras2 != null) {
                                Bitmap imageBitmap = (Bitmap) extras2.get("data");
                                if (imageBitmap != null) {
                                    setRacerBitmap(imageBitmap);
                                }
                            }
                        }

                    }
                }
        );

        // Set the Avatar
        _avatarImageButton = (ImageButton)result.findViewById(R.id.edit_racer_avatar_imagebutton);
        // Clicking the avatar opens a dialog asking whether the new image should come from the
        // camera or the photo library.
        if (_avatarImageButton != null) {
            // click handler - choose racer avatar image
            _avatarImageButton.setOnClickListener(view -> {
                if (null == _activity) {
                    return;
                }
                // initialize dialog
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(_activity);
                // selection view/controls
                RadioGroup radioGroup = new RadioGroup(_activity);
                RadioButton cameraOption = new RadioButton(_activity);
                RadioButton libraryOption = new RadioButton(_activity);
                //取得手機是否有相機的功能
                PackageManager localPackageManager = _activity.getPackageManager();
                // FEATURE_CAMERA_ANY counts front, back or external cameras; without one, the
                // camera option is not added to the group.
                boolean hasCamera = localPackageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
                // no selection by default (also indicates which button to select if no camera
                boolean checked = false;
                cameraOption.setChecked(checked);
                // Example: on a device with a camera both buttons start unchecked and
                // _selectedOption is 0, so pressing Select without tapping an option shows the
                // no-action toast; on a device without a camera only the checked library button
                // appears, _selectedOption is 2 and Select opens the picker straight away.
                libraryOption.setChecked(! hasCamera);
                // button labels
                cameraOption.setText(R.string.Android_Button_Camera);
                libraryOption.setText(R.string.Button_PhotoLibrary);
                // option key (tags)
                cameraOption.setTag("camera");
                libraryOption.setTag("photolibrary");
                // add buttons to radiogroup, then add radiogroup to dialog
                if (hasCamera) {
                    radioGroup.addView(cameraOption);
                }
                // always have library choice
                radioGroup.addView(libraryOption);
                // reset selection to match the checked option (camera = 1, library = 2 constants)
                _selectedOption = hasCamera ? 0 : 2;
                // click handlers for options
                cameraOption.setOnClickListener(v -> {
                    // Radio clicks only record the choice; nothing is launched until the dialog's
                    // Select button is pressed.
                    _selectedOption = 1;
                });
                libraryOption.setOnClickListener(v -> {
                    _selectedOption = 2;
                });

                // configure alert dialog for image source selection
                alertDialogBuilder.setTitle(R.string.ActionSheet_ChooseCaptureMethod_Title);
                alertDialogBuilder.setView(radioGroup);
                // set Select button handler and show dialog for selection of image source
                alertDialogBuilder.setPositiveButton(R.string.Button_Select, (dialogInterface, typeAndEncoding) -> {
                    // if camera selected
                    if (_selectedOption == 1) {
                        // Launched without EXTRA_OUTPUT, so the result carries the thumbnail that
                        // the camera launcher's callback reads.
                        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        _takePictureActivityResultLauncher.launch(captureIntent);
                    }
                    // else if photo library selected
                    else if (_selectedOption == 2) {
                        // if Android SDK 30+ (Android11) and service version 2+
                        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) &&
                                (SdkExtensions.getExtensionVersion(Build.VERSION_CODES.R) >= 2) ) {
                            // Launch system photo picker
                            _selectingImage = true;
                            // ACTION_PICK_IMAGES needs API 30 with SDK extension level 2 or
                            // higher, which is why the check above exists; on older systems only
                            // an error is logged and no picker opens.
                            Intent intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
                            _imagePickerActivityResultLauncher.launch(intent);
                        } else {
                            // log library version problem
                            MainViewModel.i.log(Log.ERROR, TAG, String.format(Locale.US,"SDK version does not allow ACTION_PICK_IMAGES (%d)", Build.VERSION.SDK_INT));
                        }
                    } else {
                        // toast user alert
                        if (_activity != null) {
                            // Posted to the UI thread before the toast is shown.
                            _activity.runOnUiThread(() -> {
                                Toast.makeText(_activity, R.string.Android_Toast_NoActionSelected, Toast.LENGTH_LONG).show();
                            });
                        }
                    }

                });
                // ... click handler for dialog when Cancel selected: do nothing
                alertDialogBuilder.setNegativeButton(R.string.Button_Cancel, (dialogInterface, typeAndEncoding) -> {
                });
                alertDialogBuilder.show();
            });
        }
        // Set the name initial text
        if ((_nameEditText = (EditText)result.findViewById(R.id.edit_racer_name_edittext)) != null) {
            // Fields are prefilled only from a non-empty stored name or email, so a new racer
            // starts with whatever the layout defines.
            if (racer != null) {
                String racerName = racer.get_name();
                if ((racerName != null) && !racerName.isEmpty()) {
                    _nameEditText.setText(racerName);
                }
            }
            // Only an IME editor action such as Done marks the form modified, not plain typing;
            // returning false lets the keyboard's default handling continue.
            _nameEditText.setOnEditorActionListener((textView, i, keyEvent) -> {
                setModified(true);
                return false;
            });
        }
        // Set the email initial text
        if ((_emailEditText = (EditText)result.findViewById(R.id.edit_racer_email_edittext)) != null) {
            if (racer != null) {
                String racerEmail = racer.get_email();
                if ((racerEmail != null) && !racerEmail.isEmpty()) {
                    _emailEditText.setText(racerEmail);
                }
            }
            // The email field follows the same rule as the name field.
            _emailEditText.setOnEditorActionListener((textView, i, keyEvent) -> {
                setModified(true);
                return false;
            });
        }

        return result;
    }

    /**
     * @inheritDoc
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Falls back to the bundled default avatar when the caller supplied none, for example for
        // a new racer or a list row whose avatar file did not load; this reads resources through
        // _activity, so the fragment must be attached by this point.
        if (racerBitmap == null) {
            // get Resources when view created
            Resources res = _activity.getResources();
            racerBitmap = BitmapFactory.decodeResource(res, R.drawable.dts_racer_avatar);
        }
        if (racerBitmap != null) {
            _avatarImageButton.setImageBitmap(racerBitmap);
        }
    }

    /**
     * @inheritDoc
     */
    @Override
    public void onStart() {
        // The observer added here pairs with its removal in onStop, so library picks are only
        // applied while this fragment is started.
        super.onStart();
        // register for image selection notification
        _mainViewModel.notificationCenter.addObserver(this, "TLPhotoLibraryImageSelectedNotification");
    }

    /**
     * @inheritDoc
     */
    @Override
    public void onStop() {
        // Back navigation, which onResume disabled, is re-enabled here when this fragment stops.
        super.onStop();
        // re-enable back
        _activity.backDisabled=false;
        // remove image selection notification
        _mainViewModel.notificationCenter.removeObserver(this, "TLPhotoLibraryImageSelectedNotification");
    }

    /**
     * @inheritDoc
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * @inheritDoc
     */
    @Override
    public void onResume() {
        super.onResume();

        // fragment navigation bar setup
        _activity.navBar.setDelegate(this);
        // setDelegate gives the nav bar to this fragment again on every resume, so the Save action
        // is restored when unsaved changes are still pending.
        if (_modified) {
            _activity.navBar.setActionText(R.string.Button_SaveRacerProfile);
        } else {
            _activity.navBar.setActionText("");
        }

        // The back button reads Dismiss, and pressing it leads to handleBack.
        _activity.navBar.setBackText(StringUtil.loc(R.string.Button_Dismiss));

        // Disable back to prevent possible loss of data
        _activity.backDisabled = true;
    }

    // ******************************************************************************************
    // *
    // *** Internal Helpers ***
    // *
    // ******************************************************************************************

    private void setModified(boolean modified) {
        // Keeps the nav bar's action text in step with the flag: Save while modified, empty text
        // otherwise.
        _modified = modified;

        // update actionText to reflect _modified flag
        if (_modified) {
            _activity.navBar.setActionText(R.string.Button_SaveRacerProfile);
        } else {
            _activity.navBar.setActionText("");
        }
    }

    /**
     * Shared by both launcher callbacks: it shows the bitmap, keeps it for handleAction to save
     * and marks the form modified, and a null bitmap changes nothing.
     */
    private void setRacerBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }

        // set racer bitmap image and required class variable to display when view appears
        _avatarImageButton.setImageBitmap(bitmap);

        // update class variable
        racerBitmap = bitmap;

        // Set the modification flag to true
        setModified(true);
    }

    // ******************************************************************************************
    // *
    // *** NavBarDelegate Protocol ***
    // *
    // ******************************************************************************************

    /**
     * @inheritDoc
     */
    @Override
    public void handleBack() {

        // error protection
        if (_activity == null) {
            return;
        }

        // Dismiss saves nothing: it only re-enables back navigation and hands the delegate the
        // unchanged racer, which is null when creating; without a delegate, back stays disabled
        // until onStop.
        _activity.runOnUiThread(() -> {
            // inform delegate
            if (delegate != null) {
                _activity.backDisabled = false;
                delegate.racerEdited(racer);
            }
        });
    }

    /**
     * @inheritDoc
     */
    @Override
    public void handleAction() {

        // error protection
        if (_activity == null) {
            return;
        }

        // Save is ignored until some edit has set _modified.
        if (! _modified) {
            return;
        }

        String racerNameStringr = null;
        Editable nameEditable = _nameEditText.getText();
        if (nameEditable != null) {
            racerNameStringr = nameEditable.toString();
        }

        String racerEmailStringr = null;
        Editable emailEditable = _emailEditText.getText();
        if (emailEditable != null) {
            racerEmailStringr = emailEditable.toString();
        }

        // An empty name saves nothing and shows no message. The duplicate check compares by
        // reference, so keeping a racer's own current name passes, while renaming it to another
        // racer's name shows the toast and leaves the fragment open.
        if ((racerNameStringr != null) && !racerNameStringr.isEmpty()) {
            TLDTSRacer match = TLDTSRacer.findRacerWithName(racerNameStringr);
            if ((match != null) && (match != racer)) {
                Toast.makeText(_activity, String.format(StringUtil.loc(R.string.Alert_RacerNameExists_Message), racerNameStringr), Toast.LENGTH_LONG).show();
                return;
            }

            // see if we need to create racer
            if (racer == null) {
                // The new racer receives the stored local racer identifier, or null if none has
                // been stored.
                String localRacerIdentifier = _mainViewModel.sharedSettings.getString("kKey_Racer_LocalRacerIdentifier", null);
                racer = TLDTSRacer.createRacerWithName(racerNameStringr, localRacerIdentifier, racerBitmap);
            } else {
                // set the name
                racer.set_name(racerNameStringr);

                // set the avatar (bitmap)
                byte[] avatarData = TLDTSRacer.getDigestForAvatarBitmap(racerBitmap);
                // The stored avatar is only replaced when getDigestForAvatarBitmap returns data
                // for the current bitmap.
                if (avatarData != null) {
                    racer.set_image(avatarData);
                }
            }

            // set email if provided
            if (racer != null) {
                // An empty email field leaves any stored email as it was.
                if ((racerEmailStringr != null) && !racerEmailStringr.isEmpty()) {
                    racer.set_email(racerEmailStringr);
                }
            }
            // commit changes
            ManagedObjectContext.sharedContext.commitChanges();

            // pop fragment
            _activity.runOnUiThread(() -> {
                // The changes are committed before this pop runs, so the delegate's reload sees
                // the saved racer.
                _activity.getSupportFragmentManager().popBackStack();

                // inform delegate
                if (delegate != null) {
                    _activity.backDisabled = false;
                    delegate.racerEdited(racer);
                }
            });
        }
    }

    // ******************************************************************************************
    // *
    // *** NotificationObserver Protocol ***
    // *
    // ******************************************************************************************

    /**
     * @inheritDoc
     */
    @Override
    public void handleNotification(@NonNull String notificationName, @Nullable HashMap<String, Object> userInfo) {
        // Decodes the library image whose URI the picker callback left on the activity and applies
        // it as the avatar.
        if (notificationName.equals("TLPhotoLibraryImageSelectedNotification")) {

            if ((_activity != null) && (_activity.selectedImageURI != null)) {
                String path = _activity.selectedImageURI.getPath();
                MainViewModel.i.log(Log.INFO, TAG, "Selected image path: " + path);
                // set racer bitmap image and required class variable to display when view appears
                // switched to main thread
                if (_activity != null) {
                    _activity.runOnUiThread(()->{
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // inSampleSize 4 decodes at a quarter of each dimension, and the result is
                        // then scaled to 128 by 128 without keeping the aspect ratio; for example,
                        // a 4000x3000 photo decodes to 1000x750 and then becomes 128x128.
                        options.inSampleSize = 4;
                        try {
                            int desiredSize = 128;
                            Bitmap bitmap;
                            // try-with-resources closes the content stream even when decoding
                            // throws.
                            try (InputStream in = _activity.getContentResolver().openInputStream(_activity.selectedImageURI)) {
                                bitmap = BitmapFactory.decodeStream(in, null, options);
                            }
                            Bitmap tmpBitmap = null;
                            // When decoding returns null the shown avatar and racerBitmap stay as
                            // they were, though setModified(true) below still runs.
                            if (bitmap != null) {
                                // resize for avatar
                                tmpBitmap = Bitmap.createScaledBitmap(bitmap, desiredSize, desiredSize, true);
                                _avatarImageButton.setImageBitmap(tmpBitmap);
                                racerBitmap = tmpBitmap;
                            }
                            // Set the modification flag to true
                            setModified(true);
                        } catch (IOException e) {
                            // A failed image read is logged and the current avatar is kept.
                            MainViewModel.i.log(Log.ERROR, TAG, "Unable to read selected image: " + e.getMessage());
                        }
                   });
                }
            }
            // Cleared once the notification has been handled, whether or not an image was loaded.
            _selectingImage = false;
        }
    }

    /**
     * Fragment edit protocol definition
     */
    public interface DTSRacerEditFragmentDelegate {

        /**
         * Delegate call when racer changed
         * @param racer The edited racer
         */
        void racerEdited(TLDTSRacer racer);
    }
}
