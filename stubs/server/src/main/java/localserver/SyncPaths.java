/*
 * Registers the content routes on Api, all working on the shared State. A sync request is handled
 * in a fixed order: acks first, then the device's changes, then the items queued for it. A message
 * between users creates one item in the sender's SyncBook and one in the recipient's, and the
 * recipient's first ack marks the sender's copy delivered. No SMS leaves this server: only the
 * echo recipient 0 is served, and a sponsored send is logged and answered with 204. Attachment
 * parts get upload forms from Files and URLs under attachmentBaseUrl.
 */
package localserver;

import static localserver.State.fail;
import static localserver.State.str;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The paths that move content: message and call sync, messages between users and groups, SMS
 * through the server (only to the echo contact), contact sync and friend numbers, groups and
 * attachments.
 */
final class SyncPaths {

    private static final int ORIGIN_MYSMS = 1;
    private static final int ORIGIN_FRIENDS = 2;

    private final State state;

    SyncPaths(State state) {
        this.state = state;
    }

    void register(Api api) {
        api.route("/user/message/sync", true, (request, user) -> {
            State.Device device = state.device(user, request.optInt("deviceId"));
            if (request.has("syncUnreliable") && !request.isNull("syncUnreliable")) {
                device.syncUnreliable = request.getBoolean("syncUnreliable");
            }
            return sync(user.messages, device, request, "MessagesOutOfSyncEvent", () -> state.nextMessageId++);
        });
        api.route("/user/call/sync", true, (request, user) -> sync(user.calls,
                state.device(user, request.optInt("deviceId")), request, "CallsOutOfSyncEvent", () -> state.nextCallId++));
        api.route("/user/message/send", true, this::sendMessage);
        api.route("/sms/send", true, this::sendSms);
        api.route("/sms/sponsored/send", true, (request, user) -> {
            State.log("sponsored SMS to +" + request.optLong("recipient") + " not sent: this server sends no SMS");
            throw fail(204);
        });
        api.route("/user/contact/sync", true, this::syncContacts);
        api.route("/user/contact/msisdns/a2a/get", true, this::friends);

        api.route("/group/create", true, this::createGroup);
        api.route("/group/get/groups", true, (request, user) -> {
            JSONArray list = new JSONArray();
            for (State.Group group : state.groups.values()) {
                if (group.members.contains(user.msisdn)) {
                    list.put(new JSONObject().put("groupId", group.id).put("name", group.name)
                            .put("users", group.members.size()));
                }
            }
            return new JSONObject().put("groups", list);
        });
        api.route("/group/get/users", true, (request, user) -> {
            JSONArray msisdns = new JSONArray();
            for (Long member : group(request.optInt("groupId"), user).members) {
                if (member != user.msisdn) {
                    msisdns.put(member);
                }
            }
            return new JSONObject().put("msisdns", msisdns);
        });
        api.route("/group/invite/users", true, (request, user) -> {
            State.Group group = group(request.optInt("groupId"), user);
            Set<Long> members = new HashSet<>(group.members);
            members.addAll(users(State.longs(request, "msisdns")));
            if (members.size() > state.maxGroupUsers) {
                throw fail(1001);
            }
            group.members.addAll(members);
            return null;
        });
        api.route("/group/leave", true, this::leaveGroups);
        api.route("/group/rename", true, (request, user) -> {
            State.Group group = group(request.optInt("groupId"), user);
            group.name = str(request, "name");
            for (Long member : group.members) {
                State.User other = state.users.get(member);
                if (other != null) {
                    state.notify(state.deviceIdsOf(other), "GroupNameChangedEvent",
                            new JSONObject().put("groupId", group.id).put("groupName", group.name));
                }
            }
            return null;
        });
        api.route("/group/send/message", true, this::sendGroupMessage);

        api.route("/attachment/create", true, (request, user) -> {
            State.Attachment attachment = new State.Attachment();
            attachment.key = state.randomHex(8);
            attachment.owner = user;
            state.attachments.put(attachment.key, attachment);
            return new JSONObject().put("attachmentKey", attachment.key);
        });
        api.route("/attachment/part/add", true, this::addPart);
        api.route("/attachment/part/uploaded", true, (request, user) -> {
            State.Part part = owned(request, user).parts.get(request.optInt("partId"));
            if (part == null) {
                throw fail(801);
            }
            part.uploaded = true;
            return null;
        });
        api.route("/attachment/parts/get", true, this::getParts);
        api.route("/attachment/allow/msisdns", true, (request, user) -> {
            State.Attachment attachment = owned(request, user);
            for (long msisdn : State.longs(request, "msisdns")) {
                attachment.allowed.add(msisdn);
            }
            return null;
        });
    }

    /**
     * One round of a two-way sync: the device's acknowledgements first, then its changes (each
     * acknowledged, and queued for the user's other devices), then up to syncLimit of the items
     * queued for it. The other devices that got something are told by a push event, unless the
     * device is still in its initial sync; syncInitial false ends that and tells them then.
     */
    private JSONObject sync(SyncBook book, State.Device device, JSONObject request, String event,
            SyncBook.IdSource ids) {
        JSONArray acks = request.optJSONArray("syncAcks");
        for (int i = 0; acks != null && i < acks.length(); i++) {
            book.ack(device.id, acks.getJSONObject(i));
        }
        List<Integer> deviceIds = state.deviceIdsOf(device.user);
        Set<Integer> touched = new HashSet<>();
        JSONArray answers = new JSONArray();
        JSONArray syncs = request.optJSONArray("syncs");
        String dateKey = book == device.user.messages ? "dateSent" : "dateCall";
        for (int i = 0; syncs != null && i < syncs.length(); i++) {
            JSONObject sync = syncs.getJSONObject(i);
            if (sync.optInt("operation") == 1 && sync.isNull(dateKey)) {
                sync.put(dateKey, System.currentTimeMillis());
            }
            if (book == device.user.messages) {
                queueForPhone(device, sync);
            }
            answers.put(book.receive(device.id, sync, deviceIds, touched, ids));
        }
        if (request.has("syncInitial") && !request.isNull("syncInitial") && !request.getBoolean("syncInitial")
                && device.syncInitial) {
            device.syncInitial = false;
            for (Integer other : deviceIds) {
                if (book.hasPending(other)) {
                    touched.add(other);
                }
            }
        }
        touched.remove(device.id);
        if (!device.syncInitial) {
            state.notify(touched, event, null);
        }
        JSONObject response = new JSONObject();
        List<JSONObject> handed = book.take(device.id, request.optInt("syncLimit"));
        if (!handed.isEmpty()) {
            response.put("syncs", new JSONArray(handed));
        }
        if (!answers.isEmpty()) {
            response.put("syncAcks", answers);
        }
        return response;
    }

    /**
     * An outgoing carrier message that a device which sends no SMS (a web or tablet client)
     * creates without a sent state is queued for the phone: status 4, which the phone sends.
     */
    private static void queueForPhone(State.Device device, JSONObject sync) {
        if (!device.canSendSms && sync.optInt("operation") == 1 && sync.optInt("messageId") == 0
                && !sync.optBoolean("incoming") && sync.optInt("origin") != ORIGIN_FRIENDS
                && sync.optInt("status") <= 1) {
            sync.put("status", 4);
        }
    }

    private static JSONObject message(String address, String text, boolean incoming, int status, int origin,
            long date) {
        return new JSONObject().put("address", address).put("message", text).put("incoming", incoming)
                .put("read", !incoming).put("locked", false).put("status", status).put("origin", origin)
                .put("dateSent", date);
    }

    /** Queues a message for the user's devices but one (-1: all) and tells them. */
    private void offer(State.User user, SyncBook.Item item, int fromDevice) {
        state.notify(user.messages.queue(item, state.deviceIdsOf(user), fromDevice), "MessagesOutOfSyncEvent", null);
    }

    /** The sending device, when the request names one of the user's devices; else -1. */
    private int sender(JSONObject request, State.User user) {
        State.Device device = state.devices.get(request.optInt("deviceId"));
        return device != null && device.user == user ? device.id : -1;
    }

    private static String text(JSONObject request) {
        String text = str(request, "message");
        if (text == null || text.isEmpty()) {
            throw fail(200);
        }
        return text;
    }

    /**
     * A message to another user: the sender's copy (pending, or queued until dateSendOn) goes to
     * the sender's other devices, the recipient's copy to all the recipient's devices; when a
     * recipient device acknowledges it, the sender's copy turns delivered. 202 when the number
     * is not a user who takes app messages.
     */
    private JSONObject sendMessage(JSONObject request, State.User user) {
        String text = text(request);
        State.User to = state.users.get(request.optLong("recipient"));
        if (to == null || !to.a2aReceiveEnabled) {
            throw fail(202);
        }
        long now = System.currentTimeMillis();
        long sendOn = request.optLong("dateSendOn");
        boolean later = sendOn > now;
        SyncBook.Item own = user.messages.create(state.nextMessageId++,
                message("+" + to.msisdn, text, false, later ? 4 : 1, ORIGIN_FRIENDS, later ? sendOn : now));
        offer(user, own, sender(request, user));
        Runnable deliver = () -> {
            long at = System.currentTimeMillis();
            if (later) {
                user.messages.apply(own, new JSONObject().put("status", 1).put("dateSent", at));
                offer(user, own, -1);
            }
            SyncBook.Item theirs = to.messages.create(state.nextMessageId++,
                    message("+" + user.msisdn, text, true, 0, ORIGIN_FRIENDS, at));
            theirs.onDelivered = () -> {
                user.messages.apply(own, new JSONObject().put("status", 2).put("dateStatus", System.currentTimeMillis()));
                offer(user, own, -1);
            };
            offer(to, theirs, -1);
        };
        if (later) {
            state.schedule(sendOn, deliver);
        } else {
            deliver.run();
        }
        return new JSONObject().put("messageId", own.id).put("dateSent", later ? sendOn : now);
    }

    /**
     * A message to a group: each other member gets it from the group's address with the body
     * "+sender: text", the sender's other devices get the sender's copy.
     */
    private JSONObject sendGroupMessage(JSONObject request, State.User user) {
        State.Group group = group(request.optInt("groupId"), user);
        String text = text(request);
        String address = state.groupPrefix + group.id;
        long now = System.currentTimeMillis();
        long sendOn = request.optLong("dateSendOn");
        boolean later = sendOn > now;
        SyncBook.Item own = user.messages.create(state.nextMessageId++,
                message(address, text, false, later ? 4 : 0, ORIGIN_FRIENDS, later ? sendOn : now));
        offer(user, own, sender(request, user));
        Runnable deliver = () -> {
            long at = System.currentTimeMillis();
            if (later) {
                user.messages.apply(own, new JSONObject().put("status", 0).put("dateSent", at));
                offer(user, own, -1);
            }
            for (Long member : group.members) {
                State.User other = state.users.get(member);
                if (other != null && other != user) {
                    offer(other, other.messages.create(state.nextMessageId++,
                            message(address, "+" + user.msisdn + ": " + text, true, 0, ORIGIN_FRIENDS, at)), -1);
                }
            }
        };
        if (later) {
            state.schedule(sendOn, deliver);
        } else {
            deliver.run();
        }
        return new JSONObject().put("messageId", own.id).put("dateSent", later ? sendOn : now);
    }

    /**
     * SMS through the server. The echo contact (recipient 0) answers with the same text; any
     * other number needs credit, which nothing on this server gives (301), and this server sends
     * no SMS. More than maxRecipients recipients: 203.
     */
    private JSONObject sendSms(JSONObject request, State.User user) {
        String text = text(request);
        long[] recipients = State.longs(request, "recipients");
        if (recipients.length == 0) {
            throw fail(200);
        }
        if (recipients.length > state.maxRecipients) {
            throw fail(203);
        }
        for (long recipient : recipients) {
            if (recipient != 0) {
                throw fail(301);
            }
        }
        long now = System.currentTimeMillis();
        JSONArray acks = new JSONArray();
        for (int i = 0; i < recipients.length; i++) {
            SyncBook.Item sent = user.messages.create(state.nextMessageId++,
                    message(state.echoAddress, text, false, 2, ORIGIN_MYSMS, now).put("dateStatus", now));
            offer(user, sent, sender(request, user));
            offer(user, user.messages.create(state.nextMessageId++,
                    message(state.echoAddress, text, true, 0, ORIGIN_MYSMS, now)), -1);
            acks.put(new JSONObject().put("messageId", sent.id).put("recipient", 0));
        }
        return new JSONObject().put("dateSent", now).put("sent", recipients.length).put("smsSendAcks", acks);
    }

    /**
     * Stores the device's contacts (one address book per user) and acknowledges each: an insert
     * gets a server id (or, sent again, the one it got before), a delete removes the contact.
     */
    private JSONObject syncContacts(JSONObject request, State.User user) {
        State.Device device = state.device(user, request.optInt("deviceId"));
        JSONArray acks = new JSONArray();
        JSONArray syncs = request.optJSONArray("syncs");
        for (int i = 0; syncs != null && i < syncs.length(); i++) {
            JSONObject sync = syncs.getJSONObject(i);
            int operation = sync.optInt("operation");
            int contactId = sync.optInt("contactId");
            int deviceContactId = sync.optInt("deviceContactId");
            String deviceKey = device.id + "/" + deviceContactId;
            if (operation == 2) {
                int deleted = contactId;
                user.contacts.remove(deleted);
                user.contactIds.values().removeIf(id -> id == deleted);
            } else {
                if (!user.contacts.containsKey(contactId)) {
                    Integer known = user.contactIds.get(deviceKey);
                    contactId = known != null ? known : state.nextContactId++;
                }
                JSONObject contact = new JSONObject();
                for (String key : new String[] {"name", "msisdns", "msisdnsType", "contactGroups", "avatarData",
                        "avatarMimeType"}) {
                    contact.putOpt(key, sync.opt(key));
                }
                user.contacts.put(contactId, contact);
                user.contactIds.put(deviceKey, contactId);
            }
            acks.put(new JSONObject().put("contactId", contactId).put("deviceContactId", deviceContactId)
                    .put("operation", operation));
        }
        return new JSONObject().put("syncAcks", acks);
    }

    /** The numbers of the user's contacts that are users taking app messages, as "+digits". */
    private JSONObject friends(JSONObject request, State.User user) {
        Set<String> msisdns = new TreeSet<>();
        for (JSONObject contact : user.contacts.values()) {
            JSONArray numbers = contact.optJSONArray("msisdns");
            for (int i = 0; numbers != null && i < numbers.length(); i++) {
                long msisdn = State.normalize(numbers.optString(i), user.msisdn);
                State.User other = state.users.get(msisdn);
                if (other != null && other != user && other.a2aReceiveEnabled) {
                    msisdns.add("+" + msisdn);
                }
            }
        }
        return new JSONObject().put("msisdns", new JSONArray(msisdns));
    }

    static boolean hasContact(State.User user, long msisdn) {
        for (JSONObject contact : user.contacts.values()) {
            JSONArray numbers = contact.optJSONArray("msisdns");
            for (int i = 0; numbers != null && i < numbers.length(); i++) {
                if (State.normalize(numbers.optString(i), user.msisdn) == msisdn) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The numbers as users; 1000 when one of them is not a user. */
    private List<Long> users(long[] msisdns) {
        List<Long> list = new ArrayList<>();
        for (long msisdn : msisdns) {
            if (!state.users.containsKey(msisdn)) {
                throw fail(1000);
            }
            list.add(msisdn);
        }
        return list;
    }

    /** A group of the user's; 1000 when there is none or the user is not in it. */
    private State.Group group(int groupId, State.User user) {
        State.Group group = state.groups.get(groupId);
        if (group == null || !group.members.contains(user.msisdn)) {
            throw fail(1000);
        }
        return group;
    }

    /** The creator and the given users (1000 if one is not a user, 1001 over the member limit). */
    private JSONObject createGroup(JSONObject request, State.User user) {
        Set<Long> members = new java.util.LinkedHashSet<>();
        members.add(user.msisdn);
        members.addAll(users(State.longs(request, "msisdns")));
        if (members.size() > state.maxGroupUsers) {
            throw fail(1001);
        }
        State.Group group = new State.Group();
        group.id = state.nextGroupId++;
        group.name = str(request, "name");
        group.members.addAll(members);
        state.groups.put(group.id, group);
        return new JSONObject().put("groupId", group.id);
    }

    /** Leaves one group or several; leaving a group one is not in does nothing. */
    private JSONObject leaveGroups(JSONObject request, State.User user) {
        List<Integer> ids = new ArrayList<>();
        if (request.optInt("groupId") > 0) {
            ids.add(request.getInt("groupId"));
        }
        JSONArray more = request.optJSONArray("groupIds");
        for (int i = 0; more != null && i < more.length(); i++) {
            ids.add(more.getInt(i));
        }
        for (Iterator<State.Group> groups = state.groups.values().iterator(); groups.hasNext();) {
            State.Group group = groups.next();
            if (ids.contains(group.id) && group.members.remove(user.msisdn) && group.members.isEmpty()) {
                groups.remove();
            }
        }
        return null;
    }

    /** The user's own attachment; 801 otherwise. */
    private State.Attachment owned(JSONObject request, State.User user) {
        State.Attachment attachment = state.attachments.get(str(request, "attachmentKey"));
        if (attachment == null || attachment.owner != user) {
            throw fail(801);
        }
        return attachment;
    }

    /**
     * Adds a part (800 over the size limit) and answers with the S3-style upload forms for it
     * and its preview; Files takes such forms at /s3.
     */
    private JSONObject addPart(JSONObject request, State.User user) {
        State.Attachment attachment = owned(request, user);
        if (request.optLong("fileSize") > state.maxAttachmentBytes) {
            throw fail(800);
        }
        State.Part part = new State.Part();
        part.id = state.nextPartId++;
        part.typeId = request.optInt("typeId");
        part.fileName = str(request, "fileName");
        part.fileSize = request.optInt("fileSize");
        part.properties = str(request, "properties");
        part.preview = request.optBoolean("preview");
        attachment.parts.put(part.id, part);
        String key = attachment.key + "/" + part.id;
        JSONObject response = new JSONObject().put("partId", part.id)
                .put("amazonS3Upload", Files.uploadForm(state, key, part.fileName))
                .put("url", state.attachmentBaseUrl + key);
        if (part.preview) {
            response.put("previewAmazonS3Upload", Files.uploadForm(state, key + "/preview", part.fileName));
        }
        return response;
    }

    /** The uploaded parts with the URLs this server serves them at; 801 for another's attachment. */
    private JSONObject getParts(JSONObject request, State.User user) {
        State.Attachment attachment = state.attachments.get(str(request, "attachmentKey"));
        if (attachment == null || (attachment.owner != user && !attachment.allowed.contains(user.msisdn))) {
            throw fail(801);
        }
        JSONArray parts = new JSONArray();
        for (State.Part part : attachment.parts.values()) {
            if (part.uploaded) {
                String url = state.attachmentBaseUrl + attachment.key + "/" + part.id;
                parts.put(new JSONObject().put("partId", part.id).put("typeId", part.typeId)
                        .put("fileName", part.fileName).put("fileSize", part.fileSize)
                        .put("properties", part.properties).put("url", url)
                        .put("previewUrl", part.preview ? url + "/preview" : null));
            }
        }
        return new JSONObject().put("parts", parts);
    }
}
