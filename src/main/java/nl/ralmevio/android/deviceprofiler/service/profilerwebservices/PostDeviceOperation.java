/*
 * Uploads a new device description to the server and records it locally as the current device.
 * execute clears the created and updated timestamps and then posts the device. On success, the
 * server-assigned id is read from the Location header and set on the device. The device is then
 * inserted locally with IS_CURRENT_DEVICE true, and a DeviceEvent with a null error is posted. An
 * error response or a network failure posts a DeviceEvent with the error. completed() runs on
 * every path.
 */
package nl.ralmevio.android.deviceprofiler.service.profilerwebservices;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import nl.ralmevio.android.deviceprofiler.content.DeviceEntity;
import nl.ralmevio.android.deviceprofiler.device.DeviceDescription;
import nl.ralmevio.android.deviceprofiler.event.DeviceEvent;
import nl.ralmevio.android.deviceprofiler.service.ProfilerWebService;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class PostDeviceOperation extends ProgressOperation {
    public static final String HTTP_LOCATION_HEADER = "Location";
    private final ProfilerWebService webService;
    private final ContentResolver resolver;

    private DeviceDescription device;

    public PostDeviceOperation(ProfilerWebService webService,
                               ContentResolver resolver,
                               DeviceDescription device) {
        this.webService = webService;
        this.resolver = resolver;
        this.device = device;
    }

    public void execute() {
        // The device object passed in is changed in place, so the caller's instance loses both
        // timestamps before the upload.
        device.setCreated(null);
        device.setUpdated(null);
        webService.createDevice(device)
                  .enqueue(new Callback<ResponseBody>() {
                      @Override
                      public void onResponse(Call<ResponseBody> call,
                                             Response<ResponseBody> response) {
                          if (response.isSuccessful()) {
                              Timber.d("Created new resource: %s", response);
                              // The id comes from the last path segment of the Location header; a
                              // value ending in /devices/42 gives id 42.
                              String deviceURI = response.headers()
                                                         .get(HTTP_LOCATION_HEADER);
                              device.setId(Long.valueOf(Uri.parse(deviceURI)
                                                           .getLastPathSegment()));
                              ContentValues values = device.contentValues();
                              // The newly created device is marked as the current one in the local
                              // table.
                              values.put("IS_CURRENT_DEVICE",
                                                      true);
                              // The insert happens only after the id is set, so the local row uses
                              // the server's id.
                              resolver.insert(DeviceEntity.CONTENT_URI, values);
                              EventBus.getDefault()
                                      .post(new DeviceEvent(device, null));
                          }
                          else {
                              failed(new Exception("Error response on upload device"));
                          }
                          completed();
                      }

                      @Override
                      public void onFailure(Call<ResponseBody> call,
                                            Throwable t) {
                          failed(t);
                          completed();
                      }
                  });
    }

    private void failed(Throwable t) {
        EventBus.getDefault()
                .post(new DeviceEvent(device, t));
    }
}
