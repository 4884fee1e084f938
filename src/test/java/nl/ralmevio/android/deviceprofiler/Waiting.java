package nl.ralmevio.android.deviceprofiler;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/**
 * Loaders, the service worker and OkHttp run on real threads and post back to the main looper: this
 * idles the main looper until the condition holds, for at most a bounded time.
 */
public final class Waiting
{
   private Waiting()
   {
   }

   public static void until(String what, Callable<Boolean> condition) throws Exception
   {
      long end = System.currentTimeMillis() + 20000;
      while (true)
      {
         shadowOf(Looper.getMainLooper()).idle();
         if (condition.call())
         {
            return;
         }
         assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
         Thread.sleep(20);
      }
   }
}
