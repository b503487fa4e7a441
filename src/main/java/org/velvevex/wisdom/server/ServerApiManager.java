/*
 * Contract for asynchronous server calls, looked up by name in the Facilities registry. Each
 * method reports through callbacks rather than return values. Success passes a parsed response, or
 * runs a Runnable when there is no body. Failure passes a CommunicationErrors value with a
 * message. Only login has a separate timeout callback.
 */
package org.velvevex.wisdom.server;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.velvevex.wisdom.facilities.Facilities;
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

/**
 * Manages server API calls
 */
public interface ServerApiManager {
    /**
     * Key shared by getInstance and by the implementation's registration, so both must use this
     * exact string.
     */
    String FACILITY_NAME = "ServerApiManager";

    /**
     * Casts whatever the registry holds under the name, so a non-null facility of another type
     * there throws ClassCastException.
     */
    static ServerApiManager getInstance() {
        return (ServerApiManager) Facilities.getFacility(FACILITY_NAME);
    }

    /**
     * In the default implementation, onTimeout receives only TIMEOUT; wrong credentials, network
     * errors and unexpected errors go to onFailure.
     */
    void login(LoginRequest request, Consumer<LoginResponse> onSuccess, BiConsumer<CommunicationErrors, String> onFailure, BiConsumer<CommunicationErrors, String> onTimeout);

    void storeUpdates(StoreUpdatesRequest request, Consumer<StoreUpdatesResponse> onSuccess, BiConsumer<CommunicationErrors, String> onFailure);

    void getUsersUpdateIds(GetUsersUpdateIdsRequest request, Consumer<GetUsersUpdateIdsResponse> onSuccess, BiConsumer<CommunicationErrors, String> onFailure);

    void getOfflineLogins(OfflineLoginsRequest request, Consumer<OfflineLoginsResponse> onSuccess, BiConsumer<CommunicationErrors, String> onFailure);

    void retrieveMessages(AuthorizedRequest request, Consumer<MessagesResponse> onSuccess, BiConsumer<CommunicationErrors, String> onFailure);

    /**
     * Calls with a Runnable success callback have no response body to hand back; success means a
     * 2xx status.
     */
    void uploadFile(UploadFileRequest request, Runnable onSuccess, BiConsumer<CommunicationErrors, String> onFailure);

    void sendTrackingEvents(SendTrackingEventsRequest request, Runnable onSuccess, BiConsumer<CommunicationErrors, String> onFailure);

    void readOrder(Consumer<ReadOrderResponse> onSuccess, BiConsumer<CommunicationErrors, String> onFailure);

    void storeOrder(StoreOrderRequest request, Runnable onSuccess, BiConsumer<CommunicationErrors, String> onFailure);
}
