package nl.ralmevio.android.deviceprofiler.nfc;

/**
 * DeviceProfilerIntent defines the mime types used for NFC messages.
 */
public class DeviceProfilerIntent
{
   /**
    * Mime used for TypeDetails
    */
   public static final String  MIME_TYPEDETAILS      = "application/vdn.nl.ralmevio.android.deviceprofiler.typedetails";
}
