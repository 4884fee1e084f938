/*
 * Starts its own server through Host instead of using ServerRule, and stops it in finally so a
 * failed wait still shuts it down. After launch it waits until the device list has rows and at
 * least one post has started. It then prints the action bar title, the two page titles and the
 * rows of each tab. Rows are rendered with fresh adapter views and flattened to text by a
 * depth-first walk.
 */
package nl.ralmevio.android.deviceprofiler;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import nl.ralmevio.android.deviceprofiler.activity.DeviceProfilerActivity;
import nl.ralmevio.android.deviceprofiler.feature.profiler.R;
import nl.ralmevio.android.deviceprofiler.fragment.browse.DevicesFragment;
import nl.ralmevio.android.deviceprofiler.fragment.my.MyDeviceFragment;
import nl.ralmevio.android.deviceprofiler.service.GaeService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import profileserver.ProfileServer;

/**
 * The start: launches the app on Robolectric against the profile server stand-in and prints what
 * the screen shows once the profile is measured, uploaded and the device list downloaded. Run by
 * the README's start command, not by the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceProfilerStarter
{
   @Test
   public void start() throws Exception
   {
      ProfileServer server = Host.startServer();
      try
      {
         DeviceProfilerActivity activity = Host.launch();
         MyDeviceFragment myDevice = (MyDeviceFragment) Host.tab(activity, 0);
         DevicesFragment devices = Host.devices(activity);
         // Both conditions are needed: list rows alone could appear before this device's own
         // profile has been posted.
         Host.until("the profile, its upload and the list",
               () -> devices.getListAdapter().getCount() > 0 && Host.count(GaeService.ACTION_POST) > 0);

         ViewPager pager = (ViewPager) activity.findViewById(R.id.activity_deviceprofiler_pager);
         System.out.println("== " + activity.getActionBar().getTitle());
         System.out.println("[ " + pager.getAdapter().getPageTitle(0) + " | " + pager.getAdapter().getPageTitle(1) + " ]");
         System.out.println("-- " + pager.getAdapter().getPageTitle(0));
         print(myDevice.getListAdapter(), myDevice.getListView());
         System.out.println("-- " + pager.getAdapter().getPageTitle(1));
         print(devices.getListAdapter(), devices.getListView());
      }
      finally
      {
         server.stop();
      }
   }

   /**
    * Prints one indented line per adapter position, each from a view made without a convertView.
    */
   private static void print(ListAdapter adapter, ViewGroup parent)
   {
      for (int i = 0; i < adapter.getCount(); i++)
      {
         System.out.println("   " + texts(adapter.getView(i, null, parent)));
      }
   }

   /**
    * A TextView, which includes buttons and edit fields, gives its own text. A ViewGroup joins its
    * children's trimmed texts, and any other view gives an empty string.
    */
   private static String texts(View view)
   {
      if (view instanceof TextView)
      {
         return ((TextView) view).getText().toString();
      }
      StringBuilder line = new StringBuilder();
      for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
      {
         String text = texts(((ViewGroup) view).getChildAt(i)).trim();
         // The separator is added only between non-empty pieces. Children "A", "" and "B" give "A
         // | B", and "" followed by "B" gives just "B".
         line.append(line.length() > 0 && !text.isEmpty() ? " | " : "").append(text);
      }
      return line.toString();
   }
}
