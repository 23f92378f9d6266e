/*
 * Shows an About screen as a flat list of section headers and label/value rows: app version, build
 * date and a privacy policy link, plus attached firmware devices, firmware updates and radio
 * module details when those are available. reloadData rebuilds _listItems from the view model, the
 * firmware version singleton and the link. It runs on every resume and on each subscribed
 * notification, then asks the adapter to redraw. The adapter exists only after onCreateView, and
 * observers live only between onStart and onStop.
 */
package com.garmevel.traxxaslink.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garmevel.traxxaslink.BuildConfig;
import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.NotificationObserver;
import com.garmevel.traxxaslink.R;
import com.garmevel.traxxaslink.bart.message.GarmevelMessage.BoardType;
import com.garmevel.traxxaslink.firmware.FirmwareDevice;
import com.garmevel.traxxaslink.firmware.FirmwareVersionMonster;
import com.garmevel.traxxaslink.util.ItemArrayWrapper;
import com.garmevel.traxxaslink.util.StringUtil;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class AboutFragment extends GarmevelFragment implements NotificationObserver {

    /**
     * Rows in display order; reloadData empties and refills this list on each call, so nothing
     * from an earlier build survives.
     */
    private final ArrayList<Item> _listItems = new ArrayList<>();
    /**
     * Stays null until onCreateView finds the ListView, which is why reloadData checks it before
     * clearing or notifying.
     */
    private ItemAdapter _listItemAdapter = null;


    public AboutFragment() {
        _titleResourceId = R.string.Title_About;
        _trackingTitle = "about";
    }


    /**
     * Base row holding the title; the subclass decides which layout getView inflates for it.
     */
    public static class Item {
        protected final Context context;
        protected final String title;

        public Item(Context context, String title) {
            this.context = context;
            this.title = title;
        }
    }


    /**
     * Header row with only a title, drawn from the section layout and not clickable.
     */
    public static class SectionItem extends Item {
        public SectionItem(Context context, String title) {
            super(context, title);
        }
    }


    /**
     * Label/value row: the title sits in the title view and the detail text goes into the
     * accessory area.
     */
    public static class DetailItem extends Item {
        public final String detail;

        public DetailItem(Context context, String title, String detail) {
            super(context, title);
            this.detail = detail;
        }
    }


    public static class ItemAdapter extends ItemArrayWrapper<Item> {
        public ItemAdapter(Context ctx, ArrayList<Item> array) {
            super(ctx, array);
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            Item item = items.get(position);
            if (item != null) {
                if (item instanceof SectionItem) {
                    SectionItem sectionItem = (SectionItem) item;
                    view = inflater.inflate(R.layout.list_item_section, parent, false);
                    if (view != null) {
                        view.setClickable(false);
                        view.setLongClickable(false);
                        TextView sectionTextView = view.findViewById(R.id.list_item_section_textview);
                        sectionTextView.setText(sectionItem.title);
                    }
                } else if (item instanceof DetailItem) {
                    DetailItem detailItem = (DetailItem) item;
                    view = inflater.inflate(R.layout.list_item, parent, false);
                    if (view != null) {
                        view.setLongClickable(false);
                        view.setClickable(false);
                        TextView titleTextView = view.findViewById(R.id.list_item_title);
                        if (titleTextView != null) {
                            titleTextView.setText(detailItem.title);
                        }
                        LinearLayout accessoryLayout = view.findViewById(R.id.list_item_accessory);
                        if (accessoryLayout != null) {
                            // The value text is built in code: 18sp, opaque white (alpha byte
                            // 0xff), normal weight, appended to the accessory layout.
                            TextView accessoryTextView = new TextView(context, null);
                            accessoryTextView.setText(detailItem.detail);
                            accessoryTextView.setTextSize(18);
                            accessoryTextView.setTextColor(0xffffffff);
                            accessoryTextView.setTypeface(null, Typeface.NORMAL);
                            accessoryLayout.addView(accessoryTextView);
                        }
                    }
                }

            }

            return view;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View rootView = inflater.inflate(R.layout.fragment_about, container, false);


        ListView itemListView = rootView.findViewById(R.id.about_listview);
        if (itemListView != null) {
            _listItemAdapter = new ItemAdapter(getContext(), _listItems);
            itemListView.setAdapter(_listItemAdapter);
            // Taps are resolved against _listItems by position; section rows and every detail row
            // except the privacy policy one do nothing.
            itemListView.setOnItemClickListener((parent, view, position, id) -> {
                Item item = _listItems.get(position);
                if (item instanceof DetailItem) {
                    DetailItem detailItem = (DetailItem) item;

                    // Only the row whose title equals the localized privacy policy string opens
                    // the browser, so the match holds in every device language.
                    if (detailItem.title != null && detailItem.title.equals(StringUtil.loc(R.string.About_Section_AppInfo_PrivacyPolicy))) {
                        Bundle arguments = new Bundle();
                        // The browser fragment reads the address from the "url" argument;
                        // pushFragment puts it on top of this screen.
                        arguments.putString("url", "https://m.rc-vendor.example/tos");
                        _activity.pushFragment(R.layout.fragment_browser, arguments);
                    }
                }
            });
        }

        return rootView;
    }


    @Override
    public void onStart() {
        super.onStart();

        // Both notification names reach handleNotification, which reloads the whole list whatever
        // the name.
        _mainViewModel.notificationCenter.addObserver(this, "TLAccessoryAttachedDevicesChangedNotification");
        _mainViewModel.notificationCenter.addObserver(this, "TLReceiverPendingStatusChangedNotification");

    }

    @Override
    public void onStop() {
        super.onStop();
        // Drops every registration of this fragment, so a stopped fragment gets no reload
        // requests.
        _mainViewModel.notificationCenter.removeObserver(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilding on each resume makes a return to this screen show the current devices and
        // versions.
        reloadData();
    }


    /**
     * HELPER METHODS
     */

    private void reloadData() {
        // Order of sections: app info (always), attached devices (link available), available
        // updates (tester mode), radio module (manufacturer known).
        FirmwareVersionMonster fvm = FirmwareVersionMonster.sharedInstance();

        if (_listItemAdapter != null) {
            // The adapter is cleared before the backing list, and both end up empty until the new
            // rows are added below.
            _listItemAdapter.clear();
        }
        _listItems.clear();

        Date appBuildDate = BuildConfig.buildTime;
        // Date in medium style and time in short style, both in the device's current locale.
        String buildDate = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault()).format(appBuildDate);

        _listItems.add(new SectionItem(_activity, StringUtil.loc(R.string.About_Section_AppInfo_Title)));
        _listItems.add(new DetailItem(_activity, StringUtil.loc(R.string.About_Label_ApplicationVersion), String.format("%s", _mainViewModel.appVersion)));
        _listItems.add(new DetailItem(_activity, StringUtil.loc(R.string.About_Label_ApplicationBuildDate), buildDate));
        // The chevron is only a visual hint; the click handler matches this row by its localized
        // title, not by this detail.
        _listItems.add(new DetailItem(_activity, StringUtil.loc(R.string.About_Section_AppInfo_PrivacyPolicy), "〉"));

        if (_mainViewModel.testerMode()) {
            String appInstanceId = _mainViewModel.installHash();

            String uniqueShortId = _mainViewModel.uniqueShortId();
            String uniqueLongId = _mainViewModel.uniqueLongId();
            // With both IDs the value reads "short / long / hash". With only the short ID it reads
            // "short / hash". Otherwise only the install hash is shown, even if a long ID exists.
            if (uniqueShortId != null && uniqueLongId != null) {
                appInstanceId = String.format("%s / %s / %s", uniqueShortId, uniqueLongId, appInstanceId);
            } else if (uniqueShortId != null) {
                appInstanceId = String.format("%s / %s", uniqueShortId, appInstanceId);
            }

            _listItems.add(new DetailItem(_activity, "Device IDs", appInstanceId));
        }

        if (_link.isLinkAvailable()) {
            _listItems.add(new SectionItem(_activity, StringUtil.loc(R.string.About_Section_AttachedFirmwareDevices_Title)));

            // The map's values are copied into a list so they can be sorted by FirmwareDevice's
            // own ordering before display.
            List<FirmwareDevice> attachedDevices = new ArrayList<>(fvm.attachedDevices.values());

            Collections.sort(attachedDevices);

            for (FirmwareDevice fwd : attachedDevices) {
                String versionInfo = fwd.getMainVersionString();

                String deviceName = fwd.deviceName;

                if (_mainViewModel.testerMode()) {
                    // A null or empty GUID keeps the plain version string, even in tester mode.
                    if (fwd.deviceGUID != null && !fwd.deviceGUID.isEmpty()) {
                        // GUID is upper-cased with Locale.US so the result does not change with
                        // device language; the value reads "GUID / device hash / version".
                        versionInfo = String.format("%s / %s / %s", fwd.deviceGUID.toUpperCase(Locale.US), fwd.getDeviceHash(), fwd.getMainVersionString());
                    }

                    // Tester mode appends the numeric device type, so a device named "Hub" with
                    // type value 3 shows as "Hub (3)".
                    deviceName = String.format(Locale.US, "%s (%d)", fwd.deviceName, fwd.deviceType.getVal());
                }

                DetailItem detailItem = new DetailItem(_activity, deviceName, versionInfo);
                _listItems.add(detailItem);
            }
        }


        // The whole updates section, header included, is built only in tester mode.
        if (_mainViewModel.testerMode()) {
            _listItems.add(new SectionItem(_activity, StringUtil.loc(R.string.About_Section_AvailableFirmwareUpdates_Title)));

            List<FirmwareDevice> availableUpdates = new ArrayList<>(fvm.firmwareUpdates.values());

            Collections.sort(availableUpdates);

            // Board types whose updates are hidden outside tester mode
            BoardType[] hiddenBoardTypes = new BoardType[]{
                    BoardType.BRD_GARMEVEL_4S_ESC,
                    BoardType.BRD_GARMEVEL_8S_ESC_G3,
                    BoardType.BRD_GARMEVEL_6S_ESC_G3,
                    BoardType.BRD_GARMEVEL_6S_ESC_G3A,
                    BoardType.BRD_GARMEVEL_4S_ESC_G3,
                    BoardType.BRD_GARMEVEL_2S_ESC_G3,
                    BoardType.BRD_GARMEVEL_4SM_ESC_G4,
                    BoardType.BRD_GARMEVEL_4S_ESC_G4,
            };

            // Each remaining update gets a row with its name and main version string.
            for (FirmwareDevice fwd : availableUpdates) {
                boolean deviceIsHidden = false;
                if (!MainViewModel.instance.testerMode()) {
                    for (BoardType boardType : hiddenBoardTypes) {
                        if (fwd.deviceType == boardType) {
                            deviceIsHidden = true;
                            break;
                        }
                    }
                }

                if (deviceIsHidden) {
                    continue;
                }

                // Outside tester mode the name is used as is.
                String deviceName = fwd.deviceName;
                if (_mainViewModel.testerMode()) {
                    deviceName = String.format(Locale.US, "%s (%d)", fwd.deviceName, fwd.deviceType.getVal());
                }

                DetailItem detailItem = new DetailItem(_activity, deviceName, fwd.getMainVersionString());
                _listItems.add(detailItem);
            }
        }

        // The module section appears only when a manufacturer string is known. Model and version
        // may still be null and are passed on as they are.
        if ((_link != null) && (_link.transport != null) && (_link.transport.bleModuleManufacturerString != null)) {
            _listItems.add(new SectionItem(_activity, StringUtil.loc(R.string.About_Section_Module_Title)));

            _listItems.add(new DetailItem(_activity, StringUtil.loc(R.string.About_Section_Module_Manufacturer), _link.transport.bleModuleManufacturerString));
            _listItems.add(new DetailItem(_activity, StringUtil.loc(R.string.About_Section_Module_Model), _link.transport.bleModuleModelString));

            String moduleVersion = _link.transport.bleModuleVersionString;

            if (_mainViewModel.testerMode()) {
                // Tester mode shows "system ID / hash of system ID / version"; otherwise only the
                // module's version string.
                moduleVersion = String.format("%s / %s / %s", _link.transport.bleModuleSystemIdString, StringUtil.stringToHash(_link.transport.bleModuleSystemIdString), _link.transport.bleModuleVersionString);
            }

            _listItems.add(new DetailItem(_activity, StringUtil.loc(R.string.About_Section_Module_FirmwareVersion), moduleVersion));
        }


        // One notify after the list is complete means the ListView redraws once with the finished
        // rows.
        if (_listItemAdapter != null) {
            _listItemAdapter.notifyDataSetChanged();
        }
    }


    /**
     * NOTIFICATION HANDLING
     */

    @Override
    public void handleNotification(String identifier, HashMap<String, Object> userInfo) {
        // The reload is posted to the UI thread because it changes the adapter's data and the list
        // view; identifier and userInfo are not used.
        _activity.runOnUiThread(this::reloadData);
    }
}
