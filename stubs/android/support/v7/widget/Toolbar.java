/*
 * Stand-in for the AppCompat v7 Toolbar, which no registry reachable here serves: the platform
 * Toolbar under the support name.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * AppCompat's extends ViewGroup.
 */
public class Toolbar extends android.widget.Toolbar
{
   public Toolbar(Context context, AttributeSet attrs)
   {
      super(context, attrs);
   }
}
