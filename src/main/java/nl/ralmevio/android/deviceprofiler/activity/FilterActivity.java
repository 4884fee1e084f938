/*
 * Edits a DeviceFilter and returns it to the caller as an activity result under the
 * "device_filter" extra. The filter passed in the same extra seeds a FilterFragment on first
 * creation. When the fragment reports a finished filter the activity returns RESULT_OK with it and
 * finishes; back and onClick both finish with RESULT_CANCELED and an empty intent.
 */
package nl.ralmevio.android.deviceprofiler.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import nl.ralmevio.android.deviceprofiler.device.DeviceFilter;
import nl.ralmevio.android.deviceprofiler.feature.profiler.R;
import nl.ralmevio.android.deviceprofiler.fragment.browse.FilterFragment;

public class FilterActivity extends BaseActivity implements FilterFragment.DeviceFilterListener
{
   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_filter);

      // On recreation the fragment manager restores the fragment, so adding it again would stack a
      // second copy.
      if (savedInstanceState == null)
      {
         DeviceFilter deviceFilter = getIntent().getParcelableExtra("device_filter");
         FilterFragment fragment = FilterFragment.newInstance(deviceFilter);
         FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
         transaction.add(R.id.activity_filter_content, fragment);
         transaction.commit();
      }
   }

   @Override
   public void didCreateFilter(DeviceFilter filter)
   {
      Intent intent = new Intent();
      intent.putExtra("device_filter", filter);
      setResult(RESULT_OK, intent);
      finish();
   }

   public void onBackPressed()
   {
      cancel();
   }
   
   public void onClick(View v)
   {
      cancel();
   }

   private void cancel()
   {
      setResult(RESULT_CANCELED, new Intent());
      finish();
   }
}
