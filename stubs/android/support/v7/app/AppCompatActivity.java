/*
 * Stand-in for the AppCompat v7 library, which no registry reachable here serves: only the members
 * the app calls, handed on to the platform action bar.
 */
package android.support.v7.app;

import android.app.ActionBar;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends FragmentActivity
{
   public void setSupportActionBar(Toolbar toolbar)
   {
      setActionBar(toolbar);
   }

   /**
    * Unlike AppCompat, gives the platform ActionBar.
    */
   public ActionBar getSupportActionBar()
   {
      return getActionBar();
   }
}
