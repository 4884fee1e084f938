/*
 * Launches the app under Robolectric and checks the My Device tab. It covers the profile rows, the
 * width and height indicators drawn on the page, the CPU class benchmark that is stored in shared
 * preferences and reused on the next launch, and the About menu item that is visible only on the
 * first tab. processorPower reads row 8 once the list has its ten rows. drawnText draws an
 * indicator into a bitmap canvas and returns the first text drawn.
 */
package nl.ralmevio.android.deviceprofiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toolbar;

import nl.ralmevio.android.deviceprofiler.activity.DeviceProfilerActivity;
import nl.ralmevio.android.deviceprofiler.device.MyDeviceLoader;
import nl.ralmevio.android.deviceprofiler.feature.profiler.R;
import nl.ralmevio.android.deviceprofiler.fragment.my.MyDeviceFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MyDeviceTest
{
   @Rule
   public final ServerRule rule = new ServerRule();



   @Test
   public void listsThisDeviceAndShowsTheBenchmarkedCpuClass() throws Exception
   {
      DeviceProfilerActivity activity = Host.launch();
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
      ListView list = ((MyDeviceFragment) Host.tab(activity, 0)).getListView();
      // Waits until row 8 shows the same text as the stored preference, so that both the benchmark
      // and the list reload have finished.
      Host.until("the stored CPU class shown", () -> processorPower(list) != null
            && processorPower(list).equals(preferences.getString(MyDeviceLoader.CPU_CLASS, null)));
      String cpuClass = processorPower(list);
      // The class is one of six words followed by the measured time, as in "normal (123 Fibonacci
      // ms)".
      assertTrue(cpuClass, cpuClass.matches("(very low|low|normal|high|very high|unbelievable) \\(\\d+ Fibonacci ms\\)"));

      assertEquals("robolectric | made by robolectric", Host.row(list, 0, android.R.id.text1, android.R.id.text2));
      assertEquals("normal | screen size", Host.row(list, 1, android.R.id.text1, android.R.id.text2));
      assertEquals("medium | screen dpi of 160x160dpi", Host.row(list, 2, android.R.id.text1, android.R.id.text2));
      // Row 5 holds the SDK version, which the test runtime reports as 35.
      assertEquals("35 | SDK version", Host.row(list, 5, android.R.id.text1, android.R.id.text2));
      View page = Host.tab(activity, 0).getView();
      int width = activity.getResources().getDisplayMetrics().widthPixels;
      int height = activity.getResources().getDisplayMetrics().heightPixels;
      // The top indicator shows the width and the left one the height. Px equals dp here because
      // the display is at 160 dpi, as the medium row shows.
      assertEquals(width + " px / " + width + " dp", drawnText(page.findViewById(R.id.indicator_top)));
      assertEquals(height + " px / " + height + " dp", drawnText(page.findViewById(R.id.indicator_left)));

      // A second start reuses the stored class from its first load on.
      DeviceProfilerActivity second = Host.launch();
      ListView secondList = ((MyDeviceFragment) Host.tab(second, 0)).getListView();
      // Ten rows mark a complete profile. The class is then compared with both the first result
      // and the preference, which shows it was not recomputed to a different value.
      Host.until("the second profile", () -> secondList.getCount() == 10);
      assertEquals(cpuClass, processorPower(secondList));
      assertEquals(cpuClass, preferences.getString(MyDeviceLoader.CPU_CLASS, null));

      // Without a stored class a load reads "unknown" and starts the benchmark that stores one.
      preferences.edit().remove(MyDeviceLoader.CPU_CLASS).commit();
      // loadInBackground is called straight on the test thread. The until that follows drives
      // services and the main looper until the benchmark writes the preference.
      assertEquals("unknown", new MyDeviceLoader(second).loadInBackground().getCpuInfo());
      Host.until("the benchmark", () -> preferences.contains(MyDeviceLoader.CPU_CLASS));
   }

   @Test
   public void aboutIsOfferedOnMyDeviceOnlyAndShowsNameAndVersion() throws Exception
   {
      DeviceProfilerActivity activity = Host.launch();
      Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
      assertTrue(menu.findItem(R.id.menu_about).isVisible());
      ((ViewPager) activity.findViewById(R.id.activity_deviceprofiler_pager)).setCurrentItem(1);
      Host.idle();
      // idle runs the main-looper work posted by the page change, so the menu's visibility is
      // updated before it is read.
      assertFalse(menu.findItem(R.id.menu_about).isVisible());
      ((ViewPager) activity.findViewById(R.id.activity_deviceprofiler_pager)).setCurrentItem(0);
      Host.idle();

      Host.menu(activity, R.id.menu_about);
      Host.idle();
      AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
      assertTrue(about.isShowing());
      assertEquals("Device Profiler", shadowOf(about).getTitle().toString());
      // Only the version prefix of the message is checked, so any text after it is free to change.
      assertTrue(shadowOf(about).getMessage().toString().startsWith("Version 4.3.2"));
   }

   private static String processorPower(ListView list)
   {
      ListAdapter rows = list.getAdapter();
      // Fewer than ten rows means the profile is not loaded yet; null lets the until conditions
      // keep waiting.
      return rows.getCount() < 10 ? null : Host.row(list, 8, android.R.id.text1);
   }

   private static String drawnText(View indicator)
   {
      // Each side is at least 1 because createBitmap refuses a zero size, which an unmeasured view
      // would give.
      Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, indicator.getWidth()), Math.max(1, indicator.getHeight()),
            Bitmap.Config.ARGB_8888));
      indicator.draw(canvas);
      return shadowOf(canvas).getDrawnTextEvent(0).text;
   }
}
