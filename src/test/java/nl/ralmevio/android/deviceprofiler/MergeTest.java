/*
 * Checks how a GET_LIST run merges the test server's devices into the local device table.
 * ServerRule supplies the server, and before each test three devices named server 1 to 3 are
 * uploaded, which the expectations show get ids 1 to 3. Each test changes the server or seeds
 * local rows with chosen ids and current-device flags. It then starts GaeService with GET_LIST,
 * waits for the outcome, and reads the table back ordered by id as id, name and flag.
 */
package nl.ralmevio.android.deviceprofiler;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import nl.ralmevio.android.deviceprofiler.content.DeviceEntity;
import nl.ralmevio.android.deviceprofiler.service.GaeService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * GET_LIST merges the server's devices into the local table: rows on both sides are updated,
 * local-only rows deleted unless they are the current device, server-only devices inserted.
 */
@RunWith(RobolectricTestRunner.class)
public class MergeTest
{
   @Rule
   public final ServerRule rule = new ServerRule();
   private final Context context = RuntimeEnvironment.getApplication();

   @Before
   public void uploadDevices() throws Exception
   {
      for (int i = 1; i <= 3; i++)
      {
         Host.upload(rule.server, Host.device("Maker", "server " + i, null, "normal", "high", 20 + i));
      }
   }


   @Test
   public void serverDevicesLeftAfterALocalOnlyRowAreKept() throws Exception
   {
      // The server now holds 1 and 3. Local row 2 exists only locally and is not current, so it is
      // deleted, while row 3 still takes server 3's name and keeps its current flag.
      Host.call(rule.server, "DELETE", "devicedescription/2", null);
      store(1, false);
      store(2, false);
      store(3, true);

      assertEquals("1 server 1 false, 3 server 3 true", mergeWithServer());
   }

   @Test
   public void localOnlyCurrentDeviceStaysAndFollowingServerDevicesAreAdded() throws Exception
   {
      Host.call(rule.server, "DELETE", "devicedescription/1", null);
      store(1, true);
      store(2, false);

      // Server 1 is gone, but local row 1 is current, so it stays with its local name; server
      // devices 2 and 3 are still merged after it.
      assertEquals("1 local 1 true, 2 server 2 false, 3 server 3 false", mergeWithServer());
   }

   @Test
   public void currentDeviceAfterTheLastServerDeviceStays() throws Exception
   {
      store(2, false);
      // Rows 5 and 6 lie beyond the last server id: current row 5 stays and non-current row 6 is
      // removed, while row 2 takes server 2's name and 1 and 3 are inserted.
      store(5, true);
      store(6, false);

      assertEquals("1 server 1 false, 2 server 2 false, 3 server 3 false, 5 local 5 true", mergeWithServer());
   }

   @Test
   public void emptyTableTakesAllServerDevices() throws Exception
   {
      assertEquals("1 server 1 false, 2 server 2 false, 3 server 3 false", mergeWithServer());
   }

   private void store(long id, boolean current)
   {
      ContentValues values = Host.device("Maker", "local " + id, null, "normal", "high", 20).contentValues();
      values.put("_id", id);
      // The flag is stored as a boolean and read back as an int compared with 1.
      values.put("IS_CURRENT_DEVICE", current);
      context.getContentResolver().insert(DeviceEntity.CONTENT_URI, values);
   }

   private String mergeWithServer() throws Exception
   {
      context.startService(new Intent(context, GaeService.class).setAction(GaeService.ACTION_GET_LIST));
      // Waits until exactly one GET_LIST was handed to the service and its list outcome was heard,
      // so the table is read only after the merge.
      Host.until("the list event", () -> Host.count(GaeService.ACTION_GET_LIST) == 1 && !Host.awaitingOutcome());
      StringBuilder table = new StringBuilder();
      ContentResolver resolver = context.getContentResolver();
      try (Cursor rows = resolver.query(DeviceEntity.CONTENT_URI, new String[] { "_id", "NAME", "IS_CURRENT_DEVICE" }, null, null, "_id"))
      {
         while (rows.moveToNext())
         {
            table.append(table.length() > 0 ? ", " : "").append(rows.getLong(0)).append(' ').append(rows.getString(1))
                  .append(' ').append(rows.getInt(2) == 1);
         }
      }
      return table.toString();
   }
}
