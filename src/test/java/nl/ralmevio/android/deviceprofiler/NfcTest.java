/*
 * Checks NFC exchange between DetailsActivity instances. A sender's group fragment pushes a
 * serialized device id, and a receiver built from the discovered intent opens that device's group.
 * A size and dpi string-array payload opens a pager of the matching groups, while an Integer
 * payload leaves the activity without a fragment. discovered also asserts that the manifest routes
 * the intent to DetailsActivity, and message wraps a serialized payload in a MIME record of the
 * app's type.
 */
package nl.ralmevio.android.deviceprofiler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import java.nio.charset.StandardCharsets;

import nl.ralmevio.android.deviceprofiler.activity.DetailsActivity;
import nl.ralmevio.android.deviceprofiler.feature.profiler.R;
import nl.ralmevio.android.deviceprofiler.fragment.browse.DetailsGroupFragment;
import nl.ralmevio.android.deviceprofiler.nfc.DeviceProfilerIntent;
import nl.ralmevio.android.deviceprofiler.nfc.NfcHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
public class NfcTest
{
   @Rule
   public final ServerRule rule = new ServerRule();

   @Before
   public void storeDevices() throws Exception
   {
      // Devices 1 and 2 share the Galaxy S group, and only Nexus 7 is large and tv, which the
      // filtered pager expects as its one group.
      Host.store(1, Host.device("Samsung", "GT-I9000", "Galaxy S", "normal", "high", 10));
      Host.store(2, Host.device("Samsung", "GT-I9001", "Galaxy S", "normal", "high", 15));
      Host.store(3, Host.device("Asus", "Nexus 7", "Nexus 7", "large", "tv", 16));
   }


   @Test
   public void pushedGroupOpensThatGroupOnTheOtherDevice() throws Exception
   {
      // Both the package feature and the shadow hardware flag are set, so the sender finds an NFC
      // adapter to register its push message with.
      shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
      ShadowNfcAdapter.setNfcHardwareExists(true);
      DetailsActivity sender = Robolectric.buildActivity(DetailsActivity.class,
            new Intent().putExtra(DetailsGroupFragment.EXTRA_DEVICE_ID, 2L)).setup().get();
      ((DetailsGroupFragment) sender.getSupportFragmentManager().findFragmentById(R.id.consult_layout)).registerNfc();
      NdefMessage pushed = shadowOf(NfcAdapter.getDefaultAdapter(sender)).getNdefPushMessage();
      // The first record's payload deserializes to the Long id the sender was launched with.
      assertEquals(2L, NfcHelper.deserialize(pushed.getRecords()[0].getPayload()));
      // A payload registered as a callback is asked for at each push.
      String[][] payload = { { "Asus", "16", "large", "tv" } };
      // The callback reads payload[0] only when a message is created, so replacing the element
      // afterwards changes what is pushed. The array serves as a mutable holder because a lambda
      // can capture only effectively final locals.
      NfcHelper.registerNfcMessageCallback(sender, DeviceProfilerIntent.MIME_TYPEDETAILS, () -> payload[0]);
      payload[0] = new String[] { "Asus", "16", "normal", "high" };
      // Calling createNdefMessage directly stands for a push, and must return the array set after
      // registration.
      NdefMessage current = shadowOf(NfcAdapter.getDefaultAdapter(sender)).getNdefPushMessageCallback().createNdefMessage(null);
      assertArrayEquals(payload[0], (String[]) NfcHelper.deserialize(current.getRecords()[0].getPayload()));

      DetailsActivity receiver = Robolectric.buildActivity(DetailsActivity.class, discovered(pushed)).setup().get();
      ListView group = (ListView) receiver.getSupportFragmentManager().findFragmentById(R.id.consult_layout).getView()
            .findViewById(android.R.id.list);
      // Waits, while running services and the main looper, until the received group list shows
      // three rows.
      Host.until("the group of device 2", () -> group.getCount() == 3);
   }

   @Test
   public void sizeAndDpiPayloadOpensTheFilteredGroupsAndOtherPayloadsNothing() throws Exception
   {
      DetailsActivity filtered = Robolectric.buildActivity(DetailsActivity.class,
            discovered(message(new String[] { "Asus", "16", "large", "tv" }))).setup().get();
      Fragment pager = filtered.getSupportFragmentManager().findFragmentById(R.id.consult_layout);
      ViewPager pages = (ViewPager) pager.getView().findViewById(R.id.fragment_grouppager_pager);
      // The pager's adapter can still be null before loading finishes, so it is checked before its
      // count is read.
      Host.until("the one large tv group", () -> pages.getAdapter() != null && pages.getAdapter().getCount() == 1);

      DetailsActivity other = Robolectric.buildActivity(DetailsActivity.class, discovered(message(7))).setup().get();
      // The Integer payload leaves no fragment in the consult layout.
      assertNull(other.getSupportFragmentManager().findFragmentById(R.id.consult_layout));
      // Only the payload types are read back; any other class is refused before it is made.
      assertNull(NfcHelper.deserialize(NfcHelper.serialize(new java.util.Date())));
   }

   /** The intent the OS delivers for a discovered message, checked against the app's filters. */
   private static Intent discovered(NdefMessage message)
   {
      Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType(DeviceProfilerIntent.MIME_TYPEDETAILS)
            .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] { message });
      // Resolving through the package manager fails the test if the manifest's NDEF filter stops
      // matching this MIME type; get(0) throws if no activity matches at all.
      String handler = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0).get(0).activityInfo.name;
      assertEquals(DetailsActivity.class.getName(), handler);
      return intent;
   }

   private static NdefMessage message(Object payload)
   {
      // A single MIME-media record with the app's type as ASCII bytes, no id, and the serialized
      // payload.
      return new NdefMessage(new NdefRecord[] { new NdefRecord(NdefRecord.TNF_MIME_MEDIA,
            DeviceProfilerIntent.MIME_TYPEDETAILS.getBytes(StandardCharsets.US_ASCII), null, NfcHelper.serialize(payload)) });
   }
}
