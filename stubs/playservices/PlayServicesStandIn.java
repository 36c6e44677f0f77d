/*
 * Stand-in for Google Play services, the host that serves the Wearable data layer between a
 * paired phone and watch. It is not Play services and talks to no device: a Robolectric shadow of
 * Wearable hands out the clients below, which answer from the state that a test or the start sets
 * here (the nodes that advertise a capability, the connected nodes), record what the app puts, and
 * deliver data items with their assets to a listener service as the host does.
 */
package playservices;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.wear.remote.interactions.RemoteActivityHelper;

import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemAsset;
import com.google.android.gms.wearable.DataItemBuffer;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeClient;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class PlayServicesStandIn {
    /** The state of the host that serves this test's app, made anew with each app. */
    public static final class Host {
        /** The nodes that advertise each capability, by its name. */
        public final Map<String, Set<Node>> capabilityNodes = new HashMap<>();
        /** The nodes connected to this device. */
        public final List<Node> connectedNodes = new ArrayList<>();
        /** What the app put with putDataItem, in order. */
        public final List<PutDataRequest> putRequests = new ArrayList<>();
        /** The capability listeners that the app added, with the capability that each listens to. */
        public final Map<CapabilityClient.OnCapabilityChangedListener, String> capabilityListeners = new HashMap<>();
        /** The bytes of the assets of delivered data items, kept under each asset's id. */
        final Map<String, byte[]> assetBytes = new HashMap<>();
    }

    private static final Map<Context, Host> hosts = new WeakHashMap<>();

    public static synchronized Host host() {
        return hosts.computeIfAbsent(RuntimeEnvironment.getApplication(), app -> new Host());
    }

    private PlayServicesStandIn() {
    }

    public static Node node(String id, String displayName) {
        return new Node() {
            public String getId() { return id; }
            public String getDisplayName() { return displayName; }
            public boolean isNearby() { return true; }
        };
    }

    /**
     * Hands the data items that the host makes of these requests to the listener, as TYPE_CHANGED
     * events, on a thread of its own as Play services does, and waits for it.
     */
    public static void deliver(WearableListenerService listener, PutDataRequest... requests) throws InterruptedException {
        Thread thread = new Thread(() -> listener.onDataChanged(dataEvents(requests)));
        thread.start();
        thread.join();
    }

    static DataEventBuffer dataEvents(PutDataRequest... requests) {
        List<DataEvent> events = new ArrayList<>();
        for (PutDataRequest request : requests) {
            DataItem dataItem = dataItem(request);
            events.add(new DataEvent() {
                public int getType() { return DataEvent.TYPE_CHANGED; }
                public DataItem getDataItem() { return dataItem; }
                public DataEvent freeze() { return this; }
                public boolean isDataValid() { return true; }
            });
        }
        return new DataEventBuffer(null) {
            @Override
            public Iterator<DataEvent> iterator() {
                return events.iterator();
            }
        };
    }

    /** The host keeps an asset's bytes and hands the data item only the asset's id. */
    static DataItem dataItem(PutDataRequest request) {
        Map<String, DataItemAsset> assets = new HashMap<>();
        for (Map.Entry<String, Asset> entry : request.getAssets().entrySet()) {
            String id = "asset" + host().assetBytes.size();
            host().assetBytes.put(id, bytesOf(entry.getValue()));
            assets.put(entry.getKey(), new DataItemAsset() {
                public String getId() { return id; }
                public String getDataItemKey() { return entry.getKey(); }
                public DataItemAsset freeze() { return this; }
                public boolean isDataValid() { return true; }
            });
        }
        return new DataItem() {
            public Uri getUri() { return request.getUri(); }
            public byte[] getData() { return request.getData(); }
            public Map<String, DataItemAsset> getAssets() { return assets; }
            public DataItem setData(byte[] data) { throw new UnsupportedOperationException(); }
            public DataItem freeze() { return this; }
            public boolean isDataValid() { return true; }
        };
    }

    /** An asset's own bytes: play-services-wearable 19.0.0 names their getter zza. */
    static byte[] bytesOf(Asset asset) {
        return asset.zza();
    }

    /** The host hands an asset over a pipe, which holds only part of it at a time. */
    static InputStream pipe(byte[] bytes) {
        try {
            PipedOutputStream out = new PipedOutputStream();
            PipedInputStream in = new PipedInputStream(out);
            new Thread(() -> {
                try (out) {
                    out.write(bytes);
                } catch (IOException e) {
                    // The reader stopped before the end.
                }
            }).start();
            return in;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The activities that RemoteActivityHelper asked the Wear OS companion app to start on the phone. */
    public static List<Intent> remoteActivityRequests() {
        List<Intent> requests = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (RemoteActivityHelper.ACTION_REMOTE_INTENT.equals(intent.getAction())) {
                requests.add(RemoteActivityHelper.getTargetIntent(intent));
            }
        }
        return requests;
    }

    @Implements(Wearable.class)
    public static class ShadowWearable {
        @Implementation
        protected static DataClient getDataClient(Context context) {
            return new StandInDataClient(context);
        }

        @Implementation
        protected static CapabilityClient getCapabilityClient(Activity activity) {
            return new StandInCapabilityClient(activity);
        }

        @Implementation
        protected static NodeClient getNodeClient(Context context) {
            return new StandInNodeClient(context);
        }
    }

    /** DataHolder, built for Android, fails the JVM's verifier: the host's buffers hold none. */
    @Implements(DataEventBuffer.class)
    public static class ShadowDataEventBuffer {
        @Implementation
        protected void __constructor__(DataHolder dataHolder) {
        }
    }

    static class StandInDataClient extends DataClient {
        StandInDataClient(Context context) {
            super(context, GoogleApi.Settings.DEFAULT_SETTINGS);
        }

        @Override
        public Task<DataItem> putDataItem(PutDataRequest request) {
            host().putRequests.add(request);
            return Tasks.forResult(dataItem(request));
        }

        @Override
        public Task<GetFdForAssetResponse> getFdForAsset(Asset asset) {
            byte[] bytes = bytesOf(asset) != null ? bytesOf(asset) : host().assetBytes.get(asset.getDigest());
            if (bytes == null) {
                return Tasks.forException(new IllegalArgumentException("Unknown asset"));
            }
            return Tasks.forResult(new GetFdForAssetResponse() {
                public InputStream getInputStream() { return pipe(bytes); }
                public ParcelFileDescriptor getFdForAsset() { throw new UnsupportedOperationException(); }
                public void release() { }
            });
        }

        public Task<Void> addListener(OnDataChangedListener listener) { throw new UnsupportedOperationException(); }
        public Task<Void> addListener(OnDataChangedListener listener, Uri uri, int filterType) { throw new UnsupportedOperationException(); }
        public Task<Integer> deleteDataItems(Uri uri) { throw new UnsupportedOperationException(); }
        public Task<Integer> deleteDataItems(Uri uri, int filterType) { throw new UnsupportedOperationException(); }
        public Task<DataItem> getDataItem(Uri uri) { throw new UnsupportedOperationException(); }
        public Task<DataItemBuffer> getDataItems() { throw new UnsupportedOperationException(); }
        public Task<DataItemBuffer> getDataItems(Uri uri) { throw new UnsupportedOperationException(); }
        public Task<DataItemBuffer> getDataItems(Uri uri, int filterType) { throw new UnsupportedOperationException(); }
        public Task<GetFdForAssetResponse> getFdForAsset(DataItemAsset asset) { throw new UnsupportedOperationException(); }
        public Task<Boolean> removeListener(OnDataChangedListener listener) { throw new UnsupportedOperationException(); }
    }

    static class StandInCapabilityClient extends CapabilityClient {
        StandInCapabilityClient(Context context) {
            super(context, GoogleApi.Settings.DEFAULT_SETTINGS);
        }

        @Override
        public Task<CapabilityInfo> getCapability(String capability, int nodeFilter) {
            Set<Node> nodes = new HashSet<>(host().capabilityNodes.getOrDefault(capability, Set.of()));
            return Tasks.forResult(new CapabilityInfo() {
                public String getName() { return capability; }
                public Set<Node> getNodes() { return nodes; }
            });
        }

        @Override
        public Task<Void> addListener(OnCapabilityChangedListener listener, String capability) {
            host().capabilityListeners.put(listener, capability);
            return Tasks.forResult(null);
        }

        @Override
        public Task<Boolean> removeListener(OnCapabilityChangedListener listener, String capability) {
            return Tasks.forResult(host().capabilityListeners.remove(listener, capability));
        }

        public Task<Void> addListener(OnCapabilityChangedListener listener, Uri uri, int filterType) { throw new UnsupportedOperationException(); }
        public Task<Void> addLocalCapability(String capability) { throw new UnsupportedOperationException(); }
        public Task<Map<String, CapabilityInfo>> getAllCapabilities(int nodeFilter) { throw new UnsupportedOperationException(); }
        public Task<Boolean> removeListener(OnCapabilityChangedListener listener) { throw new UnsupportedOperationException(); }
        public Task<Void> removeLocalCapability(String capability) { throw new UnsupportedOperationException(); }
    }

    static class StandInNodeClient extends NodeClient {
        StandInNodeClient(Context context) {
            super(context, GoogleApi.Settings.DEFAULT_SETTINGS);
        }

        @Override
        public Task<List<Node>> getConnectedNodes() {
            return Tasks.forResult(new ArrayList<>(host().connectedNodes));
        }

        /** Every node runs the Wear OS companion app, which takes remote activity requests. */
        @Override
        public Task<String> getCompanionPackageForNode(String nodeId) {
            return Tasks.forResult(RemoteActivityHelper.DEFAULT_PACKAGE);
        }

        public Task<Node> getLocalNode() { throw new UnsupportedOperationException(); }
        public Task<String> getNodeId(String nodeId) { throw new UnsupportedOperationException(); }
    }
}
