/*
 * Shows the saved drive-effect profiles and lets the user save the vehicle model's current values
 * as a new profile, overwrite one, delete one, or load one into the vehicle. Each profile is a
 * JSON object with a "name", a "created" time in milliseconds, and one number for each drive
 * effect, keyed by that effect's numeric id written as a decimal string. When the view is created,
 * a background task reads the array from the app's files directory, or from a bundled asset if
 * that fails, and hands it to reloadData, which builds the list rows. Every edit replaces
 * profileArray, then calls reloadData and saveProfile, and saveProfile rewrites the whole file.
 * Loading sends each value over the link, updates the model and commits it; if the link is
 * available, the fragment then waits for one of two notifications (registered in onStart, removed
 * in onStop) before popping itself off the back stack.
 */
package com.garmevel.traxxaslink.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.NotificationObserver;
import com.garmevel.traxxaslink.R;
import com.garmevel.traxxaslink.bart.message.MessageDriveEffectSetValueRequest;
import com.garmevel.traxxaslink.bart.message.GarmevelMessage;
import com.garmevel.traxxaslink.customviews.NavBar;
import com.garmevel.traxxaslink.traxxasdb.ManagedObjectContext;
import com.garmevel.traxxaslink.traxxasdb.TLDriveEffect;
import com.garmevel.traxxaslink.traxxasdb.TLDriveEffectSetting;
import com.garmevel.traxxaslink.traxxasdb.TLVehicleModel;
import com.garmevel.traxxaslink.util.ItemArrayWrapper;
import com.garmevel.traxxaslink.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is the nav bar's delegate, so the bar's action button saves a profile, and it is a
 * notification observer so it can leave the screen once a load has been propagated.
 */
public class ProfilesFragment extends GarmevelFragment implements NavBar.NavBarDelegate, NotificationObserver {

    /**
     * Sets the title resource and tracking name, which are fields inherited from GarmevelFragment.
     */
    public ProfilesFragment() {
        _titleResourceId = R.string.Title_DriveEffectProfiles;
        _trackingTitle = "drive_effects_profiles";
    }

    /**
     * Backing list shared with the adapter, which is built over this same list; reloadData clears
     * it and refills it from profileArray.
     */
    final ArrayList<Item> _listItems = new ArrayList<>();
    private ItemAdapter _itemAdapter = null;
    /**
     * Parsed profile list. It stays null until the load task finishes, and stays null if parsing
     * fails; while it is null, reloadData, saveProfile and profile loading do nothing.
     */
    public JSONArray profileArray;
    /**
     * File the profiles are written to. The load task sets it to the path in the files directory
     * even when the contents came from the bundled asset, so saves always go to that writable
     * file.
     */
    public String profilePath;
    /**
     * Row picked for a delete or an overwrite. It is stored before the dialog opens and read later
     * in the dialog's positive-button handler.
     */
    private int selectedIndex = 0;
    /**
     * Name given to the next profile built by generateProfileObject. handleAction seeds it with
     * the vehicle's name, and the overwrite button seeds it with the existing profile's name.
     */
    public String editedProfileName;
    /**
     * Set after a loaded profile has been sent over an available link. The first propagation or
     * link-availability notification clears it, so only one of them pops the screen.
     */
    private boolean _waitingOnPropagation = false;

    //region Lifecycle Methods /fragment initialization
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflates the list screen. The click handlers are attached only if the layout contains
        // the list view.
        View view = inflater.inflate(R.layout.fragment_profiles, container, false);

        ListView vehicleListView = view.findViewById(R.id.profiles_listview);
        if (vehicleListView != null) {
            // The adapter wraps _listItems directly, so reloadData only has to refill that list
            // and notify the adapter.
            _itemAdapter = new ItemAdapter(getContext(), _listItems);
            vehicleListView.setAdapter(_itemAdapter);

            // A tap on a row loads that profile into the vehicle. It synchronizes on the fragment,
            // as the delete and overwrite handlers do when they swap profileArray.
            vehicleListView.setOnItemClickListener((parent, item, position, id) -> {
                synchronized (ProfilesFragment.this) {
                    loadProfileAtIndex(position);
                }
            });

            // A long-press asks whether to delete the pressed profile.
            vehicleListView.setOnItemLongClickListener((parent, item, position, id) -> {
                synchronized (ProfilesFragment.this) {
                    // Rows past the end of the array open no dialog, but the press is still
                    // consumed.
                    if (profileArray != null && profileArray.length() > position) {
                        // Name used in the dialog when the stored name is missing, empty or
                        // unreadable.
                        String str = "<undefined>";
                        try {
                            JSONObject node = profileArray.getJSONObject(position);
                            str = node.getString("name");
                            if (str.isEmpty())
                                str = "<undefined>";
                        } catch (JSONException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
                        builder.setTitle(String.format(StringUtil.loc(R.string.Android_Alert_Title_DeleteItem), str));
                        builder.setMessage(String.format(StringUtil.loc(R.string.Android_Alert_Message_DeleteItem), str));
                        // The index is kept in a field because the positive handler runs later,
                        // after the dialog is shown.
                        selectedIndex = position;
                        builder.setPositiveButton(R.string.Button_Delete, (dialog , which) -> {
                            // Builds a new array that holds every entry except the selected one.
                            // For example, with three profiles and selectedIndex 1, entries 0 and
                            // 2 are copied in that order.
                            JSONArray array = new JSONArray();
                            for (int c = 0; c < profileArray.length(); c++) {
                                if (c != selectedIndex) {
                                    try {
                                        array.put(profileArray.get(c));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    }
                                }
                            }
                            // Swaps in the shortened array, rebuilds the rows and then rewrites
                            // the file, so the list and the file both drop the entry.
                            synchronized (ProfilesFragment.this) {
                                profileArray = array;
                                reloadData();
                                saveProfile();
                            }
                        });
                        // Cancel leaves the array and the file unchanged.
                        builder.setNegativeButton(R.string.Button_Cancel, (dialog, which) -> {

                        });
                        builder.show();
                    }
                }
                // Returning true consumes the long-press, so the row's tap handler does not also
                // load the profile.
                return true;
            });
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Falls back to the shared view model's activity when the base class has not set one, so
        // reloadData and the dialogs have a context.
        if (_activity == null)
            _activity = MainViewModel.i.getMainActivity();
        if (_activity != null)
            _activity.loadBackground(R.drawable.backgrounds_bart_blank_background_dark_2x);

        // Starts loading the profiles off the UI thread. The string argument is ignored by
        // doInBackground.
        new JSONLoadOperation().execute("");
    }

    @Override
    public void onStart() {
        super.onStart();
        //observe drive effect propagation and link availability notifications
        if (_activity != null) {
            if (_mainViewModel.notificationCenter != null) {
                _mainViewModel.notificationCenter.addObserver(this, "TLChannelSetupPropagatedNotification");
                _mainViewModel.notificationCenter.addObserver(this, "TLLinkAvailabilityChangedNotification");
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        //unobserve notifications
        if (_activity != null) {
            if (_mainViewModel.notificationCenter != null) {
                _mainViewModel.notificationCenter.removeObserver(this, "TLChannelSetupPropagatedNotification");
                _mainViewModel.notificationCenter.removeObserver(this, "TLLinkAvailabilityChangedNotification");
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Turns the nav bar's action into "Save Profile" and makes this fragment its delegate, so
        // pressing it calls handleAction.
        if (_activity != null && _activity.navBar != null) {
            _activity.navBar.setActionText(R.string.Button_SaveProfile);
            _activity.navBar.setDelegate(this);
            _activity.navBar.setVisibility(View.VISIBLE);
        }
    }
    //endregion

    private void reloadData() {
        // Rebuilds one list row per profile, with the name as title and one line per drive effect
        // as detail. Without an activity the rows could not be given a context, and without an
        // array there is nothing to show, so both cases return before the list is touched.
        if (_activity == null)
            return;
        if (profileArray == null)
            return;
        if (_itemAdapter != null)
            _itemAdapter.clear(); // clear items from adapter
        _listItems.clear(); //clear items from our items array

        // Row order matches array order, so a row position indexes straight into profileArray for
        // the load, delete and overwrite actions.
        for (int i = 0; i < profileArray.length(); i++) {
            String title = "";
            String detail = "";
            try {
                JSONObject node = profileArray.getJSONObject(i);
                // Keys are the effect ids formatted with Locale.US, the same way
                // generateProfileObject writes them. node.get throws if a key is absent, so a
                // profile missing any of these five keys shows as "<undefined>" with no detail.
                Object steering = node.get(String.format(Locale.US, "%d", GarmevelMessage.DriveEffect.TRX_DRVEFF_STEERING_EXPO.getVal()));
                Object throttle = node.get(String.format(Locale.US, "%d", GarmevelMessage.DriveEffect.TRX_DRVEFF_THROTTLE_EXPO.getVal()));
                Object dualRate = node.get(String.format(Locale.US, "%d", GarmevelMessage.DriveEffect.TRX_DRVEFF_STEERING_PCT.getVal()));
                Object epaBrk = node.get(String.format(Locale.US, "%d", GarmevelMessage.DriveEffect.TRX_DRVEFF_BRAKING_PCT.getVal()));
                Object throttleTrim = node.get(String.format(Locale.US, "%d", GarmevelMessage.DriveEffect.TRX_DRVEFF_THROTTLE_TRIM.getVal()));
                // Stability is optional, so profiles without that key still show their other five
                // values.
                Object stability = null;
                if (node.has(String.format(Locale.US, "%d", GarmevelMessage.DriveEffect.TRX_DRVEFF_STABILITY.getVal())))
                    stability = node.get(String.format(Locale.US, "%d", GarmevelMessage.DriveEffect.TRX_DRVEFF_STABILITY.getVal()));
                // A value that is present but not numeric is shown as 0.
                float fSteering = (steering instanceof Number) ? ((Number)steering).floatValue() : 0.0f;
                float fThrottle = (throttle instanceof Number) ? ((Number)throttle).floatValue() : 0.0f;
                float fDualRate = (dualRate instanceof Number) ? ((Number)dualRate).floatValue() : 0.0f;
                float fEpaBrk = (epaBrk instanceof Number) ? ((Number)epaBrk).floatValue() : 0.0f;
                float fThrottleTrim = (throttleTrim instanceof Number) ? ((Number)throttleTrim).floatValue() : 0.0f;
                // With a stability value the detail has six lines, starting with the stability
                // line; without one it has five. %.0f rounds for display, so a stored 42.6 shows
                // as 43.
                if (stability instanceof Number) {
                    float fStability = ((Number)stability).floatValue();
                    detail = String.format(Locale.US, "%s: %.0f\n%s: %.0f\n%s: %.0f\n%s: %.0f\n%s: %.0f\n%s: %.0f",
                            StringUtil.loc(R.string.DriveEffect_TSMAssistancePercent).toUpperCase(), fStability,
                            StringUtil.loc(R.string.DriveEffect_SteeringSensitivity).toUpperCase(), fSteering,
                            StringUtil.loc(R.string.DriveEffect_ThrottleSensitivity).toUpperCase(), fThrottle,
                            StringUtil.loc(R.string.DriveEffect_SteeringPercent).toUpperCase(), fDualRate,
                            StringUtil.loc(R.string.DriveEffect_BrakingPercent).toUpperCase(), fEpaBrk,
                            StringUtil.loc(R.string.DriveEffect_ThrottleTrim).toUpperCase(), fThrottleTrim);
                } else {
                    detail = String.format(Locale.US, "%s: %.0f\n%s: %.0f\n%s: %.0f\n%s: %.0f\n%s: %.0f",
                            StringUtil.loc(R.string.DriveEffect_SteeringSensitivity).toUpperCase(), fSteering,
                            StringUtil.loc(R.string.DriveEffect_ThrottleSensitivity).toUpperCase(), fThrottle,
                            StringUtil.loc(R.string.DriveEffect_SteeringPercent).toUpperCase(), fDualRate,
                            StringUtil.loc(R.string.DriveEffect_BrakingPercent).toUpperCase(), fEpaBrk,
                            StringUtil.loc(R.string.DriveEffect_ThrottleTrim).toUpperCase(), fThrottleTrim);
                }
                title = (String)node.get("name");
            } catch (JSONException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
                // A profile that fails to read still gets a row, so row positions stay aligned
                // with array indexes.
                detail = "";
                title = "<undefined>";
            }
            Item item = new Item(_activity, title, detail);
            _listItems.add(item);
        }
        // The adapter was cleared at the start, so it must be notified after refilling or the list
        // stays empty.
        if (_itemAdapter != null)
            _itemAdapter.notifyDataSetChanged();
    }

    private void saveProfile() {
        // An empty array is written as well, so when no profiles remain the file is left with an
        // empty list.
        if (profileArray == null)
            return;
        String fileContents = null;
        // No path means the load task has not finished or the files directory was unavailable, so
        // nothing is written.
        if (profilePath == null || profilePath.isEmpty())
            return;
        // Produces compact JSON, for example "[]" for an empty array, which the load task can
        // parse back.
        fileContents = profileArray.toString();
        if (fileContents == null || fileContents.isEmpty())
            return;
        try {
            // The FileWriter replaces the whole file on each save, so the file always mirrors
            // profileArray.
            FileWriter profileWriter = new FileWriter(profilePath);
            profileWriter.write(fileContents);
            profileWriter.flush();
            profileWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Applies the profile at index to the connected vehicle. It needs an activity, a link and a
     * vehicle, and an index at or past the end of the array is ignored.
     */
    private void loadProfileAtIndex(int index) {
        if (_activity == null || _link == null || _link.vehicle == null)
            return;
        if (profileArray == null)
            return;
        if (profileArray.length() <= index)
            return;
        boolean effectsUpdated = false;
        if (_link != null && _link.vehicle != null) {
            TLVehicleModel model = _link.vehicle.get_model();
            if (model != null) {
                try {
                    // The values are applied in this order: braking, steering sensitivity,
                    // steering percent, throttle sensitivity, throttle trim, stability. For each
                    // one the value is sent over the link first and then stored in the model.
                    // getDouble throws if one of the first five keys is missing; the values
                    // already applied stay applied, but nothing is committed.
                    JSONObject node = (JSONObject) profileArray.getJSONObject(index);
                    float eval = (float)node.getDouble(String.format(Locale.US, "%d", GarmevelMessage.DriveEffect.TRX_DRVEFF_BRAKING_PCT.getVal()));
                    updateEffectValue(eval, GarmevelMessage.DriveEffect.TRX_DRVEFF_BRAKING_PCT);
                    model.set_brakingPercent(eval);
                    float eval2 = (float)node.getDouble(String.format(Locale.US, "%d", GarmevelMessage.DriveEffect.TRX_DRVEFF_STEERING_EXPO.getVal()));
                    updateEffectValue(eval2, GarmevelMessage.DriveEffect.TRX_DRVEFF_STEERING_EXPO);
                    model.set_steeringSensitivity(eval2);
                    float eval3 = (float)node.getDouble(String.format(Locale.US, "%d", GarmevelMessage.DriveEffect.TRX_DRVEFF_STEERING_PCT.getVal()));
                    updateEffectValue(eval3, GarmevelMessage.DriveEffect.TRX_DRVEFF_STEERING_PCT);
                    model.set_steeringPercent(eval3);
                    float eval4 = (float)node.getDouble(String.format(Locale.US, "%d", GarmevelMessage.DriveEffect.TRX_DRVEFF_THROTTLE_EXPO.getVal()));
                    updateEffectValue(eval4, GarmevelMessage.DriveEffect.TRX_DRVEFF_THROTTLE_EXPO);
                    model.set_throttleSensitivity(eval4);
                    float eval5 = (float)node.getDouble(String.format(Locale.US, "%d", GarmevelMessage.DriveEffect.TRX_DRVEFF_THROTTLE_TRIM.getVal()));
                    updateEffectValue(eval5, GarmevelMessage.DriveEffect.TRX_DRVEFF_THROTTLE_TRIM);
                    model.set_throttleTrim(eval5);
                    String stabilityKey = String.format(Locale.US, "%d", GarmevelMessage.DriveEffect.TRX_DRVEFF_STABILITY.getVal());
                    // A profile saved without stability resets it to 50.
                    if (node.has(stabilityKey)) {
                        float eval6 = (float) node.getDouble(stabilityKey);
                        updateEffectValue(eval6, GarmevelMessage.DriveEffect.TRX_DRVEFF_STABILITY);
                        model.set_stabilityPercent(eval6);
                    } else {
                        updateEffectValue(50.0f, GarmevelMessage.DriveEffect.TRX_DRVEFF_STABILITY);
                        model.set_stabilityPercent(50.0f);
                    }
                    effectsUpdated = true;
                    // Persists the model changes. It is reached only when every value was applied.
                    ManagedObjectContext.sharedContext.commitChanges();
                } catch (JSONException e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }
        // When values went out over a live link, the screen stays put and back navigation is
        // locked until handleNotification sees propagation finish or the link change. In every
        // other case, including a missing model or a JSON failure, the fragment pops at once.
        if (effectsUpdated && _link != null && _link.isLinkAvailable()) {
            _link.propagateDriveEffectAndChannelSetup();
            _waitingOnPropagation = true;
            if (_activity != null) {
                // runOnUiThread runs the block at once when the caller is already on the UI
                // thread, as it is for row taps.
                _activity.runOnUiThread(() -> {
                    _activity.backDisabled = true;
                    if (_activity.navBar != null)
                        _activity.navBar.showBackButton(false);
                    Toast t = Toast.makeText(_activity, R.string.Android_Toast_SendingDriveEffects, Toast.LENGTH_LONG);
                    t.show();
                    MainViewModel.i.log(Log.INFO, TAG, "Waiting for drive effects propagation...");
                });
            }
        } else {
            if (_activity != null) {
                FragmentManager fm = _activity.getSupportFragmentManager();
                fm.popBackStack();
            }
        }
    }

    /**
     * Snapshots the vehicle model's current drive-effect values into a new profile object, or
     * returns null when there is no link, vehicle or model. Its keys match what reloadData and
     * loadProfileAtIndex read. If a put throws, the partly filled object is still returned.
     */
    private JSONObject generateProfileObject() {
        if (_link == null || _link.vehicle == null)
            return null;
        JSONObject result = null;
        TLVehicleModel model = _link.vehicle.get_model();
        if (model == null)
            return null;
        result = new JSONObject();
        try {
            result.put("name", editedProfileName);
            result.put("created", System.currentTimeMillis());
            result.put(String.format(Locale.US, "%d", GarmevelMessage.DriveEffect.TRX_DRVEFF_BRAKING_PCT.getVal()), model.get_brakingPercentValue());
            result.put(String.format(Locale.US, "%d", GarmevelMessage.DriveEffect.TRX_DRVEFF_STEERING_EXPO.getVal()), model.get_steeringSensitivityValue());
            result.put(String.format(Locale.US, "%d", GarmevelMessage.DriveEffect.TRX_DRVEFF_STEERING_PCT.getVal()), model.get_steeringPercentValue());
            result.put(String.format(Locale.US, "%d", GarmevelMessage.DriveEffect.TRX_DRVEFF_THROTTLE_EXPO.getVal()), model.get_throttleSensitivityValue());
            result.put(String.format(Locale.US, "%d", GarmevelMessage.DriveEffect.TRX_DRVEFF_THROTTLE_TRIM.getVal()), model.get_throttleTrimValue());
            result.put(String.format(Locale.US, "%d", GarmevelMessage.DriveEffect.TRX_DRVEFF_STABILITY.getVal()), model.get_stabilityPercent());
        } catch (JSONException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return result;
    }

    /**
     * Turns a real value into a setting through the effect's TLDriveEffect. The request goes out
     * only while the link is available; otherwise the setting is built and dropped, and the caller
     * still updates the model.
     */
    private void updateEffectValue(float eval, GarmevelMessage.DriveEffect effectId) {
        if (_link == null)
            return;
        TLDriveEffectSetting setting;
        TLDriveEffect driveEffect = TLDriveEffect.driveEffectForId(effectId);
        setting = driveEffect.settingWithRealValue(eval);
        if (_link.isLinkAvailable()) {
            MessageDriveEffectSetValueRequest request = new MessageDriveEffectSetValueRequest(setting, true);
            _link.sendMessage(request);
        }
    }

    //region NavBarDelegate
    @Override
    public void handleAction() {
        // Nav bar action. It asks for a name and appends the model's current values as a new
        // profile at the end of the list.
        if (_activity == null || _link == null || _link.vehicle == null)
            return;
        AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
        // The vehicle's name is the default and is shown as the hint. An empty entry keeps it, so
        // the profile is then named after the vehicle.
        editedProfileName = _link.vehicle.get_name();
        builder.setTitle(R.string.DriveEffectProfiles_Alert_EditProfileName_Title);
        final EditText input = new EditText(_activity);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        input.setHint(editedProfileName);
        builder.setView(input);
        builder.setPositiveButton(R.string.Button_Save, (dialog, which) -> {
            String nameStr = null;
            Editable edittext = input.getText();
            if (edittext != null) {
                nameStr = edittext.toString();
                if (!nameStr.isEmpty())
                    editedProfileName = nameStr;
                JSONObject profileObject = generateProfileObject();
                // If the array has not loaded yet, nothing is added, and the reloadData and
                // saveProfile calls below both return without doing anything.
                if (profileObject != null && profileArray != null)
                    profileArray.put(profileObject);
                reloadData();
                saveProfile();
            }
        });
        builder.setNegativeButton(R.string.Button_Cancel, (dialog, which) -> {

        });
        builder.show();
    }

    @Override
    public void handleBack() {
        //noop
    }
    //endregion

    //region JSONLoadOperation
    private class JSONLoadOperation extends AsyncTask<String, Void, String> {
        //This will hold json for return
        JSONArray jsonArray;
        /**
         * Set on the background thread and read by onPostExecute on the UI thread once the task is
         * done.
         */
        String path;

        @Override
        protected String doInBackground(String... strings) {
            if (MainViewModel.i == null)
                return null;
            //try to load file stored locally
            String jsonString = null;
            File filesDir = MainViewModel.i.getApplication().getFilesDir();
            if (filesDir != null) {
                // The path is set whenever the files directory exists, even if the file is absent,
                // so a later save creates the file there.
                path = filesDir + "/drive_effect_profiles.dat";
                try {
                    File effectsFile = new File(path);
                    if (effectsFile.exists()) {
                        FileInputStream fis = new FileInputStream(effectsFile);
                        try {
                            // For a local file, available() gives the bytes left to read, which
                            // serves as the buffer size here. An empty file leaves jsonString
                            // null, so the asset is used instead.
                            int size = fis.available();
                            if (size > 0) {
                                byte[] buffer = new byte[size];
                                fis.read(buffer);
                                jsonString = new String(buffer, StandardCharsets.UTF_8);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        } finally {
                            try {
                                fis.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (FileNotFoundException e) {
                    // Logs the missing file and records the exception. The asset fallback below
                    // still runs.
                    MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US, "File not found at location: %s", path));
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
            if (jsonString == null) {
                //try to load file stored in assets
                try (InputStream is = MainViewModel.i.getApplication().getAssets().open("drive_effect_profiles.dat")) {
                    int size = is.available();
                    if (size > 0) {
                        byte[] buffer = new byte[size];
                        is.read(buffer);
                        jsonString = new String(buffer, StandardCharsets.UTF_8);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
            if (jsonString == null || jsonString.isEmpty())
                return null;
            try {
                // If parsing fails, jsonArray stays null and no profiles are shown or saved.
                jsonArray = new JSONArray(jsonString);
            } catch (JSONException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread, so profilePath and profileArray are assigned there and the
            // list can be rebuilt directly.
            super.onPostExecute(result);
            profilePath = path;
            profileArray = jsonArray;
            reloadData();
        }
    }
    //endregion

    //region NotificationObserver
    @Override
    public void handleNotification(String name, HashMap<String, Object> userInfo) {
        // Only acts while a loaded profile is waiting to propagate. The flag is cleared first, so
        // if the other notification arrives later it does nothing. The UI work is posted with
        // runOnUiThread so it runs on the UI thread whatever thread posts the notification.
        if (name.equals("TLChannelSetupPropagatedNotification")) {
            if (_waitingOnPropagation) {
                _waitingOnPropagation = false;
                MainViewModel.i.log(Log.INFO, TAG, "No longer waiting on drive effects propagation...");
                if (_activity != null) {
                    _activity.runOnUiThread(() -> {
                        // On propagation the user is told the values were sent, back navigation is
                        // unlocked and the fragment pops.
                        Toast t = Toast.makeText(_activity, R.string.Android_Toast_DriveEffectValueSent, Toast.LENGTH_LONG);
                        t.show();
                        _activity.backDisabled = false;
                        _activity.navBar.showBackButton(true);
                        // Any exception from popping the back stack, such as one raised after the
                        // activity has saved its state, is recorded instead of crashing.
                        try {
                            FragmentManager fm = _activity.getSupportFragmentManager();
                            fm.popBackStack();
                        } catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    });
                }
            }
        } else if (name.equals("TLLinkAvailabilityChangedNotification")) {
            // A link-availability change also ends the wait. It unlocks back navigation and pops,
            // but shows no success toast.
            if (_waitingOnPropagation) {
                MainViewModel.i.log(Log.INFO, TAG, "No longer waiting on drive effects propagation...");
                _waitingOnPropagation = false;
                if (_activity != null) {
                    _activity.runOnUiThread(() -> {
                        _activity.backDisabled = false;
                        _activity.navBar.showBackButton(true);
                        try {
                            FragmentManager fm = _activity.getSupportFragmentManager();
                            fm.popBackStack();
                        } catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    });
                }
            }
        }
    }
    //endregion

    //region Item Class
    public static class Item {
        /**
         * Immutable data for one row. The adapter shows title and detail.
         */
        protected final Context context;
        protected final String title;
        protected final String detail;

        public Item(Context context, String title, String detail) {
            this.context = context;
            this.title = title;
            this.detail = detail;
        }
    }
    //endregion

    //region ItemAdapter Class
    public class ItemAdapter extends ItemArrayWrapper<Item> {
        /**
         * Adapts the fragment's _listItems. Being an inner class, it can reach profileArray, the
         * dialogs and loadProfileAtIndex.
         */
        public ItemAdapter(Context context, ArrayList<Item> myItems) {
            super(context, myItems);
        }

        /**
         * Get a View that displays the data at the specified position in the data set.
         *
         * @param position    The position of the item within the adapter's data set of the item whose view
         *                    we want.
         * @param convertView The old view to reuse, if possible. Note: You should check that this view
         *                    is non-null and of an appropriate type before using. If it is not possible to convert
         *                    this view to display the correct data, this method can create a new view.
         *                    Heterogeneous lists can specify their number of view types, so that this View is
         *                    always of the right type (see {@link #getViewTypeCount()} and
         *                    {@link #getItemViewType(int)}).
         * @param parent      The parent that this view will eventually be attached to
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // A fresh row view is inflated on every call, and convertView is replaced, never
            // reused.
            Item item = items.get(position);
            if (item != null) {
                convertView = inflater.inflate(R.layout.item_profiles_list_item, parent, false);
                if (convertView != null) {
                    TextView title = convertView.findViewById(R.id.profiles_list_title);
                    if (title != null) {
                        title.setText(item.title);
                    }

                    TextView detail = convertView.findViewById(R.id.profiles_list_detail);
                    if (detail != null) {
                        detail.setText(item.detail);
                    }

                    Button button = convertView.findViewById(R.id.profiles_list_save_button);
                    if (button != null) {
                        // The row position is stored in the button's tag, so the click handler
                        // reads the position it was bound with.
                        button.setTag(position);
                        // Buttons that cannot take focus leave the row itself clickable, so
                        // tapping a row still loads its profile.
                        button.setFocusable(false);
                        button.setFocusableInTouchMode(false);
                        button.setOnClickListener(v -> {
                            // Reads the position back from the tag set when the row was built.
                            int index = (Integer) v.getTag();
                            String str = "<undefined>";
                            try {
                                JSONObject node = profileArray.getJSONObject(index);
                                str = node.getString("name");
                                if (str.isEmpty())
                                    str = "<undefined>";
                            } catch (JSONException e) {
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }

                            AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
                            builder.setTitle(R.string.DriveEffectProfiles_Alert_ResaveProfile_Title);
                            builder.setMessage(String.format(StringUtil.loc(R.string.DriveEffectProfiles_Alert_ResaveProfile_Message), str));
                            // The index and the name are stored before the dialog opens. Keeping
                            // the old name means the replacement profile is saved under the same
                            // title.
                            selectedIndex = index;
                            editedProfileName = str;
                            builder.setPositiveButton(R.string.Button_Save, (dialog, which) -> {
                                // Drops the old entry and appends a fresh snapshot, so an
                                // overwritten profile moves to the end. For example, overwriting
                                // index 0 of [A, B, C] gives [B, C, A'].
                                JSONArray array = new JSONArray();
                                for (int i = 0; i < profileArray.length(); i++) {
                                    if (i != selectedIndex) {
                                        try {
                                            array.put(profileArray.get(i));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                        }
                                    }
                                }
                                JSONObject profileObject = generateProfileObject();
                                // Without a vehicle model nothing is replaced, and the list and
                                // the file stay as they were.
                                if (profileObject != null) {
                                    array.put(profileObject);
                                    synchronized (ProfilesFragment.this) {
                                        profileArray = array;
                                        reloadData();
                                        saveProfile();
                                    }
                                }
                            });
                            builder.setNegativeButton(R.string.Button_Cancel, (dialog, which) -> {

                            });
                            builder.show();
                        });
                    }

                    // The load button applies the row's profile to the vehicle, just as a tap on
                    // the row does.
                    button = convertView.findViewById(R.id.profiles_list_load_button);
                    if (button != null) {
                        button.setTag(position);
                        button.setFocusable(false);
                        button.setFocusableInTouchMode(false);
                        button.setOnClickListener(v -> {
                            int index = (Integer) v.getTag();
                            if (_activity != null) {
                                _activity.runOnUiThread(() -> loadProfileAtIndex(index));
                            }
                        });
                    }
                }
            }
            // Returns the new view, or the caller's view unchanged if there is no item at this
            // position.
            return convertView;
        }
    }
    //endregion
}
