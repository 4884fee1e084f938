/*
 * These Robolectric tests check search on DeviceProfilerActivity. A ServerRule server holds the
 * devices, and each search arrives as an ACTION_SEARCH intent passed to the running activity
 * through controller.newIntent. Because results load asynchronously, each test polls the shared
 * ListView with Host.until rather than asserting at once. Navigation back to all devices is
 * checked by taking the intent the activity started and feeding it back into the same activity.
 * Suggestions are read straight from the SuggestEntity content provider with the selection that
 * the searchable configuration uses.
 */
package nl.ralmevio.android.deviceprofiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import nl.ralmevio.android.deviceprofiler.activity.DeviceProfilerActivity;
import nl.ralmevio.android.deviceprofiler.content.SuggestEntity;
import nl.ralmevio.android.deviceprofiler.feature.profiler.R;
import nl.ralmevio.android.deviceprofiler.service.GaeService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchTest
{
   @Rule
   public final ServerRule rule = new ServerRule();
   private ActivityController<DeviceProfilerActivity> controller;
   private DeviceProfilerActivity activity;
   private ListView list;

   @Before
   public void launchWithServerDevices() throws Exception
   {
      // The server starts with two device descriptions, and the unfiltered list is later expected
      // to hold three rows.
      controller = Host.launchWith(rule.server, 3, Host.device("Samsung", "GT-I9000", "Galaxy S", "normal", "high", 10),
            Host.device("HTC", "Desire", null, "normal", "high", 8));
      activity = controller.get();
      list = Host.devices(activity).getListView();
   }

   @Test
   public void searchShowsOnlyFoundDevicesAndHomeReturnsToAll() throws Exception
   {
      // "galaxy" appears only in the Samsung entry's product name, so a single row is expected.
      search("galaxy");
      Host.until("the search results", () -> list.getCount() == 1);
      assertEquals("Galaxy S", Host.row(list, 0, R.id.devicerow_name));
      assertEquals("Search: galaxy", activity.getActionBar().getTitle().toString());
      // A search that has run is stored as a suggestion, so typing "gal" offers "galaxy" first.
      assertEquals("galaxy", suggestions("gal").get(0));

      shadowOf(activity).clickMenuItem(android.R.id.home);
      // Robolectric only records started activities, so the home intent is delivered back into
      // this activity to make it reload the full list.
      controller.newIntent(shadowOf(activity).getNextStartedActivity());
      Host.until("all devices", () -> list.getCount() == 3);
      assertEquals("Device Profiler", activity.getActionBar().getTitle().toString());
   }

   @Test
   public void failedSearchToastsAndGoesBack() throws Exception
   {
      // With the server stopped, the search request cannot succeed, which drives the failure path.
      rule.server.stop();
      search("galaxy");
      Host.until("the toast", () -> "Search failed".equals(ShadowToast.getTextOfLatestToast()));
      Intent back = shadowOf(activity).getNextStartedActivity();
      assertEquals(DeviceProfilerActivity.class.getName(), back.getComponent().getClassName());
      // The back intent carries no action, unlike ACTION_SEARCH, so the activity treats it as a
      // plain launch.
      assertNull(back.getAction());
   }

   @Test
   public void backFromSearchReturnsToAllDevices() throws Exception
   {
      search("desire");
      Host.until("the search results", () -> list.getCount() == 1);
      activity.onBackPressed();
      controller.newIntent(shadowOf(activity).getNextStartedActivity());
      Host.until("all devices", () -> list.getCount() == 3);
   }

   @Test
   public void oneLetterQuerySendsNothing() throws Exception
   {
      search("g");
      // The wait is on the intent being handled rather than on the list, because a one-letter
      // query leaves the list unchanged at three rows.
      Host.until("the search intent handled", () -> Host.count(GaeService.ACTION_SEARCH) == 1);
      // The query "g" must not be stored as a suggestion.
      assertFalse(suggestions("g").contains("g"));
      assertEquals(3, list.getCount());
   }

   @Test
   public void suggestionsComeFromManufacturersThenProductNames() throws Exception
   {
      // "sams" matches a manufacturer and "gala" a product name; each time the first row is the
      // expected text.
      assertEquals("Samsung", suggestions("sams").get(0));
      assertEquals("Galaxy S", suggestions("gala").get(0));
      // Without selection arguments the stored suggestions are listed.
      assertTrue(suggestions(null, null).contains("Samsung"));
   }

   private void search(String query)
   {
      // SearchManager.QUERY is the extra that a search intent uses to carry the typed text.
      controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
   }

   /** Asks the provider for suggestions as the searchable configuration makes the SearchView do. */
   private List<String> suggestions(String typed)
   {
      // The typed text is passed unchanged as the single LIKE argument, with no wildcards added
      // here.
      return suggestions("suggest_text_1 LIKE ?", new String[] { typed });
   }

   private List<String> suggestions(String selection, String[] arguments)
   {
      List<String> texts = new ArrayList<>();
      try (Cursor rows = activity.getContentResolver().query(SuggestEntity.CONTENT_URI, null, selection, arguments, null))
      {
         while (rows.moveToNext())
         {
            // Rows are collected in cursor order, so index 0 is the first row the provider
            // returns.
            texts.add(rows.getString(rows.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
         }
      }
      return texts;
   }
}
