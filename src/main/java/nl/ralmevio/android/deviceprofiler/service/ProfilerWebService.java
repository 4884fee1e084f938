/*
 * Describes the profiler REST API for Retrofit: device descriptions are listed, fetched by id,
 * created, updated and deleted under the devicedescription path of the base URL.
 */
package nl.ralmevio.android.deviceprofiler.service;

import nl.ralmevio.android.deviceprofiler.device.DeviceDescription;
import nl.ralmevio.android.deviceprofiler.device.DeviceList;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ProfilerWebService {

    /**
     * Retrofit leaves out the search parameter when it is null.
     */
    @GET("devicedescription")
    Call<DeviceList> listDevices(@Query("search") String search);

    @GET("devicedescription/{id}")
    Call<DeviceDescription> getDevice(@Path("id") Long id);

    /**
     * The three writing calls return the raw response body, with no Gson conversion.
     */
    @POST("devicedescription")
    Call<ResponseBody> createDevice(@Body DeviceDescription deviceDescription);

    @PUT("devicedescription/{id}")
    Call<ResponseBody> updateDevice(
        @Path("id") String id,
        @Body DeviceDescription deviceDescription
    );

    @DELETE("devicedescription/{id}")
    Call<ResponseBody> deleteDevice(@Path("id") String id);

}
