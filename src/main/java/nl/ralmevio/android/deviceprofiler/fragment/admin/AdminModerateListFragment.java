/*
 * Shows every stored device to an admin, sorted case-insensitively by product name, manufacturer
 * and name, and builds on the base fragment that requests the device list. A cursor loader fills a
 * SimpleCursorAdapter. Its view binder formats some columns and, while binding rows, starts a
 * GET_ENTITY request once per row id. Tapping a row opens the moderation dialog with a
 * DeviceDescription built from that row. The long-press menu offers delete, which sends a DELETE
 * request whose outcome returns as a DeviceEvent and is shown as a toast.
 */
package nl.ralmevio.android.deviceprofiler.fragment.admin;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.util.LongSparseArray;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import nl.ralmevio.android.deviceprofiler.content.DeviceEntity;
import nl.ralmevio.android.deviceprofiler.device.DeviceDescription;
import nl.ralmevio.android.deviceprofiler.event.DeviceEvent;
import nl.ralmevio.android.deviceprofiler.feature.profiler.R;
import nl.ralmevio.android.deviceprofiler.fragment.AbstractDeviceListFragment;
import nl.ralmevio.android.deviceprofiler.service.GaeService;

import org.greenrobot.eventbus.Subscribe;

public class AdminModerateListFragment extends AbstractDeviceListFragment
      implements
      LoaderManager.LoaderCallbacks<Cursor>
{
   /**
    * Item id of the context menu's delete entry; onContextItemSelected matches on it.
    */
   private static final int MENU_DELETE = 234423;

   /**
    * This array is also the loader projection, so each entry's position is the cursor column index
    * that the view binder switches on. Only the first twelve entries are bound, one for each view
    * in TO. The rest are only loaded into the cursor, where the binder reads MANUFACURER, _id and
    * LASTUPDATE_TIME.
    */
   private static final String[] FROM = new String[] {
         "PRODUCTNAME",
         "NAME",
         "SCREENSIZE",
         "SCREENDPI",
         "WEBLINK",
         "RELEASEVERSION",
         "WORKINGMEMORY",
         "CPUINFO",
         "KEYBOARD",
         "ORIENTATION",
         "HEIGHT",
         "WIDTH",
         "LASTUPDATE_TIME",
         "_id",
         "KEYBOARDMODE",
         "SDKVERSION",
         "MANUFACURER",
         "CPUSET",
         "XDPI",
         "YDPI",
         "DPHEIGHT",
         "DPWIDTH",
         "PRODUCTNAME"
   };

   /**
    * Paired by position with FROM: TO[i] shows FROM[i], e.g. TO[7] shows CPUINFO.
    */
   private static final int[] TO = new int[] {
         R.id.devicerow_name,
         R.id.devicerow_model,
         R.id.devicerow_screen,
         R.id.devicerow_dpi,
         R.id.devicerow_url,
         R.id.devicetyperow_release,
         R.id.devicetyperow_memory,
         R.id.devicetyperow_cpu,
         R.id.devicetyperow_keyboard,
         R.id.devicetyperow_orientation,
         R.id.devicetyperow_height,
         R.id.devicetyperow_width
   };

   private SimpleCursorAdapter mAdapter;
   /**
    * Row ids that have already been sent a GET_ENTITY request, kept only for this fragment
    * instance.
    */
   private LongSparseArray<Boolean> isFresh = new LongSparseArray<Boolean>();

   private SimpleCursorAdapter.ViewBinder mViewBinder = new SimpleCursorAdapter.ViewBinder() {
      @Override
      public boolean setViewValue(View view, Cursor cursor, int columnIndex)
      {
         // Returning false lets the adapter apply its default text binding for the column; true
         // means the binder has already filled the view.
         boolean handled = true;
         switch (columnIndex)
         {
            // PRODUCTNAME here and WEBLINK in case 4 keep the default binding, as do the bound
            // columns without a case of their own.
            case 0:
               handled = false;
               break;
            case 1:
            {
               TextView name = (TextView) view;
               // A stored manufacturer gives the admin_name_by text with name and manufacturer; a
               // null or empty MANUFACURER uses the shorter admin_name text.
               String manufacturer = cursor.getString(cursor.getColumnIndex("MANUFACURER"));
               if (manufacturer == null || "".equals(manufacturer))
               {
                  name.setText(getString(R.string.admin_name, cursor.getString(columnIndex)));
               }
               else
               {
                  name.setText(getString(R.string.admin_name_by, cursor.getString(columnIndex),
                        manufacturer));
               }
            }
               break;
            case 2:
            {
               TextView screen = (TextView) view;
               // Screen size and density are each wrapped in their own format string rather than
               // shown raw.
               screen.setText(getString(R.string.screen, cursor.getString(columnIndex)));
            }
               break;
            case 3:
            {
               TextView dpi = (TextView) view;
               dpi.setText(getString(R.string.dpi, cursor.getString(columnIndex)));
            }
               break;
            case 4:
               handled = false;
               break;
            case 7:
            {
               // Show only the CPU name, without the part in parentheses
               String cpuinfo = cursor.getString(columnIndex);
               if (cpuinfo == null)
               {
                  cpuinfo = "";
               }
               int cpunameindex = cpuinfo.indexOf("(");
               // Cut only when "(" appears after position 0, e.g. "ARMv7 (v7l)" shows "ARMv7".
               // Otherwise the whole text is shown, so a reused row never keeps an earlier name.
               TextView cpu = (TextView) view;
               cpu.setText(cpunameindex > 0 ? cpuinfo.substring(0, cpunameindex).trim() : cpuinfo);
            }
               break;
            case 11:
            {
               // Fetch the entity details once per row id
               Intent getEntity = new Intent(getActivity(), GaeService.class);
               // WIDTH is the last bound column, so this runs on every row bind; the isFresh check
               // limits the request to the first bind of each id.
               Long guid = cursor.getLong(cursor.getColumnIndex("_id"));
               getEntity.putExtra("_id", guid);
               long lastupdate = cursor.getLong(cursor.getColumnIndex("LASTUPDATE_TIME"));
               getEntity.putExtra("LASTUPDATE_TIME", lastupdate);

               if (!isFresh.get(guid, false))
               {
                  isFresh.put(guid, true);
                  getEntity.setAction("nl.ralmevio.android.deviceprofiler.intent.action.GET_ENTITY");
                  getActivity().startService(getEntity);
               }
               // The width text itself still gets the default binding.
               handled = false;
            }
               break;
            default:
               handled = false;
               break;
         }
         return handled;
      }
   };

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      // The adapter starts with no cursor; onLoadFinished supplies one and onLoaderReset removes
      // it.
      mAdapter = new SimpleCursorAdapter(getActivity(), R.layout.row_deviceadmin, null, FROM, TO, 0);
      mAdapter.setViewBinder(mViewBinder);
      setListAdapter(mAdapter);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      View view = inflater.inflate(R.layout.fragment_admindevices, container, false);

      // The loader is started here, and its cursor reaches the adapter created in onCreate.
      getLoaderManager().initLoader(0, null, this);

      // A long press on a list row now leads to onCreateContextMenu.
      registerForContextMenu((ListView) view.findViewById(android.R.id.list));

      return view;
   }

   @Override
   public Loader<Cursor> onCreateLoader(int id, Bundle args)
   {
      return new CursorLoader(this.getActivity(), DeviceEntity.CONTENT_URI, FROM, null, null,
            "PRODUCTNAME COLLATE NOCASE, MANUFACURER COLLATE NOCASE, NAME COLLATE NOCASE");
   }

   @Override
   public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
   {
      mAdapter.changeCursor(cursor);
   }

   @Override
   public void onLoaderReset(Loader<Cursor> loader)
   {
      mAdapter.changeCursor(null);
   }

   @Override
   public void onListItemClick(ListView l, View v, int position, long id)
   {
      // The item is the adapter's cursor moved to this row, so the DeviceDescription built from it
      // holds that row's data.
      Cursor cursor = (Cursor) getListView().getItemAtPosition(position);
      AdminModerateDialogFragment newFragment = new AdminModerateDialogFragment();
      Bundle args = new Bundle();
      args.putParcelable(AdminModerateDialogFragment.DEVICE, DeviceDescription.buildFromCursor(cursor));
      newFragment.setArguments(args);
      newFragment.show(getActivity().getSupportFragmentManager(), "dialog");
   }

   @Override
   public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
   {
      super.onCreateContextMenu(menu, v, menuInfo);

      if (menuInfo instanceof AdapterView.AdapterContextMenuInfo)
      {
         AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
         // The header reuses the row's already formatted name text, such as the
         // name-with-manufacturer string.
         TextView textView = (TextView) info.targetView.findViewById(R.id.devicerow_name);
         if (textView != null)
         {
            menu.setHeaderTitle(textView.getText());
         }
         Object selected = getListAdapter().getItem(info.position);
         // Delete is offered only when the adapter item is a cursor row.
         if (selected instanceof Cursor)
         {
            menu.add(0, MENU_DELETE, 0, R.string.menu_delete);
         }
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      // The base result is kept, so items this fragment does not recognise keep their default
      // handling.
      boolean handled = super.onContextItemSelected(item);

      ContextMenu.ContextMenuInfo menuInfo = item.getMenuInfo();
      if (menuInfo instanceof AdapterView.AdapterContextMenuInfo)
      {
         AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
         // getItem moves the cursor to the pressed row, which deleteDevice then reads.
         Object selected = getListAdapter().getItem(info.position);
         if (selected instanceof Cursor)
         {
            Cursor cursor = (Cursor) selected;
            int itemId = item.getItemId();
            switch (itemId)
            {
               case MENU_DELETE:
                  deleteDevice(cursor);
                  handled = true;
                  break;
               default:
                  break;
            }
         }
      }
      return handled;
   }

   private void deleteDevice(Cursor cursor)
   {
      // The full device built from the row is sent under the same extra name the dialog uses for
      // PUT.
      DeviceDescription deviceDescription = DeviceDescription.buildFromCursor(cursor);

      Intent intent = new Intent(getActivity(), GaeService.class);
      intent.setAction("nl.ralmevio.android.deviceprofiler.intent.action.DELETE");
      intent.putExtra("devicedescriptions", deviceDescription);
      getActivity().startService(intent);
   }

   @Subscribe
   public void onEvent(DeviceEvent event)
   {
      // Every DeviceEvent that reaches this fragment while it is registered is reported as a
      // delete outcome; a null error counts as success.
      if (event.error == null)
      {
         Toast.makeText(getActivity(), "Delete succeeded", Toast.LENGTH_SHORT).show();
      }
      else
      {
         Toast.makeText(getActivity(), "Delete failed", Toast.LENGTH_SHORT).show();
      }
   }
}
