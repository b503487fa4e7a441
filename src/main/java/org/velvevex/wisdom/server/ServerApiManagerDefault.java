/*
 * Implements ServerApiManager on Retrofit and OkHttp, registered as a facility under the shared
 * name. resolveConfiguration turns the facility JSON into a ServerApiManagerConfig. doSetup then
 * builds one OkHttp client and the ApiService proxy, and it must run before any call because every
 * call goes through apiService. Two interceptors read the host and timeout from the config again
 * on every request. Every public call follows one pattern: a simulated-no-network check, an
 * enqueued request, then the outcome mapped to onSuccess or to a CommunicationErrors value for
 * onFailure, with every failure logged.
 */
package org.velvevex.wisdom.server;

import android.content.Context;

import com.google.gson.JsonObject;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.velvevex.wisdom.facilities.FacilityConfig;
import org.velvevex.wisdom.facilities.WisdomFacility;
import org.velvevex.wisdom.facilities.cheats.Cheats;
import org.velvevex.wisdom.server.admin.OfflineLoginsRequest;
import org.velvevex.wisdom.server.admin.OfflineLoginsResponse;
import org.velvevex.wisdom.server.admin.UploadFileRequest;
import org.velvevex.wisdom.server.author.ReadOrderResponse;
import org.velvevex.wisdom.server.author.StoreOrderRequest;
import org.velvevex.wisdom.server.login.LoginRequest;
import org.velvevex.wisdom.server.login.LoginResponse;
import org.velvevex.wisdom.server.messages.MessagesResponse;
import org.velvevex.wisdom.server.tracking.SendTrackingEventsRequest;
import org.velvevex.wisdom.server.updates.GetUsersUpdateIdsRequest;
import org.velvevex.wisdom.server.updates.GetUsersUpdateIdsResponse;
import org.velvevex.wisdom.server.updates.StoreUpdatesRequest;
import org.velvevex.wisdom.server.updates.StoreUpdatesResponse;
import org.velvevex.wisdom.utils.Debug;
import org.velvevex.wisdom.utils.JsonResolving;
import org.velvevex.wisdom.utils.TextUtils;
import org.velvevex.wisdom.utils.ValueProvider;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Manages server API calls
 */
public class ServerApiManagerDefault extends WisdomFacility implements ServerApiManager {

    /**
     * Retrofit proxy created in doSetup and null until then. A call made before setup throws
     * inside its try block and is reported as OTHER.
     */
    private ApiService apiService;

    /**
     * Registering under the shared facility name is how ServerApiManager.getInstance finds this
     * object.
     */
    public ServerApiManagerDefault(Context context) {
        super(ServerApiManager.FACILITY_NAME, context);
    }

    /**
     * Casts getConfig to ServerApiManagerConfig, so the config built by resolveConfiguration must
     * already be in place. The base URL computed here only seeds Retrofit, which needs one to
     * resolve relative endpoint paths. The scheme, host and port of each request are later
     * overwritten by DynamicBaseUrlInterceptor.
     */
    @Override
    protected void doSetup() {
        String baseUrl = resolveBaseUrl();

        CookieManager cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        // Optional logging interceptor
        setupLogging(builder);

        // callTimeout 0 leaves the whole call uncapped, so the timeout that
        // DynamicTimeoutInterceptor applies governs each call.
        OkHttpClient client = builder
                .callTimeout(0, TimeUnit.SECONDS)
                .addInterceptor(new DynamicBaseUrlInterceptor(new ValueProvider<String>() {
                    // Goes through resolveBaseUrl on every intercepted request, so a host change
                    // in the config applies to the next call.
                    @Override
                    public String getValue() {
                        return resolveBaseUrl();
                    }
                }))
                .addInterceptor(new DynamicTimeoutInterceptor(new ValueProvider<Integer>() {
                    // Goes through resolveTimeout on every intercepted request, so a changed
                    // timeout applies to the next call.
                    @Override
                    public Integer getValue() {
                        return resolveTimeout();
                    }
                }))
                .build();

        // Gson serializes the @Body objects and parses the response bodies. The one exception is
        // sendTrackingEvents, whose body is already a RequestBody.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        apiService = retrofit.create(ApiService.class);
    }

    /**
     * Only logs after delegating, and nothing is rebuilt here. Host and timeout changes still
     * apply because the interceptors re-read the config, but enableNetworkLogging is read only in
     * doSetup.
     */
    @Override
    public void updateConfigProperty(String propertyName, Object value) {
        super.updateConfigProperty(propertyName, value);
        Debug.info("NETWORK", "Updating ServerApiManager property '" + propertyName + "' to " + value);

    }

    private String resolveBaseUrl() {
        ServerApiManagerConfig config = (ServerApiManagerConfig) getConfig();
        return TextUtils.ensurePrefixAndSuffix(config.host, "https://", "/");
    }

    /**
     * Seconds used both by DynamicTimeoutInterceptor on each request and by login for its
     * deadline. A configured 0 falls back to 20, so 0 gives 20 and 30 gives 30. Any other value,
     * negative ones included, passes through unchanged.
     */
    private int resolveTimeout() {
        ServerApiManagerConfig config = (ServerApiManagerConfig) getConfig();
        if (config.loginTimeoutSeconds == 0) {
            return 20;
        }
        return config.loginTimeoutSeconds;
    }

    /**
     * Adds a BODY-level logger, which records headers and bodies of requests and responses. It is
     * added before the two dynamic interceptors, so it runs first in the chain. It therefore logs
     * the request URL built from the setup-time base URL, before the host is rewritten.
     */
    private void setupLogging(OkHttpClient.Builder builder) {
        ServerApiManagerConfig config = (ServerApiManagerConfig) getConfig();
        if (config.enableNetworkLogging) {
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            logging.setLevel(HttpLoggingInterceptor.Level.BODY);
            builder.addInterceptor(logging);
        }
    }

    /**
     * The JSON must hold an availableServers object with an entry keyed by the server value for
     * host to be resolved. For example, server "a" reads availableServers.a.host. A missing
     * enableNetworkLogging defaults to false, and a missing loginTimeoutSeconds defaults to 20.
     */
    @Override
    public FacilityConfig resolveConfiguration(JsonObject configJson) {
        ServerApiManagerConfig config = new ServerApiManagerConfig();
        config.enableNetworkLogging = JsonResolving.resolveBoolean(configJson, "enableNetworkLogging", false);
        config.loginTimeoutSeconds = JsonResolving.resolveInt(configJson, "loginTimeoutSeconds", 20);
        config.server = JsonResolving.resolveString(configJson, "server", null);
        JsonObject availableServers = configJson.getAsJsonObject("availableServers");
        JsonObject serverJson = availableServers.getAsJsonObject(config.server);
        config.host = JsonResolving.resolveString(serverJson, "host", null);

        return config;
    }

    /**
     * The simulated-no-network path and any synchronous exception report through onFailure, never
     * onTimeout. Only failures after the request is enqueued can reach onTimeout.
     */
    @Override
    public void login(LoginRequest request, Consumer<LoginResponse> onSuccess, BiConsumer<CommunicationErrors, String> onFailure, BiConsumer<CommunicationErrors, String> onTimeout) {
        try {
            if (handleNoNetworkSimulation(onFailure)) return;

            ServerApiManagerConfig config = (ServerApiManagerConfig) getConfig();
            int loginTimeoutSeconds = resolveTimeout();
            // The deadline is the timeout minus 2 seconds, measured from before enqueue. With 20 s
            // it falls 18 000 ms later, so a failure arriving within 2 s before the full timeout
            // still counts as a timeout.
            long timeoutTime = System.currentTimeMillis() + (loginTimeoutSeconds * 1000L) - 2000L;

            // enqueue returns at once. On Android, Retrofit runs these callbacks on the main
            // thread, while the simulation and catch paths call back synchronously on the caller's
            // thread.
            apiService.login(request).enqueue(new Callback<LoginResponse>() {
                @Override
                public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                    // Every unsuccessful status, and a successful one with no body, is reported as
                    // WRONG_CREDENTIALS. No status code is told apart from another.
                    if (response.isSuccessful() && response.body() != null) {
                        // onSuccess is called with no null check, unlike the Runnable callbacks,
                        // which go through notifySuccess.
                        onSuccess.accept(response.body());
                    } else {
                        notifyFailure(onFailure, CommunicationErrors.WRONG_CREDENTIALS, "Wrong credentials.");
                    }
                }

                @Override
                public void onFailure(Call<LoginResponse> call, Throwable t) {
                    Debug.error("LOGIN", "Server login failed " + t.getMessage(), t);
                    long timeNow = System.currentTimeMillis();
                    // For example, with a 20 s timeout, a failure 19 s after enqueue goes to
                    // onTimeout as TIMEOUT, and one at 5 s goes to onFailure as NETWORK_ERROR.
                    if (timeNow >= timeoutTime) {
                        notifyFailure(onTimeout, CommunicationErrors.TIMEOUT, "Login timeout.");
                    } else {
                        notifyFailure(onFailure, CommunicationErrors.NETWORK_ERROR, "Network error.");
                    }
                }
            });
        } catch (Exception e) {
            // Reached only for exceptions thrown before or while enqueuing, for example apiService
            // still being null; failures at callback time arrive through onFailure above.
            Debug.error("LOGIN", "Failed to make login call " + e, e);
            notifyFailure(onFailure, CommunicationErrors.OTHER, "Unexpected error during login.");
        }
    }

    /**
     * Null or empty updates are rejected with OTHER before any request is sent. A null request
     * throws on the field read and is also reported as OTHER through the catch.
     */
    @Override
    public void storeUpdates(StoreUpdatesRequest request, Consumer<StoreUpdatesResponse> onSuccess, BiConsumer<CommunicationErrors, String> onFailure) {
        try {
            if (handleNoNetworkSimulation(onFailure)) return;

            if (request.updates == null) {
                Debug.error("LOGIN", "storeUpdates called with null updates");
                notifyFailure(onFailure, CommunicationErrors.OTHER, "Request to store updates with null updates");
                return;
            } else if (request.updates.length == 0) {
                Debug.error("LOGIN", "storeUpdates called with empty updates");
                notifyFailure(onFailure, CommunicationErrors.OTHER, "Request to store updates with empty updates");
                return;
            }
            apiService.storeUpdates(request).enqueue(new Callback<StoreUpdatesResponse>() {
                @Override
                public void onResponse(Call<StoreUpdatesResponse> call, Response<StoreUpdatesResponse> response) {
                    // An HTTP error status or a missing body gives OTHER; only transport failures
                    // give NETWORK_ERROR.
                    if (response.isSuccessful() && response.body() != null) {
                        onSuccess.accept(response.body());
                    } else {
                        notifyFailure(onFailure, CommunicationErrors.OTHER, "Request to store updates to the server failed");
                    }
                }

                @Override
                public void onFailure(Call<StoreUpdatesResponse> call, Throwable t) {
                    // t.getMessage() can be null, which makes the text "Network error: null".
                    notifyFailure(onFailure, CommunicationErrors.NETWORK_ERROR, "Network error: " + t.getMessage());
                }
            });
        } catch (Exception e) {
            // Unlike login, the exception itself is not logged; only this fixed message reaches
            // the log, through notifyFailure.
            notifyFailure(onFailure, CommunicationErrors.OTHER, "Unexpected error when attempting to store updates");
        }
    }

    /**
     * Same outcome mapping as storeUpdates, without any input checks.
     */
    @Override
    public void getUsersUpdateIds(GetUsersUpdateIdsRequest request, Consumer<GetUsersUpdateIdsResponse> onSuccess, BiConsumer<CommunicationErrors, String> onFailure) {
        try {
            if (handleNoNetworkSimulation(onFailure)) return;

            apiService.getUsersUpdateIds(request).enqueue(new Callback<GetUsersUpdateIdsResponse>() {
                @Override
                public void onResponse(Call<GetUsersUpdateIdsResponse> call, Response<GetUsersUpdateIdsResponse> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        onSuccess.accept(response.body());
                    } else {
                        notifyFailure(onFailure, CommunicationErrors.OTHER, "Failed to get update ids");
                    }
                }

                @Override
                public void onFailure(Call<GetUsersUpdateIdsResponse> call, Throwable t) {
                    notifyFailure(onFailure, CommunicationErrors.NETWORK_ERROR, "Network error: " + t.getMessage());
                }
            });
        } catch (Exception e) {
            notifyFailure(onFailure, CommunicationErrors.OTHER, "Unexpected error when attempting to get update ids");
        }
    }

    /**
     * Uses a root-relative path, so any path in the base URL is left out. The outcome mapping
     * matches getUsersUpdateIds.
     */
    @Override
    public void getOfflineLogins(OfflineLoginsRequest request, Consumer<OfflineLoginsResponse> onSuccess, BiConsumer<CommunicationErrors, String> onFailure) {
        try {
            if (handleNoNetworkSimulation(onFailure)) return;

            apiService.getOfflineLogins(request).enqueue(new Callback<OfflineLoginsResponse>() {
                @Override
                public void onResponse(Call<OfflineLoginsResponse> call, Response<OfflineLoginsResponse> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        onSuccess.accept(response.body());
                    } else {
                        notifyFailure(onFailure, CommunicationErrors.OTHER, "Failed to get offline logins");
                    }
                }

                @Override
                public void onFailure(Call<OfflineLoginsResponse> call, Throwable t) {
                    notifyFailure(onFailure, CommunicationErrors.NETWORK_ERROR, "Network error: " + t.getMessage());
                }
            });
        } catch (Exception e) {
            notifyFailure(onFailure, CommunicationErrors.OTHER, "Unexpected error when attempting to get offline logins");
        }
    }

    /**
     * The JSON body carries the user id and session token fields. The outcome mapping matches the
     * other calls with a Consumer success callback.
     */
    @Override
    public void retrieveMessages(AuthorizedRequest request, Consumer<MessagesResponse> onSuccess, BiConsumer<CommunicationErrors, String> onFailure) {
        try {
            if (handleNoNetworkSimulation(onFailure)) return;

            apiService.retrieveMessages(request).enqueue(new Callback<MessagesResponse>() {
                @Override
                public void onResponse(Call<MessagesResponse> call, retrofit2.Response<MessagesResponse> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        onSuccess.accept(response.body());
                    } else {
                        notifyFailure(onFailure, CommunicationErrors.OTHER, "Failed to retrieve messages");
                    }
                }

                @Override
                public void onFailure(Call<MessagesResponse> call, Throwable t) {
                    notifyFailure(onFailure, CommunicationErrors.NETWORK_ERROR, "Network error: " + t.getMessage());
                }
            });
        } catch (Exception e) {
            notifyFailure(onFailure, CommunicationErrors.OTHER, "Unexpected error when attempting to retrieve messages");
        }
    }

    /**
     * Success is any 2xx status, with no body read. The failure text appends the HTTP reason
     * phrase from response.message(), which is empty under HTTP/2.
     */
    @Override
    public void uploadFile(UploadFileRequest request, Runnable onSuccess, BiConsumer<CommunicationErrors, String> onFailure) {
        try {
            if (handleNoNetworkSimulation(onFailure)) return;

            apiService.uploadFile(request).enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, retrofit2.Response<Void> response) {
                    if (response.isSuccessful()) {
                        notifySuccess(onSuccess);
                    } else {
                        notifyFailure(onFailure, CommunicationErrors.OTHER, "Failed to update file: " + response.message());
                    }
                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                    notifyFailure(onFailure, CommunicationErrors.NETWORK_ERROR, "Network error: " + t.getMessage());
                }
            });
        } catch (Exception e) {
            notifyFailure(onFailure, CommunicationErrors.OTHER, "Unexpected error when attempting to upload file");
        }
    }

    /**
     * The request serializes itself through toJson, and the string is wrapped as an
     * application/json body, so the Gson converter is not used. An exception from toJson is
     * reported through the catch as OTHER.
     */
    @Override
    public void sendTrackingEvents(SendTrackingEventsRequest request, Runnable onSuccess, BiConsumer<CommunicationErrors, String> onFailure) {
        try {
            if (handleNoNetworkSimulation(onFailure)) return;

            // OkHttp encodes the string as UTF-8 when the media type names no charset.
            RequestBody body = RequestBody.create(request.toJson(), MediaType.parse("application/json"));
            apiService.sendTrackingEvents(body).enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, retrofit2.Response<Void> response) {
                    if (response.isSuccessful()) {
                        notifySuccess(onSuccess);
                    } else {
                        notifyFailure(onFailure, CommunicationErrors.OTHER, "Failed to send tracking events: " + response.code());
                    }
                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                    notifyFailure(onFailure, CommunicationErrors.NETWORK_ERROR, "Network error: " + t.getMessage());
                }
            });
        } catch (Exception e) {
            notifyFailure(onFailure, CommunicationErrors.OTHER, "Unexpected error when attempting to send tracking events");
        }
    }

    /**
     * A GET with no parameters. A successful status with no body still counts as a failure and is
     * reported as OTHER.
     */
    @Override
    public void readOrder(Consumer<ReadOrderResponse> onSuccess, BiConsumer<CommunicationErrors, String> onFailure) {
        try {
            if (handleNoNetworkSimulation(onFailure)) return;

            apiService.readOrder().enqueue(new Callback<ReadOrderResponse>() {
                @Override
                public void onResponse(Call<ReadOrderResponse> call, retrofit2.Response<ReadOrderResponse> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        onSuccess.accept(response.body());
                    } else {
                        notifyFailure(onFailure, CommunicationErrors.OTHER, "Failed to read order");
                    }
                }

                @Override
                public void onFailure(Call<ReadOrderResponse> call, Throwable t) {
                    notifyFailure(onFailure, CommunicationErrors.NETWORK_ERROR, "Network error: " + t.getMessage());
                }
            });
        } catch (Exception e) {
            notifyFailure(onFailure, CommunicationErrors.OTHER, "Unexpected error when attempting to read order");
        }
    }

    /**
     * Success means any 2xx status, as in uploadFile. The failure text carries the numeric status,
     * for example "Failed to store order: 500".
     */
    @Override
    public void storeOrder(StoreOrderRequest request, Runnable onSuccess, BiConsumer<CommunicationErrors, String> onFailure) {
        try {
            if (handleNoNetworkSimulation(onFailure)) return;

            apiService.storeOrder(request).enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, retrofit2.Response<Void> response) {
                    if (response.isSuccessful()) {
                        notifySuccess(onSuccess);
                    } else {
                        notifyFailure(onFailure, CommunicationErrors.OTHER, "Failed to store order: " + response.code());
                    }
                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                    notifyFailure(onFailure, CommunicationErrors.NETWORK_ERROR, "Network error: " + t.getMessage());
                }
            });
        } catch (Exception e) {
            notifyFailure(onFailure, CommunicationErrors.OTHER, "Unexpected error when attempting to store order");
        }
    }

    /**
     * Checked first in every call. With the simulateNoNetwork cheat mode on, no request is built
     * and onFailure gets NETWORK_ERROR synchronously. A true result tells the caller to return at
     * once.
     */
    private boolean handleNoNetworkSimulation(BiConsumer<CommunicationErrors, String> onFailure) {
        if (Cheats.isMode("simulateNoNetwork")) {
            notifyFailure(onFailure, CommunicationErrors.NETWORK_ERROR, "No network simulation");
            return true;
        }
        return false;
    }

    /**
     * Runs the success callback only when it is not null, so the Runnable-based calls accept a
     * null onSuccess.
     */
    private void notifySuccess(Runnable onSuccess) {
        if (onSuccess != null) {
            onSuccess.run();
        }
    }

    /**
     * Logs every failure message under the NETWORK tag, even when no callback is given, then
     * passes the error and message to the callback if there is one. login also sends its onTimeout
     * callback through here.
     */
    private void notifyFailure(BiConsumer<CommunicationErrors, String> onFailure, CommunicationErrors error, String message) {
        Debug.error("NETWORK", message);
        if (onFailure != null) {
            onFailure.accept(error, message);
        }
    }
}
