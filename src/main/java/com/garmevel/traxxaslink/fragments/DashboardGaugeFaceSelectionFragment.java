/*
 * Lets the user pick a gauge face for one sensor instance and then hands the new gauge over to the
 * gauge editor. onViewCreated builds _gauges from TLGauge.gaugesWithType for the sensor's type,
 * narrowed by socketFilters when any are given. After the first layout pass, populateGauges adds
 * one square preview per gauge to a horizontal strip, each covered by an invisible button. Tapping
 * a button builds _gaugeInstance around a clone of that gauge. For an analog colour gauge whose
 * device value counts as in range, a second list of vehicle components appears, and tapping one
 * copies that component's scale values onto the gauge. Otherwise, or after that second pick,
 * DashboardEditGaugeFragment opens in gauge-creation mode and the delegate gets gaugeSelected.
 */
package com.garmevel.traxxaslink.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.garmevel.traxxaslink.R;
import com.garmevel.traxxaslink.customviews.AnalogColorGaugeView;
import com.garmevel.traxxaslink.customviews.AnalogGaugeView;
import com.garmevel.traxxaslink.customviews.DigitalGaugeView;
import com.garmevel.traxxaslink.customviews.GForceGaugeView;
import com.garmevel.traxxaslink.customviews.GaugeView;
import com.garmevel.traxxaslink.customviews.GridGaugeView;
import com.garmevel.traxxaslink.customviews.InclinometerGaugeView;
import com.garmevel.traxxaslink.customviews.LargeGaugeView;
import com.garmevel.traxxaslink.traxxasdb.ManagedObject;
import com.garmevel.traxxaslink.traxxasdb.ManagedObjectContext;
import com.garmevel.traxxaslink.traxxasdb.TLAnalogColorGauge;
import com.garmevel.traxxaslink.traxxasdb.TLAnalogGauge;
import com.garmevel.traxxaslink.traxxasdb.TLBattery;
import com.garmevel.traxxaslink.traxxasdb.TLDigitalGauge;
import com.garmevel.traxxaslink.traxxasdb.TLESC;
import com.garmevel.traxxaslink.traxxasdb.TLGForceGauge;
import com.garmevel.traxxaslink.traxxasdb.TLGauge;
import com.garmevel.traxxaslink.traxxasdb.TLGaugeInstance;
import com.garmevel.traxxaslink.traxxasdb.TLGridGauge;
import com.garmevel.traxxaslink.traxxasdb.TLInclinometerGauge;
import com.garmevel.traxxaslink.traxxasdb.TLLargeGauge;
import com.garmevel.traxxaslink.traxxasdb.TLMotor;
import com.garmevel.traxxaslink.traxxasdb.TLSensor;
import com.garmevel.traxxaslink.traxxasdb.TLSensorInstance;
import com.garmevel.traxxaslink.traxxasdb.TLVehicleModel;
import com.garmevel.traxxaslink.util.ItemArrayWrapper;

import java.util.ArrayList;

/**
 * Dashboard Select Gauge Face Fragment
 */
public class DashboardGaugeFaceSelectionFragment extends GarmevelFragment
{
    /**
     * Passed on to the edit fragment, and told gaugeSelected with the new gauge instance once the
     * user has picked a gauge.
     */
    public DashboardEditGaugeFragment.TLChangeWidgetViewControllerDelegate changeWidgetViewControllerDelegate;
    public DashboardWarningThresholdFragment.TLWarningThresholdViewControllerDelegate warningThresholdViewControllerDelegate;
    /**
     * Its sensor's type name picks the gauge list, its name becomes the gauges' display name, and
     * its device value decides whether the component list is shown. When it is null, _gauges stays
     * empty, so no gauge buttons exist.
     */
    public TLSensorInstance sensorInstance;
    /**
     * Copied onto each new gauge instance and onto the edit fragment.
     */
    public int gaugePosition;
    /**
     * When non-empty, only gauges whose entity name equals one of these strings are listed. The
     * array is also passed on to the edit fragment.
     */
    public String[] socketFilters;

    /**
     * Holds the gauge strip for the first step and is hidden when the component list is shown.
     */
    private LinearLayout _gaugeLayoutGaugeContainerView;
    private LinearLayout _gaugeListContainerView;
    private HorizontalScrollView _gaugeListScrollView;

    private TLGauge[] _gauges;
    /**
     * Null until a gauge button is tapped. The component-list click handler returns early while it
     * is null.
     */
    private TLGaugeInstance _gaugeInstance = null;
    private final ArrayList<Item> _listItems = new ArrayList<>();
    private ItemAdapter _listItemAdapter = null;
    private LinearLayout _targetLayoutContainerView;
    /**
     * The vehicle components offered as scale sources. It is cleared and refilled on every
     * qualifying analog colour gauge tap.
     */
    private final ArrayList<ManagedObject> _targetArray = new ArrayList<>();

    public DashboardGaugeFaceSelectionFragment()
    {
        _titleResourceId = R.string.Title_SelectGaugeFace;
        _trackingTitle = "dashboard_gauge_face";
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

        View view = inflater.inflate(R.layout.fragment_dashboard_select_gauge, container, false);

        _gaugeLayoutGaugeContainerView = view.findViewById(R.id.dashboard_select_gauge_layout_container);
        if (_gaugeLayoutGaugeContainerView != null)
        {
            _gaugeLayoutGaugeContainerView.setVisibility(View.VISIBLE);
        }

        _gaugeListScrollView = view.findViewById(R.id.dashboard_select_gauge_scrollview);
        _gaugeListContainerView = view.findViewById(R.id.dashboard_select_gauge_scrollview_content_container);

        _targetLayoutContainerView = view.findViewById(R.id.dashboard_select_gauge_target_container);
        if (_targetLayoutContainerView != null)
        {
            // The component list starts hidden and is only shown after an analog colour gauge is
            // picked.
            _targetLayoutContainerView.setVisibility(View.GONE);
        }

        ListView list = view.findViewById(R.id.dashboard_select_gauge_target_listview);
        if (list != null)
        {
            _listItemAdapter = new ItemAdapter(getContext(), _listItems);
            list.setAdapter(_listItemAdapter);
            // Handles the second step. It copies scale values from the chosen component onto the
            // instance's gauge, then opens the editor just as the direct path in populateGauges
            // does.
            list.setOnItemClickListener((a, v, position, id) ->
            {
                Item item = (Item)a.getItemAtPosition(position);

                if (_gaugeInstance == null)
                {
                    return;
                }

                TLGauge gauge = _gaugeInstance.get_gauge();
                // Only analog colour gauges lead to this list. For any other gauge kind the click
                // does nothing.
                if (gauge instanceof TLAnalogColorGauge)
                {
                    TLAnalogColorGauge analogColorGauge = (TLAnalogColorGauge)gauge;
                    if (item.managedObject != null)
                    {
                        if (item.managedObject instanceof TLBattery)
                        {
                            TLBattery battery = (TLBattery)item.managedObject;
                            // A temperature gauge uses the battery's warning, danger and max
                            // temperatures on a scale starting at 70.0. Any other type name uses
                            // the battery's empty, low and full volts on a scale starting at 0.0.
                            if (analogColorGauge.get_typeName().equals("temp"))
                            {
                                analogColorGauge.set_zeroScaleValue(70.0f);
                                analogColorGauge.set_warningScaleValue(battery.get_warningTempValue());
                                analogColorGauge.set_dangerScaleValue(battery.get_dangerTempValue());
                                analogColorGauge.set_fullScaleValue(battery.get_maxGaugeTempValue());
                            }
                            else
                            {
                                analogColorGauge.set_zeroScaleValue(0.0f);
                                analogColorGauge.set_warningScaleValue(battery.get_emptyVoltsValue());
                                analogColorGauge.set_dangerScaleValue(battery.get_lowVoltsValue());
                                analogColorGauge.set_fullScaleValue(battery.get_fullVoltsValue());
                            }
                        }
                        else if (item.managedObject instanceof TLESC)
                        {
                            TLESC esc = (TLESC) item.managedObject;
                            // ESC and motor targets are only added for "temp" gauges, so they only
                            // ever set temperature scales.
                            analogColorGauge.set_zeroScaleValue(70.0f);
                            analogColorGauge.set_warningScaleValue(esc.get_warningTempValue());
                            analogColorGauge.set_dangerScaleValue(esc.get_dangerTempValue());
                            analogColorGauge.set_fullScaleValue(esc.get_maxGaugeTempValue());
                        }
                        else if (item.managedObject instanceof TLMotor)
                        {
                            TLMotor motor = (TLMotor) item.managedObject;
                            analogColorGauge.set_zeroScaleValue(70.0f);
                            analogColorGauge.set_warningScaleValue(motor.get_warningTempValue());
                            analogColorGauge.set_dangerScaleValue(motor.get_dangerTempValue());
                            analogColorGauge.set_fullScaleValue(motor.get_maxGaugeTempValue());
                        }
                    }

                    if (_activity != null)
                    {
                        DashboardEditGaugeFragment newFragment = new DashboardEditGaugeFragment();
                        newFragment.changeWidgetViewControllerDelegate = changeWidgetViewControllerDelegate;
                        newFragment.warningThresholdViewControllerDelegate = warningThresholdViewControllerDelegate;
                        newFragment.gaugePosition = gaugePosition;
                        newFragment.gaugeInstance = _gaugeInstance;
                        newFragment.socketFilters = socketFilters;
                        newFragment.mode = DashboardEditGaugeFragment.EditGaugeMode_e.EditGaugeMode_GaugeCreation;
                        newFragment.backTitle = getLocalizedTitle();
                        FragmentTransaction transaction = _activity.getSupportFragmentManager().beginTransaction();
                        String name = newFragment.getClass().getSimpleName();
                        // Replaces the modal container and adds a back-stack entry named after the
                        // fragment class, so going back returns to this screen.
                        transaction.replace(R.id.dashboard_modal_container, newFragment, name);
                        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        transaction.addToBackStack(name);
                        transaction.commit();

                        _mainViewModel.sendEventWithCategory("dashboard", "gauge added", gauge.get_name(), null);
                    }

                    // Sits outside the _activity check, so the delegate is notified even when no
                    // editor was opened.
                    if (changeWidgetViewControllerDelegate != null)
                    {
                        changeWidgetViewControllerDelegate.gaugeSelected(_gaugeInstance);
                    }
                }
            });
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Reset first, so populateGauges shows an empty strip when the sensor instance or its
        // sensor is missing.
        _gauges = new TLGauge[]{};
        if (sensorInstance != null)
        {
            TLSensor sensor = sensorInstance.get_sensor();
            if (sensor != null)
            {
                String typeName = sensor.get_typeName();

                if (typeName != null)
                {
                    final String GPS_SENSOR_FILTER = "gps";
                    final String SPEED_GAUGE_FILTER = "speed";

                    // GPS sensors are listed with the gauges of type "speed".
                    if (typeName.equals(GPS_SENSOR_FILTER))
                    {
                        typeName = SPEED_GAUGE_FILTER;
                    }
                }

                String sensorName = sensorInstance.get_name();
                TLGauge[] allGauges = TLGauge.gaugesWithType(typeName);

                ArrayList<TLGauge> filteredGauges = new ArrayList<>();
                for (TLGauge gauge: allGauges)
                {
                    // Inclinometer gauges ("angle") keep their own display name. Every other gauge
                    // takes the sensor instance name when that name is non-empty.
                    boolean isInclinometerGauge = gauge.get_typeName() != null && gauge.get_typeName().equals("angle");

                    String gaugeName = gauge.getEntityName();
                    if (sensorName != null && !sensorName.isEmpty() && !isInclinometerGauge)
                    {
                        gauge.set_displayName(sensorName);
                    }

                    // Filter in case the sensor instance specified what gauge names to filter to
                    if (socketFilters != null && socketFilters.length != 0)
                    {
                        // A gauge is added once for each filter it matches. For example, the
                        // filters {"X","X"} add gauge X twice.
                        for (String filter : socketFilters)
                        {
                            if (gaugeName.equals(filter))
                            {
                                filteredGauges.add(gauge);
                            }
                        }
                    }
                    else
                    {
                        filteredGauges.add(gauge);
                    }

                    // Rebuilt after every gauge, so when the loop ends it holds all the gauges
                    // that were kept.
                    _gauges = filteredGauges.toArray(new TLGauge[]{});
                }
            }
        }

        // populateGauges sizes its previews from the container's measured height, which is only
        // known after layout. The listener removes itself so the strip is filled once. If the
        // observer is not alive, no listener is added and the strip stays empty.
        ViewTreeObserver observer = _gaugeListContainerView.getViewTreeObserver();
        if (observer.isAlive())
        {
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    ViewTreeObserver obs = _gaugeListContainerView.getViewTreeObserver();
                    obs.removeOnGlobalLayoutListener(this);
                    populateGauges();
                }
            });
        }
    }

    /**
     * Builds one preview per entry in _gauges, adding it to the strip with an invisible button on
     * top whose click runs the selection flow. It returns early if either strip view is missing.
     */
    private void populateGauges()
    {
        if (_gaugeListScrollView == null || _gaugeListContainerView == null)
        {
            return;
        }

        FragmentActivity activity = getActivity();
        for (TLGauge gauge: _gauges)
        {
            GaugeView gaugeView = null;

            // The first matching type decides the view. A gauge that matches none of these types
            // gets no preview and no button.
            if (gauge instanceof TLGridGauge)
            {
                gaugeView = new GridGaugeView(activity, gauge);
            }
            else if (gauge instanceof TLAnalogColorGauge)
            {
                gaugeView = new AnalogColorGaugeView(activity, gauge);
            }
            else if (gauge instanceof TLDigitalGauge)
            {
                gaugeView = new DigitalGaugeView(activity, gauge);
            }
            else if (gauge instanceof TLAnalogGauge)
            {
                gaugeView = new AnalogGaugeView(activity, gauge);
            }
            else if (gauge instanceof TLLargeGauge)
            {
                gaugeView = new LargeGaugeView(activity, gauge);
            }
            else if (gauge instanceof TLGForceGauge)
            {
                gaugeView = new GForceGaugeView(activity, gauge);
            }
            else if (gauge instanceof TLInclinometerGauge)
            {
                gaugeView = new InclinometerGaugeView(activity, gauge);
            }

            if (gaugeView != null)
            {
                // Every preview is a square the height of the strip. For example, a measured
                // height of 240 px gives a 240×240 frame and a 240×240 container.
                float gaugeSize = _gaugeListContainerView.getMeasuredHeight();
                gaugeView.setFrame(new RectF(0.0f, 0.0f, gaugeSize, gaugeSize));
                gaugeView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                gaugeView.refreshDisplay();

                // A transparent button with transparent text covers the preview and catches taps.
                // Its tag carries the gauge that the click handler reads back.
                Button button = new Button(activity);
                String gaugeName = gauge.get_name();
                button.setText(gaugeName);
                button.setTag(gauge);
                button.setBackgroundColor(Color.TRANSPARENT);
                button.setTextColor(Color.TRANSPARENT);

                button.setOnClickListener((v) ->
                {
                    TLGauge g = (TLGauge)v.getTag();

                    if (g != null)
                    {
                        // Each tap builds a fresh instance and replaces any earlier one, including
                        // one left waiting on the component list.
                        _gaugeInstance = TLGaugeInstance.gaugeInstance();
                        _gaugeInstance.set_position(gaugePosition);

                        // The instance gets the object returned by cloneSingleObjectAttributes,
                        // not g itself. A null result ends the tap with nothing else done.
                        TLGauge clone = (TLGauge)ManagedObjectContext.sharedContext.cloneSingleObjectAttributes(g);
                        if (clone != null)
                        {
                            _gaugeInstance.set_gaugeObject(clone);
                            _gaugeInstance.set_sensorInstanceObject(sensorInstance);

                            // Only device values -3, -6 and -7 count as out of range. Any other
                            // value, including 0, counts as in range.
                            boolean deviceIsInRange = ((sensorInstance.get_deviceValue() != -3) &&
                                               (sensorInstance.get_deviceValue() != -6) &&
                                               (sensorInstance.get_deviceValue() != -7));

                            // Analog colour gauges with an in-range device go to the component
                            // list. Everything else opens the editor at once.
                            if (clone instanceof TLAnalogColorGauge && deviceIsInRange)
                            {
                                _targetArray.clear();

                                TLVehicleModel model = _link.vehicle.get_model();

                                // For "temp": battery, then ESC unless the equation set is 2 or 3,
                                // then motor, each only if present. For "volt": the battery only.
                                // Any other type name leaves the list empty.
                                if (g.get_typeName().equals("temp"))
                                {
                                    if (model.get_battery() != null)
                                    {
                                        _targetArray.add(model.get_battery());
                                    }

                                    int equationSet = model.get_equationSetValue();
                                    if (model.get_ESC() != null && (equationSet != 2) && (equationSet != 3))
                                    {
                                        _targetArray.add(model.get_ESC());
                                    }

                                    if (model.get_motor() != null)
                                    {
                                        _targetArray.add(model.get_motor());
                                    }
                                }
                                else if (g.get_typeName().equals("volt") && model.get_battery() != null)
                                {
                                    _targetArray.add(model.get_battery());
                                }

                                reloadTargetData();

                                // Swaps the visible step: the gauge strip is hidden and the
                                // component list is shown.
                                _gaugeLayoutGaugeContainerView.setVisibility(View.GONE);
                                _targetLayoutContainerView.setVisibility(View.VISIBLE);
                            }
                            else
                            {
                                if (_activity != null)
                                {
                                    DashboardEditGaugeFragment newFragment = new DashboardEditGaugeFragment();
                                    newFragment.changeWidgetViewControllerDelegate = changeWidgetViewControllerDelegate;
                                    newFragment.warningThresholdViewControllerDelegate = warningThresholdViewControllerDelegate;
                                    newFragment.gaugePosition = gaugePosition;
                                    newFragment.gaugeInstance = _gaugeInstance;
                                    newFragment.socketFilters = socketFilters;
                                    newFragment.mode = DashboardEditGaugeFragment.EditGaugeMode_e.EditGaugeMode_GaugeCreation;
                                    newFragment.backTitle = getLocalizedTitle();
                                    FragmentTransaction transaction = _activity.getSupportFragmentManager().beginTransaction();
                                    String name = newFragment.getClass().getSimpleName();
                                    transaction.replace(R.id.dashboard_modal_container, newFragment, name);
                                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                                    transaction.addToBackStack(name);
                                    transaction.commit();

                                    _mainViewModel.sendEventWithCategory("dashboard", "gauge added", clone.get_name(), null);

                                    // On this path the delegate is only notified when an editor
                                    // was opened.
                                    if (changeWidgetViewControllerDelegate != null)
                                    {
                                        changeWidgetViewControllerDelegate.gaugeSelected(_gaugeInstance);
                                    }
                                }
                            }
                        }
                    }
                });

                // The button gets the same square size as its container, so it covers the whole
                // preview.
                int size = (int)gaugeSize;
                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(size, size);
                button.setLayoutParams(lp);

                RelativeLayout gaugeContainer = new RelativeLayout(activity);
                lp = new ViewGroup.LayoutParams(size, size);
                gaugeContainer.setLayoutParams(lp);
                // The button is added after the gauge view so it draws on top and receives the
                // touches.
                gaugeContainer.addView(gaugeView);
                gaugeContainer.addView(button);

                _gaugeListContainerView.addView(gaugeContainer);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Rebuilds the component list from _targetArray. It empties both the adapter and _listItems,
     * refills _listItems, then notifies the adapter. It does nothing when _activity is null.
     */
    private void reloadTargetData()
    {
        if (_activity == null)
        {
            return;
        }

        if (_listItemAdapter != null)
        {
            _listItemAdapter.clear();
        }

        _listItems.clear();

        for (ManagedObject t: _targetArray)
        {
            _listItems.add(new Item(_activity, t));
        }

        if (_listItemAdapter != null)
        {
            _listItemAdapter.notifyDataSetChanged();
        }
    }

    // Item Adapter
    public static class Item
    {
        /**
         * The battery, ESC or motor this row stands for. Both getView and the list click handler
         * branch on its runtime type.
         */
        protected final ManagedObject managedObject;
        protected final Context context;

        public Item(Context context, ManagedObject object)
        {
            this.context = context;
            this.managedObject = object;
        }
    }

    /**
     * Feeds the component list. Each row shows the component's name and a localized label for its
     * kind.
     */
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
                // Inflates a new row on every call, without reusing convertView. An object of any
                // other type leaves the row texts as they are in the layout. A null item returns
                // the incoming convertView unchanged.
                convertView = inflater.inflate(R.layout.item_detail_list_item, parent, false);
                if (convertView != null)
                {
                    TextView title = convertView.findViewById(R.id.detail_list_title);
                    TextView detail = convertView.findViewById(R.id.detail_list_detail);
                    if (item.managedObject != null)
                    {
                        if (item.managedObject instanceof TLBattery)
                        {
                            title.setText(((TLBattery)item.managedObject).get_name());
                            detail.setText(R.string.ModelSetup_Component_Battery);
                        }
                        else if (item.managedObject instanceof TLESC)
                        {
                            title.setText(((TLESC)item.managedObject).get_name());
                            detail.setText(R.string.ModelSetup_Component_ESC);
                        }
                        else if (item.managedObject instanceof TLMotor)
                        {
                            title.setText(((TLMotor)item.managedObject).get_name());
                            detail.setText(R.string.ModelSetup_Component_Motor);
                        }
                    }
                }
            }

            return convertView;
        }
    }

}
