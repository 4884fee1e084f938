/*
 * Checks the grouped device list built from three server devices plus the device the test runs on.
 * Two models that share a product name fold into one row with a device count of 2, giving three
 * rows in total. Uploading a fourth device and choosing refresh adds its row. With the server
 * stopped, refresh shows a failure toast and leaves the rows unchanged.
 */
package nl.ralmevio.android.deviceprofiler;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import nl.ralmevio.android.deviceprofiler.activity.DeviceProfilerActivity;
import nl.ralmevio.android.deviceprofiler.feature.profiler.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeviceListTest
{
   @Rule
   public final ServerRule rule = new ServerRule();
   private DeviceProfilerActivity activity;
   private ListView list;

   @Before
   public void launchWithServerDevices() throws Exception
   {
      // Two of the devices share a product name but differ in model, so they form one group.
      activity = Host.launchWith(rule.server, 3, Host.device("Samsung", "GT-I9000", "Galaxy S", "normal", "high", 10),
            Host.device("Samsung", "GT-I9001", "Galaxy S", "normal", "high", 15),
            Host.device("HTC", "Desire", null, "normal", "high", 8)).get();
      list = Host.devices(activity).getListView();
   }

   @Test
   public void showsOneRowPerGroupAndRefreshAddsNewServerDevices() throws Exception
   {
      int[] ids = { R.id.devicerow_name, R.id.devicerow_dpi, R.id.devicerow_screen, R.id.devicerow_variants };
      // A grouped row is named by the shared product name. The HTC row has no product name and
      // falls back to maker and model.
      assertEquals("Galaxy S | high dpi | normal screen | 2 devices", Host.row(list, 0, ids));
      assertEquals("HTC Desire | high dpi | normal screen | 1 devices", Host.row(list, 1, ids));
      // The device the test runs on is always listed, named by the maker and model that
      // Robolectric reports.
      assertEquals("robolectric robolectric | medium dpi | normal screen | 1 devices", Host.row(list, 2, ids));

      // The new device is uploaded directly to the server, so the list learns of it only through
      // the refresh.
      Host.upload(rule.server, Host.device("Asus", "Nexus 7", "Nexus 7", "large", "tv", 16));
      Host.menu(activity, R.id.menu_refresh);
      Host.until("the refreshed list", () -> list.getCount() == 4);
      // The new row appears at index 2, ahead of the test device's row.
      assertEquals("Nexus 7 | tv dpi | large screen | 1 devices", Host.row(list, 2, ids));
   }

   @Test
   public void refreshFailureIsToasted() throws Exception
   {
      rule.server.stop();
      Host.menu(activity, R.id.menu_refresh);
      Host.until("the toast", () -> "List refresh failed".equals(ShadowToast.getTextOfLatestToast()));
      // The failed refresh leaves the three rows from the launch untouched.
      assertEquals(3, list.getCount());
   }
}
