/*
 * Carries the result of a device operation: a description, an error, or both. The one-argument
 * constructor leaves error null to mark success.
 */
package nl.ralmevio.android.deviceprofiler.event;

import nl.ralmevio.android.deviceprofiler.device.DeviceDescription;

public class DeviceEvent
{
   public final DeviceDescription device;
   public final Throwable error;

   public DeviceEvent(DeviceDescription device, Throwable error)
   {
      this.device = device;
      this.error = error;
   }

   public DeviceEvent(DeviceDescription device)
   {
      this.device = device;
      this.error = null;
   }
}
