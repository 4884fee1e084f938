/*
 * Opens the filter screen from the menu, builds FilterActivity from the recorded intent, then
 * hands its result back with receiveResult, because Robolectric records started activities instead
 * of running them. The first test narrows the list to normal screens, mdpi and API 9 and up,
 * leaving only the test device's row, then reopens the filter and clears it. The second test shows
 * that both back and a tap outside the content cancel without applying the toggled choice.
 */
package nl.ralmevio.android.deviceprofiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;

import nl.ralmevio.android.deviceprofiler.activity.DeviceProfilerActivity;
import nl.ralmevio.android.deviceprofiler.activity.FilterActivity;
import nl.ralmevio.android.deviceprofiler.feature.profiler.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FilterTest
{
   @Rule
   public final ServerRule rule = new ServerRule();
   private DeviceProfilerActivity activity;
   private ListView list;
   private TextView hint;

   @Before
   public void launchWithServerDevices() throws Exception
   {
      // With the test device, the unfiltered list has four rows, each in a different group.
      activity = Host.launchWith(rule.server, 4,
            Host.device("Samsung", "GT-I9000", "Galaxy S", "normal", "high", 10),
            Host.device("Asus", "Nexus 7", "Nexus 7", "large", "tv", 16),
            Host.device("HTC", "Desire", null, "normal", "medium", 8)).get();
      list = Host.devices(activity).getListView();
      hint = (TextView) activity.findViewById(R.id.fragment_other_filterdescription);
   }


   @Test
   public void okNarrowsTheListAndClearWidensIt() throws Exception
   {
      Intent request = openFilter();
      Activity filter = Robolectric.buildActivity(FilterActivity.class, request).setup().get();
      // The bar's default bounds, 4 and 35, are also the min and max passed to dragMinimumTo,
      // which needs them to place the touch.
      assertEquals("min API 4", text(filter, R.id.fragment_filter_min));
      assertEquals("max API 35", text(filter, R.id.fragment_filter_max));
      filter.findViewById(R.id.fragment_filter_toggle_normal).performClick();
      filter.findViewById(R.id.fragment_filter_toggle_mdpi).performClick();
      dragMinimumTo(filter.findViewById(R.id.fragment_filter_seekbar), 9, 4, 35);
      assertEquals("min API 9", text(filter, R.id.fragment_filter_min));
      filter.findViewById(R.id.fragment_filter_button_ok).performClick();
      returnResult(request, filter);

      Host.until("the filtered list", () -> list.getCount() == 1);
      assertEquals("robolectric robolectric", Host.row(list, 0, R.id.devicerow_name));
      // The hint has one line per choice: screen size, density, then the API range as min-max.
      assertEquals("normal\nmdpi\n9-35", hint.getText().toString());
      assertEquals(View.VISIBLE, hint.getVisibility());
      assertEquals(R.drawable.ic_action_filter_active, filterIcon());

      request = openFilter();
      filter = Robolectric.buildActivity(FilterActivity.class, request).setup().get();
      // Reopening the filter restores the toggles and the bound that were last applied.
      assertTrue(((android.widget.ToggleButton) filter.findViewById(R.id.fragment_filter_toggle_normal)).isChecked());
      assertEquals("min API 9", text(filter, R.id.fragment_filter_min));
      filter.findViewById(R.id.fragment_filter_button_clear).performClick();
      returnResult(request, filter);

      Host.until("the whole list", () -> list.getCount() == 4);
      assertEquals(View.GONE, hint.getVisibility());
      assertEquals(R.drawable.ic_action_filter, filterIcon());
   }

   @Test
   public void backAndAClickOutsideCancelAndKeepTheFilter() throws Exception
   {
      Intent request = openFilter();
      FilterActivity filter = Robolectric.buildActivity(FilterActivity.class, request).setup().get();
      filter.findViewById(R.id.fragment_filter_toggle_large).performClick();
      filter.onBackPressed();
      // Back finishes the activity with RESULT_CANCELED, so the list keeps all four rows.
      assertEquals(Activity.RESULT_CANCELED, shadowOf(filter).getResultCode());
      returnResult(request, filter);

      request = openFilter();
      filter = Robolectric.buildActivity(FilterActivity.class, request).setup().get();
      filter.findViewById(R.id.fragment_filter_toggle_large).performClick();
      ((View) filter.findViewById(R.id.activity_filter_content).getParent()).performClick();
      // Clicking the parent of the content, the area around it, also finishes the activity without
      // applying the toggle.
      assertTrue(filter.isFinishing());
      returnResult(request, filter);

      Host.until("the list", () -> list.getCount() == 4);
      assertEquals(View.GONE, hint.getVisibility());
   }

   private Intent openFilter()
   {
      Host.menu(activity, R.id.menu_filter);
      // The next started intent is removed once read, so each call gets the intent from its own
      // menu click.
      return shadowOf(activity).getNextStartedActivity();
   }

   private void returnResult(Intent request, Activity filter)
   {
      assertTrue(filter.isFinishing());
      // Passes the filter's result code and data to the main activity in the same way a returning
      // activity would.
      shadowOf(activity).receiveResult(request, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
   }

   private int filterIcon()
   {
      // The menu is rebuilt and the looper idled so the icon reflects the filter just applied.
      // Robolectric records the resource each drawable was created from, and that resource id is
      // returned.
      activity.invalidateOptionsMenu();
      Host.idle();
      return shadowOf(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_filter).getIcon())
            .getCreatedFromResId();
   }

   private static String text(Activity activity, int id)
   {
      return ((TextView) activity.findViewById(id)).getText().toString();
   }

   /** Drags the minimum thumb of the bar, at the left end, to where the value lies. */
   private static void dragMinimumTo(View bar, int value, int min, int max)
   {
      // The radius and the x formula copy RangeSeekBar's 12 dp thumb radius and its positionOf. At
      // density 1 with a 248 px width, value 9 in 4..35 lands at 12 + 224 * 5 / 31 ≈ 48.1, which
      // valueAt rounds back to 9.
      float radius = 12 * bar.getResources().getDisplayMetrics().density;
      float x = radius + (bar.getWidth() - 2 * radius) * (value - min) / (max - min);
      long now = SystemClock.uptimeMillis();
      // The down event lands exactly on the minimum thumb, which starts at the absolute minimum,
      // so that thumb is chosen. The y value of 10 is never read by the bar.
      bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, radius, 10, 0));
      bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, 10, 0));
      // The up event repeats the final position; the bar moves the thumb once more and notifies
      // the listener.
      bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 10, 0));
   }
}
