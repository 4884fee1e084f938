/*
 * Packs objects into NFC Android Beam messages and unpacks them again. Each outgoing message holds
 * a MIME media record carrying the Java-serialized object, followed by an Android Application
 * Record for this app's package. registerNfcMessage fixes the payload once, while
 * registerNfcMessageCallback builds it anew at each push. readNfcMessage scans a received intent
 * for the record with the wanted MIME type and deserializes it. Deserialization resolves only the
 * classes in PAYLOAD_CLASSES, so a stream naming any other class yields null.
 */
package nl.ralmevio.android.deviceprofiler.nfc;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Build;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;

import timber.log.Timber;

public class NfcHelper
{
   /**
    * The classes an NFC payload may hold: a Long device id (with its superclass) or a String array.
    */
   private static final List<String> PAYLOAD_CLASSES = Arrays.asList(Long.class.getName(),
         Number.class.getName(), String[].class.getName());

   /**
    * Sets a fixed Beam message for the activity. It does nothing below API 14 or when the device
    * has no NFC adapter. If the MIME type cannot be encoded, the failure is logged and no message
    * is set.
    */
   @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
   public static void registerNfcMessage(Activity activity, String mimeType, Object results)
   {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
      {
         return;
      }

      NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
      if (adapter == null)
      {
         return;
      }

      NdefRecord record;
      // The application record lets the receiving device route the message to this app's package.
      NdefRecord aar = NdefRecord.createApplicationRecord(activity.getPackageName());
      try
      {
         byte[] byteResults = serialize(results);
         // The record type is stored as ASCII bytes, and readNfcMessage decodes it with the same
         // charset to compare it.
         byte[] mimeBytes = mimeType.getBytes("US-ASCII");
         record = new NdefRecord(NdefRecord.TNF_MIME_MEDIA, mimeBytes, null, byteResults);
         // The MIME record comes first and the application record last.
         NdefMessage message = new NdefMessage(new NdefRecord[] { record, aar });
         adapter.setNdefPushMessage(message, activity);
      }
      catch (IOException e)
      {
         Timber.e(e, "Failed to register NfcMessage");
      }
   }

   /**
    * Supplies the objects to send at the moment a push happens.
    */
   public interface PayloadCallback
   {
      Object[] getPayload();
   }

   /**
    * Works like registerNfcMessage, but the adapter calls back at each push. The MIME bytes and
    * application record are built once and shared by every callback.
    */
   @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
   public static void registerNfcMessageCallback(Activity activity, String mimeType,
         final PayloadCallback callback)
   {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
      {
         return;
      }

      NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
      if (adapter == null)
      {
         return;
      }

      final NdefRecord aar = NdefRecord.createApplicationRecord(activity.getPackageName());
      try
      {
         final byte[] mimeBytes = mimeType.getBytes("US-ASCII");
         // The payload is asked for at each push, so every push carries the current data.
         adapter.setNdefPushMessageCallback(new NfcAdapter.CreateNdefMessageCallback()
         {
            @Override
            public NdefMessage createNdefMessage(NfcEvent event)
            {
               byte[] byteResults = serialize(callback.getPayload());
               NdefRecord record = new NdefRecord(NdefRecord.TNF_MIME_MEDIA, mimeBytes, null, byteResults);
               return new NdefMessage(new NdefRecord[] { record, aar });
            }
         }, activity);
      }
      catch (IOException e)
      {
         Timber.e(e, "Failed to register NfcMessage");
      }
   }

   /**
    * Returns the deserialized payload of the record whose type equals datamime. It returns null
    * when no record matches or the device is below API 14. If several records match, the last one
    * read wins.
    */
   @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
   public static Object readNfcMessage(Intent intent, String datamime)
   {
      Object results = null;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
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

   /**
    * Writes the object with Java serialization into a byte array. It returns null if writing
    * fails, for instance on an object that is not serializable.
    */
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

   /**
    * Reverses serialize. Any failure, including a rejected class, is logged and yields null.
    */
   public static Object deserialize(byte[] object)
   {
      Object results = null;
      ByteArrayInputStream bytin = new ByteArrayInputStream(object);
      ObjectInputStream in;
      try
      {
         in = new ObjectInputStream(bytin)
         {
            // Only the payload types the app sends are read: a device id or a string array.
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
            {
               // resolveClass is called for every class descriptor, superclasses included, so
               // reading a Long also checks Number. String elements inside a String[] carry no
               // descriptor of their own.
               if (!PAYLOAD_CLASSES.contains(desc.getName()))
               {
                  throw new InvalidClassException(desc.getName(), "Not an NFC payload type");
               }
               return super.resolveClass(desc);
            }
         };
         results = in.readObject();
      }
      catch (Exception e)
      {
         Timber.e(e, "Failed to deserialize object");
      }

      return results;
   }
}
