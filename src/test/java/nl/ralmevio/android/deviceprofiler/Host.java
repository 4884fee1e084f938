package nl.ralmevio.android.deviceprofiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import nl.ralmevio.android.deviceprofiler.activity.DeviceProfilerActivity;
import nl.ralmevio.android.deviceprofiler.content.DeviceEntity;
import nl.ralmevio.android.deviceprofiler.device.DeviceDescription;
import nl.ralmevio.android.deviceprofiler.device.DeviceList;
import nl.ralmevio.android.deviceprofiler.event.DeviceEvent;
import nl.ralmevio.android.deviceprofiler.event.ListEvent;
import nl.ralmevio.android.deviceprofiler.event.SearchEvent;
import nl.ralmevio.android.deviceprofiler.feature.profiler.R;
import nl.ralmevio.android.deviceprofiler.fragment.browse.DevicesFragment;
import nl.ralmevio.android.deviceprofiler.service.GaeService;
import nl.ralmevio.android.deviceprofiler.service.profilerwebservices.JsonHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import profileserver.ProfileServer;

/**
 * Does here what the OS does on a device: runs the services the app starts, and waits for the
 * loaders, the service worker and OkHttp, which run on real threads and post back to the main
 * looper.
 */
public final class Host
{
   /** Every intent the app started GaeService with, in order. */
   public static final List<Intent> started = new ArrayList<>();
   /**
    * One service instance serves every intent of the current application, and startId grows with
    * each start as the OS gives it.
    */
   private static ServiceController<GaeService> service;
   private static int startId;
   private static Outcomes outcomes = new Outcomes();
   /**
    * The Outcomes count as it stood when the last intent was handed over; a higher count means its
    * outcome has arrived.
    */
   private static int outcomesBefore;
   private static boolean awaiting;
   /**
    * Ten seconds after a hand-off, the next intent goes out even if no outcome was heard.
    */
   private static long awaitEnd;

   private Host()
   {
   }

   /** Starts the profile server stand-in on a free port and points the app's setting at it. */
   public static ProfileServer startServer() throws Exception
   {
      // The bus is replaced before anything runs, so Outcomes listens on the instance the app will
      // post to.
      freshEventBus();
      // Port 0 lets the server take any free port; getBaseUrl reports the one it got.
      ProfileServer server = new ProfileServer(0);
      server.start();
      System.setProperty("deviceprofiler.base_url", server.getBaseUrl());
      return server;
   }

   public static DeviceDescription device(String manufacturer, String name, String productName, String size, String dpi, int sdk)
   {
      DeviceDescription device = new DeviceDescription();
      device.setManufacturer(manufacturer);
      device.setName(name);
      device.setProductName(productName);
      device.setScreenSize(size);
      device.setScreenDpi(dpi);
      device.setSdkVersion(Integer.toString(sdk));
      device.setReleaseVersion("v" + sdk);
      device.setWidth(480);
      device.setHeight(800);
      device.setOrientation("portrait");
      return device;
   }

   /** Stores a device in the local table under this id, as the app's provider holds it. */
   public static void store(long id, DeviceDescription device)
   {
      ContentValues values = device.contentValues();
      // An explicit _id lets tests refer to rows by the number they passed.
      values.put("_id", id);
      RuntimeEnvironment.getApplication().getContentResolver().insert(DeviceEntity.CONTENT_URI, values);
   }

   /** Sends one request to the server as a client would. */
   public static HttpURLConnection call(ProfileServer server, String method, String path, Object body) throws Exception
   {
      HttpURLConnection connection = (HttpURLConnection) new URL(server.getBaseUrl() + path).openConnection();
      connection.setRequestMethod(method);
      if (body != null)
      {
         connection.setDoOutput(true);
         connection.setRequestProperty("Content-Type", "application/json");
         try (OutputStream out = connection.getOutputStream())
         {
            out.write(JsonHelper.getGson().toJson(body).getBytes(StandardCharsets.UTF_8));
         }
      }
      // Reading the response code sends the request and waits for the reply, so callers can read
      // headers and body straight after.
      connection.getResponseCode();
      return connection;
   }

   /** Stores a device on the server, and returns the id the server gave it. */
   public static long upload(ProfileServer server, DeviceDescription device) throws Exception
   {
      HttpURLConnection connection = call(server, "POST", "devicedescription", device);
      assertEquals(201, connection.getResponseCode());
      String location = connection.getHeaderField("Location");
      // The id is the last path segment of Location: ".../devicedescription/7" gives 7.
      return Long.parseLong(location.substring(location.lastIndexOf('/') + 1));
   }

   /** Reads a path of the server. */
   public static String get(ProfileServer server, String path) throws Exception
   {
      try (java.util.Scanner body = new java.util.Scanner(call(server, "GET", path, null).getInputStream(), "UTF-8"))
      {
         // "\\A" matches only at the start of input, so next() returns the whole body. An empty
         // body has no token and gives "".
         return body.useDelimiter("\\A").hasNext() ? body.next() : "";
      }
   }

   /** The devices the server holds. */
   public static List<DeviceDescription> onServer(ProfileServer server) throws Exception
   {
      return JsonHelper.getGson().fromJson(get(server, "devicedescription"), DeviceList.class).getDeviceDescription();
   }

   /**
    * Launches the app with these devices on the server, and waits on the Other Devices tab until
    * the downloaded list and this device's own upload show this many group rows.
    */
   public static ActivityController<DeviceProfilerActivity> launchWith(ProfileServer server, int rows, DeviceDescription... devices) throws Exception
   {
      for (DeviceDescription device : devices)
      {
         upload(server, device);
      }
      ActivityController<DeviceProfilerActivity> controller = Robolectric.buildActivity(DeviceProfilerActivity.class).setup();
      ((ViewPager) controller.get().findViewById(R.id.activity_deviceprofiler_pager)).setCurrentItem(1);
      ListView list = devices(controller.get()).getListView();
      // The wait needs both the row count and exactly one POST handed to the service, the upload
      // of this device's own profile.
      until("the downloaded list and the own profile", () -> list.getCount() == rows && count(GaeService.ACTION_POST) == 1);
      return controller;
   }

   /** Launches the app as the OS does, through its launcher activity. */
   public static DeviceProfilerActivity launch()
   {
      return Robolectric.buildActivity(DeviceProfilerActivity.class).setup().get();
   }

   public static Fragment tab(FragmentActivity activity, int position)
   {
      // This is the tag FragmentPagerAdapter gives its pages: "android:switcher:<pager
      // id>:<position>".
      return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.activity_deviceprofiler_pager + ":" + position);
   }

   public static DevicesFragment devices(FragmentActivity activity)
   {
      return (DevicesFragment) tab(activity, 1).getChildFragmentManager().findFragmentById(R.id.fragment_consult_master);
   }

   /** Picks a toolbar menu item the way a tap does, so the activity and its fragments see it. */
   public static boolean menu(Activity activity, int id)
   {
      return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
   }

   /** The texts of the views with these ids in one row of a list. */
   public static String row(ListView list, int position, int... ids)
   {
      // The row is built fresh from the adapter, not taken from the screen, so it works before
      // layout.
      View row = list.getAdapter().getView(position, null, list);
      StringBuilder texts = new StringBuilder();
      for (int id : ids)
      {
         texts.append(texts.length() > 0 ? " | " : "").append(((TextView) row.findViewById(id)).getText());
      }
      return texts.toString();
   }

   /**
    * Hands the intents the app started the service with to GaeService, as the OS would, one at a
    * time: the next only once the app has heard the outcome of the one before (bounded), so the
    * requests reach the server in the order the app made them.
    */
   public static void runServices()
   {
      Application application = RuntimeEnvironment.getApplication();
      // Each test gets a new application. A service built for an earlier one is dropped, together
      // with its intent record and waiting state.
      if (service != null && service.get().getApplication() != application)
      {
         service = null;
         started.clear();
         awaiting = false;
      }
      // The next intent goes out when nothing is awaited, when the count has moved since the
      // hand-off, or when the deadline has passed.
      while (!awaiting || outcomes.count != outcomesBefore || System.currentTimeMillis() > awaitEnd)
      {
         Intent intent = shadowOf(application).getNextStartedService();
         if (intent == null)
         {
            // With no pending intent, the waiting state is kept for the next call.
            return;
         }
         if (service == null)
         {
            service = Robolectric.buildService(GaeService.class).create();
         }
         started.add(intent);
         // A successful PUT is the one request whose outcome the app is not told of.
         awaiting = !GaeService.ACTION_PUT.equals(intent.getAction());
         outcomesBefore = outcomes.count;
         awaitEnd = System.currentTimeMillis() + 10000;
         service.withIntent(intent).startCommand(0, ++startId);
      }
   }

   /** True while the outcome of the last request handed to the service is not yet heard. */
   public static boolean awaitingOutcome()
   {
      return awaiting && outcomes.count == outcomesBefore;
   }

   /** Gives each test a new event bus, so activities left by earlier tests hear nothing of it. */
   private static void freshEventBus() throws Exception
   {
      // EventBus keeps its singleton in this static field. Clearing it makes getDefault() build a
      // new bus.
      Field instance = EventBus.class.getDeclaredField("defaultInstance");
      instance.setAccessible(true);
      instance.set(null, null);
      outcomes = new Outcomes();
      EventBus.getDefault().register(outcomes);
   }

   /** Hears the outcome of every request the service makes. */
   public static class Outcomes
   {
      /**
       * Volatile so the test thread sees increments made on whichever thread posted the event.
       */
      volatile int count;

      @Subscribe
      public void on(ListEvent event)
      {
         count++;
      }

      @Subscribe
      public void on(DeviceEvent event)
      {
         count++;
      }

      @Subscribe
      public void on(SearchEvent event)
      {
         count++;
      }
   }

   /** Counts the started intents with this action. */
   public static int count(String action)
   {
      int count = 0;
      for (Intent intent : started)
      {
         count += action.equals(intent.getAction()) ? 1 : 0;
      }
      return count;
   }

   public static void idle()
   {
      // This runs the tasks the loaders, service worker and OkHttp posted to the main looper.
      shadowOf(Looper.getMainLooper()).idle();
   }

   public static void until(String what, Callable<Boolean> condition) throws Exception
   {
      // Twenty seconds in all; after that the assertion fails and names what was awaited.
      long end = System.currentTimeMillis() + 20000;
      while (true)
      {
         // Each round hands on pending intents, drains the main looper, then checks the condition.
         runServices();
         idle();
         if (condition.call())
         {
            return;
         }
         assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
         // The short sleep lets the worker threads make progress between rounds.
         Thread.sleep(1);
      }
   }
}
