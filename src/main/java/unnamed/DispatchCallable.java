/*
 * Packs one of several no-argument actions into a single callable. Kind picks the branch in
 * invoke, and first and second carry that branch's two inputs, which are cast to whatever that
 * branch expects. Branches build descriptors, collect alternative element names, forward to screen
 * and adapter helpers, unregister a network callback, create a client header, or send device
 * JSON-RPC requests. The kind is fixed at construction, so an instance always takes the same
 * branch.
 */
package unnamed;

import android.net.ConnectivityManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import se.synenia.media.reader.databinding.FragmentWebBinding;
import se.synenia.media.reader.fragment.WebFragment;
import se.synenia.media.reader.replica.screens.state.ReplicaScreenData;
import se.synenia.media.reader.replica.screens.state.ReplicaScreenMode;
import se.synenia.media.reader.screens.adapter.PublicationPreviewAdapter;
import se.synenia.media.reader.screens.adapter.items.CollapsibleTextItem;
import se.synenia.prenly.domain.model.ProductPurchaseValidationParams;
import se.synenia.prenly.domain.model.PurchaseValidationParams;
import se.synenia.prenlyapi.api.ClientHeaderCreator;

public final class DispatchCallable implements mk2 {
    /**
     * Branch selector read by invoke; the two-argument constructor sets it to 1.
     */
    public final int kind;
    public final Object first;
    public final Object second;

    /**
     * Stores the selector and inputs without checking them against the casts in invoke; a mismatch
     * shows up as a ClassCastException only when invoke runs.
     */
    public DispatchCallable(int i, Object obj, Object obj2) {
        this.kind = i;
        this.first = obj;
        this.second = obj2;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0: {
                String serialName = (String) this.first;
                xj6 serializer = (xj6) this.second;
                // Passes serialName, ee5.b, an empty mn6 array and a wj6 wrapping the serializer
                // to el8.g; kind 2 follows the same pattern with j87.d and an ie5.
                return el8.g(serialName, ee5.b, new mn6[0], new wj6(serializer, 0));
            }
            case 1: {
                fy1 serializer = (fy1) this.second;
                String serialName = (String) this.first;
                mn6 descriptor = (mn6) serializer.d;
                // Builds the enum descriptor lazily when none was supplied.
                if (descriptor == null) {
                    // Sizes the descriptor by values.length and passes each constant's name() to k
                    // in the order values holds them; the result is not written back to
                    // serializer.d.
                    Enum[] values = (Enum[]) serializer.c;
                    yx1 enumDescriptor = new yx1(serialName, values.length);
                    descriptor = enumDescriptor;
                    for (Enum value : values) {
                        enumDescriptor.k(value.name(), false);
                    }
                }
                return descriptor;
            }
            case 2: {
                String serialName = (String) this.first;
                return el8.g(serialName, j87.d, new mn6[0], new ie5((fy1) this.second, 2));
            }
            case 3: {
                mn6 descriptor = (mn6) this.first;
                le3 json = (le3) this.second;
                LinkedHashMap linkedHashMap = new LinkedHashMap();
                // Names are lowercased only when json.a.m is set and descriptor.c() equals un6.a;
                // otherwise only alternative names are recorded.
                boolean lowercaseNames = json.a.m && ft0.h(descriptor.c(), un6.a);
                s39.y(descriptor, json);
                int count = descriptor.f();
                for (int index = 0; index < count; index++) {
                    Iterable annotations = (Iterable) descriptor.h(index);
                    ArrayList matching = new ArrayList();
                    // Keeps only the hg3 annotations of this element; gr0.i3 reduces them to one
                    // value, which may be null, and a null result adds nothing.
                    for (Object annotation : annotations) {
                        if (annotation instanceof hg3) {
                            matching.add(annotation);
                        }
                    }
                    hg3 alternativeNames = (hg3) gr0.i3(matching);
                    if (alternativeNames != null) {
                        String[] names = alternativeNames.names();
                        if (names != null) {
                            for (String name : names) {
                                if (lowercaseNames) {
                                    name = name.toLowerCase(Locale.ROOT);
                                    ft0.n(name, "toLowerCase(...)");
                                }
                                s39.a(linkedHashMap, descriptor, name, index);
                            }
                        }
                    }
                    // With lowercasing on, the element's own name is also recorded in lower case,
                    // so an element named "Title" is passed to s39.a as "title". With lowercasing
                    // off, elementName stays null and only alternative names go in.
                    String elementName;
                    if (lowercaseNames) {
                        elementName = descriptor.g(index).toLowerCase(Locale.ROOT);
                        ft0.n(elementName, "toLowerCase(...)");
                    } else {
                        elementName = null;
                    }
                    if (elementName != null) {
                        s39.a(linkedHashMap, descriptor, elementName, index);
                    }
                }
                // An empty map is replaced by wv1.a rather than being returned.
                return linkedHashMap.isEmpty() ? wv1.a : linkedHashMap;
            }
            case 4: {
                mn6 descriptor = (mn6) this.first;
                tx1.C(this.second);
                int count = descriptor.f();
                String[] strArr = new String[count];
                if (count > 0) {
                    descriptor.g(0);
                    throw null;
                }
                return strArr;
            }
            // Kinds 5 to 7 hand both inputs straight to static helpers on the web fragment,
            // replica screen data and preview adapter.
            case 5:
                return WebFragment.createSetupParameters((WebFragment) this.first, (FragmentWebBinding) this.second);
            case 6:
                return ReplicaScreenData.stateForMode((ReplicaScreenData) this.first, (ReplicaScreenMode) this.second);
            case 7:
                return PublicationPreviewAdapter.onCollapsibleTextToggled((PublicationPreviewAdapter) this.first, (CollapsibleTextItem) this.second);
            case 8: {
                ud networkObserver = (ud) this.first;
                ConnectivityManager.NetworkCallback networkCallback = (ConnectivityManager.NetworkCallback) this.second;
                // Unregisters the callback through the ConnectivityManager held in ud.a, then
                // returns ju7.a as the result.
                networkObserver.a.unregisterNetworkCallback(networkCallback);
                return ju7.a;
            }
            case 9:
                return ClientHeaderCreator.createHeader((String) this.first, (String) this.second);
            case 10: {
                DeviceRepository repository = (DeviceRepository) this.first;
                PurchaseValidationParams purchaseValidationParams = (PurchaseValidationParams) this.second;
                VersionInfo versionInfo = DeviceRepository.supportedVersion;
                ft0.o(repository, "this$0");
                ft0.o(purchaseValidationParams, "$purchase");
                String packageName = purchaseValidationParams.getPackageName();
                List productIds = purchaseValidationParams.getProductIds();
                String purchaseToken = purchaseValidationParams.getPurchaseToken();
                String resourceId;
                // Only product purchase params carry a resource id; for any other params it stays
                // null and resource_id is left out of the request.
                if (purchaseValidationParams instanceof ProductPurchaseValidationParams) {
                    resourceId = ((ProductPurchaseValidationParams) purchaseValidationParams).getResourceId();
                } else {
                    resourceId = null;
                }
                ApiClientHolder apiClientHolder = repository.apiClient;
                ft0.o(packageName, "packageName");
                ft0.o(productIds, "productIds");
                ft0.o(purchaseToken, "purchaseToken");
                HashMap hashMap = new HashMap();
                hashMap.put("package_name", packageName);
                // Only the first product id is sent as product_name: ids [a, b] send a, and an
                // empty list omits the key.
                if (!productIds.isEmpty()) {
                    hashMap.put("product_name", productIds.get(0));
                }
                if (resourceId != null) {
                    hashMap.put("resource_id", resourceId);
                }
                hashMap.put("payload", purchaseToken);
                // Sends the map as a Device.purchase request through the repository's api client
                // and returns whatever execute produces.
                return apiClientHolder.execute(new JsonRpcRequest(hashMap, "Device.purchase", 0), false);
            }
            // Any kind other than 0 to 10 lands here and sends the device info map, wrapped under
            // the key data, as a Device.supportCode request.
            default: {
                DeviceRepository repository = (DeviceRepository) this.first;
                Map map = (Map) this.second;
                VersionInfo versionInfo = DeviceRepository.supportedVersion;
                ft0.o(repository, "this$0");
                ft0.o(map, "$deviceInfo");
                ApiClientHolder apiClientHolder2 = repository.apiClient;
                HashMap hashMap2 = new HashMap();
                hashMap2.put("data", map);
                return apiClientHolder2.execute(new JsonRpcRequest(hashMap2, "Device.supportCode", 0), false);
            }
        }
    }

    /**
     * Shortcut for kind 1 that takes the name first and the serializer second.
     */
    public DispatchCallable(String serialName, fy1 serializer) {
        this.kind = 1;
        this.second = serializer;
        this.first = serialName;
    }
}
