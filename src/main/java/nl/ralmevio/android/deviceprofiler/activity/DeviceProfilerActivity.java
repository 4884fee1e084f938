/*
 * Main tabbed screen: a ViewPager shows the user's device, a browse split view, and in admin
 * builds two admin tabs. ACTION_SEARCH intents are sent on to GaeService, and results return as a
 * SearchEvent on the EventBus, received only between onResumeFragments and onPause. They go to the
 * browse tab's SplitViewFragment, found by the tag the pager adapter gives it. The last search
 * text lives in lastSearchQuery and is kept across recreation; each page change rebuilds the menu
 * so items fit the visible tab.
 */
package nl.ralmevio.android.deviceprofiler.activity;

import android.annotation.TargetApi;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.google.android.instantapps.InstantApps;

import java.util.ArrayList;

import nl.ralmevio.android.deviceprofiler.device.DeviceDescription;
import nl.ralmevio.android.deviceprofiler.device.DeviceFilter;
import nl.ralmevio.android.deviceprofiler.event.SearchEvent;
import nl.ralmevio.android.deviceprofiler.feature.profiler.BuildConfig;
import nl.ralmevio.android.deviceprofiler.feature.profiler.R;
import nl.ralmevio.android.deviceprofiler.fragment.AboutDialogFragment;
import nl.ralmevio.android.deviceprofiler.fragment.admin.AdminModerateListFragment;
import nl.ralmevio.android.deviceprofiler.fragment.admin.AdminSizesDiagramFragment;
import nl.ralmevio.android.deviceprofiler.fragment.browse.DetailPagerFragment;
import nl.ralmevio.android.deviceprofiler.fragment.browse.DevicesFragment;
import nl.ralmevio.android.deviceprofiler.fragment.browse.SplitViewFragment;
import nl.ralmevio.android.deviceprofiler.fragment.my.MyDeviceFragment;
import nl.ralmevio.android.deviceprofiler.service.GaeService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

public class DeviceProfilerActivity extends BaseActivity implements DevicesFragment.Listener, DetailPagerFragment.Listener
{
   /**
    * Tab positions used by the pager adapter and the menu logic; the two admin tabs are shown only
    * in admin builds.
    */
   public static final int     DURATION            = 1500;
   public static final int     ID_MY_DEVICE        = 0;
   public static final int     ID_CONSULT          = 1;
   public static final int     ID_ADMIN            = 2;
   public static final int     ID_SIZES            = 3;
   private static final String EXTRA_SEARCH_QUERY  = "EXTRA_SEARCH_QUERY";

   /**
    * Last non-empty search text; put back into the search view when it gets focus or the menu is
    * rebuilt. Empty on first launch, saved under EXTRA_SEARCH_QUERY.
    */
   private CharSequence lastSearchQuery;
   /**
    * True between onResumeFragments and onPause; onNewIntent uses it to read the intent now or
    * leave that to the next resume.
    */
   private boolean isRunning;
   /**
    * Pager responsible for viewing the tabs as entire fragments
    */
   private ViewPager viewPager;
   private Toolbar  toolbar;
   private MenuItem searchItem;

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_tabs_pager);
      viewPager = (ViewPager) findViewById(R.id.activity_deviceprofiler_pager);
      toolbar = (Toolbar) findViewById(R.id.toolbar);
      setSupportActionBar(toolbar);

      if(savedInstanceState == null)
      {
         lastSearchQuery = "";
      }
      else
      {
         lastSearchQuery = savedInstanceState.getCharSequence(EXTRA_SEARCH_QUERY);
      }

      FragmentsAdapter adapter = new FragmentsAdapter(this);
      viewPager.setAdapter(adapter);
      // The adapter also listens for page changes so it can rebuild the options menu for the newly
      // selected tab.
      viewPager.addOnPageChangeListener(adapter);
   }

   @Override
   protected void onResumeFragments()
   {
      super.onResumeFragments();
      isRunning = true;
      // readIntent runs on every resume, so while the current intent is ACTION_SEARCH the query is
      // sent to the service again each time the activity comes back.
      EventBus.getDefault().register(this);
      readIntent();
   }

   @Override
   protected void onPause()
   {
      // Unregistering first means SearchEvents posted while the activity is in the background are
      // not delivered to it.
      EventBus.getDefault().unregister(this);
      isRunning = false;
      super.onPause();
   }

   @Override
   protected void onDestroy()
   {
      // Detaches the adapter, which holds a reference to this activity, from the pager.
      viewPager.clearOnPageChangeListeners();
      super.onDestroy();
   }

   @Override
   protected void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);
      outState.putCharSequence(EXTRA_SEARCH_QUERY, lastSearchQuery);
   }

   @Override
   public void onBackPressed()
   {
      // In search mode, back restarts the main screen through searchBack instead of leaving, so
      // the user returns to the unfiltered list.
      if(Intent.ACTION_SEARCH.equals(getIntent().getAction()))
      {
         searchBack();
      }
      else
      {
         super.onBackPressed();
      }
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      // The support library hands a fragment's result to that fragment itself, nested ones
      // included; passing it on again would deliver it twice.
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   protected void onNewIntent(Intent intent)
   {
      super.onNewIntent(intent);
      // Stored so readIntent and onBackPressed see the new intent; if the activity is not running,
      // readIntent picks it up at the next onResumeFragments.
      setIntent(intent);
      if(isRunning)
      {
         readIntent();
      }
      if(!InstantApps.isInstantApp(this))
      {
         // Passing null collapses the search view but leaves lastSearchQuery as it is; instant
         // apps have no search item to collapse.
         closeActionSearch(null);
      }
      // Always switches to the browse tab, where search results and the full list appear.
      viewPager.setCurrentItem(ID_CONSULT);
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      super.onCreateOptionsMenu(menu);
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.activity_profiler, menu);
      // Search is offered only outside instant apps; inside one, searchItem stays null.
      if(!InstantApps.isInstantApp(this))
      {
         inflater.inflate(R.menu.activity_profiler_search, menu);
         addActionSearch(menu);
      }
      return true;
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      boolean result = super.onPrepareOptionsMenu(menu);
      int currentItem = viewPager.getCurrentItem();
      // Filter and refresh show only on the browse tab and about only on My Device, so the admin
      // tabs show none of the three.
      isVisible(menu, R.id.menu_filter, currentItem == ID_CONSULT);
      isVisible(menu, R.id.menu_about, currentItem == ID_MY_DEVICE);
      isVisible(menu, R.id.menu_refresh, currentItem == ID_CONSULT);
      return result;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean result = true;
      // Starts as true, so about, search and home all report the item handled; only other items go
      // to the superclass.
      if(item.getItemId() == R.id.menu_about)
      {
         showAboutDialog();
      }
      else if (item.getItemId() == R.id.menu_search)
      {
         // Handled by the search action view
      }
      else if(item.getItemId() == android.R.id.home)
      {
         // Up is enabled only in search mode (see readIntent) and leads back to the unfiltered
         // main screen.
         searchBack();
      }
      else
      {
         result = super.onOptionsItemSelected(item);
      }
      return result;
   }


   @TargetApi(Build.VERSION_CODES.HONEYCOMB)
   private void addActionSearch(Menu menu)
   {
      // findItem returns null when the search menu was not inflated.
      searchItem = menu.findItem(R.id.menu_search);
      if(searchItem != null)
      {
         final SearchView searchView = (SearchView) searchItem.getActionView();
         searchView.setQueryHint(getString(R.string.menu_search));
         searchView.setQuery(lastSearchQuery, false);
         searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
         {
            public boolean onQueryTextChange(String newText)
            {
               CharSequence query = searchView.getQuery();
               // Empty text is ignored, so clearing the field keeps the previous query, which
               // returns when the field gets focus again.
               if (query.length()>0)
               {
                  lastSearchQuery = query;
               }
               return false;
            }

            public boolean onQueryTextSubmit(String query)
            {
               // Returning false leaves submission to SearchView, which with the searchable info
               // set below sends an ACTION_SEARCH intent.
               return false;
            }

         });
         searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener()
         {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
               if (!hasFocus)
               {
                  // On losing focus the current text is saved, even if empty, and the view is
                  // collapsed.
                  closeActionSearch(searchView);
               }
               else
               {
                  SearchView searchView = (SearchView)v;
                  searchView.setQuery(lastSearchQuery, false);
               }
            }
         });
         // Ties the view to this activity's searchable configuration so that submitted queries are
         // launched as ACTION_SEARCH intents for its component.
         SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
         ComponentName cn = getComponentName();
         SearchableInfo info = searchManager.getSearchableInfo(cn);
         searchView.setSearchableInfo(info);
      }
   }

   private void readIntent()
   {
      Intent intent = getIntent();
      if (Intent.ACTION_SEARCH.equals(intent.getAction()))
      {
         // The query is used in the title and sent to the service; Up is enabled so the user can
         // leave search mode.
         String query = intent.getStringExtra(SearchManager.QUERY);
         setTitle(getResources().getString(R.string.title_search, query));
         getSupportActionBar().setTitle(getResources().getString(R.string.title_search, query));
         Timber.e("Starting search with query: %s", query);
         search(query);
         getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      }
      else
      {
         setTitle(getResources().getString(R.string.app_name));
         getSupportActionBar().setTitle(getResources().getString(R.string.app_name));
         // Outside search the title resets and the browse tab shows all devices; the null check
         // covers the pager not having created that fragment yet.
         SplitViewFragment splitView = (SplitViewFragment) getSupportFragmentManager().findFragmentByTag(FragmentsAdapter.makeFragmentName(R.id.activity_deviceprofiler_pager, ID_CONSULT));
         if (splitView != null)
         {
            splitView.showAllOtherDevices();
         }
         getSupportActionBar().setDisplayHomeAsUpEnabled(false);
      }
   }

   /**
    * Tolerates missing items, since instant apps never inflate the search menu.
    */
   private void isVisible(Menu menu, int id, boolean visible)
   {
      MenuItem item = menu.findItem(id);
      if(item != null)
      {
         item.setVisible(visible);
      }
   }

   @TargetApi(Build.VERSION_CODES.HONEYCOMB)
   private void closeActionSearch(SearchView searchView)
   {
      if(searchView != null)
      {
         lastSearchQuery = searchView.getQuery().toString();
      }
      if(searchItem != null)
      {
         searchItem.collapseActionView();
      }
   }

   public void search(String query)
   {
      // Runs the search in GaeService; results arrive later as a SearchEvent handled in onEvent.
      Intent serviceIntent = new Intent(this, GaeService.class);
      serviceIntent.setAction("nl.ralmevio.android.deviceprofiler.intent.action.SEARCH");
      serviceIntent.putExtra("nl.ralmevio.android.deviceprofiler.intent.extra.QUERY", query);
      startService(serviceIntent);
   }

   private void searchBack()
   {
      // Starts this activity with an intent that has no ACTION_SEARCH, so readIntent resets the
      // title and the browse list.
      Intent startMain = new Intent(this, DeviceProfilerActivity.class);
      startActivity(startMain);
   }

   @Subscribe
   public void onEvent(SearchEvent event)
   {
      // A null error means success; the devices go to the browse tab. On failure a toast is shown
      // and the main screen restarted.
      if (event.error == null)
      {
         FragmentManager supportFragmentManager = getSupportFragmentManager();
         SplitViewFragment splitView = (SplitViewFragment) supportFragmentManager.findFragmentByTag(FragmentsAdapter.makeFragmentName(R.id.activity_deviceprofiler_pager, ID_CONSULT));
         splitView.showSearchResultDevices(event.devices);
      }
      else
      {
         Toast.makeText(DeviceProfilerActivity.this, "Search failed", Toast.LENGTH_SHORT).show();
         searchBack();
      }
   }

   /**
    * Show the about dialog document
    */
   private void showAboutDialog()
   {
      FragmentManager manager = getSupportFragmentManager();
      AboutDialogFragment dialog = new AboutDialogFragment();
      dialog.show(manager, "fragment_about_dialog");
   }

   /**
    * Pager adapter holding the tab fragments
    */
   public static class FragmentsAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener
   {
      private final AppCompatActivity activity;
      String[] titles = new String[] { "My Device", "Other Devices", "Devices Admin", "DP sizes" };

      public FragmentsAdapter(AppCompatActivity activity)
      {
         super(activity.getSupportFragmentManager());
         this.activity = activity;
      }

      /**
       * Same tag format FragmentPagerAdapter uses: the pager id with position 1 gives
       * "android:switcher:<id>:1", letting findFragmentByTag reach the adapter's fragment.
       */
      static String makeFragmentName(int viewId, long id)
      {
         return "android:switcher:" + viewId + ":" + id;
      }

      @Override
      public CharSequence getPageTitle(int position)
      {
         // Four titles in tab id order; getCount limits the pager to the first two outside admin
         // builds.
         return titles[position];
      }

      @Override
      public Fragment getItem(int position)
      {
         // FragmentPagerAdapter calls this only when no fragment with the tab's tag exists, so
         // restored fragments are reused, not rebuilt.
         Fragment fragment;
         switch (position)
         {
            case ID_MY_DEVICE:
               fragment = new MyDeviceFragment();
               break;
            case ID_CONSULT:
               fragment = new SplitViewFragment();
               break;
            case ID_ADMIN:
               fragment = new AdminModerateListFragment();
               break;
            case ID_SIZES:
               fragment = AdminSizesDiagramFragment.newInstance();
               break;
            default:
               // Not reached while getCount returns 2 or 4.
               throw new IllegalStateException("Unknown tab number" + position);
         }
         return fragment;
      }

      @Override
      public void onPageScrollStateChanged(int state)
      {
         // Nothing to do here
      }

      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
      {
         // Nothing to do here
      }

      @Override
      public void onPageSelected(int position)
      {
         // Triggers onPrepareOptionsMenu again so item visibility matches the new tab.
         activity.supportInvalidateOptionsMenu();
      }

      @Override
      public int getCount()
      {
         // The admin tabs come only with admin builds.
         return BuildConfig.IS_ADMIN ? 4 : 2;
      }
   }

   @Override
   public void onDeviceGroupSelected(int groupPosition, DeviceFilter filter, ArrayList<DeviceDescription> devices)
   {
      FragmentManager supportFragmentManager = getSupportFragmentManager();
      // Both callbacks forward to the browse tab's SplitViewFragment, found by its pager tag.
      SplitViewFragment splitView = (SplitViewFragment)supportFragmentManager.findFragmentByTag(FragmentsAdapter.makeFragmentName(R.id.activity_deviceprofiler_pager, ID_CONSULT));
      splitView.onDeviceGroupSelected(groupPosition, filter, devices);
   }

   @Override
   public void onDeviceGroupSelected(int groupPosition)
   {
      FragmentManager supportFragmentManager = getSupportFragmentManager();
      SplitViewFragment splitView = (SplitViewFragment)supportFragmentManager.findFragmentByTag(FragmentsAdapter.makeFragmentName(R.id.activity_deviceprofiler_pager, ID_CONSULT));
      splitView.onDeviceGroupSelected(groupPosition);
   }
}
