/*
 * Exercises the admin and sizes tabs with three server devices plus the device the test runs on.
 * Each tab is made by the activity's FragmentsAdapter and added straight into the content view
 * instead of being reached through the pager. The admin test covers the per-row entity requests,
 * the similar-device spinner and the edit dialog, checking results both on the server and in the
 * local provider. The delete test runs once against a live server and once after stopping it. The
 * sizes test counts the rectangles its drawing view paints.
 */
package nl.ralmevio.android.deviceprofiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import nl.ralmevio.android.deviceprofiler.activity.DeviceProfilerActivity;
import nl.ralmevio.android.deviceprofiler.content.DeviceEntity;
import nl.ralmevio.android.deviceprofiler.device.DeviceDescription;
import nl.ralmevio.android.deviceprofiler.feature.profiler.R;
import nl.ralmevio.android.deviceprofiler.service.GaeService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The admin tabs, created through the tab adapter of the launched activity. */
@RunWith(RobolectricTestRunner.class)
public class AdminTest
{
   @Rule
   public final ServerRule rule = new ServerRule();
   private DeviceProfilerActivity activity;

   @Before
   public void launchWithServerDevices() throws Exception
   {
      // The first two devices share maker and model but differ in product name, screen size class
      // and link, which lets one of them be offered as a suggestion for the other.
      DeviceDescription galaxy = Host.device("Samsung", "GT-I9000", "Galaxy S", "normal", "high", 10);
      galaxy.setWeblink("http://samsung.example/s");
      DeviceDescription plus = Host.device("Samsung", "GT-I9000", "Galaxy S Plus", "large", "high", 10);
      plus.setWeblink("http://samsung.example/plus");
      DeviceDescription desire = Host.device("HTC", "Desire", null, "normal", "medium", 8);
      desire.setOrientation("landscape");
      // The activity is launched only after the three devices are on the server, so every test
      // starts from the same stored set.
      activity = Host.launchWith(rule.server, 4, galaxy, plus, desire).get();
   }


   @Test
   public void moderateEditsProductNameAndWebsite() throws Exception
   {
      ListView list = ((ListFragment) showTab(DeviceProfilerActivity.ID_ADMIN)).getListView();
      Host.until("every stored device", () -> list.getCount() == 4);
      // Each row asks the server once for its device, when it is first bound.
      for (int row = 0; row < 4; row++)
      {
         // Binding each row with a fresh view is what triggers that row's single request.
         Host.row(list, row, R.id.devicerow_name);
      }
      // The count must be exactly four with no result outstanding. Only then can the later check
      // show that binding row 0 again does not send a fifth request.
      Host.until("the entity requests", () -> Host.count(GaeService.ACTION_GET_ENTITY) == 4 && !Host.awaitingOutcome());
      Host.row(list, 0, R.id.devicerow_name);
      // Services are run once more so that any request caused by the rebind would already be
      // counted by the next assertion.
      Host.runServices();
      assertEquals(4, Host.count(GaeService.ACTION_GET_ENTITY));
      int[] ids = { R.id.devicerow_name, R.id.devicerow_model, R.id.devicerow_screen, R.id.devicerow_dpi, R.id.devicerow_url,
            R.id.devicetyperow_release, R.id.devicetyperow_orientation, R.id.devicetyperow_width };
      // Row 2's cells, joined in the order of ids, also check the derived fields: the release
      // shown with a v prefix, the orientation and the width.
      assertEquals("Galaxy S | GT-I9000 by Samsung | normal screen | high dpi | http://samsung.example/s | v10 | portrait | 480",
            Host.row(list, 2, ids));
      // A row without a CPU name shows none, also in a reused row that showed one.
      View reused = list.getAdapter().getView(1, null, list);
      assertFalse(text(reused, R.id.devicetyperow_cpu).isEmpty());
      // Row 1 made a fresh view with its CPU text filled in. Passing that view back in as the
      // convertView for row 0 must leave the CPU field empty.
      assertEquals("", text(list.getAdapter().getView(0, reused, list), R.id.devicetyperow_cpu));

      DialogFragment dialog = openDialog(list, 3);
      View form = dialog.getView();
      Spinner suggestions = (Spinner) form.findViewById(R.id.admin_suggest_spinner);
      // The opened device has two similar devices, so the spinner settles at two entries.
      Host.until("the similar devices", () -> suggestions.getCount() == 2);
      // Each suggestion is asked for once; the answers reload the spinner, and then it rests.
      Host.until("the suggestions' requests", () -> Host.count(GaeService.ACTION_GET_ENTITY) == 6 && !Host.awaitingOutcome());
      // Each reload gives the spinner a new adapter; pick once none has come for a while.
      Object[] adapter = { null };
      // One-element arrays let the lambda below keep the last seen adapter and the time it arrived
      // between polls. The spinner counts as at rest after 300 ms of real time with no new
      // adapter.
      long[] since = { 0 };
      Host.until("the spinner at rest", () -> {
         if (suggestions.getAdapter() != adapter[0])
         {
            adapter[0] = suggestions.getAdapter();
            since[0] = System.currentTimeMillis();
         }
         return System.currentTimeMillis() - since[0] > 300;
      });
      // Advances the main looper so that any selection callback still queued for the last adapter
      // runs before the checks.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      Host.runServices();
      // Six requests are the four rows plus one for each of the two suggestions, and the extra
      // service run shows that no more are sent.
      assertEquals(6, Host.count(GaeService.ACTION_GET_ENTITY));
      // The spinner's own first selection keeps the device's values.
      assertEquals("Galaxy S", ((Cursor) suggestions.getItemAtPosition(0)).getString(0));
      assertEquals("Galaxy S Plus", text(form, R.id.productname));
      // Moving to position 1 and back makes position 0 a real change; a spinner reports only a
      // selection that differs from the one it last reported.
      suggestions.setSelection(1);
      // The spinner reports its selection in its next layout pass, a frame later.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      suggestions.setSelection(0);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      assertEquals("Galaxy S", text(form, R.id.productname));
      // Choosing the suggestion copies both its product name and its link into the form.
      assertEquals("http://samsung.example/s", text(form, R.id.website));

      // The copy button places maker and model, separated by a space, on the clipboard.
      form.findViewById(R.id.admin_copytoclipboard).performClick();
      ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
      assertEquals("Samsung GT-I9000", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

      ((EditText) form.findViewById(R.id.productname)).setText("  Galaxy S II ");
      ((EditText) form.findViewById(R.id.website)).setText(" http://samsung.example/s2 ");
      // The fields were set with surrounding spaces, so the assertions that follow also check that
      // both values are trimmed before being stored.
      form.findViewById(R.id.button_ok).performClick();
      // The edit lands on server device 2 first; the local provider row with _id 2 is then waited
      // for separately.
      Host.until("the update on the server", () -> "Galaxy S II".equals(onServer(2).getProductName()));
      assertEquals("http://samsung.example/s2", onServer(2).getWeblink());
      Host.until("the local update", () -> "Galaxy S II".equals(local(2, "PRODUCTNAME")));

      dialog = openDialog(list, 2);
      dialog.getView().findViewById(R.id.button_cancel).performClick();
      Host.idle();
      // The check accepts both a dialog that was never created and one that was dismissed.
      assertFalse(dialog.getDialog() != null && dialog.getDialog().isShowing());
   }

   @Test
   public void longPressDeletesOnServerAndLocally() throws Exception
   {
      ListView list = ((ListFragment) showTab(DeviceProfilerActivity.ID_ADMIN)).getListView();
      Host.until("every stored device", () -> list.getCount() == 4 && !Host.awaitingOutcome());

      // A long click on the first visible row opens a menu; chooseDelete picks its first item, the
      // delete action.
      list.getChildAt(0).performLongClick();
      Host.idle();
      chooseDelete();
      Host.until("the row gone", () -> list.getCount() == 3);
      assertEquals("Delete succeeded", ShadowToast.getTextOfLatestToast());
      assertEquals(3, Host.onServer(rule.server).size());

      // With the server stopped, the second delete must fail, show the failure toast and leave all
      // three rows in place.
      rule.server.stop();
      list.getChildAt(0).performLongClick();
      Host.idle();
      chooseDelete();
      Host.until("the failure", () -> "Delete failed".equals(ShadowToast.getTextOfLatestToast()));
      assertEquals(3, list.getCount());
   }

   @Test
   public void sizesDrawOneRectanglePerRecordedSize() throws Exception
   {
      Fragment sizes = showTab(DeviceProfilerActivity.ID_SIZES);
      View drawing = sizes.getView().findViewById(R.id.fragment_sizes_drawing);
      // Portrait devices only, a rectangle per size class and unit: 480x800 px and its 0x0 dp as
      // normal and as large, and this device's own px and dp size; the landscape HTC is left out.
      Host.until("the drawn sizes", () -> rectangles(drawing) == 6);
   }

   /**
    * Binds the row with a fresh view and clicks it using the adapter's item id. It then idles so
    * the dialog fragment is added under the tag "dialog" before it is looked up.
    */
   private DialogFragment openDialog(ListView list, int row)
   {
      list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
      Host.idle();
      return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
   }

   /**
    * Each call makes a new adapter and a new fragment. Executing pending transactions means the
    * fragment's views already exist when it is returned.
    */
   private Fragment showTab(int position)
   {
      Fragment tab = new DeviceProfilerActivity.FragmentsAdapter(activity).getItem(position);
      activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commit();
      activity.getSupportFragmentManager().executePendingTransactions();
      return tab;
   }

   private static void chooseDelete()
   {
      // Robolectric keeps the most recently created alert dialog, which here is the long-press
      // menu.
      android.app.AlertDialog menu = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
      ListView items = menu.getListView();
      items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
      Host.idle();
   }

   private static int rectangles(View drawing)
   {
      // A bitmap needs a width and height of at least 1, so a view not yet laid out is drawn on a
      // 1x1 bitmap. The shadow canvas records each rectangle drawn, and those records are what get
      // counted.
      Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, drawing.getWidth()), Math.max(1, drawing.getHeight()),
            Bitmap.Config.ARGB_8888));
      drawing.draw(canvas);
      return shadowOf(canvas).getRectPaintHistoryCount();
   }

   /**
    * Fetches the server's full device list on every call and returns null when no device has the
    * given id.
    */
   private DeviceDescription onServer(long id) throws Exception
   {
      List<DeviceDescription> devices = Host.onServer(rule.server);
      for (DeviceDescription device : devices)
      {
         if (device.getId() == id)
         {
            return device;
         }
      }
      return null;
   }

   /**
    * Reads one column of the provider row whose _id matches, or null when there is no such row.
    */
   private String local(long id, String column)
   {
      try (Cursor row = activity.getContentResolver().query(DeviceEntity.CONTENT_URI, new String[] { column }, "_id = ?",
            new String[] { Long.toString(id) }, null))
      {
         return row.moveToFirst() ? row.getString(0) : null;
      }
   }

   private static String text(View form, int id)
   {
      return ((TextView) form.findViewById(id)).getText().toString();
   }
}
