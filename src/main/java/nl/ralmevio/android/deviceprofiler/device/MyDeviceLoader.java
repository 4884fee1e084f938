/*
 * Builds a DeviceDescription on a background thread from the activity's configuration, the default
 * display's metrics, the Build and VERSION constants and the runtime memory limit. Each start
 * forces a fresh load. The CPU class is the one slow value: readCPUinfo returns the string cached
 * in default shared preferences under CPU_CLASS, and otherwise returns "unknown" and starts the
 * Fibonacci benchmark on its own thread. That thread stores its classification, clears its running
 * flag and then calls onContentChanged on the UI thread, which triggers another load that reads
 * the cached value.
 */
package nl.ralmevio.android.deviceprofiler.device;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Build.VERSION;
import android.preference.PreferenceManager;
import android.support.v4.content.AsyncTaskLoader;
import android.util.DisplayMetrics;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.Scanner;

import timber.log.Timber;

public class MyDeviceLoader extends AsyncTaskLoader<DeviceDescription>
{
   /**
    * Preference key for the cached CPU classification, written by CpuTask and read by readCPUinfo.
    */
   public static final String CPU_CLASS = "CPU_CLASS";
   private Activity mActivity;
   /**
    * Single benchmark instance per loader; its running flag is what keeps readCPUinfo from
    * starting a second benchmark thread while one is still measuring.
    */
   private CpuTask cpuBenchMark = new CpuTask();

   public MyDeviceLoader(Activity activity)
   {
      super(activity);
      this.mActivity = activity;
   }

   /**
    * Calculate the n-th Fibonacci number
    * <p>
    * This is a very slow computation of Fibonacci numbers, based on the recursive schema.
    *
    * @param n an integer
    * @return the n-th Fibonacci number
    */
   private static int fib(int n)
   {
      // Both 0 and 1 return 1, so fib(2) is 2 and fib(3) is 3. Each call spawns two more, so
      // fib(35) returns 14930352 after about 30 million calls, which gives fiboTime a CPU-bound
      // workload of measurable length.
      return (n < 2) ? 1 : fib(n - 2) + fib(n - 1);
   }

   @Override
   protected void onStartLoading()
   {
      // No result is kept between starts, so every start reads all values again.
      forceLoad();
   }

   @Override
   public DeviceDescription loadInBackground()
   {
      // Created and updated share one timestamp because the description is new.
      final DeviceDescription device = new DeviceDescription();
      final Date date = new Date();
      device.setCreated(date);
      device.setUpdated(date);
      device.setKeyboard(readKeyboard());
      device.setKeyboardMode(readKeyboardMode());
      device.setOrientation(readOrientation());
      device.setScreenSize(readScreenSize());
      device.setScreenDpi(readScreenDpi());
      device.setHeight(readHeight());
      device.setWidth(readWidth());
      device.setReleaseVersion(readReleaseVersion());
      device.setSdkVersion(readSdkVersion());
      device.setWorkingMemory(readWorkingMemory());
      device.setName(readDeviceName());
      // May start the background benchmark as a side effect and then return "unknown" until a
      // later load finds the cached class.
      device.setCpuInfo(readCPUinfo());
      device.setManufacturer(readManufacturer());
      device.setCpuSet(readCpuInstructionSet());
      device.setXdpi(readXdpi());
      device.setYdpi(readYdpi());
      device.setDpHeight(readDpHeight());
      device.setDpWidth(readDpWidth());
      return device;
   }

   private String readKeyboard()
   {
      String keyboard;
      int keyboardValue = mActivity.getResources().getConfiguration().keyboard;
      switch (keyboardValue)
      {
         case Configuration.KEYBOARD_UNDEFINED:
            keyboard = "undefined";
            break;
         case Configuration.KEYBOARD_NOKEYS:
            keyboard = "only onscreen";
            break;
         case Configuration.KEYBOARD_QWERTY:
            // Physical keyboards get the hard-keyboard state appended, for example "qwerty
            // closed". The same state is also stored on its own through readKeyboardMode.
            keyboard = "qwerty " + readKeyboardMode();
            break;
         case Configuration.KEYBOARD_12KEY:
            keyboard = "number " + readKeyboardMode();
            break;
         default:
            keyboard = "unknown";
            break;
      }
      return keyboard;
   }

   private String readKeyboardMode()
   {
      String keyboardMode;
      int keyboardModeValue = mActivity.getResources().getConfiguration().hardKeyboardHidden;
      switch (keyboardModeValue)
      {
         case Configuration.HARDKEYBOARDHIDDEN_UNDEFINED:
            keyboardMode = "undefined";
            break;
         case Configuration.HARDKEYBOARDHIDDEN_NO:
            keyboardMode = "open";
            break;
         case Configuration.HARDKEYBOARDHIDDEN_YES:
            keyboardMode = "closed";
            break;
         default:
            keyboardMode = "unknown";
            break;
      }
      return keyboardMode;
   }

   private String readOrientation()
   {
      String orientation;
      int orientationValue = mActivity.getResources().getConfiguration().orientation;
      switch (orientationValue)
      {
         case Configuration.ORIENTATION_UNDEFINED:
            orientation = "undefined";
            break;
         case Configuration.ORIENTATION_PORTRAIT:
            orientation = "portrait";
            break;
         case Configuration.ORIENTATION_LANDSCAPE:
            orientation = "landscape";
            break;
         case Configuration.ORIENTATION_SQUARE:
            orientation = "square";
            break;
         default:
            orientation = "unknown";
            break;
      }
      return orientation;
   }

   private String readScreenSize()
   {
      String screenSize;
      Configuration config = mActivity.getResources().getConfiguration();
      // screenLayout packs several flags, so the mask keeps only the size bits before matching.
      int screenSizeValue = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
      switch (screenSizeValue)
      {
         case Configuration.SCREENLAYOUT_SIZE_UNDEFINED:
            screenSize = "undefined";
            break;
         case Configuration.SCREENLAYOUT_SIZE_SMALL:
            screenSize = "small";
            break;
         case Configuration.SCREENLAYOUT_SIZE_NORMAL:
            screenSize = "normal";
            break;
         case Configuration.SCREENLAYOUT_SIZE_LARGE:
            screenSize = "large";
            break;
         case Configuration.SCREENLAYOUT_SIZE_XLARGE:
            screenSize = "extra large";
            break;
         default:
            screenSize = "unknown";
            break;
      }
      return screenSize;
   }

   private String readScreenDpi()
   {
      String screenDpi;
      DisplayMetrics metrics = new DisplayMetrics();
      mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
      int dpi = metrics.densityDpi;
      // Several densities share one label: 280 dpi reads as "extra high", 420 dpi as "extra-extra
      // high", 560 dpi as "extra-extra-extra high". Any density not listed falls to "unknown".
      switch (dpi)
      {
         case DisplayMetrics.DENSITY_LOW:
            screenDpi = "low";
            break;
         case DisplayMetrics.DENSITY_MEDIUM:
            screenDpi = "medium";
            break;
         case DisplayMetrics.DENSITY_TV:
            screenDpi = "tv";
            break;
         case DisplayMetrics.DENSITY_HIGH:
            screenDpi = "high";
            break;
         case DisplayMetrics.DENSITY_280:
         case DisplayMetrics.DENSITY_XHIGH:
            screenDpi = "extra high";
            break;
         case DisplayMetrics.DENSITY_360:
         case DisplayMetrics.DENSITY_400:
         case DisplayMetrics.DENSITY_420:
         case DisplayMetrics.DENSITY_XXHIGH:
            screenDpi = "extra-extra high";
            break;
         case DisplayMetrics.DENSITY_560:
         case DisplayMetrics.DENSITY_XXXHIGH:
            screenDpi = "extra-extra-extra high";
            break;
         default:
            screenDpi = "unknown";
            break;
      }
      return screenDpi;
   }

   private String readCPUinfo()
   {
      String cpuInfo = "unknown";
      final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
      // contains separates a class that has never been measured from a stored one, so the default
      // passed to getString only applies if the stored value is null.
      if (sharedPreferences.contains(CPU_CLASS))
      {
         cpuInfo = sharedPreferences.getString(CPU_CLASS, "unknown");
      }
      else
      {
         // Starts the benchmark only when none is marked running, so repeated loads before a
         // result is cached do not stack threads.
         if (!cpuBenchMark.running)
         {
            new Thread(cpuBenchMark).start();
         }
      }
      return cpuInfo;
   }

   @SuppressWarnings("deprecation")
   private int readHeight()
   {
      // Raw pixel height of the default display; readDpHeight converts it to dp.
      return mActivity.getWindowManager().getDefaultDisplay().getHeight();
   }

   @SuppressWarnings("deprecation")
   private int readWidth()
   {
      return mActivity.getWindowManager().getDefaultDisplay().getWidth();
   }

   private String readReleaseVersion()
   {
      return VERSION.RELEASE;
   }

   private String readSdkVersion()
   {
      return VERSION.SDK;
   }

   private String readDeviceName()
   {
      return android.os.Build.MODEL;
   }

   private long readWorkingMemory()
   {
      // maxMemory is in bytes; the two integer divisions give whole MiB, for example 268435456
      // bytes becomes 256.
      return Runtime.getRuntime().maxMemory() / 1024 / 1024;
   }

   private String readManufacturer()
   {
      return android.os.Build.MANUFACTURER;
   }

   @TargetApi(Build.VERSION_CODES.LOLLIPOP)
   private String readCpuInstructionSet()
   {
      String cpuSet;
      // From Lollipop on, all supported ABIs are listed in preference order as one bracketed
      // string such as "[arm64-v8a, armeabi-v7a]". Older releases report only the primary ABI.
      if (VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
      {
         cpuSet = Arrays.toString(Build.SUPPORTED_ABIS);
      }
      else
      {
         //noinspection deprecation
         cpuSet = Build.CPU_ABI;
      }
      return cpuSet;
   }

   private int readXdpi()
   {
      DisplayMetrics metrics = new DisplayMetrics();
      mActivity.getWindowManager()
               .getDefaultDisplay()
               .getMetrics(metrics);
      // The float dpi is truncated toward zero, so 403.4 becomes 403.
      return (int) metrics.xdpi;
   }

   private int readYdpi()
   {
      DisplayMetrics metrics = new DisplayMetrics();
      mActivity.getWindowManager()
               .getDefaultDisplay()
               .getMetrics(metrics);
      return (int) metrics.ydpi;
   }

   private int readDpHeight()
   {
      final int height = readHeight();
      DisplayMetrics metrics = new DisplayMetrics();
      mActivity.getWindowManager()
               .getDefaultDisplay()
               .getMetrics(metrics);
      // Pixels divided by the density scale give dp, for example 1920 px at density 3.0 gives 640.
      // The cast truncates any fraction.
      return (int) (height / metrics.density);
   }

   private int readDpWidth()
   {
      final int width = readWidth();
      DisplayMetrics metrics = new DisplayMetrics();
      mActivity.getWindowManager()
               .getDefaultDisplay()
               .getMetrics(metrics);
      return (int) (width / metrics.density);
   }

   @SuppressWarnings("UnusedDeclaration")
   private float readBogoMips()
   {
      FileInputStream fstream = null;
      Scanner cpuinfo = null;
      float maxBogoMips = 0f;
      float bogoMips = 0f;
      // Each pass sums the BogoMIPS lines of every core listed in the file, and the largest of ten
      // passes is returned.
      for (int i = 0; i < 10; i++)
      {
         bogoMips = 0f;
         try
         {
            fstream = new FileInputStream("/proc/cpuinfo");
            cpuinfo = new Scanner(fstream);
            while (cpuinfo.hasNextLine())
            {
               String line = cpuinfo.nextLine();
               if (line.startsWith("BogoMIPS"))
               {
                  // The value is the text after the first colon; Float.parseFloat ignores the
                  // surrounding whitespace.
                  String mips = line.split(":")[1];
                  bogoMips += Float.parseFloat(mips);
               }
            }
            // The finally block closes both again, which also covers a pass where reading throws
            // before these lines run.
            cpuinfo.close();
            fstream.close();
         }
         catch (IOException e)
         {
            // A failed pass keeps whatever it summed before the error and still competes in the
            // maximum.
            Timber.e("Failed to read cpu info");
         }
         finally
         {
            close(cpuinfo);
            close(fstream);
         }
         maxBogoMips = Math.max(bogoMips, maxBogoMips);
      }
      return maxBogoMips;
   }

   private void close(Closeable stream)
   {
      // Streams that were never opened are still null here and are skipped.
      if (stream != null)
      {
         try
         {
            stream.close();
         }
         catch (IOException e)
         {
            Timber.e(e, "Failed to close");
         }
      }
   }

   private long fiboTime()
   {
      // Measures wall-clock time in milliseconds, so other load on the device lengthens the
      // result.
      final Date start = new Date();
      fib(35);
      final Date end = new Date();
      return end.getTime() - start.getTime();
   }

   private final class CpuTask implements Runnable
   {
      public boolean running;

      @Override
      public void run()
      {
         running = true;
         // Takes the faster of two runs so that one slowed run does not pull the class down.
         long bestFibMillis = Math.min(fiboTime(), fiboTime());
         String classification;

         // Maps the time to a bucket number. For example, 7000 ms gives 3 ("normal") and 4000 ms
         // gives 5 ("very high"). Anything at or below 1000 ms gives 100, which falls to the
         // default.
         switch (bestFibMillis > 15000 ? 1 :
                  bestFibMillis > 10000 ? 2 :
                     bestFibMillis > 6000 ? 3 :
                        bestFibMillis > 4000 ? 4 :
                           bestFibMillis > 1000 ? 5 :
                              100)
         {
            case 5:
               classification = "very high";
               break;
            case 4:
               classification = "high";
               break;
            case 3:
               classification = "normal";
               break;
            case 2:
               classification = "low";
               break;
            case 1:
               classification = "very low";
               break;
            default:
               classification = "unbelievable";
               break;
         }
         // For example, "normal (7000 Fibonacci ms)" is the text readCPUinfo later returns as
         // stored.
         classification += " (" + String.format("%d", bestFibMillis) + " Fibonacci ms)";

         final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
         final Editor edit = sharedPreferences.edit();
         edit.putString(CPU_CLASS, classification);
         // The preference is saved before onContentChanged so the reload it triggers finds the
         // cached value in readCPUinfo. Loaders are driven from the main thread, so the change is
         // reported there.
         edit.apply();
         // Cleared only after the class is saved, so a load that sees running false already finds
         // the cached value instead of starting another benchmark.
         running = false;
         mActivity.runOnUiThread(new Runnable()
         {
            @Override
            public void run()
            {
               // Signals that the loader's data has changed, which starts a new load while the
               // loader is started.
               onContentChanged();
            }
         });
      }
   }
}
