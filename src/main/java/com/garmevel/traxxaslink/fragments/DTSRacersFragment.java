/*
 * Lists all racers with their name, email and avatar, and hosts DTSRacerEditFragment in a modal
 * container for adding or editing one. reloadData runs in onResume, after a delete and when the
 * edit fragment reports back; it rebuilds _racers and _listItems in the same order, so one list
 * position indexes both. Each Item finds its avatar through a hex string of the racer's image
 * bytes, reading <hex>.avatar from the app files directory and caching it in bitmapLookup. Tapping
 * a row or the nav bar action opens the edit fragment with this fragment as delegate; racerEdited
 * then takes the nav bar back, reloads and hides the container. A long press asks for confirmation
 * and marks the racer deleted by renaming it.
 */
package com.garmevel.traxxaslink.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.R;
import com.garmevel.traxxaslink.customviews.NavBar;
import com.garmevel.traxxaslink.traxxasdb.ManagedObjectContext;
import com.garmevel.traxxaslink.traxxasdb.TLDTSRacer;
import com.garmevel.traxxaslink.util.ItemArrayWrapper;
import com.garmevel.traxxaslink.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class DTSRacersFragment
        extends GarmevelFragment
        implements NavBar.NavBarDelegate, DTSRacerEditFragment.DTSRacerEditFragmentDelegate{

    /** Cached racer objects */
    private TLDTSRacer[] _racers;

    /** List data for list view of racers */
    final ArrayList<Item> _listItems = new ArrayList<>();

    /** Adapter for racers list view */
    private ItemAdapter _itemAdapter = null;

    /**
     * Read from shared settings in onStart; rows whose racer guid equals this value show the
     * local-racer marker.
     */
    private String _localRacerIdentifier;

    /**
     * Avatar cache keyed by the hex string of a racer's image bytes; only files that decoded are
     * stored, so racers with identical image bytes share one Bitmap.
     */
    private final HashMap<String, Bitmap> bitmapLookup = new HashMap<String, Bitmap>();

    /** Modal view for editing racer (name, avatar) */
    private LinearLayout _modalContainer;

    public DTSRacersFragment() {
        _titleResourceId = R.string.Title_AllRacers;
        _trackingTitle = "dts_racers";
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
        result = inflater.inflate(R.layout.fragment_dts_all_racers, container, false);
        ListView listView;
        // Get the list view from the view hierarchy. See onResume to understand how we update this collection.
        if ((listView = (ListView)result.findViewById(R.id.racers_listview)) != null) {

            _itemAdapter = new ItemAdapter(getContext(), _listItems);

            listView.setAdapter(_itemAdapter);

            // The position indexes both _listItems and _racers, which reloadData fills together.
            // The row's cached avatar is passed as racerBitmap so the editor starts from it, and a
            // null one falls back to the default in the editor's onViewCreated.
            listView.setOnItemClickListener((parent, view, position, id) -> {
                Item rowItem = _listItems.get(position);
                TLDTSRacer tloTLDTSRacer = _racers[position];
                MainViewModel.i.log(Log.INFO, TAG, String.format(Locale.US,"Selected %s", tloTLDTSRacer.get_name()));

                // Use the fragment manager to show the DTSRacerEditFragment edit racer view
                DTSRacerEditFragment popupFragment = new DTSRacerEditFragment();
                popupFragment.delegate = this;
                popupFragment.racer = tloTLDTSRacer;
                if (rowItem != null) {
                    popupFragment.racerBitmap = rowItem.bitmap;
                }
                popupFragment.backTitle = this.getLocalizedTitle();
                FragmentManager fragmentManager = _activity.getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                String nameStringr = popupFragment.getClass().getSimpleName();
                // Replacing into racers_modal_container and adding to the back stack lets the edit
                // fragment pop itself after saving; the container is shown here and hidden again
                // in racerEdited.
                fragmentTransaction.replace(R.id.racers_modal_container, popupFragment, nameStringr);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.addToBackStack(nameStringr);
                fragmentTransaction.commit();
                _modalContainer.setVisibility(View.VISIBLE);
            });

            // long click handler (for delete alert)
            listView.setOnItemLongClickListener((parent, view, position, id) -> {

                // error protection
                if (_activity == null) {
                    return true;
                }

                // get racer (for selection)
                Item rowItem = _listItems.get(position);
                TLDTSRacer tloTLDTSRacer = _racers[position];

                // initialize dialog
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(_activity);
                // configure alert dialog for delete confirm of selection
                alertDialogBuilder.setTitle(R.string.Android_Alert_Title_DeleteRacer);
                // The row's name goes into the confirmation text, and the racer object is captured
                // now for use when Delete is pressed.
                alertDialogBuilder.setMessage(String.format(StringUtil.loc(R.string.Android_Alert_Message_DeleteItem), rowItem.name));
                // set Delete button handler and show dialog for delete confirmation
                alertDialogBuilder.setPositiveButton(R.string.Button_Delete, (dialogInterface, typeAndEncoding) -> {
                    // delete racer by setting name to a marker name
                    tloTLDTSRacer.set_name("[deleted]");

                    // commit changes
                    ManagedObjectContext.sharedContext.commitChanges();

                    // reload data and update user interface (with listview refresh)
                    if (_activity != null) {
                        // Deleting only renames the racer to "[deleted]" and commits; the list is
                        // then rebuilt from allRacers on the UI thread.
                        _activity.runOnUiThread(this::reloadData);
                    }
                });
                // ... click handler for dialog when Cancel selected: do nothing
                alertDialogBuilder.setNegativeButton(R.string.Button_Cancel, (dialogInterface, typeAndEncoding) -> {
                });

                alertDialogBuilder.show();
                // Returning true consumes the long press, so the normal item click does not also
                // fire.
                return true;
            });
        }

        // data entry components
        _modalContainer = (LinearLayout)result.findViewById(R.id.racers_modal_container);

        return result;
    }

    /**
     * @inheritDoc
     */
    @Override
    public void onStart() {
        // Refreshed on every start, so a local identifier saved while this fragment was stopped is
        // picked up before the rows are drawn.
        super.onStart();

        // establish the local racer identifier (for main list item display)
        _localRacerIdentifier = _mainViewModel.sharedSettings.getString("kKey_Racer_LocalRacerIdentifier", null);

    }

    /**
     * @inheritDoc
     */
    @Override
    public void onResume() {
        super.onResume();

        // Each resume takes the nav bar back, shows the Add action and rebuilds the list from
        // storage.
        _activity.navBar.setActionText(R.string.Button_AddNewRacer);

        _activity.navBar.setDelegate(this);

        reloadData();

    }

    /**
     * Fetches allRacers again rather than reusing _racers, clears both the adapter and _listItems,
     * and rebuilds one Item per racer in the same order.
     */
    private void reloadData() {

        // Get the racers collection
        _racers = TLDTSRacer.allRacers();

        if (_itemAdapter != null) {
            _itemAdapter.clear();
        }

        // Remove all items and generate racerTitle and email, and add to _listItems variable
        _listItems.clear();
        for (TLDTSRacer racer : _racers) {
            String racerTitle = racer.get_name();
            String racerEmail = racer.get_email();
            // hex string of the avatar digest
            String racerHex = "";
            // Each image byte becomes two lowercase hex digits, with negative bytes written as
            // their unsigned value; for example, bytes 0x0A and -1 give "0aff", which names the
            // file 0aff.avatar, and an empty array gives an empty string.
            for (byte datum : racer.get_image()) {
                racerHex = String.format("%s%02x", racerHex, datum);
            }
            // create the new item
            _listItems.add(new Item(_activity, racerTitle, racerEmail, racerHex, racer));
        }

        // notify item change when adapter already configured
        if (_itemAdapter != null) {
            _itemAdapter.notifyDataSetChanged();
        }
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
    public void handleAction() {

        // error protection
        if (_activity == null) {
            return;
        }

        // Opens the edit fragment with racer null, so its Save creates a new racer instead of
        // updating one.
        _activity.runOnUiThread(() -> {
            // Use the fragment manager to show the DTSRacerEditFragment create racer view
            DTSRacerEditFragment popupFragment = new DTSRacerEditFragment();
            popupFragment.delegate = this;
            popupFragment.racer = null;
            popupFragment.backTitle = this.getLocalizedTitle();
            FragmentManager fragmentManager = _activity.getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            String nameStringr = popupFragment.getClass().getSimpleName();
            fragmentTransaction.replace(R.id.racers_modal_container, popupFragment, nameStringr);
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            fragmentTransaction.addToBackStack(nameStringr);
            fragmentTransaction.commit();
            _modalContainer.setVisibility(View.VISIBLE);
        });

    }

    // ******************************************************************************************
    // *
    // *** DTSRacerEditFragmentDelegate Protocol ***
    // *
    // ******************************************************************************************

    /**
     * {@inheritDoc}
     */
    @Override
    public void racerEdited(TLDTSRacer racer) {
        // error protection
        if (_activity == null) {
            return;
        }

        // The edit fragment took over the nav bar delegate and texts, so this restores the list's
        // back text, title, help and Add action before reloading and hiding the modal.
        _activity.runOnUiThread(() -> {
            // must handle back title
            if ((backTitle != null) && !backTitle.isEmpty()) {
                _activity.navBar.setBackText(backTitle);
            } else {
                _activity.navBar.setBackText(R.string.Title_Back);
            }
            // title from fragment method
            _activity.navBar.setTitle(this.getLocalizedTitle());

            // and help from tag
            _activity.navBar.setHelpFragment(TAG);
            _activity.navBar.setActionText(R.string.Button_AddNewRacer);
            _activity.navBar.setDelegate(this);

            reloadData();

            // hide modal container
            _modalContainer.setVisibility(View.GONE);
        });
    }

    /**
     * @inheritDoc
     */
    @Override
    public void handleBack() {

    }

    // ******************************************************************************************
    // *
    // *** DTS Racers (List) ***
    // *
    // ******************************************************************************************

    public class Item {
        protected final Context context;
        protected final String name;
        protected final String email;
        protected final String hex;
        protected final Bitmap bitmap;
        protected final TLDTSRacer racer;

        /**
         * A missing or undecodable file leaves bitmap null and is not cached, so it is read again
         * on the next reload.
         */
        public Item(Context context, String name, String email, String hex, TLDTSRacer racer) {
            this.context = context;
            this.name = name;
            this.email = email;
            this.hex = hex;
            this.racer = racer;

            // cached avatar, else load from the app files directory
            Bitmap bitmap1 = bitmapLookup.get(this.hex);
            if (bitmap1 == null) {
                String fileName = this.hex + ".avatar";
                // For example, the hex "0aff" reads <files dir>/0aff.avatar.
                String path = _activity.getFilesDir().getAbsolutePath() + "/" + fileName;
                bitmap1 = BitmapFactory.decodeFile(path);
                if (bitmap1 != null) {
                    bitmapLookup.put(this.hex, bitmap1);
                }
            }
            bitmap = bitmap1;
        }
    }

    public class ItemAdapter extends ItemArrayWrapper<Item> {
        public ItemAdapter(Context context, ArrayList<Item> items) {
            super(context, items);
        }

        @Override
        public View getView(int index, View convertView, ViewGroup parent) {
            // A new row view is inflated on every call, and for a null item the passed convertView
            // is returned unchanged.
            Item item = items.get(index);
            if (item != null) {
                convertView = inflater.inflate(R.layout.list_item_racer, parent, false);

                TextView title = (TextView)convertView.findViewById(R.id.list_item_racer_name_textview);
                if (title != null) {
                    title.setText(item.name);
                }

                TextView sub = (TextView)convertView.findViewById(R.id.list_item_racer_email_textview);
                if (sub != null) {
                    sub.setText(item.email);
                }

                ImageView img = (ImageView)convertView.findViewById(R.id.list_item_racer_avatar_imageview);
                if (img != null) {
                    img.setImageBitmap(item.bitmap);
                }

                // Local racer indicator
                TextView localDesignator = (TextView)convertView.findViewById(R.id.list_item_racer_avatar_textview);
                // Set visibility of local designator
                if (null != localDesignator) {
                    // The marker shows only when a non-empty local identifier is stored and it
                    // equals the racer's non-null guid.
                    if ((_localRacerIdentifier != null) && !_localRacerIdentifier.isEmpty() &&
                            (item.racer.get_guid() != null) && (item.racer.get_guid().equals(_localRacerIdentifier))) {
                        // set visibility to VISIBLE (aka SHOW)
                        localDesignator.setVisibility(View.VISIBLE);
                    } else {
                        // set visibility to INVISIBLE, rather than GONE, so alignment stays the same for both types
                        localDesignator.setVisibility(View.INVISIBLE);
                    }
                }
            }
            return convertView;
        }
    }
}
