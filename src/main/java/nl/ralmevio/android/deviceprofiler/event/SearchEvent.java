/*
 * Carries either search results or the error that prevented them; each constructor sets exactly
 * one field and leaves the other null.
 */
package nl.ralmevio.android.deviceprofiler.event;

import java.util.ArrayList;

import nl.ralmevio.android.deviceprofiler.device.DeviceDescription;

public class SearchEvent
{
   public final ArrayList<DeviceDescription> devices;
   public final Throwable                    error;

   public SearchEvent(ArrayList<DeviceDescription> devices)
   {
      this.devices = devices;
      this.error = null;
   }

   public SearchEvent(Throwable error)
   {
      this.devices = null;
      this.error = error;
   }
}
