/*
 * Lists the parts of one category (tires, batteries, ESCs or motors), chosen by selectedRow, and
 * lets the user pick one for the model of the linked vehicle. onViewCreated sets the tracking
 * title and fetches the vehicle model. onResume loads that category's array, dropping some tires
 * and motors by name, and then calls reloadData to rebuild the row items. The adapter marks with a
 * check icon the row whose name matches the part the model holds now. A click clones the picked
 * part into the model, flags the model as modified and reloads the list so the check moves. A row
 * position is used directly as an index into the category array, so the list is expected to hold
 * only that category's entries.
 */
package com.garmevel.traxxaslink.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garmevel.traxxaslink.MainViewModel;
import com.garmevel.traxxaslink.R;
import com.garmevel.traxxaslink.traxxasdb.ManagedObjectContext;
import com.garmevel.traxxaslink.traxxasdb.TLBattery;
import com.garmevel.traxxaslink.traxxasdb.TLESC;
import com.garmevel.traxxaslink.traxxasdb.TLMotor;
import com.garmevel.traxxaslink.traxxasdb.TLTire;
import com.garmevel.traxxaslink.traxxasdb.TLVehicleModel;
import com.garmevel.traxxaslink.util.ItemArrayWrapper;

import java.util.ArrayList;

public class ModelSetupSelectionFragment extends GarmevelFragment
{
    /**
     * Row data for the list: title fills the title view and detail fills the detail view;
     * reloadData always passes an empty detail.
     */
    public static class Item
    {
        protected final Context context;
        protected final String title;
        protected final String detail;

        public Item( Context context, String title, String detail )
        {
            this.context = context;
            this.title = title;
            this.detail = detail;
        }
    }

    /**
     * Inner (non-static) class, so getView reads the fragment's selectedRow, category arrays and
     * _vehicleModel directly.
     */
    public class ItemAdapter extends ItemArrayWrapper<ModelSetupSelectionFragment.Item>
    {
        public ItemAdapter( Context context, ArrayList<ModelSetupSelectionFragment.Item> items )
        {
            super( context, items );
        }

        @Override
        public View getView( int position, View view, ViewGroup parent )
        {
            // A fresh row is inflated on every call and the recycled view is ignored; a null item
            // returns the passed-in view unchanged.
            Item item = (Item)items.get( position );
            if( item != null )
            {
                view = inflater.inflate( R.layout.item_detail_list_item, parent, false );
                if( view != null )
                {
                    TextView textView;

                    textView = (TextView)view.findViewById( R.id.detail_list_title );
                    if( textView != null )
                    {
                        textView.setText( item.title );
                    }

                    textView = (TextView)view.findViewById( R.id.detail_list_detail );
                    if( textView != null )
                    {
                        textView.setText( item.detail );
                    }

                    ImageView imageview = (ImageView)view.findViewById( R.id.detail_list_accessory_imageview );
                    if( imageview != null )
                    {
                        // Add the appropriate accessory icon
                        if( selectedRow == null )
                        {
                            // no row selected
                        }
                        else
                        {
                            // Position indexes the array of the selected category, matching the
                            // order in which reloadData added the rows.
                            switch( selectedRow )
                            {
                                case eTireRow:
                                {
                                    TLTire tire = allTires[position];
                                    TLTire selectedTire = _vehicleModel.get_driveTire();
                                    // Parts are matched by name, not by reference, because a click
                                    // stores a clone in the model, never the shared array object;
                                    // e.g. if the model's drive tire is a clone named "X" and
                                    // allTires[2] is named "X", row 2 gets the check.
                                    if( selectedTire != null && selectedTire.get_name().equals( tire.get_name() ))
                                    {
                                        imageview.setImageResource( R.drawable.common_icon_check );
                                    }
                                    else
                                    {
                                        // INVISIBLE rather than GONE keeps the accessory's space,
                                        // so every row lays out alike.
                                        imageview.setVisibility( View.INVISIBLE );
                                    }
                                }
                                break;

                                case eBatteryRow:
                                {
                                    TLBattery battery = allBatteries[position];
                                    TLBattery selectedBattery = _vehicleModel.get_battery();
                                    if( selectedBattery != null && selectedBattery.get_name().equals( battery.get_name() ))
                                    {
                                        imageview.setImageResource( R.drawable.common_icon_check );
                                    }
                                    else
                                    {
                                        imageview.setVisibility( View.INVISIBLE );
                                    }
                                }
                                break;

                                case eESCRow:
                                {
                                    TLESC esc = allESCs[position];
                                    TLESC selectedESC = _vehicleModel.get_ESC();
                                    if( selectedESC != null && selectedESC.get_name().equals( esc.get_name() ))
                                    {
                                        imageview.setImageResource( R.drawable.common_icon_check );
                                    }
                                    else
                                    {
                                        imageview.setVisibility( View.INVISIBLE );
                                    }
                                }
                                break;

                                case eMotorRow:
                                {
                                    TLMotor motor = allMotors[position];
                                    TLMotor selectedMotor = _vehicleModel.get_motor();
                                    if( selectedMotor != null && selectedMotor.get_name().equals( motor.get_name() ))
                                    {
                                        imageview.setImageResource( R.drawable.common_icon_check );
                                    }
                                    else
                                    {
                                        imageview.setVisibility( View.INVISIBLE );
                                    }
                                }
                                break;
                            }
                        }
                    }
                }
            }

            return( view );
        }
    }

    /**
     * Backing list handed to the adapter in onCreateView; reloadData refills it in place.
     */
    private final ArrayList<Item> _listItems = new ArrayList<>();
    /**
     * Created in onCreateView; stays null until then, so reloadData skips the adapter calls.
     */
    private ItemAdapter _listItemAdapter = null;

    /**
     * Set by the caller before the fragment is shown; it decides the category in onViewCreated,
     * onResume, the click handler and getView. When null, no array is loaded, so a new fragment
     * shows an empty list.
     */
    public ModelSetupFragment.Row selectedRow; // null means no selection

    // Auxiliary data reference variables
    private TLVehicleModel _vehicleModel = null;
    /**
     * Only the array for selectedRow is filled in onResume; the tire and motor arrays hold
     * filtered copies of the full lists.
     */
    private TLTire[] allTires;
    private TLBattery[] allBatteries;
    private TLESC[] allESCs;
    private TLMotor[] allMotors;
    
    public ModelSetupSelectionFragment()
    {
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        super.onCreateView( inflater, container, savedInstanceState );

        View view = inflater.inflate( R.layout.fragment_model_setup_selection, container, false );
        ListView listview = (ListView)view.findViewById( R.id.model_setup_selection_listview );
        if( listview != null )
        {
            // The adapter must exist before onResume calls reloadData, or the refreshed items are
            // never shown.
            _listItemAdapter = new ItemAdapter( getContext(), _listItems );
            listview.setAdapter( _listItemAdapter );
            listview.setOnItemClickListener(
                ( parent, view1, position, id ) -> {
                    MainViewModel.instance.log( Log.INFO, TAG, "Item Clicked" );

                    // List reflects same order as the fragment's list of things to choose from.
                    Item item = (Item)parent.getItemAtPosition( position );

                    if( selectedRow == null )
                    {
                        // no row selected
                    }
                    else
                    {
                        // Position indexes the selected category's array, the same one used to
                        // build the rows. The model is changed, and modified is set, only when
                        // that entry is non-null.
                        switch( selectedRow )
                        {
                            case eTireRow:
                            {
                                TLTire tire = allTires[position];
                                if( tire != null )
                                {
                                    // Store a copy of the tire rather than a reference to the shared object.
                                    _vehicleModel.set_driveTireObject(
                                        (TLTire)ManagedObjectContext.sharedContext.cloneSingleObjectAttributes( tire ));
                                    _vehicleModel.modified = true;
                                }
                            }
                            break;

                            case eBatteryRow:
                            {
                                TLBattery battery = allBatteries[position];
                                if( battery != null )
                                {
                                    // Store a copy of the battery rather than a reference to the shared object.
                                    _vehicleModel.set_batteryObject(
                                        (TLBattery)ManagedObjectContext.sharedContext.cloneSingleObjectAttributes( battery ));
                                    _vehicleModel.modified = true;
                                }
                            }
                            break;

                            case eESCRow:
                            {
                                TLESC esc = allESCs[position];
                                if( esc != null )
                                {
                                    // Store a copy of the ESC rather than a reference to the shared object.
                                    _vehicleModel.set_ESCObject(
                                        (TLESC)ManagedObjectContext.sharedContext.cloneSingleObjectAttributes( esc ));
                                    _vehicleModel.modified = true;
                                }
                            }
                            break;

                            case eMotorRow:
                            {
                                TLMotor motor = allMotors[position];
                                if( motor != null )
                                {
                                    // Store a copy of the motor rather than a reference to the shared object.
                                    _vehicleModel.set_motorObject(
                                        (TLMotor)ManagedObjectContext.sharedContext.cloneSingleObjectAttributes( motor ));
                                    _vehicleModel.modified = true;
                                }
                            }
                            break;
                        }
                    }

                    // Rebuilding the rows makes getView compare names again, so the check icon
                    // moves to the new choice. With no activity, the model is still changed but
                    // the list is not refreshed.
                    if( _activity != null )
                    {
                        _activity.runOnUiThread( this::reloadData );
                    }
                });
        }

        return( view );
    }

    @Override
    public void onViewCreated( View view, Bundle savedInstanceState )
    {
        super.onViewCreated( view, savedInstanceState );

        if( selectedRow == null )
        {
            // no row selected
        }
        else
        {
            // Each category gets its own tracking title; with no selection, whatever title the
            // base class holds is left in place.
            switch( selectedRow )
            {
                case eTireRow:
                    _trackingTitle = "model_setup_tire_selection";
                    break;

                case eBatteryRow:
                    _trackingTitle = "model_setup_battery_selection";
                    break;

                case eESCRow:
                    _trackingTitle = "model_setup_esc_selection";
                    break;

                case eMotorRow:
                    _trackingTitle = "model_setup_motor_selection";
                    break;
            }
        }
        
        // This runs after view creation and before onResume, so the click handler and getView see
        // the model once the list is shown.
        if( _link.vehicle != null )
        {
            _vehicleModel = _link.vehicle.get_model();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        
        // The navigation bar is made visible each time the screen comes back into view.
        _activity.navBar.setVisibility( View.VISIBLE );

        if( selectedRow == null )
        {
            // no row selected
        }
        else
        {
            switch( selectedRow )
            {
                // Tires with a null name, or whose name holds "mmt" in any letter case, are
                // dropped; e.g. "MMT Tire" lowercases to "mmt tire" and is skipped.
                case eTireRow:
                    TLTire[] tires = TLTire.allTires();
                    ArrayList<TLTire> filteredTires = new ArrayList<>();
                    for( TLTire t: tires )
                    {
                        {
                            String name = t.get_name();
                            if( name == null )
                            {
                                continue;
                            }
                            
                            if( name.toLowerCase().contains( "mmt" ) )
                            {
                                continue;
                            }
                        }
                        
                        filteredTires.add( t );
                    }
                    // toArray fills an array of the right size; the same filtered size later
                    // bounds valid click positions.
                    allTires = new TLTire[filteredTires.size()];
                    allTires = filteredTires.toArray( allTires );
                    break;
                    
                case eBatteryRow:
                    // Batteries and ESCs are used unfiltered, as returned.
                    allBatteries = TLBattery.allBatteries();
                    break;
                    
                case eESCRow:
                    allESCs = TLESC.allESCs();
                    break;
                    
                // Motors are filtered by the same rule as tires: null names and names containing
                // "mmt" in any case are skipped.
                case eMotorRow:
                    TLMotor[] motors = TLMotor.allMotors();
                    ArrayList<TLMotor> filteredMotors = new ArrayList<>();
                    for( TLMotor t: motors )
                    {
                        {
                            String name = t.get_name();
                            if( name == null )
                            {
                                continue;
                            }
                            
                            if( name.toLowerCase().contains( "mmt" ) )
                            {
                                continue;
                            }
                        }
                        
                        filteredMotors.add( t );
                    }
                    allMotors = new TLMotor[filteredMotors.size()];
                    allMotors = filteredMotors.toArray( allMotors );
                    break;
            }
        }
        
        // Runs after the arrays are loaded, so the rows show the current category.
        reloadData();
    }
    
    //region - Private Methods

    private void reloadData()
    {
        // The adapter is cleared first, then its backing list, so neither keeps stale rows.
        if( _listItemAdapter != null )
        {
            _listItemAdapter.clear();
        }

        _listItems.clear();

        // Rows are appended for every non-null array, in the order tires, batteries, ESCs, motors.
        // Since onResume loads only the selected category, positions line up with that category's
        // array.
        if( allTires != null )
        {
            for( TLTire tire: allTires )
            {
                _listItems.add( new ModelSetupSelectionFragment.Item( _activity, tire.get_name(), "" ));
            }
        }

        if( allBatteries != null )
        {
            for( TLBattery battery: allBatteries )
            {
                _listItems.add( new ModelSetupSelectionFragment.Item( _activity, battery.get_name(), "" ));
            }
        }

        if( allESCs != null )
        {
            for( TLESC esc: allESCs )
            {
                _listItems.add( new ModelSetupSelectionFragment.Item( _activity, esc.get_name(), "" ));
            }
        }

        if( allMotors != null )
        {
            for( TLMotor motor: allMotors )
            {
                _listItems.add( new ModelSetupSelectionFragment.Item( _activity, motor.get_name(), "" ));
            }

        }

        // Tells the list view to redraw with the rebuilt rows.
        if( _listItemAdapter != null )
        {
            _listItemAdapter.notifyDataSetChanged();
        }
    }

    //endregion
}
