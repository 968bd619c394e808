/*
 * Keeps one user's synced items and each device's queue of what it has still to fetch, all in
 * memory. receive applies a device's insert (operation 1), update (0) or delete (2) and queues the
 * result for the other devices. take hands queued entries out and stamps the version sent. ack
 * drops an entry only when that stamp still matches the item's version, so an item changed after
 * it was handed out is sent again. An ack that comes before any take leaves the entry queued.
 */
package localserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * One user's synced items of one kind (messages or calls). Each item has the server's id, its
 * current fields and, per device, the id the device gave it. Each device has a queue of the
 * items it has still to get; an item stays queued until the device acknowledges the state it
 * was handed, so a device that loses a response gets the item again on its next sync.
 */
final class SyncBook {

    static final class Item {
        final int id;
        final JSONObject fields = new JSONObject();
        boolean deleted;
        int version;
        final Map<Integer, Integer> deviceIds = new HashMap<>();
        /** Runs once, when a device first acknowledges the item (a friend's message arrived). */
        Runnable onDelivered;

        Item(int id) {
            this.id = id;
        }
    }

    private static final class Pending {
        boolean delete;
        int sentVersion = -1;
    }

    final String idKey;
    final String deviceIdKey;
    private final JSONObject defaults;
    private final List<String> optional;
    final Map<Integer, Item> items = new LinkedHashMap<>();
    private final Map<Integer, Map<Integer, Pending>> queues = new HashMap<>();

    SyncBook(String idKey, String deviceIdKey, JSONObject defaults, String... optional) {
        this.idKey = idKey;
        this.deviceIdKey = deviceIdKey;
        this.defaults = defaults;
        this.optional = Arrays.asList(optional);
    }

    /** A new item with the defaults overwritten by the given fields. */
    Item create(int id, JSONObject values) {
        Item item = new Item(id);
        for (String key : defaults.keySet()) {
            item.fields.put(key, defaults.get(key));
        }
        apply(item, values);
        items.put(id, item);
        return item;
    }

    /** Takes over the item fields the values carry; absent and null fields stay. */
    void apply(Item item, JSONObject values) {
        for (String key : values.keySet()) {
            if ((defaults.has(key) || optional.contains(key)) && !values.isNull(key)) {
                item.fields.put(key, values.get(key));
            }
        }
        item.version++;
    }

    /**
     * Queues the item's current state for each of the devices except the one the change came
     * from, and returns the devices that got something to fetch.
     */
    Set<Integer> queue(Item item, Collection<Integer> deviceIds, int fromDevice) {
        Set<Integer> touched = new HashSet<>();
        for (Integer device : deviceIds) {
            if (device == fromDevice) {
                continue;
            }
            Map<Integer, Pending> queue = queues.computeIfAbsent(device, d -> new LinkedHashMap<>());
            Pending pending = queue.get(item.id);
            boolean known = item.deviceIds.containsKey(device);
            if (item.deleted) {
                if (!known && (pending == null || pending.sentVersion < 0)) {
                    // the device never got the item: nothing to delete there
                    queue.remove(item.id);
                    continue;
                }
                pending = new Pending();
                pending.delete = true;
                queue.put(item.id, pending);
            } else if (pending == null) {
                queue.put(item.id, new Pending());
            } else if (!pending.delete) {
                pending.sentVersion = -1;
            }
            touched.add(device);
        }
        return touched;
    }

    /**
     * Handles a device's sync: an insert gets a new server id (or, sent again, the one it got
     * before), an update takes over the fields, a delete removes the item; each change is queued
     * for the user's other devices. Returns the acknowledgement for the device.
     */
    JSONObject receive(int device, JSONObject sync, Collection<Integer> deviceIds, Set<Integer> touched,
            IdSource ids) {
        int id = sync.optInt(idKey);
        int deviceItemId = sync.optInt(deviceIdKey);
        int operation = sync.optInt("operation");
        Item item = id > 0 ? items.get(id) : null;
        if (item == null && operation == 1 && deviceItemId > 0) {
            item = byDevice(device, deviceItemId);
        }
        if (item == null && operation == 1) {
            item = create(ids.next(), sync);
            item.deviceIds.put(device, deviceItemId);
            touched.addAll(queue(item, deviceIds, device));
        } else if (item != null && item.deleted) {
            if (operation != 2) {
                // the device still holds an item deleted elsewhere
                touched.addAll(queue(item, List.of(device), -1));
            }
        } else if (item != null) {
            if (operation == 2) {
                item.deleted = true;
                item.deviceIds.remove(device);
                Map<Integer, Pending> queue = queues.get(device);
                if (queue != null) {
                    queue.remove(item.id);
                }
            } else {
                if (deviceItemId > 0) {
                    item.deviceIds.put(device, deviceItemId);
                }
                apply(item, sync);
            }
            touched.addAll(queue(item, deviceIds, device));
        }
        return new JSONObject().put(idKey, item == null ? id : item.id).put(deviceIdKey, deviceItemId)
                .put("operation", operation);
    }

    /**
     * Handles a device's acknowledgement of an item it was handed: it learns the device's id for
     * the item and leaves the queue unless the item changed since it was handed out.
     */
    void ack(int device, JSONObject ack) {
        int id = ack.optInt(idKey);
        int deviceItemId = ack.optInt(deviceIdKey);
        int operation = ack.optInt("operation");
        Item item = items.get(id);
        Map<Integer, Pending> queue = queues.get(device);
        Pending pending = queue == null ? null : queue.get(id);
        if (item == null) {
            return;
        }
        if (operation == 2) {
            item.deviceIds.remove(device);
            if (pending != null && pending.delete) {
                queue.remove(id);
            }
            return;
        }
        if (deviceItemId > 0) {
            item.deviceIds.put(device, deviceItemId);
        }
        if (pending != null && !pending.delete && pending.sentVersion >= 0) {
            if (pending.sentVersion == item.version) {
                queue.remove(id);
            } else {
                pending.sentVersion = -1;
            }
        }
        if (item.onDelivered != null && operation == 1) {
            Runnable delivered = item.onDelivered;
            item.onDelivered = null;
            delivered.run();
        }
    }

    /**
     * Up to limit queued items for the device, oldest first: an item the device already knows
     * goes as an update with its id on the device, one it does not know as an insert, a deleted
     * one as a delete.
     */
    List<JSONObject> take(int device, int limit) {
        List<JSONObject> syncs = new ArrayList<>();
        Map<Integer, Pending> queue = queues.get(device);
        if (queue == null) {
            return syncs;
        }
        for (Map.Entry<Integer, Pending> entry : queue.entrySet()) {
            if (syncs.size() >= limit) {
                break;
            }
            Item item = items.get(entry.getKey());
            Pending pending = entry.getValue();
            Integer deviceItemId = item.deviceIds.get(device);
            JSONObject sync = new JSONObject().put(idKey, item.id)
                    .put(deviceIdKey, deviceItemId == null ? 0 : deviceItemId);
            if (pending.delete) {
                sync.put("operation", 2);
            } else {
                sync.put("operation", deviceItemId == null ? 1 : 0);
                for (String key : item.fields.keySet()) {
                    sync.put(key, item.fields.get(key));
                }
            }
            pending.sentVersion = item.version;
            syncs.add(sync);
        }
        return syncs;
    }

    boolean hasPending(int device) {
        Map<Integer, Pending> queue = queues.get(device);
        return queue != null && !queue.isEmpty();
    }

    /** Queues the newest limit items that are not deleted for a new device (history restore). */
    void restore(int device, int limit) {
        List<Item> live = new ArrayList<>();
        for (Item item : items.values()) {
            if (!item.deleted) {
                live.add(item);
            }
        }
        for (Item item : live.subList(Math.max(0, live.size() - limit), live.size())) {
            queue(item, List.of(device), -1);
        }
    }

    /** Forgets a device that is gone. */
    void forget(int device) {
        queues.remove(device);
        for (Item item : items.values()) {
            item.deviceIds.remove(device);
        }
    }

    private Item byDevice(int device, int deviceItemId) {
        for (Item item : items.values()) {
            Integer known = item.deviceIds.get(device);
            if (known != null && known == deviceItemId) {
                return item;
            }
        }
        return null;
    }

    interface IdSource {
        int next();
    }
}
