/*
 * Shows one toolbar progress bar on every open activity while any background task is counted as
 * running. Static state holds the task count and the registered activities; push and pop change
 * the count and schedule a main-thread pass that shows or hides each bar. An activity registers
 * when it sets its toolbar and leaves on destroy, so a subclass must call setSupportActionBar to
 * be tracked.
 */
package nl.ralmevio.android.deviceprofiler.activity;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

import nl.ralmevio.android.deviceprofiler.feature.profiler.R;

@SuppressLint("Registered")
public class BaseActivity extends AppCompatActivity
{
   /**
    * Not clamped: if pops outnumber pushes it goes negative, and any value at or below zero hides
    * the bars.
    */
   private static AtomicInteger tasks               = new AtomicInteger(0);
   private static Set<BaseActivity> listeners       = new CopyOnWriteArraySet<>();
   private static Handler handler                   = new Handler(Looper.getMainLooper());
   private static Runnable update = new Runnable()
   {
      public void run()
      {
         for (BaseActivity activity : listeners)
         {
            if(activity.progressBar != null)
            {
               activity.progressBar.setVisibility(tasks.get() > 0 ? View.VISIBLE : View.INVISIBLE);
            }
         }
      }
   };

   private ProgressBar progressBar;

   public static void pushTaskToQueue()
   {
      tasks.incrementAndGet();
      updateProgressBar();
   }

   public static void popTaskFromQueue()
   {
      tasks.decrementAndGet();
      updateProgressBar();
   }

   private static void updateProgressBar()
   {
      // Removing the pending run first collapses a burst of calls, from any thread, into one run
      // on the main looper, where views may be touched.
      handler.removeCallbacks(update);
      handler.post(update);
   }

   @Override
   public void setSupportActionBar(Toolbar parentToolbar)
   {
      super.setSupportActionBar(parentToolbar);
      // Null when the layout lacks this view; the update skips such activities.
      progressBar = (ProgressBar)findViewById(R.id.toolbar_progressbar);
      listeners.add(this);
   }

   @Override
   protected void onDestroy()
   {
      listeners.remove(this);
      progressBar = null;
      super.onDestroy();
   }
}
