/*
 * Turns intents into calls to the profiler web service, one at a time on the worker thread that
 * LingerService supplies, and lingers 120 seconds after each. On the first command it builds a
 * Retrofit client whose OkHttp requests are OAuth-signed and whose JSON passes through
 * JsonHelper's Gson. onHandleIntent picks an operation by action, hands it the web service and the
 * content resolver, and runs it synchronously. The operation classes own the request and any
 * writes through the resolver. didDestroy drops the client.
 */
package nl.ralmevio.android.deviceprofiler.service;

import android.content.Intent;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import nl.ralmevio.android.deviceprofiler.device.DeviceDescription;
import nl.ralmevio.android.deviceprofiler.feature.profiler.BuildConfig;
import nl.ralmevio.android.deviceprofiler.service.profilerwebservices.DeleteDeviceOperation;
import nl.ralmevio.android.deviceprofiler.service.profilerwebservices.GetEntityOperation;
import nl.ralmevio.android.deviceprofiler.service.profilerwebservices.GetListOperation;
import nl.ralmevio.android.deviceprofiler.service.profilerwebservices.JsonHelper;
import nl.ralmevio.android.deviceprofiler.service.profilerwebservices.PostDeviceOperation;
import nl.ralmevio.android.deviceprofiler.service.profilerwebservices.PutDeviceOperation;
import nl.ralmevio.android.deviceprofiler.service.profilerwebservices.SearchOperation;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import se.akerfeldt.okhttp.signpost.OkHttpOAuthConsumer;
import se.akerfeldt.okhttp.signpost.SigningInterceptor;

import timber.log.Timber;

public class GaeService extends LingerService {
    /**
     * Action strings are matched exactly in onHandleIntent; any other action is only logged.
     */
    public static final String ACTION_GET_LIST = "nl.ralmevio.android.deviceprofiler.intent.action.GET_LIST";
    public static final String ACTION_GET_ENTITY = "nl.ralmevio.android.deviceprofiler.intent.action.GET_ENTITY";

    public static final String ACTION_POST = "nl.ralmevio.android.deviceprofiler.intent.action.POST";
    public static final String ACTION_PUT = "nl.ralmevio.android.deviceprofiler.intent.action.PUT";
    public static final String ACTION_DELETE = "nl.ralmevio.android.deviceprofiler.intent.action.DELETE";
    public static final String ACTION_SEARCH = "nl.ralmevio.android.deviceprofiler.intent.action.SEARCH";

    /**
     * Search text for ACTION_SEARCH. It is passed to SearchOperation as is, so a missing extra
     * arrives as null.
     */
    public static final String EXTRA_QUERY = "nl.ralmevio.android.deviceprofiler.intent.extra.QUERY";

    private Retrofit retrofit;
    private ProfilerWebService webService;

    public GaeService() {
        // The second argument is the linger time in seconds: each command keeps the service alive
        // 120 seconds after it has been handled.
        super("GaeService", 120);
    }

    @Override
    protected void didCreate() {
        super.didCreate();
        if (retrofit == null) {
            OkHttpOAuthConsumer consumer = buildDefaultOAuthConsumer();
            OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new SigningInterceptor(consumer))
                .build();

            // A JVM system property named deviceprofiler.base_url, when set, replaces the
            // build-time base URL.
            retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("deviceprofiler.base_url", BuildConfig.BASE_URL))
                .addConverterFactory(GsonConverterFactory.create(JsonHelper.getGson()))
                .client(client)
                .build();
            // Retrofit generates the ProfilerWebService implementation from its annotations, and
            // every operation receives this instance.
            webService = retrofit.create(ProfilerWebService.class);
        }
    }

    /**
     * Builds the signing consumer from the build-time consumer key and a token derived from that
     * key alone.
     */
    private OkHttpOAuthConsumer buildDefaultOAuthConsumer() {
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            Timber.e(e, "Failed to hash code");
        }
        // The consumer secret is the Base64 encoded SHA-256 hash of the consumer key
        messageDigest.update(BuildConfig.CONSUMERKEY.getBytes());
        // The token is trimmed because Base64.DEFAULT appends a line break to the encoded digest.
        final String unsecureToken = Base64.encodeToString(messageDigest.digest(), Base64.DEFAULT).trim();

        Timber.d("New OAuth consumer created");
        return new OkHttpOAuthConsumer(BuildConfig.CONSUMERKEY, unsecureToken);
    }

    @Override
    protected void didDestroy() {
        Timber.d("didDestroy NetworkService");
        // Clearing both references means a later didCreate on this instance would build a fresh
        // client.
        if (retrofit != null) {
            retrofit = null;
            webService = null;
        }
        super.didDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String action = intent.getAction();
        switch (action) {
            case ACTION_GET_LIST: {
                new GetListOperation(
                    webService,
                    getContentResolver()
                ).run();
                break;
            }
            case ACTION_GET_ENTITY: {
                // Long.MIN_VALUE marks a missing _id extra, and such a request is skipped.
                final Long _id = intent.getLongExtra("_id", Long.MIN_VALUE);
                if (_id != Long.MIN_VALUE) {
                    new GetEntityOperation(
                        webService,
                        getContentResolver(),
                        _id
                    ).run();
                }
                break;
            }
            case ACTION_POST: {
                // POST, PUT and DELETE all read the device from the same devicedescriptions extra;
                // a missing extra reaches the operation as null.
                final DeviceDescription deviceDescription = intent.getParcelableExtra("devicedescriptions");
                new PostDeviceOperation(
                    webService,
                    getContentResolver(),
                    deviceDescription
                ).run();
                break;
            }
            case ACTION_PUT: {
                final DeviceDescription deviceDescription = intent.getParcelableExtra("devicedescriptions");
                new PutDeviceOperation(
                    webService,
                    getContentResolver(),
                    deviceDescription
                ).run();
                break;
            }
            case ACTION_DELETE: {
                final DeviceDescription deviceDescription = intent.getParcelableExtra("devicedescriptions");
                new DeleteDeviceOperation(
                    webService,
                    getContentResolver(),
                    deviceDescription
                ).run();
                break;
            }
            case ACTION_SEARCH: {
                final String query = intent.getStringExtra(EXTRA_QUERY);
                new SearchOperation(
                    webService,
                    getContentResolver(),
                    query
                ).run();
                break;
            }
            default: {
                // Unknown actions still count as handled, so the linger timer starts as usual.
                Timber.e("Unknown action %s", action);
            }
        }
    }
}
