/*
 * Shows the running device's properties as a read-only two-line list plus pixel and dp sizes on
 * two edge indicators, and asks a background service to post the description at most once per
 * orientation. A loader builds the DeviceDescription; onLoadFinished refills the deviceData list
 * that backs the adapter, updates the indicators and then runs the upload check. That check needs
 * a CPU_CLASS preference to exist and no matching row in the device content provider, and it runs
 * again on each error-free ListEvent while the fragment is resumed. Refresh removes the preference
 * and restarts the loader, and the per-orientation request flags survive recreation through the
 * saved state.
 */
package nl.ralmevio.android.deviceprofiler.fragment.my;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import nl.ralmevio.android.deviceprofiler.activity.BaseActivity;
import nl.ralmevio.android.deviceprofiler.content.DeviceEntity;
import nl.ralmevio.android.deviceprofiler.device.DeviceDescription;
import nl.ralmevio.android.deviceprofiler.device.MyDeviceLoader;
import nl.ralmevio.android.deviceprofiler.event.ListEvent;
import nl.ralmevio.android.deviceprofiler.feature.profiler.R;
import nl.ralmevio.android.deviceprofiler.service.GaeService;
import nl.ralmevio.android.deviceprofiler.view.SizeIndicator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * A fragment for presenting info about the user's device.
 * 
 */
public class MyDeviceFragment extends ListFragment implements LoaderManager.LoaderCallbacks<DeviceDescription> {

    /**
     * Bundle key under which hasRequestedUpload is saved and restored.
     */
    private static final String EXTRA_IS_UPLOADED = "EXTRA_IS_UPLOADED";
    private static final String LABEL = "KEY";
    private static final String VALUE = "VALUE";
    private static final String[] FROM = new String[] { LABEL, VALUE };
    /**
     * In simple_list_item_2 text1 is the top line and text2 the line under it, so each row shows
     * the value above its label.
     */
    private static final int[] TO = new int[] { android.R.id.text2, android.R.id.text1 };

    // Whether a device description upload was requested for each orientation.
    // Indices are 1 for portrait and 2 for landscape.
    private boolean[] hasRequestedUpload = new boolean[3];
    /**
     * Rows behind the adapter; made once in onActivityCreated and refilled in place by readDevice,
     * so the adapter keeps the same list object.
     */
    private List<Map<String, String>> deviceData;
    /**
     * Last loaded description; null until the first load finishes, then read by the upload check,
     * uploadDevice and isDeviceStored.
     */
    private DeviceDescription device;
    // Whether the task pushed by onCreateLoader still waits for its pop; reloads push none.
    private boolean isLoadCounted;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Restoring the flags keeps an upload requested before recreation from being requested
        // again for that orientation.
        if (savedInstanceState != null) {
            hasRequestedUpload = savedInstanceState.getBooleanArray(EXTRA_IS_UPLOADED);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mydevice, container, false);
        // forceLoad asks for a fresh load even when initLoader hands back an existing loader.
        getLoaderManager().initLoader(0, null, this).forceLoad();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        deviceData = new LinkedList<Map<String, String>>();
        // Both overrides return false so rows can't be clicked or selected; the list is for
        // reading only.
        setListAdapter(new SimpleAdapter(getActivity(), deviceData, android.R.layout.simple_list_item_2, FROM, TO) {
            @Override
            public boolean areAllItemsEnabled() {
                return false;
            }

            @Override
            public boolean isEnabled(int position) {
                return false;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Events are received only between onResume and onPause; outside that span the upload
        // check runs only when a load finishes.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBooleanArray(EXTRA_IS_UPLOADED, hasRequestedUpload);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean consumed;
        if (item.getItemId() == R.id.menu_refresh) {
            // Clear CPU class from preferences to force a recompute
            SharedPreferences preferences =
                    PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor edit = preferences.edit();
            // With the key gone, considerDeviceUpload treats the upload as not ready until
            // CPU_CLASS is stored again.
            edit.remove("CPU_CLASS");
            edit.apply();

            // restartLoader builds a new loader through onCreateLoader, which pushes one more
            // task.
            getLoaderManager().restartLoader(0, null, this);
            consumed = true;
        } else {
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reloads so orientation and sizes follow the new configuration; the existing loader is
        // reused, so no task is pushed, and the check that follows looks at the new orientation's
        // flag.
        getLoaderManager().getLoader(0).forceLoad();
    }

    @Override
    public Loader<DeviceDescription> onCreateLoader(int id, Bundle args) {
        // Every push here is matched by one pop in onLoadFinished, on the first result; a load
        // that never finishes leaves the counter raised.
        BaseActivity.pushTaskToQueue();
        // Set after each push so that onLoadFinished pops exactly once for it.
        isLoadCounted = true;
        return new MyDeviceLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<DeviceDescription> loader, DeviceDescription data) {
        // device is set before the helpers run because readDevice, setupIndicators and the upload
        // check all read it.
        this.device = data;
        readDevice(this.device);
        setupIndicators(this.device);
        getListAdapter().notifyDataSetChanged();
        considerDeviceUpload();
        // Results from forceLoad on an existing loader find the flag cleared and pop nothing,
        // keeping pushes and pops paired.
        if (isLoadCounted) {
            isLoadCounted = false;
            BaseActivity.popTaskFromQueue();
        }
    }

    @Override
    public void onLoaderReset(Loader<DeviceDescription> loader) {
        // Clears rows in place so the adapter, which still holds this list, shows nothing.
        deviceData.clear();
        getListAdapter().notifyDataSetChanged();
    }

    @Override
    public SimpleAdapter getListAdapter() {
        return (SimpleAdapter) super.getListAdapter();
    }

    @Subscribe
    public void onEvent(ListEvent event) {
        // Only an error-free event triggers the check, and isDeviceStored then queries the
        // provider anew.
        if (event.error == null) {
            considerDeviceUpload();
        }
    }

    /**
     * Read device object into the device view
     */
    private void readDevice(DeviceDescription device) {
        // Clearing first makes each load replace the ten rows, always added in this order, rather
        // than append to them.
        deviceData.clear();
        Map<String, String> map = new HashMap<>();
        map.put(LABEL, "made by " + device.getManufacturer());
        map.put(VALUE, device.getName());
        deviceData.add(map);

        map = new HashMap<>();
        map.put(LABEL, "screen size");
        map.put(VALUE, device.getScreenSize());
        deviceData.add(map);

        map = new HashMap<>();
        // The raw x and y dpi go into the label text, while the row's value holds the screen dpi
        // string.
        map.put(LABEL, "screen dpi of " + device.getXdpi() + "x" + device.getYdpi() + "dpi");
        map.put(VALUE, device.getScreenDpi());
        deviceData.add(map);

        map = new HashMap<>();
        map.put(LABEL, "orientation");
        map.put(VALUE, device.getOrientation());
        deviceData.add(map);

        map = new HashMap<>();
        map.put(LABEL, "OS version");
        map.put(VALUE, device.getReleaseVersion());
        deviceData.add(map);

        map = new HashMap<>();
        map.put(LABEL, "SDK version");
        map.put(VALUE, device.getSdkVersion());
        deviceData.add(map);

        map = new HashMap<>();
        map.put(LABEL, "keyboard");
        map.put(VALUE, device.getKeyboard());
        deviceData.add(map);

        map = new HashMap<>();
        map.put(LABEL, "application working memory");
        map.put(VALUE, device.getWorkingMemory() + " megabytes");
        deviceData.add(map);

        map = new HashMap<>();
        map.put(LABEL, "processor power");
        map.put(VALUE, device.getCpuInfo());
        deviceData.add(map);

        map = new HashMap<>();
        map.put(LABEL, "CPU instruction set");
        map.put(VALUE, device.getCpuSet());
        deviceData.add(map);
    }

    private void setupIndicators(DeviceDescription device) {
        // Each indicator is looked up and null-checked, so a layout without it is skipped; the
        // left one is turned by -90 to run along the vertical edge and shows the height, the top
        // one the width, for example height 1920 and dp height 640 give "1920 px / 640 dp".
        SizeIndicator sizeIndicator = (SizeIndicator) getView().findViewById(R.id.indicator_left);
        if (sizeIndicator != null) {
            sizeIndicator.setEdgeRotation(-90);
            sizeIndicator.setText(device.getHeight() + " px / " + device.getDpHeight() + " dp");
            // postInvalidate queues a redraw so the new text is shown.
            sizeIndicator.postInvalidate();
        }
        sizeIndicator = (SizeIndicator) getView().findViewById(R.id.indicator_top);
        if (sizeIndicator != null) {
            sizeIndicator.setText(device.getWidth() + " px / " + device.getDpWidth() + " dp");
            sizeIndicator.postInvalidate();
        }
    }

    /**
     * Upload the device description to the GAE server
     */
    private void uploadDevice() {
        // The service gets the POST action with the current description under the
        // "devicedescriptions" extra.
        Intent intent = new Intent(getActivity(), GaeService.class);
        intent.putExtra("devicedescriptions", device);
        intent.setAction("nl.ralmevio.android.deviceprofiler.intent.action.POST");
        getActivity().startService(intent);
    }

    /**
     * Upload the device description once per orientation, when the CPU class
     * is known and no matching device description is stored yet.
     */
    private void considerDeviceUpload() {
        // Configuration orientation is used as the array index: 1 portrait, 2 landscape, and 0 for
        // undefined also falls within the three slots.
        int orientation = getResources().getConfiguration().orientation;
        if (!hasRequestedUpload[orientation]) {
            boolean readyToUpload =
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).contains("CPU_CLASS");
            if (readyToUpload && !isDeviceStored()) {
                // The flag is set before the service is started, so later checks in this
                // orientation skip the upload whatever the service's outcome.
                hasRequestedUpload[orientation] = true;
                uploadDevice();
            }
        }
    }

    /**
     * Check whether a device description with the same data is already stored.
     * 
     * @return True when a matching device description is stored; otherwise
     *         false.
     */
    private boolean isDeviceStored() {
        // Starts as true and becomes false only for a null or empty cursor, so a missing provider
        // result counts as not stored and lets the upload go ahead.
        boolean storedAlready = true;
        Cursor cursor = null;
        try {
            String[] projection = new String[] { "NAME" };
            // Fourteen arguments in the same order as the fourteen placeholders; keyboard,
            // orientation and CPU info are not part of the match.
            String[] selectionArgs = new String[] { device.getName(), device.getScreenSize(),
                    device.getScreenDpi(), device.getReleaseVersion(), device.getSdkVersion(),
                    device.getWorkingMemory().toString(), String.valueOf(device.getWidth()),
                    String.valueOf(device.getHeight()), device.getManufacturer(), device.getCpuSet(),
                    device.getXdpi().toString(), device.getYdpi().toString(), device.getDpHeight().toString(),
                    device.getDpWidth().toString() };
            cursor = getActivity().getContentResolver().query(DeviceEntity.CONTENT_URI, projection, 
                            "NAME = ? AND SCREENSIZE = ? AND SCREENDPI = ? AND RELEASEVERSION = ? AND SDKVERSION = ? AND WORKINGMEMORY = ? AND WIDTH = ? AND HEIGHT = ? AND MANUFACURER = ? AND CPUSET = ? AND XDPI = ? AND YDPI = ? AND DPHEIGHT = ? AND DPWIDTH = ? ",
                            selectionArgs, null);

            if (cursor == null || !cursor.moveToFirst()) {
                storedAlready = false;
            }
        } finally {
            if (cursor != null) {
                // Closing in finally frees the cursor also when reading it throws.
                cursor.close();
            }
        }
        return storedAlready;
    }
}
