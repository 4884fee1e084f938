/*
 * Shows device groups from DeviceEntity.Group.CONTENT_URI in a list. The list is narrowed by a
 * DeviceFilter and, optionally, by a set of search-result ids, and taps are reported to the
 * hosting activity through Listener. Two loaders run side by side: the search loader feeds the
 * cursor adapter, while the max-API loader reads the highest SDKVERSION and pushes it into the
 * filter. The filter, the search results and the selected row are kept in the saved-state bundle
 * and restored in onCreate before the loaders start. A new filter from FilterActivity, or a call
 * to one of the search methods, restarts the search loader so the list requeries.
 */
package nl.ralmevio.android.deviceprofiler.fragment.browse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import nl.ralmevio.android.deviceprofiler.activity.FilterActivity;
import nl.ralmevio.android.deviceprofiler.content.DeviceEntity;
import nl.ralmevio.android.deviceprofiler.device.DeviceDescription;
import nl.ralmevio.android.deviceprofiler.device.DeviceFilter;
import nl.ralmevio.android.deviceprofiler.event.ListEvent;
import nl.ralmevio.android.deviceprofiler.feature.profiler.R;
import nl.ralmevio.android.deviceprofiler.fragment.AbstractDeviceListFragment;

import timber.log.Timber;

public class DevicesFragment extends AbstractDeviceListFragment implements LoaderManager.LoaderCallbacks<Cursor>
{

	/**
	 * Argument read in onViewCreated; when true the list switches to single-choice mode so the
	 * tapped row stays checked.
	 */
	private static final String EXTRA_PERSIST_SELECTION = "EXTRA_PERSIST_SELECTION";
	private static final String EXTRA_SEARCH = "EXTRA_SEARCH";
	private static final String EXTRA_FILTER = "EXTRA_FILTER";
	private static final String EXTRA_SELECTED_ROW = "SELECTED_ROW";
	/**
	 * The LoaderCallbacks methods compare loader ids against these two to tell the group query
	 * apart from the max-API query.
	 */
	private static final int    LOADER_ID_SEARCH     = 0;
	private static final int    LOADER_ID_MAX_API = 1;

	/**
	 * onActivityResult compares the request code against this value, so it only reacts to results
	 * from the FilterActivity started by showFilterDialog.
	 */
	private static final int CODE_FILTER_REQUEST = 123;


	/**
	 * Each cursor column here is bound to the view id at the same index in TO, so the two arrays
	 * must stay the same length and in the same order.
	 */
	private static final String[] FROM = {"TITLE", "SCREENDPI", "SCREENSIZE", "COUNT"};
	private static final int[]    TO   = {R.id.devicerow_name, R.id.devicerow_dpi, R.id.devicerow_screen, R.id.devicerow_variants};

	private Listener           listener;
	private SimpleCursorAdapter adapter;
	/**
	 * -1 means no row has been selected yet.
	 */
	private int                 selectedRow     = -1;
	/**
	 * null shows all groups; a list, even an empty one, restricts the query to the ids it holds
	 * (see getSearchLoader).
	 */
	private ArrayList<DeviceDescription> searchResults   = null;
	private MenuItem            mFilterItem;
	private DeviceFilter filter;

	public static DevicesFragment newInstance(boolean persistSelection) {
		DevicesFragment fragment = new DevicesFragment();
		Bundle arguments = new Bundle();
		arguments.putBoolean(EXTRA_PERSIST_SELECTION, persistSelection);
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// The host must implement Listener, otherwise this cast throws ClassCastException while
		// attaching.
		listener = (Listener) context;
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The adapter starts without a cursor; the search loader supplies one in onLoadFinished.
		adapter = new DevicesCursorAdapter(getContext());
		adapter.setViewBinder(new DeviceViewBinder());
		setListAdapter(adapter);

		if (savedInstanceState != null)
		{
			selectedRow = savedInstanceState.getInt(EXTRA_SELECTED_ROW);
			filter = savedInstanceState.getParcelable(EXTRA_FILTER);
			searchResults = savedInstanceState.getParcelableArrayList(EXTRA_SEARCH);
		}
		 else {
			// A fresh start has no row selected yet and uses an unrestricted filter.
			selectedRow = -1;
			filter = new DeviceFilter();
			searchResults = null;
		}

		// initLoader reuses a loader that already exists for the id, so after a configuration
		// change the restored fields only shape a query once a loader is restarted.
		getLoaderManager().initLoader(LOADER_ID_SEARCH, null, this);
		getLoaderManager().initLoader(LOADER_ID_MAX_API, null, this);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_otherdevices, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		ListView listview = getListView();

		// Arguments are only set by newInstance, so the fragment must be created through it.
		if(getArguments().getBoolean(EXTRA_PERSIST_SELECTION, false))
			listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		// showFilterHint looks the text view up through getView, so it can only run once the view
		// exists.
		showFilterHint();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt(EXTRA_SELECTED_ROW, selectedRow);
		outState.putParcelable(EXTRA_FILTER, filter);
		// The search results are only saved when present, so a restore without them reads back
		// null and shows every group.
		if (searchResults != null)
		{
			outState.putParcelableArrayList(EXTRA_SEARCH, searchResults);
		}
	}


	@Override
	public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.other_devices, menu);
		mFilterItem = menu.findItem(R.id.menu_filter);
	}


	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);

		boolean isFiltered = filter != null && filter.isFiltered();

		// The null check covers calls made before onCreateOptionsMenu or after
		// onDestroyOptionsMenu.
		if (isFiltered && mFilterItem != null)
		{
			mFilterItem.setIcon(R.drawable.ic_action_filter_active);
		}
		else if (mFilterItem != null)
		{
			mFilterItem.setIcon(R.drawable.ic_action_filter);
		}
	}


	@Override
	public void onDestroyOptionsMenu()
	{
		// Dropping the reference keeps onPrepareOptionsMenu from touching an item whose menu is
		// gone.
		mFilterItem = null;
		super.onDestroyOptionsMenu();
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		int id = item.getItemId();
		if (id == R.id.menu_filter)
		{
			showFilterDialog();
			handled = true;
		}
		else
		{
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}


	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		// Any unknown id yields null.
		Loader<Cursor> result = null;
		if (id == LOADER_ID_SEARCH)
		{
			result=getSearchLoader();
		}
		else if (id == LOADER_ID_MAX_API)
		{
			// An aggregate-only projection returns a single row with a single column, which
			// onLoadFinished reads at index 0.
			String[] projection = {
				"max(SDKVERSION)"
			};
			result= new CursorLoader(getActivity(), DeviceEntity.CONTENT_URI, projection, null, null, null);
		}
		return result;
	}

	@NonNull
	private Loader<Cursor> getSearchLoader() {
		Uri searchUri = DeviceEntity.Group.CONTENT_URI;
		// For results with ids 4 and 9 the uri gains ?id=4&id=9. An empty list still appends
		// id=-1, so the query keeps an id restriction instead of dropping it and listing
		// everything.
		if (searchResults!=null)
		{
			Uri.Builder searchUriBuilder = searchUri.buildUpon();
			if( searchResults.isEmpty() )
			{
				searchUriBuilder.appendQueryParameter("id", Long.toString(-1));
			}
			else
			{
				for (DeviceDescription description : searchResults)
				{
					String queryParameterValue = Long.toString(description.getId());
					searchUriBuilder.appendQueryParameter("id", queryParameterValue);
				}
			}
			searchUri = searchUriBuilder.build();
		}

		// buildSelection returns the selection clause in element 0 and its arguments after it. For
		// example, {"A=? AND B=?","x","y"} gives the clause plus args {"x","y"}. Rows are sorted
		// by SDKVERSION, then RELEASEVERSION.
		String[] selectionArgs = filter.buildSelection();
		return new CursorLoader(getActivity(), searchUri, null, selectionArgs[0], Arrays.copyOfRange(selectionArgs, 1, selectionArgs.length), "SDKVERSION, RELEASEVERSION");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
	{
		if (loader.getId() == LOADER_ID_SEARCH)
		{
			// changeCursor goes through the overridden swapCursor, so the section indexer is
			// rebuilt, and it closes the previous cursor.
			adapter.changeCursor(cursor);
		}
		else if (loader.getId() == LOADER_ID_MAX_API) {
			// An empty cursor fails moveToFirst, which leaves the filter's max API level
			// unchanged.
			if(cursor.moveToFirst()) {
				int maxApiLevel = cursor.getInt(0);
				filter.updateMaxPossibleApiLevel(maxApiLevel);
			}
		}
	}


	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{

		if (loader.getId() == LOADER_ID_SEARCH)
		{
			// Releasing the loader's cursor here also resets the indexer to its cursor-less form.
			adapter.changeCursor(null);
		}
	}

	/**
	 * Formats the dpi, screen and count columns through string resources. TITLE falls to default
	 * and returns false, so SimpleCursorAdapter binds it as plain text.
	 */
	private class DeviceViewBinder implements SimpleCursorAdapter.ViewBinder
	{

		@Override
		public boolean setViewValue(View view, Cursor cursor, int columnIndex)
		{

			boolean handled = true;

			String columnName = cursor.getColumnName(columnIndex);

			switch (columnName)
			{
				case "SCREENDPI":
					((TextView) view).setText(getString(R.string.dpi, cursor.getString(columnIndex)));
					break;
				case "SCREENSIZE":
					((TextView) view).setText(getString(R.string.screen, cursor.getString(columnIndex)));
					break;
				case "COUNT":
					((TextView) view).setText(getString(R.string.count, cursor.getString(columnIndex)));
					break;
				default:
					handled = false;
			}
			return handled;
		}
	}


	/**
	 * Adds a SectionIndexer so the list can jump by the first letter of TITLE, using an
	 * AlphabetIndexer that tracks whatever cursor the adapter holds.
	 */
	private class DevicesCursorAdapter extends SimpleCursorAdapter implements SectionIndexer
	{
		private int sortedColumnIndex;
		private AlphabetIndexer indexer;
		private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

		public DevicesCursorAdapter(Context context)
		{
			super(context, R.layout.row_devicetype, null, FROM, TO, 0);
			setIndexer(null);
		}

		/**
		 * Without a cursor, an indexer is still created so the three SectionIndexer methods below
		 * always have an object to delegate to.
		 */
		public void setIndexer(Cursor cursor)
		{
			if (cursor != null)
			{
				sortedColumnIndex = cursor.getColumnIndex("TITLE");
				indexer = new AlphabetIndexer(cursor, sortedColumnIndex, ALPHABET);
				indexer.setCursor(cursor);
			}
			else
			{
				indexer = new AlphabetIndexer(null, 0, ALPHABET);
			}
		}


		@Override
		public Cursor swapCursor(Cursor cursor)
		{
			// The indexer is rebuilt before the adapter takes the new cursor, so both refer to the
			// same data.
			setIndexer(cursor);
			return super.swapCursor(cursor);
		}


		@Override
		public Object[] getSections() {
			return indexer.getSections();
		}


		@Override
		public int getPositionForSection(int sectionIndex) {
			return indexer.getPositionForSection(sectionIndex);
		}


		@Override
		public int getSectionForPosition(int position) {
			return indexer.getSectionForPosition(position);
		}
	}


	public interface Listener
	{
		void onDeviceGroupSelected(int rowId, DeviceFilter filter, ArrayList<DeviceDescription> searchResults);
	}

	@Override
	public void onListItemClick(ListView listView, View selectedView, int position, long id)
	{
		// The filter and search results go along with the row so the listener can reproduce the
		// same list.
		selectedRow = position;
		listener.onDeviceGroupSelected(position, filter, searchResults);
	}


	@Override
	public void onEvent(ListEvent event)
	{
		super.onEvent(event);
		// Only successful list events restart the max-API loader, refreshing the highest
		// SDKVERSION known to the filter.
		if (event.error == null)
		{
			Timber.d("Received List event, reload max api");
			getLoaderManager().restartLoader(LOADER_ID_MAX_API, null, this);
		}
	}


	public void showFilterHint()
	{
		// getView is used here, so this must not run before onViewCreated or after the view is
		// destroyed.
		TextView description = (TextView) getView().findViewById(R.id.fragment_other_filterdescription);
		if (filter != null && filter.isFiltered() )
		{
			String filterDescription = filter.toLocalizedString(getActivity());
			description.setText(filterDescription);
			description.setVisibility(View.VISIBLE);
		}
		else
		{
			description.setVisibility(View.GONE);
		}
	}

	private void showFilterDialog()
	{
		Intent intent = new Intent(getActivity(), FilterActivity.class);
		// onActivityResult reads the result back under this same "device_filter" key.
		intent.putExtra("device_filter", filter);
		startActivityForResult(intent, CODE_FILTER_REQUEST);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or foreign result leaves the current filter alone. On success the hint
		// updates, the list requeries, and invalidating the menu makes onPrepareOptionsMenu pick
		// the matching icon.
		if( resultCode == Activity.RESULT_OK && requestCode == CODE_FILTER_REQUEST) {
			filter = data.getParcelableExtra("device_filter");
			showFilterHint();
			getLoaderManager().restartLoader(LOADER_ID_SEARCH, null, this);
			getActivity().supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Lets the host move the checked row. The new row is checked before the old one is unchecked,
	 * and nothing happens if the row is already selected.
	 */
	public void onDeviceGroupSelected(int rowId)
	{
		if (rowId != selectedRow)
		{
			Timber.d("Moving master from %d to %d ", selectedRow, rowId);
			getListView().setItemChecked(rowId, true);
			getListView().setItemChecked(selectedRow, false);
			selectedRow = rowId;
			getListView().smoothScrollToPosition(selectedRow);
		}
	}


	/**
	 * null or empty have different effects here; see searchResults.
	 */
	public void showSearchResultDevices(ArrayList<DeviceDescription> results)
	{
		Timber.d("Will show search results: %s", results);
		searchResults = results;
		getLoaderManager().restartLoader(LOADER_ID_SEARCH, null, this);
	}

	/**
	 * Clearing the ids makes getSearchLoader query every group again, still under the current
	 * filter.
	 */
	public void showAllOtherDevices()
	{
		searchResults = null;
		getLoaderManager().restartLoader(LOADER_ID_SEARCH, null, this);
	}
}
