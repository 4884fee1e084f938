/*
 * Checks, under Robolectric, how DeviceFilter turns API bounds and size and dpi choices into a
 * selection array, and which groups the group content URI returns for that array over four stored
 * devices. Most tests build a filter, assert the array from buildSelection, then pass it to
 * groups(), which splits the array into a selection and its arguments and renders each returned
 * row as its title and count. The devices are stored again before each test, and the last test
 * reads one group through a device id in the path.
 */
package nl.ralmevio.android.deviceprofiler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.util.Arrays;

import nl.ralmevio.android.deviceprofiler.content.DeviceEntity;
import nl.ralmevio.android.deviceprofiler.device.DeviceFilter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the browse jobs rest on: DeviceFilter.buildSelection, and the provider's group queries
 * that take it with the ids of search results.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupQueryTest
{
   private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

   @Before
   public void storeDevices()
   {
      // Galaxy S holds two devices at API 10 and 15, HTC Desire has no product name at API 8, and
      // Nexus 7 is the only large and tv device at API 16; every expected group string below rests
      // on these values.
      Host.store(1, Host.device("Samsung", "GT-I9000", "Galaxy S", "normal", "high", 10));
      Host.store(2, Host.device("Samsung", "GT-I9001", "Galaxy S", "normal", "high", 15));
      Host.store(3, Host.device("HTC", "Desire", null, "normal", "medium", 8));
      Host.store(4, Host.device("Asus", "Nexus 7", "Nexus 7", "large", "tv", 16));
   }

   @Test
   public void selectionHoldsEachApiBoundOnlyWhenSet()
   {
      DeviceFilter filter = new DeviceFilter();
      // An unrestricted filter gives a one-element array with a null selection and no arguments.
      assertArrayEquals(new String[] { null }, filter.buildSelection());
      filter.setMinApiFilter(9);
      assertArrayEquals(new String[] { "(SDKVERSION >= ?)", "9" }, filter.buildSelection());
      // A minimum of 9 keeps API 10, 15 and 16, so Galaxy S counts 2 and Nexus 7 counts 1, while
      // HTC Desire at 8 drops out.
      assertEquals("Galaxy S 2, Nexus 7 1", groups(DeviceEntity.Group.CONTENT_URI, filter));
      // NO_API_LEVEL clears the lower bound, so only the upper bound is left in the selection.
      filter.setMinApiFilter(DeviceFilter.NO_API_LEVEL);
      filter.setMaxApiFilter(10);
      assertArrayEquals(new String[] { "(SDKVERSION <= ?)", "10" }, filter.buildSelection());
      assertEquals("Galaxy S 1, HTC Desire 1", groups(DeviceEntity.Group.CONTENT_URI, filter));
      filter.setMinApiFilter(9);
      assertArrayEquals(new String[] { "(SDKVERSION >= ? AND SDKVERSION <= ?)", "9", "10" }, filter.buildSelection());
      // With both bounds set to 9..10, only GT-I9000 at API 10 is left, so Galaxy S counts 1.
      assertEquals("Galaxy S 1", groups(DeviceEntity.Group.CONTENT_URI, filter));
   }

   @Test
   public void severalSizesAndDpisAreEachOneChoiceAfterTheApiBounds()
   {
      DeviceFilter filter = new DeviceFilter();
      filter.setSizeRestriction(DeviceFilter.LARGE, true);
      filter.setSizeRestriction(DeviceFilter.NORMAL, true);
      filter.setDpiRestriction(DeviceFilter.TVDPI, true);
      filter.setDpiRestriction(DeviceFilter.MDPI, true);
      filter.setMaxApiFilter(15);
      // The conditions are joined with AND in the order API, size, dpi, and the choices within
      // size or dpi are joined with OR; the arguments follow the order the restrictions were set,
      // so large comes before normal and tv before medium.
      assertArrayEquals(new String[] { "(SDKVERSION <= ?) AND (SCREENSIZE = ? OR SCREENSIZE = ?) AND (SCREENDPI = ? OR SCREENDPI = ?)",
            "15", "large", "normal", "tv", "medium" }, filter.buildSelection());
      // Only HTC Desire is both normal and medium, and its API 8 is within the bound of 15; Galaxy
      // S is high and Nexus 7 is large.
      assertEquals("HTC Desire 1", groups(DeviceEntity.Group.CONTENT_URI, filter));
   }

   @Test
   public void descriptionOfAnUnrestrictedFilterIsEmpty()
   {
      assertEquals("", new DeviceFilter().toLocalizedString(RuntimeEnvironment.getApplication()));
   }

   @Test
   public void searchResultIdsNarrowTheSelectedGroups()
   {
      DeviceFilter normal = new DeviceFilter();
      normal.setSizeRestriction(DeviceFilter.NORMAL, true);
      // Repeated id parameters carry the search hits. With the normal-size filter, id 4 (large) is
      // dropped, leaving device 2 from Galaxy S and device 3 from HTC Desire.
      Uri found = DeviceEntity.Group.CONTENT_URI.buildUpon().appendQueryParameter("id", "2")
            .appendQueryParameter("id", "3").appendQueryParameter("id", "4").build();
      assertEquals("Galaxy S 1, HTC Desire 1", groups(found, normal));

      // An id that matches no stored device gives no groups at all, not every group.
      Uri nothingFound = DeviceEntity.Group.CONTENT_URI.buildUpon().appendQueryParameter("id", "-1").build();
      assertEquals("", groups(nothingFound, new DeviceFilter()));
   }

   @Test
   public void oneDeviceIdGivesItsWholeGroup()
   {
      // A device id appended as a path segment returns the rows of that device's whole group;
      // ordering by SDK descending puts GT-I9001 (15) before GT-I9000 (10).
      try (Cursor rows = resolver.query(DeviceEntity.Group.CONTENT_URI.buildUpon().appendPath("1").build(), null, null, null,
            "SDKVERSION DESC"))
      {
         StringBuilder names = new StringBuilder();
         while (rows.moveToNext())
         {
            names.append(rows.getString(rows.getColumnIndex("TITLE"))).append(' ').append(rows.getString(rows.getColumnIndex("NAME"))).append(';');
         }
         assertEquals("Galaxy S GT-I9001;Galaxy S GT-I9000;", names.toString());
      }
   }

   private String groups(Uri uri, DeviceFilter filter)
   {
      String[] selection = filter.buildSelection();
      StringBuilder groups = new StringBuilder();
      // Element 0 is the selection and the rest are its arguments; for an unrestricted filter,
      // copyOfRange of the one-element array gives an empty argument array.
      try (Cursor rows = resolver.query(uri, null, selection[0], Arrays.copyOfRange(selection, 1, selection.length), null))
      {
         while (rows.moveToNext())
         {
            groups.append(groups.length() > 0 ? ", " : "").append(rows.getString(rows.getColumnIndex("TITLE"))).append(' ')
                  .append(rows.getInt(rows.getColumnIndex("COUNT")));
         }
      }
      return groups.toString();
   }
}
