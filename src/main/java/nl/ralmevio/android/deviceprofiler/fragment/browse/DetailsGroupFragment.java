/*
 * Lists the device records of one group, loaded from the group content URI with the group id
 * appended, under a header that summarises the group. Each loaded cursor fills both the header and
 * a SimpleCursorAdapter whose binder formats some of the columns. On the first load of a fresh
 * fragment, each row's id is sent to GaeService for up-to-date details. Any DeviceEvent posted
 * while the fragment is started restarts the loader so the new data is shown. Tapping a row opens
 * a DetailsDialogFragment for that record, and the pager calls registerNfc when this page becomes
 * visible.
 */
package nl.ralmevio.android.deviceprofiler.fragment.browse;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import nl.ralmevio.android.deviceprofiler.content.DeviceEntity;
import nl.ralmevio.android.deviceprofiler.device.DeviceDescription;
import nl.ralmevio.android.deviceprofiler.event.DeviceEvent;
import nl.ralmevio.android.deviceprofiler.feature.profiler.R;
import nl.ralmevio.android.deviceprofiler.nfc.NfcHelper;
import nl.ralmevio.android.deviceprofiler.service.GaeService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class DetailsGroupFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>
{
	public static final String EXTRA_DEVICE_ID = "EXTRA_DEVICE_ID";

	private static final String EXTRA_IS_FRESH = "EXTRA_IS_FRESH";

	/**
	 * Column names are paired by position with the view ids in TO for the row layout.
	 */
	private static final String[] FROM = new String[] { "RELEASEVERSION", "SDKVERSION", "WORKINGMEMORY", "CPUINFO",
			"KEYBOARD", "ORIENTATION", "WIDTH", "HEIGHT", "SCREENSIZE", "SCREENDPI",
			"SCREENDPI" };
	private static final int[] TO = new int[] { R.id.devicetyperow_release, R.id.devicetyperow_sdk, R.id.devicetyperow_memory, R.id.devicetyperow_cpu, R.id.devicetyperow_keyboard,
			R.id.devicetyperow_orientation, R.id.devicetyperow_width, R.id.devicetyperow_height, R.id.optional_devicerow_screen, R.id.optional_devicerow_dpi };

	private long deviceId;
	/**
	 * This is false on first creation and true once a load has been handled, and it is kept across
	 * recreation so details are requested from the service only once per fragment.
	 */
	private boolean isFresh;
	private SimpleCursorAdapter adapter;
	private View header;

	public static DetailsGroupFragment newInstance(long deviceId)
	{
		DetailsGroupFragment fragment = new DetailsGroupFragment();
		Bundle args = new Bundle();
		args.putLong(EXTRA_DEVICE_ID, deviceId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		deviceId = getArguments().getLong(EXTRA_DEVICE_ID);

		// With no saved state the fragment starts as not fresh, which triggers the downloads on
		// the first load.
		isFresh = savedInstanceState != null && savedInstanceState.getBoolean(EXTRA_IS_FRESH);

		adapter = new SimpleCursorAdapter(getActivity(), R.layout.row_devicetype_details, null, FROM, TO, 0);
		adapter.setViewBinder(mViewBinder);
		setListAdapter(adapter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_devicetypes, container, false);
		ListView listView = (ListView) rootView.findViewById(android.R.id.list);
		// The header is not selectable and takes list position 0, which is why row clicks subtract
		// one.
		header = inflater.inflate(R.layout.header_devicetype, listView, false);
		listView.addHeaderView(header, null, false);
		getLoaderManager().initLoader(0, null, this);
		return rootView;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Registration lasts only from onStart to onStop, so events are not received while the
		// fragment is stopped.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onStop()
	{
		EventBus.getDefault().unregister(this);
		super.onStop();
	}

	@Override
	public void onDestroyView()
	{
		header = null;
		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean(EXTRA_IS_FRESH, isFresh);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.menu_refresh)
		{
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void registerNfc()
	{
		// This hands the activity, a MIME type and this group's id to NfcHelper, and
		// DetailPagerFragment calls it when this page is selected.
		NfcHelper.registerNfcMessage(getActivity(), "application/vdn.nl.ralmevio.android.deviceprofiler.typedetails", deviceId);
	}

	private SimpleCursorAdapter.ViewBinder mViewBinder = new SimpleCursorAdapter.ViewBinder()
	{
		@Override
		public boolean setViewValue(View view, Cursor cursor, int columnIndex)
		{
			// Returning false lets SimpleCursorAdapter bind the column with its default text
			// handling.
			boolean handled = true;
			String value = cursor.getString(columnIndex);
			// Any null column shows the unknown string before any column-specific formatting is
			// checked.
			if (value == null)
			{
				((TextView) view).setText(R.string.unknown);
			}
			else if (columnIndex == cursor.getColumnIndex("CPUINFO"))
			{
				// Include only the model name
				((TextView) view).setText(cursor.getString(columnIndex).split(" \\(")[0]);
			}
			else if (columnIndex == cursor.getColumnIndex("SCREENSIZE"))
			{
				// Print the screen size
				((TextView) view).setText(getString(R.string.screen, cursor.getString(columnIndex)));
			}
			else if (columnIndex == cursor.getColumnIndex("SCREENDPI"))
			{
				// Print the screen dpi
				((TextView) view).setText(getString(R.string.dpi, cursor.getString(columnIndex)));

				// The slash sits in the same parent as the dpi view and takes its visibility.
				View optionalSlash = ((View) view.getParent()).findViewById(R.id.optional_slash);
				optionalSlash.setVisibility(view.getVisibility()); // slash view should show as dpi view
			}
			else
			{
				handled = false;
			}
			return handled;
		}
	};

	private void updateHeaderValues(final Cursor cursor)
	{
		// Nothing happens for a null or empty cursor, which leaves isFresh unchanged so a later
		// load can still trigger the downloads.
		if (cursor != null && cursor.moveToFirst())
		{
			TextView product = (TextView) header.findViewById(R.id.devicerow_product);
			TextView name = (TextView) header.findViewById(R.id.devicerow_name);
			TextView screensize = (TextView) header.findViewById(R.id.devicerow_screen);
			TextView screendpi = (TextView) header.findViewById(R.id.devicerow_dpi);
			ImageButton link = (ImageButton) header.findViewById(R.id.devicerow_link);

			// Every row is visited and the header fields are overwritten row by row, but empty
			// values are skipped, so each field ends up with the last non-empty value in sort
			// order.
			do
			{
				if (!isFresh)
				{
					// Ask the remote service for fresh details
					long id = cursor.getLong(cursor.getColumnIndex("_id"));
					downloadDeviceDetails(id);
				}

				updateHeader(cursor, product, "TITLE");
				updateHeader(cursor, name, "NAME");
				updateHeader(cursor, screensize, "SCREENSIZE", R.string.screen);
				updateHeader(cursor, screendpi, "SCREENDPI", R.string.dpi);

				String weblink = cursor.getString(cursor.getColumnIndex("WEBLINK"));
				if (weblink != null && weblink.startsWith("http://"))
				{
					link.setVisibility(View.VISIBLE);
					final String url = weblink;
					link.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(browser);
						}
					});
				}
			} while (cursor.moveToNext());

			// This is set after the loop so that reloads caused by service events do not send the
			// requests again.
			isFresh = true;
		}
	}

	private void updateHeader(Cursor cursor, TextView field, String label)
	{
		// An empty or null value leaves the field's current text in place.
		String value = cursor.getString(cursor.getColumnIndex(label));
		if (!TextUtils.isEmpty(value))
		{
			field.setText(value);
		}
	}

	private void updateHeader(Cursor cursor, TextView field, String label, int resource)
	{
		String value = cursor.getString(cursor.getColumnIndex(label));
		if (!TextUtils.isEmpty(value))
		{
			// The value is inserted into the format resource, as for the screen and dpi labels.
			field.setText(getString(resource, value));
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		// The group id is appended as a path segment, so id 12 queries the group URI ending in
		// /12.
		Uri uri = DeviceEntity.Group.CONTENT_URI.buildUpon().appendPath(Long.toString(deviceId)).build();
		String selection = null;
		String[] selectionArgs = null;
		// Newest SDK and release versions come first, and ties are ordered by ascending working
		// memory.
		String sorting = "SDKVERSION DESC, RELEASEVERSION DESC, WORKINGMEMORY ASC";
		return new CursorLoader(getActivity(), uri, null, selection, selectionArgs, sorting);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
	{
		// The header is filled before the cursor is handed to the adapter.
		updateHeaderValues(cursor);
		adapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		adapter.swapCursor(null);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);

		FragmentManager fragmentManager = getFragmentManager();
		// Subtracting one skips the header, and the adapter returns its cursor moved to the
		// clicked row, which buildFromCursor then reads.
		Cursor cursor = (Cursor) adapter.getItem(position - 1);
		DialogFragment detailsPopup = new DetailsDialogFragment();
		Bundle arguments = new Bundle();
		arguments.putParcelable(DetailsDialogFragment.DEVICE, DeviceDescription.buildFromCursor(cursor));
		detailsPopup.setArguments(arguments);
		detailsPopup.show(fragmentManager, "fragment_instancedetails_name");
	}

	private void downloadDeviceDetails(Long id)
	{
		Context context = getActivity();
		Intent gaeIntent = new Intent(context, GaeService.class);
		gaeIntent.putExtra("_id", id);
		gaeIntent.setAction("nl.ralmevio.android.deviceprofiler.intent.action.GET_ENTITY");
		// This asks GaeService, through the GET_ENTITY action, to fetch the record for this _id.
		context.startService(gaeIntent);
	}

	@Subscribe
	public void onEvent(DeviceEvent event)
	{
		// The same loader id is restarted whatever device the event refers to.
		getLoaderManager().restartLoader(0, null, this);
	}
}
