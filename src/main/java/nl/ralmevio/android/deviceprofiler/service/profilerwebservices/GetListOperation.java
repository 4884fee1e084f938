/*
 * Synchronises the local device table with the server's full device list. execute requests every
 * device and hands a successful body to a background AsyncTask. That task sorts the remote list by
 * id and reconciles it with the local rows, which are read in id order; the resulting updates,
 * deletes and inserts are applied in one batch. The outcome is posted as a ListEvent on the
 * EventBus. completed() runs right away on an error response or a network failure; otherwise it
 * runs after the background task posts its result or is cancelled.
 */
package nl.ralmevio.android.deviceprofiler.service.profilerwebservices;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import nl.ralmevio.android.deviceprofiler.content.DeviceEntity;
import nl.ralmevio.android.deviceprofiler.device.DeviceDescription;
import nl.ralmevio.android.deviceprofiler.device.DeviceList;
import nl.ralmevio.android.deviceprofiler.event.ListEvent;
import nl.ralmevio.android.deviceprofiler.service.ProfilerWebService;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class GetListOperation extends ProgressOperation {
    private final ProfilerWebService webService;
    private final ContentResolver    resolver;

    public GetListOperation(ProfilerWebService webService,
            ContentResolver resolver) {
        this.webService = webService;
        this.resolver = resolver;
    }

    public void execute() {
        // Passes null where SearchOperation passes its query string.
        webService.listDevices(null)
                  .enqueue(new Callback<DeviceList>() {
                      public void onResponse(Call<DeviceList> call,
                                             Response<DeviceList> response) {
                          DeviceList devices = response.body();
                          if (response.isSuccessful() && devices != null) {
                              // The provider work runs in doInBackground on a worker thread.
                              // completed() is not called here, because the task calls it after
                              // posting its result, so the queue entry stays until the batch is
                              // done.
                              ContentProviderTask worker = new ContentProviderTask();
                              worker.execute(devices);
                          }
                          else {
                              failed(new Exception("Error response on retrieve device list"));
                              completed();
                          }
                      }

                      @Override
                      public void onFailure(Call<DeviceList> call,
                                            Throwable t) {
                          failed(t);
                          completed();
                      }
                  });
    }

    private void failed(Throwable t) {
        EventBus.getDefault()
                .post(new ListEvent(t));
    }

    private class ContentProviderTask extends
            AsyncTask<DeviceList, Void, ListEvent> {
        @Override
        protected ListEvent doInBackground(DeviceList... list) {
            // Only the first argument is used; execute passes exactly one DeviceList.
            DeviceList devicelist = list[0];
            List<DeviceDescription> devices = devicelist.getDeviceDescription();
            // A null or empty remote list skips the merge entirely, so no local row is changed or
            // deleted, yet a success ListEvent is still posted.
            if (devices != null && devices.size() > 0) {
                // Sorting by ascending id puts the remote list in the same order as the cursor,
                // which the merge in updateContentProvider depends on.
                Collections.sort(devices, new DeviceIdComparator());
                Exception error = updateContentProvider(devices);
                if (error != null) {
                    return new ListEvent(error);
                }
            }
            return new ListEvent();
        }

        /**
         * Runs on the main thread after doInBackground; it posts the result and only then releases
         * the queue entry.
         */
        protected void onPostExecute(ListEvent result) {
            EventBus.getDefault()
                    .post(result);
            completed();
        }

        /**
         * When the task is cancelled, onPostExecute does not run, so the entry is released here
         * without posting any event.
         */
        protected void onCancelled() {
            completed();
        }
    }

    /**
     * Builds one batch that updates rows present on both sides, deletes local-only rows and
     * inserts remote-only rows, then applies it in one call. Returns the failure of that call, or
     * null.
     */
    private Exception updateContentProvider(List<DeviceDescription> devices) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // Index of the next remote device to handle; after the walk, every remote device from this
        // index on is inserted. If the cursor is null or empty, it stays 0 and every remote device
        // is inserted.
        int selectedLine = 0;
        Cursor cursor = null;
        try {
            // Only the id and the current-device flag are read, ordered by _id ascending to match
            // the sorted remote list.
            cursor = resolver.query(DeviceEntity.CONTENT_URI,
                    new String[] { "_id",
                            "IS_CURRENT_DEVICE" }, null, null,
                    "_id");
            // Example trace with remote ids 1,3,5 and local ids 1,2,4,6: 1 is updated, 2 deleted,
            // 3 inserted, 4 deleted and 5 inserted. The loop then ends at index 3, the tail loop
            // deletes 6, and nothing is left for the insert loop below.
            if (cursor != null && cursor.moveToFirst()) {
                // Merge the sorted remote list with the local rows ordered by id
                for (; selectedLine < devices.size(); selectedLine++) {
                    DeviceDescription device = devices.get(selectedLine);
                    long idLocal = cursor.getLong(0);
                    boolean isCurrentDevice = cursor.getInt(1) == 1;
                    long idRemote = device.getId();
                    ContentValues values = device.contentValues();
                    // On a match, the local IS_CURRENT_DEVICE value is put into the update values,
                    // so the row keeps the flag it had locally.
                    if (idLocal == idRemote) {
                        values.put("IS_CURRENT_DEVICE",
                                isCurrentDevice);
                        operations
                                .add(ContentProviderOperation
                                        .newUpdate(DeviceEntity.CONTENT_URI)
                                        .withSelection("_id = ?",
                                                new String[] { Long.toString(device
                                                        .getId()) })
                                        .withValues(values)
                                        .withYieldAllowed(true).build());
                        // When local rows run out, the loop stops past this matched device, so the
                        // loop after the finally block inserts only the devices after it.
                        if (!cursor.moveToNext()) {
                            selectedLine++;
                            break;
                        }
                    }
                    else if (idLocal < idRemote) {
                        // A local-only row is deleted unless it is the current device. The cursor
                        // moves on and the same remote device is compared with the next local row.
                        if (!isCurrentDevice) {
                            operations.add(ContentProviderOperation
                                    .newDelete(
                                            ContentUris.withAppendedId(
                                                    DeviceEntity.CONTENT_URI,
                                                    cursor.getLong(0)))
                                    .build());
                        }
                        if (!cursor.moveToNext()) {
                            // Breaks without advancing selectedLine, because the remote device
                            // just compared has no local row, so the insert loop after the finally
                            // block adds it. For example, with remote 5 against a last local 4,
                            // row 4 is deleted here and 5 is inserted below.
                            break;
                        }
                        // Cancels the loop's increment so the same remote device is compared with
                        // the next local row.
                        selectedLine--;
                    }
                    else if (idLocal > idRemote) {
                        // A local id greater than the remote id means the remote device has no
                        // local row. It is inserted, and the cursor stays where it is for the next
                        // remote device.
                        operations.add(ContentProviderOperation
                                .newInsert(DeviceEntity.CONTENT_URI)
                                .withValues(values).build());
                    }
                    else {
                        if (!cursor.moveToNext()) {
                            break;
                        }
                    }
                }
                // Local rows left after the last remote device are deleted unless they are the
                // current device, as in the walk above.
                if (!cursor.isAfterLast()) {
                    do {
                        if (cursor.getInt(1) != 1) {
                            operations.add(ContentProviderOperation
                                    .newDelete(
                                            ContentUris.withAppendedId(
                                                    DeviceEntity.CONTENT_URI,
                                                    cursor.getLong(0))).build());
                        }
                    } while (cursor.moveToNext());
                }
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Inserts the remote devices the walk never reached, for example the ids above the highest
        // local id.
        for (int i = selectedLine; i < devices.size(); i++) {
            DeviceDescription device = devices.get(i);
            ContentValues values = device.contentValues();
            operations
                    .add(ContentProviderOperation
                            .newInsert(DeviceEntity.CONTENT_URI)
                            .withValues(values).build());
        }
        try {
            // Applied as one batch, so every operation goes to the provider in one call; a failure
            // is logged and reported in the ListEvent.
            resolver.applyBatch("nl.ralmevio.android.deviceprofiler.content", operations);
        }
        catch (Exception e) {
            Timber.e(e, "Failed to update content provider");
            return e;
        }
        return null;
    }

    /**
     * Orders devices by ascending id for Collections.sort.
     */
    private static class DeviceIdComparator implements
            Comparator<DeviceDescription> {
        @Override
        public int compare(DeviceDescription d1,
                DeviceDescription d2) {
            long id1 = d1.getId();
            long id2 = d2.getId();
            if (id1 > id2) {
                return 1;
            }
            else if (id1 < id2) {
                return -1;
            }
            else {
                return -1;
            }
        }
    }
}
