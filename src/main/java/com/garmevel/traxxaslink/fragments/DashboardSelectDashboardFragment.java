/*
 * Lists the dashboards of the current vehicle model, reloading them on every resume. Tapping one
 * tells the delegate, asks the DashboardFragment found by tag to prepareForViewAppearing, and pops
 * the back stack down to the "DashboardFragment" entry. While this screen is shown, the nav bar
 * sends its action and back events here with a Cancel back label. The action button refreshes and
 * pops without a selection; back only refreshes.
 */
package com.garmevel.traxxaslink.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.garmevel.traxxaslink.R;
import com.garmevel.traxxaslink.customviews.NavBar;
import com.garmevel.traxxaslink.traxxasdb.TLDashboard;
import com.garmevel.traxxaslink.util.ItemArrayWrapper;
import com.garmevel.traxxaslink.util.StringUtil;

import java.util.ArrayList;

/**
 * Dashboard Select Dashboard Fragment
 */
public class DashboardSelectDashboardFragment extends GarmevelFragment implements NavBar.NavBarDelegate
{
    /**
     * Called without a null check when a row is tapped, so it must be set before the list is used.
     */
    public TLDashboardSelectViewControllerDelegate selectViewControllerDelegate;

    private TLDashboard _selectedDashboard = null;
    /**
     * Kept from the last reload. If the vehicle has no model, the previous array is listed again.
     */
    private TLDashboard[] _dashboards;

    final ArrayList<Item> _listItems = new ArrayList<>();
    private ItemAdapter _itemAdapter = null;

    public DashboardSelectDashboardFragment()
    {
        _titleResourceId = R.string.Title_SelectDashboard;
        _trackingTitle = "dashboard_select_dashboard";
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_dashboard_select_dashboard, container, false);

        ListView list = view.findViewById(R.id.dashboard_select_dashboard_listview);
        if (list != null)
        {
            _itemAdapter = new ItemAdapter(getContext(), _listItems);
            list.setAdapter(_itemAdapter);

            list.setOnItemClickListener((a, v, position, id) ->
            {
                Item item = (Item)a.getAdapter().getItem(position);
                if (item != null)
                {
                    _selectedDashboard = item.dashboard;
                    // The delegate hears of the choice before the dashboard screen is refreshed
                    // and shown.
                    selectViewControllerDelegate.dashboardSelected(item.dashboard);

                    //refresh the dashboard fragment before popping back to it
                    FragmentManager fm = _activity.getSupportFragmentManager();
                    Fragment fragment = fm.findFragmentByTag("DashboardFragment");
                    if(fragment instanceof DashboardFragment) //make sure fragment exists
                    {
                        // runOnUiThread runs the refresh at once when already on the UI thread,
                        // and otherwise posts it.
                        _activity.runOnUiThread(() -> ((DashboardFragment)fragment).prepareForViewAppearing());
                    }
                    // Flag 0 pops every entry above the one named "DashboardFragment" and keeps
                    // that entry itself.
                    fm.popBackStack("DashboardFragment", 0); //pop back to the dashboard fragment
                }
            });
        }

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Set on every resume so this fragment receives handleAction and handleBack while it is
        // visible.
        _activity.navBar.setBackText(R.string.Button_Cancel);
        _activity.navBar.setDelegate(this);

        reloadData();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    private void reloadData()
    {
        // With no vehicle, the list is left as it was.
        if (_link.vehicle == null)
        {
            return;
        }

        if (_link.vehicle.get_model() != null)
        {
            _dashboards = _link.vehicle.get_model().sortedDashboards();
        }

        if (_itemAdapter != null)
        {
            _itemAdapter.clear();
        }

        _listItems.clear();

        if (_dashboards != null)
        {
            for (TLDashboard dashboard : _dashboards)
            {
                _listItems.add(new Item(_activity, dashboard));
            }
        }

        if (_itemAdapter != null)
        {
            _itemAdapter.notifyDataSetChanged();
        }
    }

    public static class ItemAdapter extends ItemArrayWrapper<Item>
    {
        public ItemAdapter(Context context, ArrayList<Item> items)
        {
            super(context, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {
            Item item = items.get(position);
            if (item != null)
            {
                // Inflates a new row each time and shows the dashboard name passed through
                // StringUtil.loc. A null item returns the incoming convertView.
                convertView = inflater.inflate(R.layout.list_item, parent, false);
                TextView label = convertView.findViewById(R.id.list_item_title);
                if (label != null)
                {
                    label.setText(StringUtil.loc(item.dashboard.get_name()));
                }
            }

            return convertView;
        }

    }

    /**
     * Does the same refresh and pop as tapping a row, but leaves the selection and the delegate
     * untouched.
     */
    @Override
    public void handleAction()
    {
        if (_activity == null)
        {
            return;
        }

        FragmentManager fm = _activity.getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag("DashboardFragment");
        if(fragment instanceof DashboardFragment) //make sure fragment exists
        {
            _activity.runOnUiThread(() -> ((DashboardFragment)fragment).prepareForViewAppearing());
        }
        fm.popBackStack("DashboardFragment", 0);
    }

    /**
     * Only refreshes the dashboard screen. It does not pop the back stack here.
     */
    @Override
    public void handleBack()
    {
        if (_activity == null)
        {
            return;
        }

        FragmentManager fm = _activity.getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag("DashboardFragment");
        if(fragment instanceof DashboardFragment) //make sure fragment exists
        {
            _activity.runOnUiThread(() -> ((DashboardFragment)fragment).prepareForViewAppearing());
        }
    }

    // Item Adapter
    public static class Item
    {
        protected final TLDashboard dashboard;
        protected final Context context;

        public Item(Context context, TLDashboard dashboard)
        {
            this.context = context;
            this.dashboard = dashboard;
        }
    }

    /**
     * Implemented by whoever opens this screen, to receive the dashboard the user tapped.
     */
    public interface TLDashboardSelectViewControllerDelegate
    {
        void dashboardSelected(TLDashboard dash);
    }

}
