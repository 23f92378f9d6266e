/*
 * Shows a fixed list of app settings. Each row is a CheckItem (a stored boolean) or a
 * SegmentedItem (a stored int index), keyed by a SharedPreferences name. reloadData rebuilds the
 * rows on every resume, and each row reads its stored value when it is built. The adapter creates
 * a CheckBox or a RadioGroup per row, sets it from the item and registers the item as its
 * listener. When the user changes a control, the item writes the new value, runs any side effect
 * tied to that key and sends an analytics event.
 */
package com.garmevel.traxxaslink.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.R;
import com.garmevel.traxxaslink.util.ItemArrayWrapper;
import com.garmevel.traxxaslink.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PreferencesFragment extends GarmevelFragment
{
    protected enum PrefItemId
    {
        PREF_ITEM_AUDIO_WARNINGS,
        PREF_ITEM_SKIP_LAUNCH_VIDEO,
        PREF_ITEM_VIBRATION_WARNINGS,
        PREF_ITEM_THRESHOLD_WARNINGS,
        PREF_ITEM_OVERRIDE_STATUSBAR,
        PREF_ITEM_OVERRIDE_TX_SETTINGS,
        PREF_LIST_ITEM_DISPLAY_TIMEOUT,
        PREF_LIST_ITEM_UNITS,
        PREF_LIST_ITEM_SEND_USAGE,
        PREF_LIST_AUTO_LAUNCH_DASHBOARD_ON_DTS,
        PREF_LIST_SPEED_SOURCE,
        PREF_LIST_ESC_TELEMETRY,
        PREF_LIST_RSS_FEED_SOURCE
    }

    /**
     * Base row data; only the title is drawn by the adapter.
     */
    public static class Item
    {
        protected final Context context;
        protected final String title;

        public Item( Context context, String title )
        {
            this.context = context;
            this.title = title;
        }
    }

    /**
     * Inner class, so it can reach _mainViewModel, _activity and _link of the fragment.
     */
    public class CheckItem extends Item
        implements CompoundButton.OnCheckedChangeListener
    {
        public boolean checked;
        public CheckBox checkBox;
        public final String preference;

        public CheckItem( Context context, String title, String preference )
        {
            super( context, title );

            // The value is read only when the key exists, so getBoolean's default of true never
            // applies; a missing key leaves checked at false.
            if (_mainViewModel.sharedSettings.contains(preference))
            {
                this.checked = _mainViewModel.sharedSettings.getBoolean( preference, true);
            }

            this.preference = preference;
        }

        @Override
        public void onCheckedChanged( CompoundButton buttonView, boolean isChecked )
        {
            // Records the control and state, then persists the value; apply writes in the
            // background without waiting.
            this.checkBox = (CheckBox)buttonView;
            this.checked = isChecked;

            SharedPreferences.Editor editor = _mainViewModel.sharedSettings.edit();
            if (editor != null)
            {
                editor.putBoolean( this.preference, this.checked );
                editor.apply();
            }

            // Side effects are separate ifs keyed on the preference name; at most one matches,
            // since the keys differ.
            if( preference.equals( "overrideStatusBar" ))
            {
                if( isChecked )
                {
                    _activity.showStatusBar();
                }
                else
                {
                    _activity.hideStatusBar();
                }
            }
            if( preference.equals( "kKey_Preferences_OverrideTXValues" ))
            {
                _link.overrideTXValues = isChecked;
            }
            if( preference.equals( "kKey_Analytic_Tracking_Enabled" ))
            {
                _mainViewModel.setTrackingEnabled( isChecked );
            }
            // The same key is written again here, and a notification carrying "enabled" tells
            // listeners about the new telemetry state.
            if( preference.equals( "kKey_Preferences_ESCTelemetryEnabled" ))
            {
                SharedPreferences prefs = _mainViewModel.sharedSettings;
                SharedPreferences.Editor prefEditor = prefs.edit();
                prefEditor.putBoolean("kKey_Preferences_ESCTelemetryEnabled", isChecked).apply();
                HashMap<String, Object> userInfoDict = new HashMap<>();
                userInfoDict.put( "enabled", isChecked );
                _mainViewModel.notificationCenter.postNotificationName("TLESCTelemetryEnabledChangedNotification", userInfoDict );
            }

            // Analytics value is 1 for checked and 0 for unchecked; no event is sent without a
            // view-model instance or for an empty key.
            if( MainViewModel.instance != null && !preference.isEmpty() )
            {
                MainViewModel.instance.sendEventWithCategory( "preferences", "change", preference, isChecked ? 1L : 0L );
            }
        }
    }

    public class SegmentedItem extends Item
        implements RadioGroup.OnCheckedChangeListener
    {
        public int selected_index;
        public RadioGroup radioGroup;
        public final String[] segments;
        public final String preference;

        public SegmentedItem( Context context, String title, String[] segments, String preference )
        {
            super( context, title );
            // An absent key gives index 0, the first segment.
            this.selected_index = _mainViewModel.sharedSettings.getInt( preference, 0);
            this.segments = segments;
            this.preference = preference;
        }

        @Override
        public void onCheckedChanged( RadioGroup group, int checkedId )
        {
            this.radioGroup = group;

            // The index comes from the checked button's position in the group, not from checkedId;
            // e.g. picking the second button stores 1.
            int radioButtonID = group.getCheckedRadioButtonId();
            RadioButton radioButton = group.findViewById( radioButtonID );
            this.selected_index = group.indexOfChild( radioButton );

            SharedPreferences.Editor editor = _mainViewModel.sharedSettings.edit();
            if (editor != null)
            {
                editor.putInt( this.preference, this.selected_index );
                editor.apply();
            }

            // Display timeout is reapplied at once; index 1 means km/h for speed and ℃ for
            // temperature, following the order of the unit arrays.
            if( preference.equals( "displayTimeout" ))
            {
                _activity.applyDisplayTimeoutSetting();
            }

            if( preference.equals( "kKey_Preferences_Units_Speed" ))
            {
                _mainViewModel.isLocaleKM = (this.selected_index == 1);
            }

            if( preference.equals( "kKey_Preferences_Units_Temperature" ))
            {
                _mainViewModel.isLocaleCelsius = (this.selected_index == 1);
            }

            if( MainViewModel.instance != null && !preference.isEmpty() )
            {
                // Analytics value is the stored segment index.
                MainViewModel.instance.sendEventWithCategory( "preferences", "change", preference, (long)this.selected_index );
            }
        }
    }

    public class ItemAdapter extends ItemArrayWrapper<Item>
    {
        public ItemAdapter( Context context, ArrayList<Item> items )
        {
            super( context, items );
        }

        @Override
        public View getView( int position, View view, ViewGroup parent )
        {
            // Each call builds a new row and a new control, and updates the item's control
            // reference to it.
            Item item = items.get( position );
            if( item != null )
            {
                if( item instanceof CheckItem )
                {
                    CheckItem checkItem = (CheckItem)item;

                    view = inflater.inflate( R.layout.list_item, parent, false );
                    if( view != null )
                    {
                        TextView textView = view.findViewById( R.id.list_item_title );
                        if( textView != null )
                        {
                            textView.setText( checkItem.title );
                        }

                        LinearLayout layout = view.findViewById( R.id.list_item_accessory );
                        if( layout != null )
                        {
                            checkItem.checkBox = new CheckBox( context, null );
                            // The state is set before the listener is attached, so drawing a row
                            // never triggers a preference write or an event.
                            checkItem.checkBox.setChecked( checkItem.checked );
                            checkItem.checkBox.setOnCheckedChangeListener( checkItem );
                            layout.addView( checkItem.checkBox );
                        }
                    }
                }
                else if( item instanceof SegmentedItem )
                {
                    SegmentedItem segmentedItem = (SegmentedItem)item;

                    view = inflater.inflate( R.layout.list_item, parent, false );
                    if( view != null )
                    {
                        TextView textView = view.findViewById( R.id.list_item_title );
                        if( textView != null )
                        {
                            textView.setText( segmentedItem.title );
                        }

                        LinearLayout layout = view.findViewById( R.id.list_item_accessory );
                        if( layout != null )
                        {
                            // Buttons are added in segment order, so a child's index equals the
                            // value stored for it.
                            segmentedItem.radioGroup = new RadioGroup( context, null );
                            segmentedItem.radioGroup.setOrientation( RadioGroup.HORIZONTAL );

                            int i = 0;
                            int radioButtonId = -1;
                            for( String segment : segmentedItem.segments )
                            {
                                RadioButton radioButton = new RadioButton(context, null);
                                radioButton.setText( segment );
                                segmentedItem.radioGroup.addView( radioButton );
                                if( i == segmentedItem.selected_index )
                                {
                                    // getId is read after addView, by which time RadioGroup has
                                    // given the button an id. An index outside the segment range
                                    // leaves no button checked.
                                    radioButtonId = radioButton.getId();
                                }
                                i++;
                            }
                            if( radioButtonId != -1 )
                            {
                                segmentedItem.radioGroup.check( radioButtonId );
                            }
                            // The listener is attached after check, so restoring the saved choice
                            // does not fire onCheckedChanged.
                            segmentedItem.radioGroup.setOnCheckedChangeListener( segmentedItem );
                            layout.addView( segmentedItem.radioGroup );
                        }
                    }
                }
            }

            return( view );
        }
    }

    private final ArrayList<Item> _listItems = new ArrayList<>();
    private ItemAdapter _listItemAdapter = null;

    /**
     * Array order defines the stored int: 0 is mph and 1 is km/h; the temperature array follows
     * the same order.
     */
    protected final String[] _speedUnitValues = new String[] { "mph", "km/h" };

    protected final String[] _temperatureUnitValues = new String[] { "℉", "℃" };

    /**
     * Stored index 0 is On, 1 is Off and 2 is NotOnDashboard; the labels are localized when the
     * fragment is constructed.
     */
    protected final String[] _displayTimeoutValues =
        new String[]{
            StringUtil.loc( R.string.Preferences_DisplayTimeout_On ),
            StringUtil.loc( R.string.Preferences_DisplayTimeout_Off ),
            StringUtil.loc( R.string.Preferences_DisplayTimeout_NotOnDashboard ) };

    protected final String[] _speedSourceValues =
        new String[]{
            StringUtil.loc( R.string.Preferences_SpeedSourcePriority_RPM ),
            StringUtil.loc( R.string.Preferences_SpeedSourcePriority_GPS ) };

    /**
     * Maps each string to its index in the list; a repeated string keeps its last index, e.g.
     * ["a","b","a"] maps "a" to 2. getItemId returns that index, or 0 for an unknown string.
     */
    private static class PreferenceArrayAdapter extends ArrayAdapter<String>
    {
        final HashMap<String,Integer> mIdMap = new HashMap<>();

        public PreferenceArrayAdapter( Context context, int textViewResourceId, List<String> objects )
        {
            super( context, textViewResourceId, objects );
            for( int i = 0; i < objects.size(); ++i )
            {
                mIdMap.put( objects.get(i), i );
            }
        }

        @Override
        public long getItemId( int position )
        {
            String item = getItem( position );
            Integer id = mIdMap.get( item );
            if( id == null )
            {
                id = 0;
            }
            return( id );
        }

        @Override
        public boolean hasStableIds() {
            return( true );
        }

        @Override
        public View getView( int position, View convertView, ViewGroup parent )
        {
            return( super.getView( position, convertView, parent ));
        }
    }

    /**
     * Sets the screen title and analytics tracking title used by the base fragment.
     */
    public PreferencesFragment()
    {
        _titleResourceId = R.string.Title_Preferences;
        _trackingTitle = "settings";
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        super.onCreateView( inflater, container, savedInstanceState );

        View view = inflater.inflate( R.layout.fragment_preferences, container, false );
        ListView listview = view.findViewById( R.id.preferences_listview );
        if( listview != null )
        {
            _listItemAdapter = new ItemAdapter( getContext(), _listItems );
            listview.setAdapter( _listItemAdapter );

            // Row clicks do nothing; all input goes through the controls inside each row.
            listview.setOnItemClickListener(
                ( parent, view1, position, id ) -> {} );
        }

        return( view );
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Rebuilding on each resume rereads the stored values, so changes made elsewhere show up.
        reloadData();
    }

    // This will force a reinstantiation of the list in the preferences view.
    private void reloadData()
    {
        if( _listItemAdapter != null )
        {
            _listItemAdapter.clear();
        }
        
        // Fifteen rows in a fixed order: eleven checkboxes and four segmented choices. Each
        // constructor reads its current stored value.
        _listItems.clear();
        _listItems.add( new CheckItem( _activity, StringUtil.loc( R.string.Preferences_RecordAudio), "kKey_Preferences_RecordAudio" ));
        _listItems.add( new CheckItem( _activity, StringUtil.loc( R.string.Preferences_SkipLaunchVideo), "skipLaunchVideo" ));
        _listItems.add( new CheckItem( _activity, StringUtil.loc( R.string.Preferences_AudioWarnings ), "audio" ));
        _listItems.add( new CheckItem( _activity, StringUtil.loc( R.string.Preferences_VibrationWarnings ), "tactileFeedback" ));
        _listItems.add( new CheckItem( _activity, StringUtil.loc( R.string.Preferences_ThresholdWarnings ), "globalWarningEnable" ));
        _listItems.add( new CheckItem( _activity, StringUtil.loc( R.string.Preferences_OverrideStatusBar), "overrideStatusBar" ));
        _listItems.add( new CheckItem( _activity, StringUtil.loc( R.string.Preferences_OverrideTransmitter), "kKey_Preferences_OverrideTXValues" ));
        _listItems.add( new CheckItem( _activity, StringUtil.loc( R.string.Preferences_Analytics), "kKey_Analytic_Tracking_Enabled" ));
        _listItems.add( new SegmentedItem( _activity, StringUtil.loc( R.string.Preferences_DisplayTimeout ), _displayTimeoutValues, "displayTimeout" ));
        _listItems.add( new SegmentedItem( _activity, StringUtil.loc( R.string.Preferences_Unit_Speed ), _speedUnitValues, "kKey_Preferences_Units_Speed" ));
        _listItems.add( new SegmentedItem( _activity, StringUtil.loc( R.string.Preferences_Unit_Temperature ), _temperatureUnitValues, "kKey_Preferences_Units_Temperature" ));
        _listItems.add( new CheckItem( _activity, StringUtil.loc( R.string.Preferences_AutoLaunchDashboard ), "kKey_Preferences_DTSLaunchToDashboard" ));
        _listItems.add( new SegmentedItem( _activity, StringUtil.loc( R.string.Preferences_SpeedSourcePriority ), _speedSourceValues, "kKey_Preferences_SpeedSource" ));
        _listItems.add( new CheckItem( _activity, StringUtil.loc( R.string.Preferences_ESCTelemetry ), "kKey_Preferences_ESCTelemetryEnabled" ));
        _listItems.add( new CheckItem( _activity, StringUtil.loc( R.string.Preferences_DisableNewsFeed ), "kKey_Preferences_DisableRSSFeed" ));

        if( _listItemAdapter != null )
        {
            _listItemAdapter.notifyDataSetChanged();
        }
    }
}
