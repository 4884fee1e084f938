/*
 * Stand-in for the Instant Apps library, which no registry reachable here serves: the answer comes
 * from the platform package manager.
 */
package com.google.android.instantapps;

import android.content.Context;

public class InstantApps
{
   public static boolean isInstantApp(Context context)
   {
      return context.getPackageManager().isInstantApp();
   }
}
