package nl.ralmevio.android.deviceprofiler.nfc;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;

import timber.log.Timber;

public class NfcHelper
{

   @TargetApi(14)
   public static void registerNfcMessage(Activity activity, String mimeType, Object results)
   {
      if (Build.VERSION.SDK_INT < 14)
      {
         return;
      }

      NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
      if (adapter == null)
      {
         return;
      }

      NdefRecord record;
      NdefRecord aar = NdefRecord.createApplicationRecord(activity.getPackageName());
      try
      {
         byte[] byteResults = serialize(results);
         byte[] mimeBytes = mimeType.getBytes("US-ASCII");
         record = new NdefRecord(NdefRecord.TNF_MIME_MEDIA, mimeBytes, null, byteResults);
         NdefMessage message = new NdefMessage(new NdefRecord[] { record, aar });
         adapter.setNdefPushMessage(message, activity);
      }
      catch (IOException e)
      {
         Timber.e(e, "Failed to register NfcMessage");
      }
   }

   public interface PayloadCallback
   {
      Object[] getPayback();
   }

   @TargetApi(14)
   public static void registerNfcMessageCallback(Activity activity, String mimeType,
         final PayloadCallback callback)
   {
      if (Build.VERSION.SDK_INT < 14)
      {
         return;
      }

      NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
      if (adapter == null)
      {
         return;
      }

      NdefRecord record;
      NdefRecord aar = NdefRecord.createApplicationRecord(activity.getPackageName());
      try
      {
         byte[] byteResults = serialize(callback.getPayback());
         byte[] mimeBytes = mimeType.getBytes("US-ASCII");
         record = new NdefRecord(NdefRecord.TNF_MIME_MEDIA, mimeBytes, null, byteResults);
         NdefMessage message = new NdefMessage(new NdefRecord[] { record, aar });
         adapter.setNdefPushMessage(message, activity);
      }
      catch (IOException e)
      {
         Timber.e(e, "Failed to register NfcMessage");
      }
   }

   @TargetApi(14)
   public static Object readNfcMessage(Intent intent, String datamime)
   {
      Object results = null;
      if (Build.VERSION.SDK_INT >= 14)
      {
         Parcelable[] msgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
         for (Parcelable parcelable : msgs)
         {
            NdefMessage message = (NdefMessage) parcelable;
            for (NdefRecord record : message.getRecords())
            {
               try
               {
                  String mime = new String(record.getType(), "US-ASCII");
                  if (datamime.equals(mime))
                  {
                     results = deserialize(record.getPayload());
                  }
               }
               catch (UnsupportedEncodingException e)
               {
                  Timber.e(e, "Failed to read NFC message");
               }
            }
         }
      }
      return results;
   }

   public static byte[] serialize(Object object)
   {
      byte[] results = null;
      ByteArrayOutputStream s = new ByteArrayOutputStream();
      ObjectOutputStream o;
      try
      {
         o = new ObjectOutputStream(s);
         o.writeObject(object);
         results = s.toByteArray();
      }
      catch (IOException e)
      {
         Timber.e(e, "Failed to serialize object");
      }
      return results;
   }

   public static Object deserialize(byte[] object)
   {
      Object results = null;
      ByteArrayInputStream bytin = new ByteArrayInputStream(object);
      ObjectInputStream in;
      try
      {
         in = new ObjectInputStream(bytin);
         results = in.readObject();
      }
      catch (Exception e)
      {
         Timber.e(e, "Failed to deserialize object");
      }

      return results;
   }
}
