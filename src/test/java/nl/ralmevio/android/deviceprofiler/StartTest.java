/*
 * A single Robolectric test launches DeviceProfilerActivity against a ServerRule server and checks
 * the first screen. It covers the action bar title, a two-page ViewPager whose page fragments are
 * found by tag, the asynchronous loading of the My Device rows, and the toolbar's about and search
 * items.
 */
package nl.ralmevio.android.deviceprofiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.Menu;

import nl.ralmevio.android.deviceprofiler.activity.DeviceProfilerActivity;
import nl.ralmevio.android.deviceprofiler.feature.profiler.R;
import nl.ralmevio.android.deviceprofiler.fragment.browse.DevicesFragment;
import nl.ralmevio.android.deviceprofiler.fragment.browse.SplitViewFragment;
import nl.ralmevio.android.deviceprofiler.fragment.my.MyDeviceFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
   @Rule
   public final ServerRule rule = new ServerRule();

   @Test
   public void launchShowsToolbarAndTwoTabs() throws Exception
   {
      DeviceProfilerActivity activity = Host.launch();
      // Page fragments are found by tags of the form "android:switcher:<pager id>:<position>", so
      // prefix + 0 gives the first page and prefix + 1 the second.
      String prefix = "android:switcher:" + R.id.activity_deviceprofiler_pager + ":";

      assertEquals("Device Profiler", activity.getActionBar().getTitle().toString());
      ViewPager pager = (ViewPager) activity.findViewById(R.id.activity_deviceprofiler_pager);
      assertEquals(2, pager.getAdapter().getCount());
      assertEquals("Other Devices", pager.getAdapter().getPageTitle(1));
      final MyDeviceFragment myDevice = (MyDeviceFragment) activity.getSupportFragmentManager().findFragmentByTag(prefix + 0);
      // The My Device rows fill in asynchronously, so the test polls until all ten are present.
      Host.until("my device rows", () -> myDevice.getListAdapter().getCount() == 10);
      SplitViewFragment split = (SplitViewFragment) activity.getSupportFragmentManager().findFragmentByTag(prefix + 1);
      // The second page is a split view, and its child fragment manager holds the device list in
      // the master pane.
      assertTrue(split.getChildFragmentManager().findFragmentById(R.id.fragment_consult_master) instanceof DevicesFragment);
      // The menu is read from the platform Toolbar, which the support Toolbar extends in this
      // build.
      Menu menu = ((android.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
      assertNotNull(menu.findItem(R.id.menu_about));
      assertNotNull(menu.findItem(R.id.menu_search));
   }
}
