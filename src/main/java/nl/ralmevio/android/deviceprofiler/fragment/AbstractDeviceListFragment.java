/*
 * Asks the service for the device list the first time the fragment resumes, and again whenever the
 * refresh menu item is picked. A saved flag stops the automatic request from repeating when the
 * fragment is recreated from saved state. EventBus registration runs from onResume to onPause, so
 * list-failure toasts appear only while the fragment is resumed. Subclasses supply the list
 * content; this class only starts requests and reports errors.
 */
package nl.ralmevio.android.deviceprofiler.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import nl.ralmevio.android.deviceprofiler.event.ListEvent;
import nl.ralmevio.android.deviceprofiler.feature.profiler.R;
import nl.ralmevio.android.deviceprofiler.service.GaeService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class AbstractDeviceListFragment extends ListFragment
{
   private static final String EXTRA_IS_FRESH = "EXTRA_IS_FRESH";

   /**
    * False until the first automatic request; once true it stays true for this instance and is
    * carried across recreation by onSaveInstanceState.
    */
   private boolean isFresh = false;

   public AbstractDeviceListFragment()
   {
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setHasOptionsMenu(true);
      // A saved true means an earlier instance already requested the list, so onResume skips the
      // automatic request.
      if (savedInstanceState != null && savedInstanceState.getBoolean(EXTRA_IS_FRESH))
      {
         isFresh = true;
      }
   }

   @Override
   public void onResume()
   {
      super.onResume();
      EventBus.getDefault().register(this);
      if (!isFresh)
      {
         // Set before the request starts, so later resumes, such as returning from another screen,
         // do not ask again.
         isFresh = true;
         downloadDeviceList();
      }
   }

   @Override
   public void onPause()
   {
      EventBus.getDefault().unregister(this);
      super.onPause();
   }

   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);
      outState.putBoolean(EXTRA_IS_FRESH, isFresh);
   }

   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
   {
      super.onCreateOptionsMenu(menu, inflater);
      inflater.inflate(R.menu.fragment_devicelist, menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean handled = false;
      if (item.getItemId() == R.id.menu_refresh)
      {
         downloadDeviceList();
         handled = true;
      }
      else
      {
         handled = super.onOptionsItemSelected(item);
      }
      return handled;
   }

   private void downloadDeviceList()
   {
      Intent intent = new Intent(getActivity(), GaeService.class);
      // The result of GET_LIST arrives later as a ListEvent on the bus, not as a return value.
      intent.setAction("nl.ralmevio.android.deviceprofiler.intent.action.GET_LIST");
      getActivity().startService(intent);
   }

   @Subscribe
   public void onEvent(ListEvent event)
   {
      // Only failures are reported; a ListEvent with a null error shows nothing.
      if (event.error != null)
      {
         Toast.makeText(getActivity(), "List refresh failed", Toast.LENGTH_SHORT).show();
      }
   }
}
