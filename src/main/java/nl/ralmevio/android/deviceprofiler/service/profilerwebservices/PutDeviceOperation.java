/*
 * Sends an edited device description to the server and, on success, writes the same values into
 * the device's local row. Like PostDeviceOperation, execute clears the created and updated
 * timestamps before the request, and the update is addressed by the device id. Only failures post
 * a DeviceEvent, which carries the error; a successful update posts nothing. Each callback path
 * pops BaseActivity's task queue directly, once.
 */
package nl.ralmevio.android.deviceprofiler.service.profilerwebservices;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.net.Uri;

import nl.ralmevio.android.deviceprofiler.activity.BaseActivity;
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

public class PutDeviceOperation extends ProgressOperation {
    private final ProfilerWebService webService;
    private final ContentResolver resolver;

    private DeviceDescription device;

    public PutDeviceOperation(ProfilerWebService webService,
                              ContentResolver resolver,
                              DeviceDescription device) {
        this.webService = webService;
        this.resolver = resolver;
        this.device = device;
    }

    public void execute() {
        // The caller's device object is modified in place, so it loses both timestamps.
        device.setCreated(null);
        device.setUpdated(null);
        webService.updateDevice(device.getId()
                                      .toString(),
                                device)
                  .enqueue(new Callback<ResponseBody>() {
                      @Override
                      public void onResponse(Call<ResponseBody> call,
                                             Response<ResponseBody> response) {
                          // Logged before the status is checked, so failed responses are logged
                          // too.
                          Timber.d("Updated old resource: %s", response);
                          if (response.isSuccessful()) {
                              // For example, id 7 targets only the row at the content URI ending
                              // in /7.
                              Uri uri = ContentUris.withAppendedId(DeviceEntity.CONTENT_URI,
                                                                   device.getId());
                              resolver.update(uri, device.contentValues(), null, null);
                          }
                          else {
                              failed(new Exception("Error response on update device"));
                          }
                          BaseActivity.popTaskFromQueue();
                      }

                      @Override
                      public void onFailure(Call<ResponseBody> call,
                                            Throwable t) {
                          failed(t);
                          BaseActivity.popTaskFromQueue();
                      }
                  });
    }

    private void failed(Throwable t) {
        EventBus.getDefault()
                .post(new DeviceEvent(device, t));
    }
}
