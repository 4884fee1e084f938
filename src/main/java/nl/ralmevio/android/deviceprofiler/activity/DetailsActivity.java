/*
 * Hosts a details screen chosen from the launching intent: a pager of device groups for a filter
 * and its search results, one device's details by id, or one of these built from an NFC message.
 * The choice is made only on first creation and the result always goes into consult_layout. The Up
 * button just finishes the activity.
 */
package nl.ralmevio.android.deviceprofiler.activity;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import java.util.ArrayList;

import nl.ralmevio.android.deviceprofiler.device.DeviceDescription;
import nl.ralmevio.android.deviceprofiler.device.DeviceFilter;
import nl.ralmevio.android.deviceprofiler.feature.profiler.R;
import nl.ralmevio.android.deviceprofiler.fragment.browse.DetailPagerFragment;
import nl.ralmevio.android.deviceprofiler.fragment.browse.DetailsGroupFragment;
import nl.ralmevio.android.deviceprofiler.nfc.NfcHelper;

import timber.log.Timber;

public class DetailsActivity extends BaseActivity implements DetailPagerFragment.Listener
{
   /**
    * Passed to the DeviceFilter constructor when a filter is built from an NFC message.
    */
   private static final int DEFAULT_MAX_API_LEVEL = 22;
   /**
    * Actionbar toolbar
    */
   private Toolbar          toolbar;

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_profilerconsult);

      toolbar = (Toolbar) findViewById(R.id.toolbar);
      setSupportActionBar(toolbar);
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);

      // After recreation the fragment manager restores the fragment already in consult_layout;
      // replacing it here would throw away its state.
      if (savedInstanceState == null)
      {
         Intent intent = getIntent();
         // Extras are tested in a fixed order: group position, then device id, then NFC, so an
         // intent carrying both of the first two opens the group pager.
         if (intent.hasExtra("EXTRA_GROUP_POSITION"))
         {
            int groupPosition = intent.getExtras().getInt("EXTRA_GROUP_POSITION");
            DeviceFilter filter = intent.getExtras().getParcelable("EXTRA_FILTER");
            ArrayList<DeviceDescription> devices = intent.getExtras().getParcelableArrayList("EXTRA_SEARCH_RESULTS");
            replaceGroupDetailsFragment(groupPosition, filter, devices);
         }
         else if (intent.hasExtra("EXTRA_DEVICE_ID"))
         {
            long deviceId = intent.getExtras().getLong("EXTRA_DEVICE_ID");
            replaceDetailsFragment(deviceId);
         }
         else if(intent.hasExtra(NfcAdapter.EXTRA_NDEF_MESSAGES))
         {
            Object nfcDevices = NfcHelper.readNfcMessage(intent, "application/vdn.nl.ralmevio.android.deviceprofiler.typedetails");
            if(nfcDevices instanceof String[])
            {
               String[] softwareHardware =(String[]) nfcDevices;
               // Only a four-element payload is accepted; elements 2 and 3 become size and dpi
               // restrictions, both enabled, and the pager opens at group 0 with an empty device
               // list.
               if(softwareHardware.length == 4)
               {
                  String displaySize = softwareHardware[2];
                  String displayDpi = softwareHardware[3];
                  DeviceFilter filter = new DeviceFilter(DEFAULT_MAX_API_LEVEL);
                  filter.setDpiRestriction(displayDpi, true);
                  filter.setSizeRestriction(displaySize, true);
                  replaceGroupDetailsFragment(0, filter, new ArrayList<DeviceDescription>());
               }
               else
               {
                  Timber.w("Unknown NFC message object %s", nfcDevices);
               }
            }
            else if(nfcDevices instanceof Long)
            {
               // A Long payload is taken as a device id, the same as EXTRA_DEVICE_ID.
               replaceDetailsFragment((Long)nfcDevices);
            }
            else
            {
               Timber.w("Unknown NFC message object %s", nfcDevices);
            }
         }
         else
         {
            Timber.e("Missing intent on what to show");
         }
      }
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean result;
      if (item.getItemId() == android.R.id.home)
      {
         finish();
         result = true;
      }
      else
      {
         result = super.onOptionsItemSelected(item);
      }
      return result;
   }

   private void replaceGroupDetailsFragment(int groupPosition, DeviceFilter filter, ArrayList<DeviceDescription> devices)
   {
      DetailPagerFragment detailsFragment = DetailPagerFragment.newInstance(groupPosition, filter, devices);
      FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
      // Replace rather than add, so consult_layout holds one details fragment at a time.
      transaction.replace(R.id.consult_layout, detailsFragment);
      transaction.commit();
   }

   private void replaceDetailsFragment(long deviceId)
   {
      DetailsGroupFragment detailsFragment = DetailsGroupFragment.newInstance(deviceId);
      FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
      transaction.replace(R.id.consult_layout, detailsFragment);
      transaction.commit();
   }

   @Override
   public void onDeviceGroupSelected(int groupPosition)
   {
      // New group selected
   }
}
