/*
 * A Robolectric test checks that launching the activity posts this device's profile to the
 * ServerRule server exactly once. It also checks that the local DeviceEntity row flagged
 * IS_CURRENT_DEVICE takes the server's id and CPU info. It then refreshes the device list and
 * verifies that merging the server's copy keeps one current row and sends no second POST. Both the
 * upload and the refresh finish asynchronously, so each check waits with Host.until.
 */
package nl.ralmevio.android.deviceprofiler;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.support.v4.view.ViewPager;

import java.util.List;

import nl.ralmevio.android.deviceprofiler.activity.DeviceProfilerActivity;
import nl.ralmevio.android.deviceprofiler.content.DeviceEntity;
import nl.ralmevio.android.deviceprofiler.device.DeviceDescription;
import nl.ralmevio.android.deviceprofiler.feature.profiler.R;
import nl.ralmevio.android.deviceprofiler.service.GaeService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UploadTest
{
   @Rule
   public final ServerRule rule = new ServerRule();



   @Test
   public void ownProfileIsUploadedOnceAndStoredAsCurrentDevice() throws Exception
   {
      DeviceProfilerActivity activity = Host.launch();
      // The upload and the local store finish after launch, so the test polls for the flagged row.
      Host.until("the uploaded profile stored", () -> currentDevices(activity) == 1);

      List<DeviceDescription> onServer = Host.onServer(rule.server);
      assertEquals(1, onServer.size());
      DeviceDescription uploaded = onServer.get(0);
      // Under Robolectric this device reports the name "robolectric".
      assertEquals("robolectric", uploaded.getName());
      try (Cursor row = activity.getContentResolver().query(DeviceEntity.CONTENT_URI, new String[] { "_id", "CPUINFO" },
            "IS_CURRENT_DEVICE = 1", null, null))
      {
         row.moveToFirst();
         // The server numbers POSTs from 1 upward, so the first upload gets id 1, and the local
         // _id must match it.
         assertEquals((long) uploaded.getId(), row.getLong(0));
         assertEquals(uploaded.getCpuInfo(), row.getString(1));
      }

      // A list refresh reports the stored device back; the profile is not sent again.
      ((ViewPager) activity.findViewById(R.id.activity_deviceprofiler_pager)).setCurrentItem(1);
      // Page 1 is selected before the refresh menu item is triggered.
      Host.menu(activity, R.id.menu_refresh);
      // The test waits until GaeService has counted two ACTION_GET_LIST requests.
      Host.until("the refreshed list", () -> Host.count(GaeService.ACTION_GET_LIST) == 2);
      Host.until("the merge", () -> currentDevices(activity) == 1);
      // A single ACTION_POST means the refresh merged the server's copy instead of uploading the
      // profile again.
      assertEquals(1, Host.count(GaeService.ACTION_POST));
   }

   /**
    * Counts the rows flagged as the current device. The test uses it both to wait for the first
    * store and to show that the merge leaves one row rather than a duplicate.
    */
   private static int currentDevices(DeviceProfilerActivity activity)
   {
      try (Cursor rows = activity.getContentResolver().query(DeviceEntity.CONTENT_URI, null, "IS_CURRENT_DEVICE = 1", null, null))
      {
         return rows.getCount();
      }
   }
}
