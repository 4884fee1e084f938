/*
 * Lets an admin set the product name and web link of one device, which arrives as a
 * DeviceDescription under the DEVICE argument. The fields start with the device's own values. A
 * spinner offers stored rows whose NAME contains the device name and whose WEBLINK is not empty,
 * and picking one copies its values into the fields. Each suggestion row that gets bound starts at
 * most one GET_ENTITY request per id. OK writes the trimmed fields back into the device and sends
 * it with a PUT request. The arguments must be set before onCreate, which reads them without a
 * check.
 */
package nl.ralmevio.android.deviceprofiler.fragment.admin;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.util.LongSparseArray;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import nl.ralmevio.android.deviceprofiler.content.DeviceEntity;
import nl.ralmevio.android.deviceprofiler.device.DeviceDescription;
import nl.ralmevio.android.deviceprofiler.feature.profiler.R;
import nl.ralmevio.android.deviceprofiler.service.GaeService;

public class AdminModerateDialogFragment extends DialogFragment implements LoaderManager.LoaderCallbacks<Cursor>
{
   static final String DEVICE = "DEVICE";
   private DeviceDescription mDevice;
   private EditText mProductName;
   private EditText mWebsite;
   private Button ok;
   private Button cancel;
   private Spinner mSpinner;
   /**
    * Row ids for which this dialog instance has already started a GET_ENTITY request; an absent id
    * means not yet asked.
    */
   private LongSparseArray<Boolean> isFresh = new LongSparseArray<Boolean>();
   /**
    * Set when a new adapter is given to the spinner, whose own first selection then fills nothing.
    */
   private boolean isAutomaticSelection;

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      Bundle args = getArguments();
      mDevice = args.getParcelable(DEVICE);
   }

   @Override
   @Nullable
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      View root = getActivity().getLayoutInflater().inflate(R.layout.fragment_admin_dialog, container, false);

      mProductName = (EditText) root.findViewById(R.id.productname);
      mSpinner = (Spinner) root.findViewById(R.id.admin_suggest_spinner);
      mWebsite = (EditText) root.findViewById(R.id.website);
      ok = (Button) root.findViewById(R.id.button_ok);
      cancel = (Button) root.findViewById(R.id.button_cancel);

      // Picking a suggestion overwrites both text fields with that row's PRODUCTNAME and WEBLINK;
      // the selection the spinner makes itself for a new adapter keeps the fields as they are.
      mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
      {
         @Override
         public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
         {
            if (isAutomaticSelection)
            {
               isAutomaticSelection = false;
               return;
            }
            Cursor suggestion = (Cursor) parent
                  .getItemAtPosition(position);
            mProductName.setText(suggestion.getString(suggestion.getColumnIndex("PRODUCTNAME")));
            mWebsite.setText(suggestion.getString(suggestion.getColumnIndex("WEBLINK")));
         }

         @Override
         public void onNothingSelected(AdapterView<?> parent)
         {
            mProductName.setText("");
            mWebsite.setText("");
         }
      });

      // The loader query uses mDevice, so mDevice must already have been read in onCreate; results
      // arrive in onLoadFinished.
      getLoaderManager().initLoader(0, null, this);

      String deviceProductName = mDevice.getProductName();
      // A null or empty value leaves the field as the layout provides it instead of writing an
      // empty string.
      if (!(deviceProductName == null || "".equals(deviceProductName)))
      {
         mProductName.setText(deviceProductName);
      }
      if (mDevice.getWeblink() != null && !"".equals(mDevice.getWeblink()))
      {
         mWebsite.setText(mDevice.getWeblink());
      }

      ImageView img = (ImageView) root.findViewById(R.id.admin_copytoclipboard);
      img.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            // Manufacturer and name are joined by one space, e.g. manufacturer "M" and name "N1"
            // give "M N1".
            copyTextToClipboard(mDevice.getManufacturer() + " " + mDevice.getName());
         }
      });

      getDialog().setTitle(mDevice.getName() + " by " + mDevice.getManufacturer());

      cancel.setOnClickListener(listener);
      ok.setOnClickListener(listener);

      return root;
   }

   @Override
   public void onDestroyView()
   {
      // After this mSpinner is null, which is the case onLoaderReset checks for.
      mProductName = null;
      mSpinner = null;
      mWebsite = null;
      ok = null;
      cancel = null;
      super.onDestroyView();
   }

   private void copyTextToClipboard(String text)
   {
      copyTextToNewClipboard(text);
   }

   @TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
   private void copyTextToNewClipboard(String text)
   {
      ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
      // The label only describes the clip; the text that gets pasted is the argument.
      ClipData clip = ClipData.newPlainText("Product name", text);
      clipboard.setPrimaryClip(clip);
   }

   /**
    * Shared by both buttons: OK stores the trimmed field text in mDevice, sends it and closes the
    * dialog; every other id cancels the dialog.
    */
   View.OnClickListener listener = new View.OnClickListener()
   {
      @Override
      public void onClick(View view)
      {
         if (view.getId() == R.id.button_ok)
         {
            mDevice.setProductName(mProductName.getText().toString().trim());
            mDevice.setWeblink(mWebsite.getText().toString().trim());
            updateDevice();
            dismiss();
         }
         else
         {
            getDialog().cancel();
         }
      }
   };

   @Override
   public Loader<Cursor> onCreateLoader(int id, Bundle args)
   {
      String[] projection = new String[] { "PRODUCTNAME", "WEBLINK", "_id", "LASTUPDATE_TIME" };
      // Matches rows whose NAME contains the device name anywhere and whose WEBLINK is not empty;
      // for device name "N1" the argument becomes "%N1%", which also matches "N1 Pro".
      String where = "NAME like ?" + " AND " + "WEBLINK" + " <> ''";
      String[] selectionArgs = new String[] { "%" + mDevice.getName() + "%" };
      String sortOrder = "NAME";

      return new CursorLoader(this.getActivity(), DeviceEntity.CONTENT_URI, projection, where, selectionArgs, sortOrder);
   }

   @Override
   public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
   {
      // Each spinner row shows PRODUCTNAME on its first line and WEBLINK on its second; the
      // delivered cursor becomes the adapter's cursor.
      final String[] from = new String[] { "PRODUCTNAME", "WEBLINK" };
      final int[] to = new int[] { android.R.id.text1, android.R.id.text2 };
      final SimpleCursorAdapter adapter = new SimpleCursorAdapter(this.getActivity(),
            android.R.layout.simple_list_item_2, cursor, from, to, 0)
      {
         // A bound spinner row starts a GET_ENTITY request once per id, as in the list fragment;
         // the stored answer reloads the spinner, whose rebinding must not ask again.
         @Override
         public void bindView(View view, Context context, Cursor cursor)
         {
            super.bindView(view, context, cursor);
            long lastupdate = cursor.getLong(cursor.getColumnIndex("LASTUPDATE_TIME"));
            Long guid = cursor.getLong(cursor.getColumnIndex("_id"));

            // LongSparseArray.get with a default of false treats an unseen id as not yet
            // requested, so binding the same id again after a reload sends nothing.
            if (!isFresh.get(guid, false))
            {
               isFresh.put(guid, true);
               downloadDeviceDetails(lastupdate, guid);
            }
         }

      };
      mSpinner.setAdapter(adapter);
      // When rows exist, the spinner selects position 0 by itself after the adapter change. The
      // flag makes the listener skip that first callback, so the device's own values stay in the
      // fields. With no rows the flag stays false and the spinner is disabled.
      isAutomaticSelection = cursor.getCount() > 0;
      mSpinner.setEnabled(cursor.getCount() > 0);
   }

   @Override
   public void onLoaderReset(Loader<Cursor> loader)
   {
      // The loader can be reset after onDestroyView has cleared mSpinner, hence the null check.
      if (mSpinner != null)
      {
         mSpinner.setAdapter(null);
         mSpinner.setEnabled(false);
      }
   }

   private void downloadDeviceDetails(long lastupdate, Long guid)
   {
      Intent intent = new Intent(getActivity(), GaeService.class);
      // The row id and its LASTUPDATE_TIME go along as extras, named after their columns.
      intent.putExtra("_id", guid);
      intent.putExtra("LASTUPDATE_TIME", lastupdate);
      intent.setAction("nl.ralmevio.android.deviceprofiler.intent.action.GET_ENTITY");
      getActivity().startService(intent);
   }

   private void updateDevice()
   {
      Intent intent = new Intent(getActivity(), GaeService.class);
      // The whole DeviceDescription, already holding the edited name and link, is sent as a
      // parcelable extra.
      intent.putExtra("devicedescriptions", mDevice);
      intent.setAction("nl.ralmevio.android.deviceprofiler.intent.action.PUT");
      getActivity().startService(intent);
   }
}
