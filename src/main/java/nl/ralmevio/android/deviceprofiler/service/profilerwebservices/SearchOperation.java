/*
 * Runs a device search on the server and records the query in the search suggestions. A null
 * query, or one shorter than two characters, ends the operation at once with no request and no
 * event. Otherwise the query is first stored as a suggestion and then sent to listDevices. A
 * successful response with a body posts a SearchEvent with the found devices. An error response,
 * an empty body or a network failure posts a SearchEvent with the error. Both callback paths pop
 * BaseActivity's task queue.
 */
package nl.ralmevio.android.deviceprofiler.service.profilerwebservices;

import android.content.ContentResolver;
import android.content.ContentValues;

import java.util.ArrayList;

import nl.ralmevio.android.deviceprofiler.activity.BaseActivity;
import nl.ralmevio.android.deviceprofiler.content.SuggestEntity;
import nl.ralmevio.android.deviceprofiler.device.DeviceDescription;
import nl.ralmevio.android.deviceprofiler.device.DeviceList;
import nl.ralmevio.android.deviceprofiler.event.SearchEvent;
import nl.ralmevio.android.deviceprofiler.service.ProfilerWebService;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

/**
 * Search for devices matching a query string
 */
public class SearchOperation extends ProgressOperation {
    private final ProfilerWebService webService;
    private final ContentResolver    resolver;
    private String                   query;

    public SearchOperation(ProfilerWebService webService,
            ContentResolver resolver,
            String query) {
        this.webService = webService;
        this.resolver = resolver;
        this.query = query;
    }

    public void execute() {
        // For example, "a" completes without any request, while "ab" is searched.
        if (query != null && query.length() > 1) {
            Timber.d("Search query: %s", query);
            // The suggestion is stored before the request, so it is kept even if the search fails.
            addSearchQueryToSearchSuggestions();
            webService.listDevices(query)
                      .enqueue(new Callback<DeviceList>() {
                          public void onResponse(Call<DeviceList> call,
                                                 Response<DeviceList> response) {
                              DeviceList list = response.body();
                              if (response.isSuccessful() && list != null) {
                                  ArrayList<DeviceDescription> devices = list.getDeviceDescription();
                                  Timber.d("Received %d devices: %s",
                                                          devices.size(),
                                                          devices);
                                  EventBus.getDefault()
                                          .post(new SearchEvent(devices));
                              }
                              else {
                                  failed(new Exception("Error response on search"));
                              }
                              BaseActivity.popTaskFromQueue();
                          }

                          @Override
                          public void onFailure(Call<DeviceList> call,
                                                Throwable t) {
                              failed(t);
                              BaseActivity.popTaskFromQueue();
                          }
                      });
        }
        else {
            // Releases the queue entry that run() pushed, since no callback will run to do it.
            completed();
        }
    }

    private void failed(Throwable t) {
        EventBus.getDefault()
                .post(new SearchEvent(t));
    }

    private void addSearchQueryToSearchSuggestions() {
        // Deleting any row with the same query first keeps one suggestion per query, so repeating
        // a search replaces the row instead of adding a second one.
        resolver.delete(SuggestEntity.CONTENT_URI,
                        "suggest_intent_query=?",
                        new String[] { query });
        ContentValues values = new ContentValues();
        values.put("suggest_text_1", query);
        values.put("suggest_icon_1",
                              SuggestEntity.HISTORY_ICON);
        values.put("suggest_intent_query", query);
        resolver.insert(SuggestEntity.CONTENT_URI, values);
    }
}
