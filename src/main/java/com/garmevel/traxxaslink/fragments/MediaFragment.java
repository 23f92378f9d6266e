/*
 * Lists the stored dashboard recordings under a single heading row that names the active sort, and
 * lets the user open, rename, delete or re-sort them. reloadData rebuilds the shared _listItems
 * list from TLDashboardRecording.allDashboardRecordings using _sortType, and ItemAdapter turns
 * each entry into a heading row or a recording row. A tap pushes the dashboard fragment for that
 * recording; a long press opens a rename/delete dialog that writes through
 * ManagedObjectContext.sharedContext and queues a reload. The sort is read from shared settings in
 * onStart, saved in onStop, and changed through the nav bar action, which opens the sort dialog.
 */
package com.garmevel.traxxaslink.fragments;

import android.app.AlertDialog;
import android.content.Context;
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.R;
import com.garmevel.traxxaslink.customviews.NavBar;
import com.garmevel.traxxaslink.traxxasdb.ManagedObjectContext;
import com.garmevel.traxxaslink.traxxasdb.TLDashboardRecording;
import com.garmevel.traxxaslink.traxxasdb.TLVehicleModel;
import com.garmevel.traxxaslink.util.ItemArrayWrapper;
import com.garmevel.traxxaslink.util.StringUtil;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class MediaFragment extends GarmevelFragment
        implements NavBar.NavBarDelegate
{

    //
    // MARK: - Types
    //

    public static class Item
    {
        /**
         * Only stored here; the adapter below never reads it.
         */
        protected final Context context;

        public Item( Context context )
        {
            this.context = context;
        }
    }

    /**
     * Heading row shown at the top of the list; its title is the localized name of the current
     * sort.
     */
    public static class SectionItem extends Item
    {
        protected final String title;

        public SectionItem( Context context, String title )
        {
            super( context );
            this.title = title;
        }
    }

    /**
     * Wraps one recording so the adapter and the click listeners can reach its name, length, date
     * and objectId.
     */
    public static class RecordingItem extends Item
    {
        protected final TLDashboardRecording recording;

        public RecordingItem( Context context, TLDashboardRecording recording )
            {
                super( context );
                this.recording = recording;
            }
    }

    /**
     * Chooses the row layout by item type, so a list can mix heading rows and recording rows.
     */
    public static class ItemAdapter extends ItemArrayWrapper<Item>
    {
        public ItemAdapter( final Context context, ArrayList<Item> items )
        {
            super( context, items );
        }

        /**
         * A fresh row is inflated on every call and the passed-in rowView is not reused, except
         * that a null item hands it back unchanged.
         */
        @Override
        public View getView( int position, View rowView, ViewGroup parent )
        {
            Item item = items.get( position );
            if ( item == null )
            {
                return rowView;
            }

            if ( item instanceof SectionItem )
            {
                SectionItem section = (SectionItem) item;

                rowView = inflater.inflate( R.layout.list_item_section, parent, false );

                if ( rowView != null )
                {
                    // Heading rows ignore taps and long presses, so only recording rows act on
                    // them.
                    rowView.setClickable( false );
                    rowView.setLongClickable( false );

                    TextView sectionTextView = rowView.findViewById( R.id.list_item_section_textview );
                    sectionTextView.setText( section.title );
                }
            }
            else if ( item instanceof RecordingItem )
            {
                RecordingItem recording = (RecordingItem) item;

                rowView = inflater.inflate( R.layout.item_media_list_item, parent, false );

                if ( rowView != null )
                {
                    TextView mediaTitle = rowView.findViewById( R.id.media_list_title );

                    if ( mediaTitle != null )
                    {
                        mediaTitle.setText( recording.recording.get_recordingName() );
                    }

                    TextView mediaLength = rowView.findViewById( R.id.media_list_duration );

                    if ( mediaLength != null )
                    {
                        // The video is in seconds...

                        int total = (int) recording.recording.get_lengthValue();
                        // Example: a length of 125 gives seconds = 5 and minutes = 2, shown as
                        // "2:05"; the seconds are zero-padded to two digits, while the minutes
                        // field grows as needed, so 3725 shows as "62:05".
                        int seconds = total % 60;
                        int minutes = ( total - seconds ) / 60;

                        mediaLength.setText(
                            String.format(
                                Locale.US, "%01d:%02d",
                                minutes,
                                seconds ) );
                    }

                    TextView mediaCreated = rowView.findViewById( R.id.media_list_created );

                    if ( mediaCreated != null )
                    {
                        // Values at or above the threshold are seconds and get converted
                        // to days; the day count is then converted to milliseconds.

                        float recorded = recording.recording.get_recordingDateValue();
                        // Example: 1,728,000,000 is above the threshold, so it is divided by 86400
                        // to give 20000 days; a value under the threshold, such as 19000.5, is
                        // already a day count and is used as it is.
                        if ( recorded >= 1326129500.0f )
                        {
                            recorded /= 86400.0f;
                        }
                        // 86,400,000 is the number of milliseconds in a day, so 20000 days becomes
                        // 1,728,000,000,000 ms, the epoch offset that Date expects.
                        long ms = (long)( recorded * 86400000.0 );

                        // Rendered with a medium date and a short time in the device's default
                        // locale.
                        mediaCreated.setText(
                            DateFormat.getDateTimeInstance(
                                DateFormat.MEDIUM,
                                DateFormat.SHORT,
                                Locale.getDefault() )
                                .format(
                                    new Date( ms ) ) );
                    }
                }
            }

            return rowView;
        }
    }

    //
    // MARK: - Members
    //

    private final ArrayList<Item> _listItems = new ArrayList<>();

    /**
     * Filled by reloadRecordings, then copied into _listItems by reloadData.
     */
    private TLDashboardRecording[] _dashboardRecordings;

    private ItemAdapter _listItemAdapter = null;

    private final TLVehicleModel _vehicleModel = null; // not used in the view

    /**
     * The sort that reloadData uses; onStart replaces it with the stored setting, and onStop
     * writes it back.
     */
    private TLDashboardRecording.RecordingSort _sortType = TLDashboardRecording.RecordingSort.DateDescending;
    /**
     * Choice made in the sort dialog that is still open; null until the user checks a different
     * option.
     */
    private TLDashboardRecording.RecordingSort _selectedSort;
    /**
     * Choice in the long-press dialog: 0 is none, 1 is rename, 2 is delete.
     */
    private int _selectedOption = 0;
    //
    // MARK: - Construction
    //

    public MediaFragment()
    {
        // Required public no-argument constructor

        _titleResourceId = R.string.Title_Recordings;
        // Title resource and tracking name that the base fragment class uses.
        _trackingTitle = "recordings";
    }


    //
    // MARK: - View Creation
    //

    @Override
    public View onCreateView(
            LayoutInflater layoutInflater,
            ViewGroup viewGroup,
            Bundle bundle)
    {
        // Inflate the view...
        super.onCreateView( layoutInflater, viewGroup, bundle );
        View view = layoutInflater.inflate( R.layout.fragment_media, viewGroup, false );

        // ListView
        ListView listView = view.findViewById( R.id.media_listview );
        if ( listView != null )
        {
            // The adapter is given the same _listItems instance that reloadData later rebuilds,
            // and notifyDataSetChanged is how the list learns of the change.
            _listItemAdapter = new ItemAdapter( getContext(), _listItems );
            listView.setAdapter( _listItemAdapter );

            listView.setOnItemClickListener( (parent, view1, position, id) -> {

                if ( _activity == null )
                {
                    return;
                }

                MainViewModel.i.log(
                    Log.INFO, TAG, "Item Clicked" );

                // Heading rows fail the instanceof test below, so tapping one does nothing.
                Object item = parent.getItemAtPosition( position );

                if ( item instanceof RecordingItem )
                {
                    TLDashboardRecording recording = ( (RecordingItem) item ).recording;

                    // Show clicked dashboard...

                    Bundle args = new Bundle();
                    // The dashboard fragment is given only the recording's objectId under the
                    // "recording" key, not the object itself.
                    args.putString( "recording", recording.objectId );

                    // View Dashboard (Recording)...
                    _activity.pushFragment( R.layout.fragment_dashboard, args );
                }
            } );

            // Returns true whenever the activity is present, so a long press on any row is
            // consumed and does not also fire the tap listener.
            listView.setOnItemLongClickListener( (parent,
                itemView, position, id ) -> {

                if ( _activity == null )
                {
                    return false;
                }

                Object item = parent.getItemAtPosition( position );

                if ( item instanceof RecordingItem )
                {
                    TLDashboardRecording recording = ( (RecordingItem) item ).recording;

                    // Show options
                    AlertDialog.Builder builder = new AlertDialog.Builder( _activity );

                    RadioGroup group = new RadioGroup( _activity );

                    RadioButton rename = new RadioButton( _activity );
                    RadioButton delete = new RadioButton( _activity );

                    rename.setChecked( false );
                    delete.setChecked( false );

                    rename.setText(
                        String.format(
                            StringUtil.loc( R.string.Button_RenameName ),
                            recording.get_recordingName() ) );

                    delete.setText(
                        String.format(
                            StringUtil.loc( R.string.Button_DeleteName ),
                            recording.get_recordingName() ) );

                    rename.setTag( "rename" );
                    delete.setTag( "delete" );

                    group.addView( rename );
                    group.addView( delete );

                    // Cleared before each dialog is shown, so a choice left over from an earlier
                    // dialog cannot carry over; pressing Select with nothing picked does nothing.
                    _selectedOption = 0;

                    rename.setOnClickListener(
                        v -> { _selectedOption = 1; } );

                    delete.setOnClickListener(
                        v -> { _selectedOption = 2; } );

                    builder.setTitle( String.format(
                        "Edit \"%s\"",
                        recording.get_recordingName() ) );

                    builder.setView( group );

                    builder.setPositiveButton(
                        R.string.Button_Select,
                        ( dialog, which ) -> {

                            // The outer dialog is already closed when a case runs; rename opens a
                            // second dialog, while delete acts at once.
                            if ( _selectedOption != 0 )
                            {
                                switch ( _selectedOption )
                                {
                                    case 1: {

                                        // Prompt the user for the new name...

                                        AlertDialog.Builder builder1 = new AlertDialog.Builder(_activity );
                                        builder1.setTitle(R.string.Recordings_Alert_EditRecordingName_Title);
                                        final EditText input = new EditText(_activity);
                                        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                                        builder1.setView(input);

                                        builder1.setPositiveButton(
                                            R.string.Button_Save,
                                            (dialog1, which1) -> {

                                                // An empty entry leaves the name as it was, but the
                                                // list is reloaded either way.
                                                Editable editableText =
                                                    input.getText();
                                                if (editableText != null)
                                                {
                                                    String text =
                                                        editableText.toString();

                                                    if (text.isEmpty() == false)
                                                    {
                                                        recording.set_recordingName(text);

                                                        // The new name is set on the object first and then
                                                        // committed to the store; the list is reloaded after
                                                        // that.
                                                        ManagedObjectContext.sharedContext.commitChanges();
                                                    }
                                                }

                                                // Refresh list regardless...
                                                if (_activity != null)
                                                {
                                                    _activity.runOnUiThread(this::reloadData);
                                                }
                                            });

                                        builder1.setNegativeButton(
                                            R.string.Button_Cancel,
                                            (dialog1, which1) -> {
                                                // Do nothing
                                            } );

                                        builder1.show();
                                        }
                                        break;

                                    case 2: {
                                        // The object is removed and committed before the reload is
                                        // queued, so the reload no longer finds it in the store.
                                        ManagedObjectContext.sharedContext.deleteObject(
                                            recording );

                                        ManagedObjectContext.sharedContext.commitChanges();

                                        if ( _activity != null )
                                        {
                                            _activity.runOnUiThread( this::reloadData );
                                        }
                                        }
                                        break;
                                }

                                // Update the listview...
                                if ( _activity != null )
                                {
                                    // Queued for every nonzero choice, on top of any reloads the
                                    // cases queued. For a rename, this one runs before the new
                                    // name is entered.
                                    _activity.runOnUiThread( this::reloadData );
                                }
                            }
                        } );

                    builder.setNegativeButton(
                        R.string.Button_Cancel,
                        ( dialog, which ) -> { } );

                    builder.show();
                }

                return true;
            } );
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        if ( _activity == null )
        {
            // Falls back to the main activity held by the view model when none was attached by
            // this point.
            _activity = MainViewModel.i.getMainActivity();
        }

        if ( _activity != null )
        {
            // Load the background image...
            _activity.loadBackground(
                R.drawable.backgrounds_bart_blank_background_dark_2x );
        }
    }


    //
    // MARK: - View Lifecycle
    //

    @Override
    public void onStart()
    {
        super.onStart();

        // Check for null activity...
        if ( _activity == null )
        {
            return;
        }

        // Make sure the sample recording exists...
        _activity.verifySampleRecording();

        // Current value for sort...
        int sort = TLDashboardRecording.RecordingSort.DateDescending.ordinal();
        if ( _mainViewModel.sharedSettings != null )
        {
            // The stored ordinal is used as an index into RecordingSort.values(); a value outside
            // the enum's range would make the lookup below throw ArrayIndexOutOfBoundsException.
            sort = _mainViewModel.sharedSettings.getInt(
                "recordingSort",
                sort );
        }
        _sortType = TLDashboardRecording.RecordingSort.values()[ sort ];

        _activity.toolBar.setVisibility( View.VISIBLE );
        // Replaces the shared toolbar content with this screen's layout, which holds the
        // intro-movie button.
        View toolbar = _activity.toolBar.setLayout(R.layout.toolbar_media);
        if ( toolbar != null )
        {
            // Button: Intro Movie
            Button introMovieButton = toolbar.findViewById( R.id.toolbar_media_launch_intro_movie_button );
            if ( introMovieButton != null )
            {
                // Checks _activity again when the button is pressed, because the listener can
                // outlive the activity reference.
                introMovieButton.setOnClickListener( v -> {
                    if ( _activity != null )
                    {
                        _activity.playEntryVideo();
                    }
                } );
            }
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Check for null activity...
        if ( _activity == null )
        {
            return;
        }

        // Save the sort value...
        int sort = _sortType.ordinal();
        if ( _mainViewModel.sharedSettings != null )
        {
            // Uses apply(), so the write is saved asynchronously and does not block onStop.
            _mainViewModel.sharedSettings
                .edit()
                .putInt( "recordingSort", sort )
                .apply();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Check for null activity...
        if ( _activity == null )
        {
            return;
        }

        // Show navbar options...
        if ( _activity.navBar != null )
        {
            _activity.navBar.setVisibility( View.VISIBLE );
            // Makes this fragment the nav bar's delegate, so the Sort action button calls
            // handleAction below.
            _activity.navBar.setDelegate( this );
            _activity.navBar.setActionText( R.string.Button_Sort );
        }

        // Rebuilt on every resume, so renames, deletes and a new sort from elsewhere show up when
        // the user returns.
        reloadData();
    }

    //
    // MARK: - Implementation
    //

    private void reloadRecordings()
    {
        _dashboardRecordings =
            TLDashboardRecording.allDashboardRecordings(
                _sortType );
    }

    private void reloadData()
    {
        reloadRecordings();

        if ( _listItemAdapter != null )
        {
            _listItemAdapter.clear();
        }

        // The heading row always sits at index 0 and the recordings follow in the order the query
        // returned, so an empty store still shows the heading row.
        _listItems.clear();

        String sectionTitle = "";

        switch ( _sortType )
        {
            case NameAscending:
                sectionTitle = StringUtil.loc( R.string.Recordings_SortNames_NameAscending );
                break;

            case NameDescending:
                sectionTitle = StringUtil.loc( R.string.Recordings_SortNames_NameDescending );
                break;

            case DateAscending:
                sectionTitle = StringUtil.loc( R.string.Recordings_SortNames_Newest );
                break;

            case DateDescending:
                sectionTitle = StringUtil.loc( R.string.Recordings_SortNames_Oldest );
                break;
        }

        // The loop below expects _dashboardRecordings to be non-null.
        _listItems.add( new SectionItem( _activity, sectionTitle ) );

        for ( TLDashboardRecording recording : _dashboardRecordings )
        {
            _listItems.add( new RecordingItem( _activity, recording ) );
        }

        if ( _listItemAdapter != null )
        {
            _listItemAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows a four-option sort dialog, checked at the current sort; _sortType changes only when
     * the user picks a different option and presses Select.
     */
    private void sortTouched()
    {
        if ( _activity == null )
        {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder( _activity );

        RadioGroup options = new RadioGroup( _activity );

        RadioButton option1 = new RadioButton( _activity );
        RadioButton option2 = new RadioButton( _activity );
        RadioButton option3 = new RadioButton( _activity );
        RadioButton option4 = new RadioButton( _activity );

        option1.setText( R.string.Recordings_SortNames_NameAscending );
        option2.setText( R.string.Recordings_SortNames_NameDescending );
        option3.setText( R.string.Recordings_SortNames_Newest );
        option4.setText( R.string.Recordings_SortNames_Oldest );

        option1.setTag( TLDashboardRecording.RecordingSort.NameAscending );
        option2.setTag( TLDashboardRecording.RecordingSort.NameDescending );
        option3.setTag( TLDashboardRecording.RecordingSort.DateAscending );
        option4.setTag( TLDashboardRecording.RecordingSort.DateDescending );

        options.addView( option1 );
        options.addView( option2 );
        options.addView( option3 );
        options.addView( option4 );

        switch ( _sortType )
        {
            case NameAscending:
                // RadioGroup gives each child added without an id a generated id, so getId()
                // returns a usable id here only because the addView calls come first.
                options.check( option1.getId() );
                break;

            case NameDescending:
                options.check( option2.getId() );
                break;

            case DateAscending:
                options.check( option3.getId() );
                break;

            case DateDescending:
                options.check( option4.getId() );
                break;
        }

        // Reset before the listeners are attached, so the check() above does not set it; pressing
        // Select without a new choice leaves the sort and the list unchanged.
        _selectedSort = null;

        option1.setOnCheckedChangeListener( (v, checked) -> {
            if ( checked )
            {
                _selectedSort = TLDashboardRecording.RecordingSort.NameAscending;
            }
        } );

        option2.setOnCheckedChangeListener( (v, checked) -> {
            if ( checked )
            {
                _selectedSort = TLDashboardRecording.RecordingSort.NameDescending;
            }
        } );

        option3.setOnCheckedChangeListener( (v, checked) -> {
            if ( checked )
            {
                _selectedSort = TLDashboardRecording.RecordingSort.DateAscending;
            }
        } );

        option4.setOnCheckedChangeListener( (v, checked) -> {
            if ( checked )
            {
                _selectedSort = TLDashboardRecording.RecordingSort.DateDescending;
            }
        } );

        builder.setTitle( R.string.Recordings_ActionSheet_Sort_Title );

        builder.setView( options );

        builder.setPositiveButton(
            R.string.Button_Select,
            ( dialog, which ) -> {
                if ( _selectedSort != null )
                {
                    // Only the field changes here; the new sort is written to settings in onStop.
                    _sortType = _selectedSort;

                    if (_activity != null)
                    {
                        _activity.runOnUiThread(this::reloadData);
                    }
                }
            } );

        builder.setNegativeButton(
            R.string.Button_Cancel,
            ( dialog, which ) -> { } );

        builder.show();
    }


    //
    // MARK: - Protocol Implementation
    //

    @Override
    public void handleBack() {
    }

    @Override
    public void handleAction()
    {
        if ( _activity == null )
        {
            return;
        }

        // Posted to the UI thread because the dialog builds and shows views.
        _activity.runOnUiThread( this::sortTouched );
    }
}
