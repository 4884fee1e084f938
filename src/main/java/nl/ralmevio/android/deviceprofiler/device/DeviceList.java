/*
 * Wraps one mutable list of DeviceDescription objects; the getter returns that live list and the
 * setter swaps in the caller's list, so both sides share one instance.
 */
package nl.ralmevio.android.deviceprofiler.device;

import java.util.ArrayList;

public class DeviceList
{
    ArrayList<DeviceDescription> deviceDescription = new ArrayList<DeviceDescription>();

    public void add(DeviceDescription aDD)
    {
        deviceDescription.add(aDD);
    }

    public ArrayList<DeviceDescription> getDeviceDescription()
    {
        return deviceDescription;
    }

    public void setDeviceDescription(ArrayList<DeviceDescription> deviceDescription)
    {
        this.deviceDescription = deviceDescription;
    }
}
