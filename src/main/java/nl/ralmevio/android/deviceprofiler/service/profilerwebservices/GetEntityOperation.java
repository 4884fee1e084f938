/*
 * Fetches one device from the server by id and stores it in the local device table. On a
 * successful response with a body, the device's content values are stamped with the current time
 * as LASTUPDATE_TIME and written through bulkInsert, and then a DeviceEvent with a null error is
 * posted. An error response, an empty body or a network failure posts a DeviceEvent carrying the
 * error instead. Both kinds of event name the device by a new DeviceDescription built from the
 * requested id, not by the received object. completed() ends every path.
 */
package nl.ralmevio.android.deviceprofiler.service.profilerwebservices;

import android.content.ContentResolver;
import android.content.ContentValues;

import java.util.Date;

import nl.ralmevio.android.deviceprofiler.content.DeviceEntity;
import nl.ralmevio.android.deviceprofiler.device.DeviceDescription;
import nl.ralmevio.android.deviceprofiler.event.DeviceEvent;
import nl.ralmevio.android.deviceprofiler.service.ProfilerWebService;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class GetEntityOperation extends ProgressOperation {
    private final ProfilerWebService webService;
    private final ContentResolver    resolver;
    private Long                     id;

    public GetEntityOperation(ProfilerWebService webService,
                              ContentResolver resolver,
                              Long id) {
        this.webService = webService;
        this.resolver = resolver;
        this.id = id;
    }

    public void execute() {
        webService.getDevice(id)
                  .enqueue(new Callback<DeviceDescription>() {
                      @Override
                      public void onResponse(Call<DeviceDescription> call,
                                             Response<DeviceDescription> response) {
                          DeviceDescription device = response.body();
                          // A successful status with no body is treated as a failure, since there
                          // is nothing to store.
                          if (response.isSuccessful() && device != null) {
                              // Milliseconds since the epoch at the moment the response is
                              // handled, not a time taken from the server.
                              Long lastupdate = new Date().getTime();
                              Timber.d("For %s received %s", id, device);
                              ContentValues cv = device.contentValues();
                              cv.put("LASTUPDATE_TIME", lastupdate);
                              // A one-element array, as bulkInsert takes an array.
                              resolver.bulkInsert(DeviceEntity.CONTENT_URI, new ContentValues[] { cv });
                              // The event carries an id-only description and a null error, which
                              // is what marks this case as a success.
                              EventBus.getDefault()
                                      .post(new DeviceEvent(new DeviceDescription(id), null));
                          }
                          else {
                              // Reached both for an error status and for a successful status with
                              // an empty body.
                              failed(new Exception("Error response on retrieve device"));
                          }
                          completed();
                      }

                      @Override
                      public void onFailure(Call<DeviceDescription> call,
                                            Throwable t) {
                          failed(t);
                          completed();
                      }
                  });
    }

    private void failed(Throwable t) {
        EventBus.getDefault()
                .post(new DeviceEvent(new DeviceDescription(id), t));
    }
}
