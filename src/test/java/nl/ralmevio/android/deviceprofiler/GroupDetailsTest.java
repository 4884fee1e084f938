/*
 * Checks the group details with two devices sharing a product name, one of them with a web link,
 * plus one more device. On a default screen, tapping a group starts DetailsActivity, which is
 * built by hand. Its first page lists a header and the group's devices, fetches each member from
 * the server once, and opens a value dialog for a tapped device. With the large qualifier, the
 * details appear in a pane beside the list and no activity starts. Paging the detail pager then
 * moves the list's checked row.
 */
package nl.ralmevio.android.deviceprofiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import nl.ralmevio.android.deviceprofiler.activity.DetailsActivity;
import nl.ralmevio.android.deviceprofiler.activity.DeviceProfilerActivity;
import nl.ralmevio.android.deviceprofiler.content.DeviceEntity;
import nl.ralmevio.android.deviceprofiler.device.DeviceDescription;
import nl.ralmevio.android.deviceprofiler.feature.profiler.R;
import nl.ralmevio.android.deviceprofiler.fragment.browse.DetailPagerFragment;
import nl.ralmevio.android.deviceprofiler.service.GaeService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class GroupDetailsTest
{
   @Rule
   public final ServerRule rule = new ServerRule();
   private DeviceProfilerActivity activity;
   private ListView list;

   @Before
   public void launchWithServerDevices() throws Exception
   {
      DeviceDescription linked = Host.device("Samsung", "GT-I9001", "Galaxy S", "normal", "high", 15);
      linked.setWeblink("http://galaxy.example/s");
      activity = Host.launchWith(rule.server, 3,
            Host.device("Samsung", "GT-I9000", "Galaxy S", "normal", "high", 10), linked,
            Host.device("HTC", "Desire", null, "normal", "medium", 8)).get();
      list = Host.devices(activity).getListView();
   }


   @Test
   public void tappedGroupOpensItsDevicesRefreshedFromTheServer() throws Exception
   {
      tapRow(list, 0);
      // Beside no detail pane the tapped row does not stay checked.
      assertEquals(ListView.INVALID_POSITION, list.getCheckedItemPosition());
      Intent details = shadowOf(activity).getNextStartedActivity();
      assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
      DetailsActivity detailsActivity = Robolectric.buildActivity(DetailsActivity.class, details).setup().get();
      Fragment pager = detailsActivity.getSupportFragmentManager().findFragmentById(R.id.consult_layout);
      ListView page = page(pager, 0);
      // Three rows means the header plus the group's two devices.
      Host.until("the group's two devices", () -> page.getCount() == 3);

      // The header view is kept so its link button can be clicked after the refresh.
      View header = page.getAdapter().getView(0, null, page);
      assertEquals("Galaxy S | GT-I9000 | normal screen | high dpi", Host.row(page, 0, R.id.devicerow_product,
            R.id.devicerow_name, R.id.devicerow_screen, R.id.devicerow_dpi));
      // Row 1 is a device row and shows the linked device's SDK, 15.
      assertEquals("15 | high dpi", Host.row(page, 1, R.id.devicetyperow_sdk, R.id.optional_devicerow_dpi));

      // Each device of the group is fetched once from the rule.server, and stamped when it arrives.
      Host.until("the refreshed devices", () -> stamped() == 2 && !Host.awaitingOutcome());
      // The ids are sorted, so the order in which the two requests were started does not matter.
      assertEquals("[1, 2]", requested().toString());

      header.findViewById(R.id.devicerow_link).performClick();
      Intent browser = shadowOf(detailsActivity).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, browser.getAction());
      // The header's link opens a view intent for the linked device's web link.
      assertEquals("http://galaxy.example/s", browser.getDataString());

      tapRow(page, 2);
      Host.idle();
      // The value dialog belongs to the pager fragment's child fragment manager, not the
      // activity's.
      DialogFragment dialog = (DialogFragment) pager.getChildFragmentManager().findFragmentByTag("fragment_instancedetails_name");
      ListView values = (ListView) dialog.getView();
      assertEquals("GT-I9000 | made by Samsung", Host.row(values, 0, android.R.id.text1, android.R.id.text2));
      // Each value row has the value in text1 and its label in text2; row 5 holds the SDK version.
      assertEquals("10 | SDK version", Host.row(values, 5, android.R.id.text1, android.R.id.text2));
      assertTrue(dialog.getDialog().isShowing());
   }

   @Test
   @Config(qualifiers = "large")
   public void largeScreenShowsTheGroupBesideTheListAndSwipingMovesTheCheckedRow() throws Exception
   {
      // Row 1 is the group with a single device. The pane opens at the matching pager position, 1,
      // and the page then shows its header plus that device.
      tapRow(list, 1);
      Host.idle();
      assertEquals(null, shadowOf(activity).getNextStartedActivity());
      DetailPagerFragment pager = (DetailPagerFragment) Host.tab(activity, 1).getChildFragmentManager()
            .findFragmentById(R.id.fragment_consult_detail);
      ListView page = page(pager, 1);
      Host.until("the HTC group", () -> page.getCount() == 2);
      assertEquals("HTC Desire", Host.row(page, 0, R.id.devicerow_product));

      ((ViewPager) pager.getView().findViewById(R.id.fragment_grouppager_pager)).setCurrentItem(0);
      Host.idle();
      // Paging back to 0 moves the checked row of the list to match.
      assertEquals(0, list.getCheckedItemPosition());
   }

   /** The device list of one page of the group pager. */
   private static ListView page(Fragment pager, int position) throws Exception
   {
      // The pager's page fragments are tagged as "android:switcher:" followed by the pager's view
      // id and the item id, and the item id defaults to the position.
      ViewPager viewPager = (ViewPager) pager.getView().findViewById(R.id.fragment_grouppager_pager);
      String tag = "android:switcher:" + viewPager.getId() + ":" + position;
      // Waits because the page fragment is added only after the pager has laid out that page.
      Host.until("the page", () -> pager.getChildFragmentManager().findFragmentByTag(tag) != null);
      return (ListView) pager.getChildFragmentManager().findFragmentByTag(tag).getView().findViewById(android.R.id.list);
   }

   private static void tapRow(ListView list, int position)
   {
      // Renders the row with a fresh view and clicks it with the adapter's item id, as a real tap
      // would.
      list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
   }

   /** The devices of the Galaxy S group the app asked the server for, in order. */
   private static java.util.List<Long> requested()
   {
      // Only get-entity requests with _id up to 2 are kept, which are the two members of the first
      // group.
      java.util.List<Long> ids = new java.util.ArrayList<>();
      for (Intent intent : Host.started)
      {
         long id = intent.getLongExtra("_id", 0);
         if (GaeService.ACTION_GET_ENTITY.equals(intent.getAction()) && id <= 2)
         {
            ids.add(id);
         }
      }
      java.util.Collections.sort(ids);
      return ids;
   }

   private int stamped()
   {
      // A row counts as refreshed once its LASTUPDATE_TIME is positive; only the rows with _id 1
      // and 2 are checked.
      try (Cursor rows = activity.getContentResolver().query(DeviceEntity.CONTENT_URI, null, "LASTUPDATE_TIME > 0 AND _id <= 2", null, null))
      {
         return rows.getCount();
      }
   }
}
