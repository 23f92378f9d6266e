/*
 * Shows a horizontally scrolling row of vehicle models and lets the user pick one, name it, and
 * create a new vehicle from it. reloadData runs on every resume and rebuilds the row from the
 * category's models, or from the uncategorized models when no category is set. It filters models
 * by product type, tester settings and the connected receiver board. Tapping a model finds a free
 * default name and opens a naming dialog. Saving creates and registers the vehicle, then pops two
 * back-stack entries. While started, the fragment observes receiver status changes; each one
 * closes any open dialog and pops this screen.
 */
package com.garmevel.traxxaslink.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.NotificationObserver;
import com.garmevel.traxxaslink.R;
import com.garmevel.traxxaslink.bart.message.GarmevelMessage;
import com.garmevel.traxxaslink.customviews.NavBar;
import com.garmevel.traxxaslink.traxxasdb.TLModelCategory;
import com.garmevel.traxxaslink.traxxasdb.TLVehicle;
import com.garmevel.traxxaslink.traxxasdb.TLVehicleModel;
import com.garmevel.traxxaslink.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class ModelSelectSubtypeFragment extends GarmevelFragment implements NavBar.NavBarDelegate, NotificationObserver
{
    /**
     * Filled only by reloadData and set in onCreateView, so it exists by the time onResume
     * triggers a reload.
     */
    private LinearLayout _modelContainer;
    /**
     * The naming dialog currently showing, or null. Either dialog button, a receiver status
     * notification or onDestroyView clears it, so no handler acts on a dialog that is already
     * closed.
     */
    private AlertDialog _editNameAlertDialog = null;
    /**
     * Holds the vehicle created by the most recent save, or null if that creation failed.
     */
    private TLVehicle _vehicle;

    /**
     * Set by the caller before the fragment resumes. When it is null, reloadData lists
     * uncategorized models instead.
     */
    public TLModelCategory modelCategory;

    public ModelSelectSubtypeFragment()
    {
        // These base-class fields supply the title text and the tracking name for this screen.
        _titleResourceId = R.string.Title_ChooseModel;
        _trackingTitle = "model_select_subtype";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootLayout = inflater.inflate(R.layout.fragment_model_select_subtype, container, false);

        HorizontalScrollView scrollView = (HorizontalScrollView) rootLayout.findViewById(R.id.model_select_subtype_vehicle_scrollview);

        _modelContainer = (LinearLayout) rootLayout.findViewById(R.id.model_select_subtype_vehicle_container);
        return rootLayout;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The row is rebuilt on each resume, so filtering reflects the current receiver board and
        // test settings.
        this.reloadData();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // The dialog is dismissed together with the view so it does not stay on screen after the
        // fragment's layout is gone.
        if (_editNameAlertDialog != null)
        {
            _editNameAlertDialog.dismiss();
            _editNameAlertDialog = null;
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Registration here is paired with removal in onStop, so notifications arrive only while
        // the fragment is started.
        if (_mainViewModel.notificationCenter != null)
        {
            _mainViewModel.notificationCenter.addObserver(this, "TLReceiverStatusChangedNotification");
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        if (_mainViewModel.notificationCenter != null)
        {
            _mainViewModel.notificationCenter.removeObserver(this, "TLReceiverStatusChangedNotification");
        }
    }


    @Override
    public void handleAction()
    {
    }


    @Override
    public void handleBack()
    {

    }

    /**
     * Converts density-independent pixels using the application's display metrics. For example, at
     * density 2.0, 64 dp gives 128 pixels; the int cast drops any fraction.
     */
    public static int toPixels(int dp)
    {
        Resources r = MainViewModel.i.getApplication().getResources();
        int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
        return pixels;
    }


    private void reloadData()
    {
        // Returns without building anything when the fragment is not attached to an activity.
        if (_activity == null)
            return;

        // Each model button is given the full display width in pixels, so one model fills the
        // screen per scroll step.
        Display display = _activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        // The container is cleared first, because otherwise every resume would append a second
        // copy of the row.
        _modelContainer.removeAllViews();

        TLVehicleModel[] models = null;
        if (this.modelCategory != null)
            models = this.modelCategory.sortedModels();
        else
            models = TLVehicleModel.allUncategorizedModels();

        // Filter out SnapOn unless uninhibited by the testing setting in tester mode
        ArrayList<TLVehicleModel> filteredModels = new ArrayList<TLVehicleModel>();
        boolean testMode = _mainViewModel.testerMode();

        // A model is kept only if it passes both checks: its product type is not 5150 (or the
        // uninhibit setting and tester mode are both on), and snapOnVerCheck is false. So with a
        // receiver connected and board type BRD_NONE, a model whose version starts with "69071" is
        // dropped even in tester mode.
        for (TLVehicleModel model : models)
        {
            // Exclude 69071 models while a TQi3, pending or unknown RX board is connected
            boolean snapOnVerCheck = (_link.isRxConnected() && model.get_version().startsWith("69071") &&
                    (GarmevelMessage.isTQi3RX(_link.rxBoardType) || _link.rxBoardType == GarmevelMessage.BoardType.BRD_PENDING_TSM_RX || _link.rxBoardType == GarmevelMessage.BoardType.BRD_NONE));

            if (model.get_productTypeValue() != 5150 ||
                    (_mainViewModel.sharedSettings.getBoolean("kKey_Testing_UninhibitSnapOn", false) && testMode))
            {
                if (!snapOnVerCheck)
                    filteredModels.add(model);
            }
        }
        models = filteredModels.toArray(new TLVehicleModel[filteredModels.size()]);

        for (final TLVehicleModel model : models)
        {
            LinearLayout layout = new LinearLayout(_activity);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            layout.setLayoutParams(layoutParams);
            layout.setOrientation(LinearLayout.VERTICAL);

            // The weight lets the button take the vertical space the 64 dp label leaves in the
            // column.
            LinearLayout.LayoutParams imageButtonLayoutParams = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
            imageButtonLayoutParams.weight = 1.0f;

            ImageButton button = new ImageButton(_activity);
            button.setLayoutParams(imageButtonLayoutParams);
            String path = model.getVehicleBodyImagePath();
            // The image, transparent background and fit scaling are applied only for a non-empty
            // path; otherwise the button keeps its default look.
            if (path != null && !path.isEmpty())
            {
                Bitmap image = MainViewModel.i.loadEncryptedBitmap(path);
                if (image != null)
                    button.setImageBitmap(image);

                button.setBackgroundColor(Color.TRANSPARENT);
                button.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }

            button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The activity may have detached between building the row and the tap.
                    if (_activity == null)
                        return;

                    // Find a vehicle name that is not in use yet
                    TLVehicle[] vehicles = TLVehicle.allInstances();
                    String testName = model.get_name();
                    boolean hasDuplicate = true;
                    int index = 0;
                    // Names are compared case-insensitively against a fixed snapshot of all
                    // vehicles, adding " (n)" until one is free. Example: with "Slash" and "slash
                    // (1)" existing, "Slash" matches, then "Slash (1)" matches, so the default
                    // becomes "Slash (2)".
                    while (hasDuplicate)
                    {
                        hasDuplicate = false;
                        for (TLVehicle vehicle : vehicles)
                        {
                            if (vehicle.get_name().equalsIgnoreCase(testName))
                            {
                                hasDuplicate = true;
                                break;
                            }
                        }
                        if (hasDuplicate == true)
                        {
                            index++;
                            testName = model.get_name() + " (" + index + ")";
                        }
                    }
                    _editNameAlertDialog = new AlertDialog.Builder(_activity).create();
                    _editNameAlertDialog.setTitle(R.string.Alert_EditVehicleName_Title);

                    final EditText input = new EditText(_activity);
                    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                    // The free name goes in as the hint, not the text, so an untouched field still
                    // yields it on save.
                    input.setHint(testName);
                    _editNameAlertDialog.setView(input);
                    _editNameAlertDialog.setView(input);

                    _editNameAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE, StringUtil.loc(R.string.Button_Save), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int wich)
                        {
                            // Cleared before anything else, because the dialog closes whether or
                            // not creation goes ahead.
                            _editNameAlertDialog = null;

                            if (_activity == null || _link == null)
                                return;

                            Editable editableText = input.getText();
                            String name = "";
                            // Typed text takes precedence; otherwise the hint is used. The name is
                            // empty only when the model's own name is empty, and then nothing is
                            // created.
                            if (editableText != null && editableText.length() > 0)
                                name = editableText.toString();
                            else
                                name = input.getHint().toString();

                            if (!name.isEmpty())
                            {
                                // When creation returns null, nothing is registered and the screen
                                // stays open.
                                _vehicle = TLVehicle.createVehicleWithModelVersion(model.get_version());
                                if (_vehicle != null)
                                {
                                    // When the link is available, first-time-connected is set to
                                    // false on the new vehicle.
                                    if (_link.isLinkAvailable())
                                        _vehicle.set_firstTimeConnected(false);
                                    _vehicle.set_name(name);

                                    // The vehicle is registered only after its name is set, so it
                                    // is registered with the chosen name.
                                    _link.registerAndSetNewVehicle(_vehicle);

                                    _activity.runOnUiThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            // Two entries are popped to leave both selection
                                            // screens. A failure is printed and reported to
                                            // Crashlytics instead of crashing.
                                            try
                                            {
                                                // Pop this view and the one before it
                                                _activity.getSupportFragmentManager().popBackStack();
                                                _activity.getSupportFragmentManager().popBackStack();
                                            } catch (Exception e)
                                            {
                                                e.printStackTrace();
                                                FirebaseCrashlytics.getInstance().recordException(e);
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    });
                    // Cancel only clears the field; no vehicle is created.
                    _editNameAlertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, StringUtil.loc(R.string.Button_Cancel), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int wich)
                        {
                            _editNameAlertDialog = null;
                        }
                    });
                    _editNameAlertDialog.show();
                }
            });

            // Each model gets a fixed 64 dp label strip below its button.
            LinearLayout.LayoutParams bodyNameLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, toPixels(64));
            TextView bodyName = new TextView(_activity);
            bodyName.setLayoutParams(bodyNameLayoutParams);
            // The label has a black background with alpha 0x40, so it is mostly see-through.
            bodyName.setBackgroundColor(0x40000000);
            bodyName.setTextColor(Color.WHITE);
            bodyName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
            bodyName.setGravity(Gravity.CENTER);

            // In tester mode the label also shows the model version, as "name (version)".
            if (!_mainViewModel.testerMode())
                bodyName.setText(model.get_name());
            else
                bodyName.setText(String.format("%s (%s)", model.get_name(), model.get_version()));

            layout.addView(button);
            layout.addView(bodyName);

            _modelContainer.addView(layout);
        }
    }


    @Override
    public void handleNotification(String name, HashMap<String, Object> parameters)
    {
        // Only the notification name registered in onStart is handled; any other name is ignored.
        if (name.equals("TLReceiverStatusChangedNotification"))
        {
            // Any naming dialog is closed first, so it cannot save after the receiver state has
            // changed.
            if (_editNameAlertDialog != null)
            {
                _editNameAlertDialog.dismiss();
                _editNameAlertDialog = null;
            }

            // With no link, the dialog is still closed but the screen is not popped.
            if (_link == null)
                return;

            if (_activity != null)
            {
                // The pop is posted to the UI thread, where fragment manager operations belong;
                // exceptions are reported as in the save path.
                _activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            // Pop this view
                            _activity.getSupportFragmentManager().popBackStack();
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                });
            }
        }
    }

}
