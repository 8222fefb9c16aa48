/*
 * Stand-in for Google Play services' Nearby Connections API, which needs the Play services app and a
 * device's radio. This one is an in-process medium: it carries advertising, discovery, connection
 * requests and messages between the connected GoogleApiClients of one application, so that two
 * activities of one process act as two devices. Results and callbacks arrive on the main looper.
 */
package com.google.android.gms.nearby.connection;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Connections {
    public static final int MAX_RELIABLE_MESSAGE_LEN = 4096;
    public static final int MAX_UNRELIABLE_MESSAGE_LEN = 1168;

    public interface ConnectionRequestListener {
        void onConnectionRequest(String remoteEndpointId, String remoteDeviceId, String remoteEndpointName, byte[] payload);
    }

    public interface EndpointDiscoveryListener {
        void onEndpointFound(String endpointId, String deviceId, String serviceId, String name);

        void onEndpointLost(String endpointId);
    }

    public interface MessageListener {
        void onMessageReceived(String remoteEndpointId, byte[] payload, boolean isReliable);

        void onDisconnected(String remoteEndpointId);
    }

    public interface ConnectionResponseCallback {
        void onConnectionResponse(String remoteEndpointId, Status status, byte[] payload);
    }

    public interface StartAdvertisingResult extends Result {
    }

    /** What the medium knows of one connected client. */
    private static final class Endpoint {
        final Context application;
        final String id;
        final String deviceId;
        String name;
        String advertisedServiceId;
        ConnectionRequestListener requestListener;
        String discoveredServiceId;
        EndpointDiscoveryListener discoveryListener;
        /** Requests waiting for an answer, by requester id. */
        final Map<String, Request> requests = new HashMap<>();
        /** This side's message listener, by connected peer id. */
        final Map<String, MessageListener> peers = new HashMap<>();

        Endpoint(Context context, int number) {
            application = context.getApplicationContext();
            // Ids are "endpoint" or "device" plus a count shared across the whole process,
            // starting at 1, while real ids come from the Nearby service.
            id = "endpoint" + number;
            deviceId = "device" + number;
        }
    }

    private static final class Request {
        final ConnectionResponseCallback callback;
        final MessageListener messageListener;

        Request(ConnectionResponseCallback callback, MessageListener messageListener) {
            this.callback = callback;
            this.messageListener = messageListener;
        }
    }

    private final Map<GoogleApiClient, Endpoint> endpoints = new LinkedHashMap<>();
    private int endpointCount;

    private Endpoint endpoint(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        Endpoint endpoint = endpoints.get(client);
        if (endpoint == null) {
            endpoint = new Endpoint(client.getContext(), ++endpointCount);
            endpoints.put(client, endpoint);
        }
        return endpoint;
    }

    private List<Endpoint> others(Endpoint me) {
        List<Endpoint> others = new ArrayList<>();
        for (Endpoint endpoint : endpoints.values()) {
            // Only clients of the same application see each other, so this medium never reaches
            // another process or device the way the real radio does.
            if (endpoint != me && endpoint.application == me.application) {
                others.add(endpoint);
            }
        }
        return others;
    }

    private Endpoint find(Endpoint me, String endpointId) {
        for (Endpoint endpoint : others(me)) {
            if (endpoint.id.equals(endpointId)) {
                return endpoint;
            }
        }
        return null;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static PendingResult<Status> result(int statusCode) {
        return new PendingResult<>(new Status(statusCode));
    }

    private static String nameOrDevice(String name) {
        return name != null ? name : Build.MANUFACTURER + " " + Build.MODEL;
    }

    private static void found(Endpoint discoverer, Endpoint advertiser) {
        EndpointDiscoveryListener listener = discoverer.discoveryListener;
        String id = advertiser.id, deviceId = advertiser.deviceId, serviceId = advertiser.advertisedServiceId, name = advertiser.name;
        post(() -> listener.onEndpointFound(id, deviceId, serviceId, name));
    }

    /** Advertises under the service id that the manifest's meta-data names, as the real API reads it. */
    public PendingResult<StartAdvertisingResult> startAdvertising(GoogleApiClient client, String name, AppMetadata appMetadata, long durationMillis, ConnectionRequestListener listener) {
        // Both durationMillis and appMetadata are ignored, so advertising lasts until it is
        // stopped, whereas the real API ends it after a nonzero duration.
        Endpoint me = endpoint(client);
        final Status status;
        if (me.advertisedServiceId != null) {
            status = new Status(ConnectionsStatusCodes.STATUS_ALREADY_ADVERTISING);
        } else {
            Context context = client.getContext();
            try {
                me.advertisedServiceId = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                        .metaData.getString("com.google.android.gms.nearby.connection.SERVICE_ID");
            } catch (PackageManager.NameNotFoundException e) {
                throw new IllegalStateException(e);
            }
            me.name = nameOrDevice(name);
            me.requestListener = listener;
            status = new Status(ConnectionsStatusCodes.STATUS_OK);
            for (Endpoint other : others(me)) {
                if (me.advertisedServiceId.equals(other.discoveredServiceId)) {
                    found(other, me);
                }
            }
        }
        return new PendingResult<StartAdvertisingResult>(() -> status);
    }

    public void stopAdvertising(GoogleApiClient client) {
        Endpoint me = endpoint(client);
        if (me.advertisedServiceId != null) {
            for (Endpoint other : others(me)) {
                if (me.advertisedServiceId.equals(other.discoveredServiceId)) {
                    EndpointDiscoveryListener listener = other.discoveryListener;
                    post(() -> listener.onEndpointLost(me.id));
                }
            }
        }
        me.advertisedServiceId = null;
        me.requestListener = null;
    }

    public PendingResult<Status> startDiscovery(GoogleApiClient client, String serviceId, long durationMillis, EndpointDiscoveryListener listener) {
        Endpoint me = endpoint(client);
        if (me.discoveredServiceId != null) {
            return result(ConnectionsStatusCodes.STATUS_ALREADY_DISCOVERING);
        }
        // Advertisers that are already present are reported at once, and durationMillis is
        // ignored, so discovery runs until it is stopped.
        me.discoveredServiceId = serviceId;
        me.discoveryListener = listener;
        for (Endpoint other : others(me)) {
            if (serviceId.equals(other.advertisedServiceId)) {
                found(me, other);
            }
        }
        return result(ConnectionsStatusCodes.STATUS_OK);
    }

    public void stopDiscovery(GoogleApiClient client, String serviceId) {
        Endpoint me = endpoint(client);
        if (serviceId.equals(me.discoveredServiceId)) {
            me.discoveredServiceId = null;
            me.discoveryListener = null;
        }
    }

    public PendingResult<Status> sendConnectionRequest(GoogleApiClient client, String name, String remoteEndpointId, byte[] payload,
                                                       ConnectionResponseCallback callback, MessageListener messageListener) {
        Endpoint me = endpoint(client);
        Endpoint remote = find(me, remoteEndpointId);
        if (remote == null || remote.requestListener == null) {
            post(() -> callback.onConnectionResponse(remoteEndpointId, new Status(ConnectionsStatusCodes.STATUS_NOT_CONNECTED_TO_ENDPOINT), null));
            return result(ConnectionsStatusCodes.STATUS_NOT_CONNECTED_TO_ENDPOINT);
        }
        remote.requests.put(me.id, new Request(callback, messageListener));
        ConnectionRequestListener listener = remote.requestListener;
        String requesterName = nameOrDevice(name);
        post(() -> listener.onConnectionRequest(me.id, me.deviceId, requesterName, payload));
        return result(ConnectionsStatusCodes.STATUS_OK);
    }

    public PendingResult<Status> acceptConnectionRequest(GoogleApiClient client, String remoteEndpointId, byte[] payload, MessageListener messageListener) {
        Endpoint me = endpoint(client);
        Request request = me.requests.remove(remoteEndpointId);
        Endpoint remote = find(me, remoteEndpointId);
        if (request == null || remote == null) {
            return result(ConnectionsStatusCodes.STATUS_NOT_CONNECTED_TO_ENDPOINT);
        }
        me.peers.put(remote.id, messageListener);
        remote.peers.put(me.id, request.messageListener);
        post(() -> request.callback.onConnectionResponse(me.id, new Status(ConnectionsStatusCodes.STATUS_OK), payload));
        return result(ConnectionsStatusCodes.STATUS_OK);
    }

    public PendingResult<Status> rejectConnectionRequest(GoogleApiClient client, String remoteEndpointId) {
        Endpoint me = endpoint(client);
        Request request = me.requests.remove(remoteEndpointId);
        if (request == null) {
            return result(ConnectionsStatusCodes.STATUS_NOT_CONNECTED_TO_ENDPOINT);
        }
        post(() -> request.callback.onConnectionResponse(me.id, new Status(ConnectionsStatusCodes.STATUS_CONNECTION_REJECTED), null));
        return result(ConnectionsStatusCodes.STATUS_OK);
    }

    public void sendReliableMessage(GoogleApiClient client, String remoteEndpointId, byte[] payload) {
        send(client, remoteEndpointId, payload, true);
    }

    public void sendUnreliableMessage(GoogleApiClient client, String remoteEndpointId, byte[] payload) {
        send(client, remoteEndpointId, payload, false);
    }

    private void send(GoogleApiClient client, String remoteEndpointId, byte[] payload, boolean reliable) {
        Endpoint me = endpoint(client);
        Endpoint remote = find(me, remoteEndpointId);
        if (remote != null && me.peers.containsKey(remoteEndpointId) && remote.peers.containsKey(me.id)) {
            MessageListener listener = remote.peers.get(me.id);
            byte[] copy = payload.clone();
            // Reliable and unreliable messages travel the same way here, in order and without
            // loss, while over the real API unreliable messages may be lost.
            post(() -> listener.onMessageReceived(me.id, copy, reliable));
        }
    }

    public void disconnectFromEndpoint(GoogleApiClient client, String remoteEndpointId) {
        Endpoint me = endpoint(client);
        me.peers.remove(remoteEndpointId);
        Endpoint remote = find(me, remoteEndpointId);
        MessageListener listener = remote == null ? null : remote.peers.remove(me.id);
        if (listener != null) {
            post(() -> listener.onDisconnected(me.id));
        }
    }

    public void stopAllEndpoints(GoogleApiClient client) {
        Endpoint me = endpoint(client);
        stopAdvertising(client);
        if (me.discoveredServiceId != null) {
            stopDiscovery(client, me.discoveredServiceId);
        }
        for (String peerId : new ArrayList<>(me.peers.keySet())) {
            disconnectFromEndpoint(client, peerId);
        }
        me.requests.clear();
    }

    /** Called by GoogleApiClient.disconnect: the client leaves the medium. */
    public void release(GoogleApiClient client) {
        if (endpoints.containsKey(client)) {
            stopAllEndpoints(client);
            endpoints.remove(client);
        }
    }
}
