/*
 * Deletes a device on the server and, once the server confirms, removes its local row and
 * announces the change. execute sends the delete request by the device id. On a successful
 * response, the row at the device's content URI is deleted and a DeviceEvent for the device is
 * posted on the EventBus. An error response or a network failure instead posts a DeviceEvent that
 * carries the error. Every path ends with completed(), which releases the task that run() pushed
 * onto BaseActivity's queue.
 */
package nl.ralmevio.android.deviceprofiler.service.profilerwebservices;

import android.content.ContentResolver;
import android.content.ContentUris;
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

public class DeleteDeviceOperation extends ProgressOperation {
    private final ProfilerWebService webService;
    private final ContentResolver resolver;

    private DeviceDescription device;

    public DeleteDeviceOperation(ProfilerWebService webService,
                                 ContentResolver resolver,
                                 DeviceDescription device) {
        this.webService = webService;
        this.resolver = resolver;
        this.device = device;
    }

    public void execute() {
        webService.deleteDevice(device.getId().toString())
                  .enqueue(new Callback<ResponseBody>() {
                      @Override
                      public void onResponse(Call<ResponseBody> call,
                                             Response<ResponseBody> response) {
                          // The local row is deleted only after a successful response, so a
                          // rejected request leaves it in place.
                          if (response.isSuccessful()) {
                              // For example, id 7 gives the content URI with /7 appended, so only
                              // that one row is deleted.
                              Uri uri = ContentUris.withAppendedId(DeviceEntity.CONTENT_URI,
                                                                   device.getId());
                              resolver.delete(uri, null, null);
                              EventBus.getDefault()
                                      .post(new DeviceEvent(device));
                          }
                          else {
                              failed(new Exception("Error response on delete device"));
                          }
                          // Called after both branches, so the queue entry is released whether or
                          // not the delete succeeded.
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

    /**
     * Failure events carry the same device as success events, plus the error.
     */
    private void failed(Throwable t) {
        EventBus.getDefault()
                .post(new DeviceEvent(device, t));
    }
}
