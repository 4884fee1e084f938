/*
 * Shows device groups as swipeable pages, with one DetailsGroupFragment for each row of a group
 * query. The query can be narrowed by search-result ids and by a DeviceFilter. The arguments fix
 * the position, filter and results, and the loader started in onCreateView delivers a cursor.
 * onLoadFinished wraps that cursor in a new FragmentsAdapter and restores the page. Each page
 * change updates position, reports it to the host Listener and asks the visible child to register
 * its NFC message, and only position survives recreation through the saved state.
 */
package nl.ralmevio.android.deviceprofiler.fragment.browse;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;

import nl.ralmevio.android.deviceprofiler.content.DeviceEntity;
import nl.ralmevio.android.deviceprofiler.device.DeviceDescription;
import nl.ralmevio.android.deviceprofiler.device.DeviceFilter;
import nl.ralmevio.android.deviceprofiler.feature.profiler.R;

public class DetailPagerFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>
{
	/**
	 * These bundle keys are shared by newInstance and onCreate, and the group position key also
	 * stores the current page in the saved state.
	 */
	public static final String EXTRA_GROUP_POSITION = "EXTRA_GROUP_POSITION";
	public static final String EXTRA_FILTER = "EXTRA_FILTER";
	public static final String EXTRA_SEARCH_RESULTS = "EXTRA_SEARCH_RESULTS";

	private ViewPager viewPager;
	private int position;
	private DeviceFilter filter;
	private ArrayList<DeviceDescription> searchResults;
	private Listener listener;

	public interface Listener
	{
		void onDeviceGroupSelected(int position);
	}

	public static DetailPagerFragment newInstance(int position, DeviceFilter filter, ArrayList<DeviceDescription> searchResults)
	{
		DetailPagerFragment fragment = new DetailPagerFragment();
		Bundle args = new Bundle();
		args.putInt(EXTRA_GROUP_POSITION, position);
		args.putParcelable(EXTRA_FILTER, filter);
		args.putParcelableArrayList(EXTRA_SEARCH_RESULTS, searchResults);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		// The host context must implement Listener, or this cast throws ClassCastException when
		// the fragment is attached.
		listener = (Listener) context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		position = getArguments().getInt(EXTRA_GROUP_POSITION);
		filter = getArguments().getParcelable(EXTRA_FILTER);
		searchResults = getArguments().getParcelableArrayList(EXTRA_SEARCH_RESULTS);

		// A saved position wins over the argument, so after recreation the pager reopens on the
		// page last shown rather than the one first requested.
		if (savedInstanceState != null)
		{
			position = savedInstanceState.getInt(EXTRA_GROUP_POSITION);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_grouppager, container, false);
		viewPager = (ViewPager) rootView.findViewById(R.id.fragment_grouppager_pager);
		// Loader id 0 is the only loader here, and its cursor arrives in onLoadFinished, which
		// needs viewPager already assigned above.
		getLoaderManager().initLoader(0, null, this);
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
		{
			@Override
			public void onPageSelected(int position)
			{
				DetailPagerFragment.this.position = position;
				listener.onDeviceGroupSelected(position);
				// The tag rebuilt here follows the form FragmentPagerAdapter gives its fragments,
				// with the position as item id, and the lookup returns null until that page's
				// fragment has been created.
				String name = FragmentsAdapter.makeFragmentName(viewPager.getId(), position);
				DetailsGroupFragment fragment = (DetailsGroupFragment) getChildFragmentManager().findFragmentByTag(name);
				if (fragment != null)
				{
					fragment.registerNfc();
				}
			}
		});
		return rootView;
	}

	@Override
	public void onDestroyView()
	{
		viewPager.clearOnPageChangeListeners();
		viewPager = null;
		// Destroying the loader together with the view means the next onCreateView starts a fresh
		// load for the new ViewPager.
		getLoaderManager().destroyLoader(0);
		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt(EXTRA_GROUP_POSITION, position);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		Uri uri = DeviceEntity.Group.CONTENT_URI;
		// Each search result adds a repeated id parameter, so results with ids 4 and 9 give a URI
		// ending in ?id=4&id=9, while a null or empty list queries every group.
		if (searchResults != null && !searchResults.isEmpty())
		{
			Uri.Builder uriBuilder = uri.buildUpon();
			for (DeviceDescription device : searchResults)
			{
				uriBuilder.appendQueryParameter("id", Long.toString(device.getId()));
			}
			uri = uriBuilder.build();
		}

		String selection = null;
		String[] selectionArgs = null;
		if (filter != null)
		{
			// The first element is the selection clause and the rest are its arguments, so ["A=?
			// AND B=?", "x", "y"] splits into that clause and ["x", "y"].
			String[] all = filter.buildSelection();
			selection = all[0];
			selectionArgs = Arrays.copyOfRange(all, 1, all.length);
		}
		String sorting = "SDKVERSION, RELEASEVERSION";
		return new CursorLoader(getActivity(), uri, null, selection, selectionArgs, sorting);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
	{
		// A new adapter is built for every delivered cursor, and the current item is set after the
		// adapter so the kept position applies to the new page count.
		FragmentsAdapter pagerAdapter = new FragmentsAdapter(getChildFragmentManager(), cursor);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setCurrentItem(position);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		// The view may already be gone when the loader is reset, hence the null check.
		if (viewPager != null)
		{
			viewPager.setAdapter(null);
		}
	}

	public static class FragmentsAdapter extends FragmentPagerAdapter
	{
		private final Cursor cursor;

		public FragmentsAdapter(FragmentManager fragmentManager, Cursor cursor)
		{
			super(fragmentManager);
			this.cursor = cursor;
		}

		public static String makeFragmentName(int viewId, long id)
		{
			return "android:switcher:" + viewId + ":" + id;
		}

		@Override
		public DetailsGroupFragment getItem(int position)
		{
			// Pages follow cursor row order, so page n shows the group in row n, identified by its
			// _id column.
			cursor.moveToPosition(position);
			long id = cursor.getLong(cursor.getColumnIndex("_id"));
			return DetailsGroupFragment.newInstance(id);
		}

		@Override
		public int getCount()
		{
			// Before any cursor is supplied the pager has no pages.
			return cursor != null ? cursor.getCount() : 0;
		}
	}
}
