/*
 * Draws stored screen sizes in a SizesDrawing view, with one loader per screen-size class. On each
 * resume the view is cleared and four loaders start for the current system orientation, each
 * selecting rows of one SCREENSIZE value. Delivered cursors are kept by loader id. Each delivery
 * clears the view and replays all kept cursors, passing each row's pixel and dp width and height
 * to the add method for its size class. A loader reset drops its cursor and leaves the view empty
 * until the next delivery.
 */
package nl.ralmevio.android.deviceprofiler.fragment.admin;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import nl.ralmevio.android.deviceprofiler.content.DeviceEntity;
import nl.ralmevio.android.deviceprofiler.feature.profiler.R;
import nl.ralmevio.android.deviceprofiler.view.SizesDrawing;

import timber.log.Timber;

public class AdminSizesDiagramFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>
{
   /**
    * Ids 0 to 3 are portrait and 4 to 7 landscape, in the same size order, so each size class has
    * one id per orientation.
    */
   private static final int LOADER_SMALL_PORT = 0;
   private static final int LOADER_NORMAL_PORT = 1;
   private static final int LOADER_LARGE_PORT = 2;
   private static final int LOADER_XLARGE_PORT = 3;
   private static final int LOADER_SMALL_LAND = 4;
   private static final int LOADER_NORMAL_LAND = 5;
   private static final int LOADER_LARGE_LAND = 6;
   private static final int LOADER_XLARGE_LAND = 7;

   /**
    * Only size and dimension columns are loaded; onLoadFinished reads WIDTH, HEIGHT, DPWIDTH and
    * DPHEIGHT by name.
    */
   private static final String[] PROJECTION = new String[] { "_id", "SCREENSIZE", "DPWIDTH",
         "DPHEIGHT", "WIDTH", "HEIGHT" };

   /**
    * The last cursor each loader delivered, by loader id.
    */
   private final SparseArray<Cursor> cursors = new SparseArray<Cursor>();

   /**
    * Empty constructor as per the Fragment documentation
    */
   public AdminSizesDiagramFragment()
   {
   }

   public static Fragment newInstance()
   {
      AdminSizesDiagramFragment fragment = new AdminSizesDiagramFragment();
      Bundle args = new Bundle();
      // The argument bundle is empty, and nothing in this class reads it.
      fragment.setArguments(args);
      return fragment;
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      return inflater.inflate(R.layout.fragment_sizes, container, false);
   }

   @Override
   public void onResume()
   {
      super.onResume();
      SizesDrawing sizesView = findSizesView();
      if (sizesView != null)
      {
         // The view is cleared before the loaders start. initLoader on an id that already has data
         // redelivers its last cursor, which redraws the kept rows.
         sizesView.clear();
      }
      // Orientation is read from the system resources, not the fragment's own context; any value
      // other than landscape, including undefined, uses the portrait ids.
      if (Resources.getSystem().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE)
      {
         getLoaderManager().initLoader(LOADER_SMALL_PORT, null, this);
         getLoaderManager().initLoader(LOADER_NORMAL_PORT, null, this);
         getLoaderManager().initLoader(LOADER_LARGE_PORT, null, this);
         getLoaderManager().initLoader(LOADER_XLARGE_PORT, null, this);
      }
      else
      {
         getLoaderManager().initLoader(LOADER_SMALL_LAND, null, this);
         getLoaderManager().initLoader(LOADER_NORMAL_LAND, null, this);
         getLoaderManager().initLoader(LOADER_LARGE_LAND, null, this);
         getLoaderManager().initLoader(LOADER_XLARGE_LAND, null, this);
      }
   }

   @Override
   public Loader<Cursor> onCreateLoader(int id, Bundle args)
   {
      Uri uri = DeviceEntity.CONTENT_URI;

      String size = null;
      String orientation = null;
      String selection = null;
      String[] selectionArgs = null;
      // Each case binds the size as the argument and writes the orientation into the text; for
      // LOADER_LARGE_PORT the selection is SCREENSIZE = ? AND orientation = "portrait" with
      // argument "large".
      switch (id)
      {
         case LOADER_SMALL_PORT:
            size = "small";
            orientation = "portrait";
            selection = "SCREENSIZE" + " = ? AND orientation = \"" + orientation + "\" ";
            selectionArgs = new String[] { size };
            break;
         case LOADER_NORMAL_PORT:
            size = "normal";
            orientation = "portrait";
            selection = "SCREENSIZE" + " = ? AND orientation = \"" + orientation + "\" ";
            selectionArgs = new String[] { size };
            break;
         case LOADER_LARGE_PORT:
            size = "large";
            orientation = "portrait";
            selection = "SCREENSIZE" + " = ? AND orientation = \"" + orientation + "\" ";
            selectionArgs = new String[] { size };
            break;
         case LOADER_XLARGE_PORT:
            size = "extra large";
            orientation = "portrait";
            selection = "SCREENSIZE" + " = ? AND orientation = \"" + orientation + "\" ";
            selectionArgs = new String[] { size };
            break;
         case LOADER_SMALL_LAND:
            size = "small";
            orientation = "landscape";
            selection = "SCREENSIZE" + " = ? AND orientation = \"" + orientation + "\" ";
            selectionArgs = new String[] { size };
            break;
         case LOADER_NORMAL_LAND:
            size = "normal";
            orientation = "landscape";
            selection = "SCREENSIZE" + " = ? AND orientation = \"" + orientation + "\" ";
            selectionArgs = new String[] { size };
            break;
         case LOADER_LARGE_LAND:
            size = "large";
            orientation = "landscape";
            selection = "SCREENSIZE" + " = ? AND orientation = \"" + orientation + "\" ";
            selectionArgs = new String[] { size };
            break;
         case LOADER_XLARGE_LAND:
            size = "extra large";
            orientation = "landscape";
            selection = "SCREENSIZE" + " = ? AND orientation = \"" + orientation + "\" ";
            selectionArgs = new String[] { size };
            break;
         default:
            // An unknown id leaves selection and arguments null, so that loader reads every row.
            Timber.e("Unknown loader id");
            break;
      }
      return new CursorLoader(getActivity(), uri, PROJECTION, selection, selectionArgs, null);
   }

   @Override
   public void onLoadFinished(Loader<Cursor> loader, Cursor newCursor)
   {
      // Replacing the entry for this id makes a reload take the place of that loader's earlier
      // cursor in the drawing.
      cursors.put(loader.getId(), newCursor);
      SizesDrawing sizesView = findSizesView();
      // A loader can finish before the view exists or after it is gone; the rows are then drawn
      // with the next delivery. Each delivery redraws the rows of every loader, so a reload
      // replaces its earlier rows.
      if (sizesView != null)
      {
         sizesView.clear();
         for (int i = 0; i < cursors.size(); i++)
         {
            Cursor cursor = cursors.valueAt(i);
            // moveToFirst also rewinds cursors already walked by earlier deliveries, and an empty
            // cursor is skipped.
            if (cursor != null && cursor.moveToFirst())
            {
               // Column indexes are looked up for each cursor, since each cursor comes from its
               // own loader.
               int wColumn = cursor.getColumnIndex("WIDTH");
               int hColumn = cursor.getColumnIndex("HEIGHT");
               int dpwColumn = cursor.getColumnIndex("DPWIDTH");
               int dphColumn = cursor.getColumnIndex("DPHEIGHT");

               do
               {
                  int w = cursor.getInt(wColumn);
                  int h = cursor.getInt(hColumn);
                  int dpw = cursor.getInt(dpwColumn);
                  int dph = cursor.getInt(dphColumn);
                  // The size class comes from the loader id, not from the row: both ids of one
                  // size feed the same add method, e.g. rows from ids 1 and 5 both go to
                  // addNormal.
                  switch (cursors.keyAt(i))
                  {
                     case LOADER_SMALL_PORT:
                     case LOADER_SMALL_LAND:
                        sizesView.addSmall(w, h, dpw, dph);
                        break;
                     case LOADER_NORMAL_PORT:
                     case LOADER_NORMAL_LAND:
                        sizesView.addNormal(w, h, dpw, dph);
                        break;
                     case LOADER_LARGE_PORT:
                     case LOADER_LARGE_LAND:
                        sizesView.addLarge(w, h, dpw, dph);
                        break;
                     case LOADER_XLARGE_PORT:
                     case LOADER_XLARGE_LAND:
                        sizesView.addXlarge(w, h, dpw, dph);
                        break;
                     default:
                        Timber.e("Unknown loader id");
                        break;
                  }

               }
               while (cursor.moveToNext());
            }
         }
      }
   }

   @Override
   public void onLoaderReset(Loader<Cursor> loader)
   {
      // A reset loader's cursor must not be read again, so it is dropped before the view is
      // cleared.
      cursors.remove(loader.getId());
      SizesDrawing sizesView = findSizesView();
      if (sizesView != null)
      {
         sizesView.clear();
      }
   }

   private SizesDrawing findSizesView()
   {
      // Stays null while the fragment has no view, and every caller checks for that.
      SizesDrawing sizesView = null;
      View view = getView();
      if (view != null)
      {
         sizesView = (SizesDrawing) view.findViewById(R.id.fragment_sizes_drawing);
      }
      return sizesView;
   }

}
