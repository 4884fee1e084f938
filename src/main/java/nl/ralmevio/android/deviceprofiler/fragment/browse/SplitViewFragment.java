/*
 * Hosts a device list as a child fragment and routes a chosen device group either into a detail
 * pager beside it or to a separate details activity. The layout inflated in onCreateView decides
 * which: a detail container is present only in the two-pane variant, and each selection checks for
 * it again. onViewCreated adds the list once. Callers reach the list through this fragment, which
 * removes any detail pager before telling the list to show other devices or search results.
 * Activity results are handed on to every child fragment.
 */
package nl.ralmevio.android.deviceprofiler.fragment.browse;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import nl.ralmevio.android.deviceprofiler.activity.DetailsActivity;
import nl.ralmevio.android.deviceprofiler.device.DeviceDescription;
import nl.ralmevio.android.deviceprofiler.device.DeviceFilter;
import nl.ralmevio.android.deviceprofiler.feature.profiler.R;

/**
 * Split view device controller helping list selection changes communication
 * between master and detail pane.
 * 
 */
public class SplitViewFragment extends Fragment {

    /**
     * Tag given to the list fragment when it is added; the lookups in this class go by container
     * id instead.
     */
    private static final String TAG_DEVICE_LIST = "TAG_DEVICE_LIST";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_consult, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        createMasterFragment(view);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the result to each child so a child that started an activity can handle it; both
        // a null list and null entries in it are skipped.
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment child : fragments) {
                if (child != null) {
                    child.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    private void createMasterFragment(View container) {
        // The list keeps its selection only beside a detail pane, in the layout that has one.
        boolean twoPane = container.findViewById(R.id.fragment_consult_detail) != null;
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.fragment_consult_master);
        // After recreation the child manager restores the earlier list into this container, so a
        // new list is added only when none is there and two lists are never stacked.
        if (fragment == null) {
            DevicesFragment masterFragment = DevicesFragment.newInstance(twoPane);
            FragmentTransaction addTransaction = getChildFragmentManager().beginTransaction();
            addTransaction.add(R.id.fragment_consult_master, masterFragment, TAG_DEVICE_LIST);
            addTransaction.commit();
        }
    }

    /**
     * A collection group was selected by the user. Propagate the selection in
     * the UI.
     */
    public void onDeviceGroupSelected(int position, DeviceFilter filter, ArrayList<DeviceDescription> devices) {

        // Presence of the detail container picks the mode: in two-pane layout the pager is shown
        // in place, otherwise DetailsActivity gets the same position, filter and devices as
        // extras.
        if (getView().findViewById(R.id.fragment_consult_detail) != null) {
            DetailPagerFragment detail = DetailPagerFragment.newInstance(position, filter, devices);
            FragmentTransaction replaceTransaction = getChildFragmentManager().beginTransaction();
            // replace removes whatever detail fragment was there, so only one pager shows beside
            // the list.
            replaceTransaction.replace(R.id.fragment_consult_detail, detail);
            replaceTransaction.commit();
        } else {
            Intent intent = new Intent(getActivity(), DetailsActivity.class);
            intent.putExtra("EXTRA_GROUP_POSITION", position);
            intent.putExtra("EXTRA_FILTER", filter);
            intent.putExtra("EXTRA_SEARCH_RESULTS", devices);
            startActivity(intent);
        }
    }

    /**
     * Passes the position to the list in the master container; the cast relies on
     * createMasterFragment having put a DevicesFragment there.
     */
    public void onDeviceGroupSelected(int position) {
        DevicesFragment fragment = (DevicesFragment) getChildFragmentManager().findFragmentById(R.id.fragment_consult_master);
        fragment.onDeviceGroupSelected(position);
    }

    /**
     * Show all other device and remove any detailed information that would be
     * selected for a manufacturer.
     */
    public void showAllOtherDevices() {
        // Removing the detail first keeps a pager for an earlier group from staying beside a list
        // that now shows different devices.
        clearDetailPane();
        ((DevicesFragment) getChildFragmentManager().findFragmentById(R.id.fragment_consult_master)).showAllOtherDevices();
    }

    /**
     * Show search results and remove any detailed information that would be
     * selected for a manufacturer.
     */
    public void showSearchResultDevices(ArrayList<DeviceDescription> devices) {
        clearDetailPane();
        ((DevicesFragment) getChildFragmentManager().findFragmentById(R.id.fragment_consult_master)).showSearchResultDevices(devices);
    }

    private void clearDetailPane() {
        // In the single-pane layout nothing sits in the detail container, the lookup gives null
        // and no transaction is made.
        Fragment detail = getChildFragmentManager().findFragmentById(R.id.fragment_consult_detail);
        if (detail != null) {
            FragmentTransaction removeTransaction = getChildFragmentManager().beginTransaction();
            removeTransaction.remove(detail);
            removeTransaction.commit();
        }
    }

}
