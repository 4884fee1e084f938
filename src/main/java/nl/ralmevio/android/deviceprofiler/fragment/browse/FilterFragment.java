/*
 * Edits a DeviceFilter using an API-level range on a RangeSeekBar plus toggle buttons for
 * screen-size and density restrictions, and hands the result to the host through
 * DeviceFilterListener. The filter comes from the arguments, or from saved state after recreation,
 * and every widget change writes straight into that one object. updateFilter copies the filter
 * into the widgets; it runs once the view is built and again after Clear. OK passes the edited
 * filter on, while Clear replaces it with a new one that keeps the old filter's highest possible
 * API level and passes that on.
 */
package nl.ralmevio.android.deviceprofiler.fragment.browse;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.Arrays;
import java.util.List;

import nl.ralmevio.android.deviceprofiler.device.DeviceFilter;
import nl.ralmevio.android.deviceprofiler.feature.profiler.R;
import nl.ralmevio.android.deviceprofiler.rangeseekbar.RangeSeekBar;

import timber.log.Timber;

public class FilterFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * The host activity must implement this; onAttach casts to it.
     */
    public interface DeviceFilterListener {
        void didCreateFilter(DeviceFilter filter);
    }

    /**
     * Bundle key for the filter in both arguments and saved state; it equals the extra name
     * DevicesFragment uses with FilterActivity.
     */
    public static final String EXTRA_FILTER = "device_filter";

    /**
     * One filter object that the toggle and range listeners mutate in place; Clear is the only
     * path that swaps in a new instance.
     */
    private DeviceFilter filter;

    private TextView minText;
    private TextView maxText;
    private RangeSeekBar seekBar;
    private Button clear;
    private Button ok;
    /**
     * updateFilter reads these lists by index, so their order must match the indices it passes.
     */
    private List<ToggleButton> sizeButtons;
    private List<ToggleButton> dpiButtons;

    private DeviceFilterListener listener;

    public static FilterFragment newInstance(DeviceFilter filter) {
        Bundle arguments = new Bundle();
        arguments.putParcelable(EXTRA_FILTER, filter);
        FilterFragment fragment = new FilterFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        listener = (DeviceFilterListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Saved state overrides the arguments, because it holds the user's unsaved edits from
        // before recreation.
        filter = getArguments().getParcelable(EXTRA_FILTER);
        if (savedInstanceState != null) {
            filter = savedInstanceState.getParcelable(EXTRA_FILTER);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_filter, container, false);
        minText = (TextView) view.findViewById(R.id.fragment_filter_min);
        maxText = (TextView) view.findViewById(R.id.fragment_filter_max);
        seekBar = (RangeSeekBar) view.findViewById(R.id.fragment_filter_seekbar);

        clear = (Button) view.findViewById(R.id.fragment_filter_button_clear);
        ok = (Button) view.findViewById(R.id.fragment_filter_button_ok);

        // Order small, normal, large, xlarge corresponds to indices 0 to 3 in updateFilter.
        this.sizeButtons = Arrays.asList(
                (ToggleButton) view.findViewById(R.id.fragment_filter_toggle_small),
                (ToggleButton) view.findViewById(R.id.fragment_filter_toggle_normal),
                (ToggleButton) view.findViewById(R.id.fragment_filter_toggle_large),
                (ToggleButton) view.findViewById(R.id.fragment_filter_toggle_xlarge)
        );

        // Order ldpi to xxxhdpi corresponds to indices 0 to 6 in updateFilter.
        this.dpiButtons = Arrays.asList(
                (ToggleButton) view.findViewById(R.id.fragment_filter_toggle_ldpi),
                (ToggleButton) view.findViewById(R.id.fragment_filter_toggle_mdpi),
                (ToggleButton) view.findViewById(R.id.fragment_filter_toggle_tvdpi),
                (ToggleButton) view.findViewById(R.id.fragment_filter_toggle_hdpi),
                (ToggleButton) view.findViewById(R.id.fragment_filter_toggle_xhdpi),
                (ToggleButton) view.findViewById(R.id.fragment_filter_toggle_xxhdpi),
                (ToggleButton) view.findViewById(R.id.fragment_filter_toggle_xxxhdpi)
        );
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Listeners are attached before updateFilter, so its setChecked calls reach
        // onCheckedChanged and only write back values the filter already holds.
        ok.setOnClickListener(this);
        clear.setOnClickListener(this);
        for (ToggleButton button : this.sizeButtons) {
            button.setOnCheckedChangeListener(this);
        }
        for (ToggleButton button : this.dpiButtons) {
            button.setOnCheckedChangeListener(this);
        }

        // The range has to be set before updateFilter selects values within it.
        seekBar.setRange(filter.getMinPossibleApiLevel(), filter.getMaxPossibleApiLevel());

        updateFilter();
    }


    @Override
    public void onDestroyView() {
        // Releasing the views stops the fragment from holding them after its view hierarchy is
        // gone.
        minText = null;
        maxText = null;
        seekBar = null;
        clear = null;
        ok = null;
        sizeButtons = null;
        dpiButtons = null;

        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putParcelable(EXTRA_FILTER, filter);
    }


    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.fragment_filter_button_ok) {
            listener.didCreateFilter(filter);
        } else if (view.getId() == R.id.fragment_filter_button_clear) {
            // The new filter keeps only the old maximum possible API level. updateFilter then
            // unchecks the toggles, and their change callbacks write false into the new filter
            // before the listener is told.
            filter = new DeviceFilter(filter.getMaxPossibleApiLevel());
            updateFilter();
            listener.didCreateFilter(filter);
        } else {
            Timber.e("Unknown ID used to trigger onClick()");
        }
    }

    /**
     * Copies the filter into the widgets. When an API bound is NO_API_LEVEL, the possible bound is
     * used instead: with no min filter and a possible range of 8 to 28, the left thumb goes to 8
     * and the label shows 8.
     */
    private void updateFilter() {

        // set the seekbar
        int minApiFilter = filter.getMinApiFilter();
        int maxApiFilter = filter.getMaxApiFilter();

        if(minApiFilter == DeviceFilter.NO_API_LEVEL) {
            minApiFilter = filter.getMinPossibleApiLevel();
        }

        if(maxApiFilter == DeviceFilter.NO_API_LEVEL) {
            maxApiFilter = filter.getMaxPossibleApiLevel();
        }
        seekBar.setSelectedMinValue(minApiFilter);
        seekBar.setSelectedMaxValue(maxApiFilter);
        seekBar.setOnRangeSeekBarChangeListener(mRangeListener);
        seekBar.setNotifyWhileDragging(true);
        minText.setText(getResources().getString(R.string.min_value, minApiFilter));
        maxText.setText(getResources().getString(R.string.max_value, maxApiFilter));

        // check the toggle buttons
        toggleSize(0, "small");
        toggleSize(1, "normal");
        toggleSize(2, "large");
        toggleSize(3, "extra large");

        toggleDpi(0, "low");
        toggleDpi(1, "medium");
        toggleDpi(2, "tv");
        toggleDpi(3, "high");
        toggleDpi(4, "extra high");
        toggleDpi(5, "extra-extra high");
        toggleDpi(6, "extra-extra-extra high");
    }

    /**
     * The button is checked only when the size label is among the filter's size restrictions.
     */
    private void toggleSize(int index, String size) {
        sizeButtons.get(index).setChecked(filter.getSizeRestrictions().contains(size));
    }

    /**
     * The button is checked only when the density label is among the filter's dpi restrictions.
     */
    private void toggleDpi(int index, String dpi) {
        dpiButtons.get(index).setChecked(filter.getDpiRestrictions().contains(dpi));
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int id = buttonView.getId();
        if(id == R.id.fragment_filter_toggle_small){
            filter.setSizeRestriction("small", isChecked);
        } else if(id == R.id.fragment_filter_toggle_normal){
            filter.setSizeRestriction("normal", isChecked);
        } else if(id == R.id.fragment_filter_toggle_large){
            filter.setSizeRestriction("large", isChecked);
        } else if(id == R.id.fragment_filter_toggle_xlarge){
            filter.setSizeRestriction("extra large", isChecked);
        } else if(id == R.id.fragment_filter_toggle_ldpi){
            filter.setDpiRestriction("low", isChecked);
        } else if(id == R.id.fragment_filter_toggle_mdpi){
            filter.setDpiRestriction("medium", isChecked);
        } else if(id == R.id.fragment_filter_toggle_tvdpi){
            filter.setDpiRestriction("tv", isChecked);
        } else if(id == R.id.fragment_filter_toggle_hdpi){
            filter.setDpiRestriction("high", isChecked);
        } else if(id == R.id.fragment_filter_toggle_xhdpi){
            filter.setDpiRestriction("extra high", isChecked);
        } else if(id == R.id.fragment_filter_toggle_xxhdpi){
            filter.setDpiRestriction("extra-extra high", isChecked);
        } else if(id == R.id.fragment_filter_toggle_xxxhdpi){
            filter.setDpiRestriction("extra-extra-extra high", isChecked);
        } else {
            Timber.e("Failed to recognize button");
        }
    }

    /**
     * Only a bound that differs from the filter is written, and each label shows the value read
     * back from the filter after setting it.
     */
    private RangeSeekBar.OnRangeSeekBarChangeListener mRangeListener = new RangeSeekBar.OnRangeSeekBarChangeListener() {

        @Override
        public void onRangeSeekBarValuesChanged(RangeSeekBar bar, int minValue, int maxValue) {
            if(minValue != filter.getMinApiFilter()){
                filter.setMinApiFilter(minValue);
                minText.setText(getResources().getString(R.string.min_value, filter.getMinApiFilter()));
            }

            if(maxValue != filter.getMaxApiFilter()){
                filter.setMaxApiFilter(maxValue);
                maxText.setText(getResources().getString(R.string.max_value, filter.getMaxApiFilter()));
            }
        }
    };

}
