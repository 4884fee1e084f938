/*
 * Stand-in for the AppCompat v7 SearchView, which no registry reachable here serves: the platform
 * SearchView under the support name.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * AppCompat's extends LinearLayoutCompat instead.
 */
public class SearchView extends android.widget.SearchView
{
   public SearchView(Context context)
   {
      super(context);
   }

   public SearchView(Context context, AttributeSet attrs)
   {
      super(context, attrs);
   }
}
