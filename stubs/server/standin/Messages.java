/*
 * Part of the backend stand-in (see Backend): the chat between users (the MSG shape), each
 * user's conversations (PEEK), and the pushes the stand-in would hand to Google's push service
 * for each message, kept so a run or test can deliver them to the phone.
 */
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Messages {
    /** A message's delivery states, as its status. */
    static final int DELIVERED = 1, READ = 2;

    /** A push for one install: the registration id it goes to and the payload extra. */
    public static class Push {
        public final String pushID, payload;

        Push(String pushID, String payload) {
            this.pushID = pushID;
            this.payload = payload;
        }
    }

    private final Backend backend;
    /** Messages, oldest first. */
    private final List<Map<String, Object>> messages = new ArrayList<>();
    private final List<Push> pushes = new ArrayList<>();

    Messages(Backend backend) {
        this.backend = backend;
        backend.endpoints.put("messageSubmit.php", p -> submit(p, null));
        backend.endpoints.put("imageuploadMessage.php", p -> submit(p, p.get("filefield")));
        backend.endpoints.put("messageChatListGet.php", p -> chat(p.get("fromID"), p.get("toID"), p.get("lastTimeStamp")));
        backend.endpoints.put("messageRegisterRead.php", p -> markRead(p.get("fromID"), p.get("userID"), p.get("lastTimeStamp")));
        backend.endpoints.put("messageUsernameAvatarRequest.php", p -> nameAndAvatar(p.get("userID")));
        backend.endpoints.put("messageUserListGet.php", p -> Backend.ok(rooms(p.get("userID"))));
    }

    private synchronized Backend.Reply submit(Map<String, String> p, String upload) {
        Accounts.User from = backend.accounts.byId(p.get("fromID")), to = backend.accounts.byId(p.get("toID"));
        String messageID = p.getOrDefault("messageID", "");
        if (from == null || to == null || messageID.isEmpty()) {
            return Backend.json(400, Map.of("status", 0));
        }
        for (Map<String, Object> sent : messages) {
            if (sent.get("messageID").equals(messageID)) {
                return Backend.status(1);
            }
        }
        String now = Backend.now();
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("id", String.valueOf(messages.size() + 1));
        message.put("messageID", messageID);
        message.put("createdDate", now);
        message.put("updatedTimestamp", now);
        message.put("toID", to.id);
        message.put("fromID", from.id);
        message.put("type", Integer.parseInt(p.getOrDefault("type", "0")));
        message.put("message", p.getOrDefault("message", ""));
        message.put("attachmentID", p.getOrDefault("attachmentID", ""));
        message.put("status", DELIVERED);
        if (upload != null) {
            Map<String, Object> stored = backend.catalogue.store(upload, p.get("recallid"));
            message.put("attachmentID", stored.get("apiUploadsID"));
            message.put("attachmentURL", stored.get("fileurl"));
            // A photo is its own thumbnail; a video gets a still of one colour, as the stand-in decodes no video.
            String thumbnail = message.get("type").equals(2) ? Backend.BASE_URL + "image.php?name=video" + stored.get("apiUploadsID")
                    : (String) stored.get("fileurl");
            Map<String, Object> attachment = new LinkedHashMap<>();
            attachment.put("id", stored.get("apiUploadsID"));
            attachment.put("uploadDate", now);
            attachment.put("fileSize", backend.catalogue.uploadSize((String) stored.get("apiUploadsID")));
            attachment.put("recallID", p.getOrDefault("recallid", ""));
            attachment.put("thumbnailPath", thumbnail);
            attachment.put("filePath", stored.get("fileurl"));
            attachment.put("imageWidth", 640);
            attachment.put("imageHeight", 640);
            attachment.put("thumbnailURL", thumbnail);
            message.put("attachmentDic", attachment);
        }
        Map<String, Object> product = backend.catalogue.products.get(p.get("productID"));
        if (product != null) {
            message.put("productDic", product);
        }
        messages.add(message);
        if (!to.pushID.isEmpty()) {
            Map<String, Object> aps = Map.of("alert", from.username + ": " + message.get("message"), "sound", "default",
                    "badge", unread(to.id, null));
            pushes.add(new Push(to.pushID, Backend.GSON.toJson(Map.of("aps", aps,
                    "data", Map.of("type", "message", "fromID", from.id)))));
        }
        return Backend.status(1);
    }

    /** The message as the user sees it: sent or received, with the sender's avatar. */
    private Map<String, Object> view(Map<String, Object> message, String userID) {
        Map<String, Object> shown = new LinkedHashMap<>(message);
        shown.put("userType", userID.equals(message.get("fromID")) ? 0 : 1);
        shown.put("avatarURL", String.valueOf(backend.accounts.byId((String) message.get("fromID")).avatarURL));
        return shown;
    }

    /** The two users' messages changed since the cursor (inclusive), oldest first, and the next cursor. */
    private synchronized Backend.Reply chat(String me, String other, String since) {
        String cursor = since == null || since.isEmpty() ? "1970-01-01 00:00:00" : since;
        List<Map<String, Object>> found = new ArrayList<>();
        String latest = cursor;
        for (Map<String, Object> message : messages) {
            boolean between = (message.get("fromID").equals(me) && message.get("toID").equals(other))
                    || (message.get("fromID").equals(other) && message.get("toID").equals(me));
            String at = (String) message.get("updatedTimestamp");
            if (between && at.compareTo(cursor) >= 0) {
                found.add(view(message, me));
                latest = at.compareTo(latest) > 0 ? at : latest;
            }
        }
        return Backend.ok(Map.of("timestamp", latest, "message", found));
    }

    /** The user has read what the opponent sent up to the time. */
    private synchronized Backend.Reply markRead(String opponent, String me, String until) {
        for (Map<String, Object> message : messages) {
            if (message.get("fromID").equals(opponent) && message.get("toID").equals(me)
                    && ((String) message.get("updatedTimestamp")).compareTo(String.valueOf(until)) <= 0) {
                message.put("status", READ);
            }
        }
        return Backend.status(1);
    }

    private synchronized Backend.Reply nameAndAvatar(String userID) {
        Accounts.User user = backend.accounts.byId(userID);
        if (user == null) {
            return Backend.json(404, Map.of("status", 0));
        }
        return Backend.ok(Map.of("username", user.username, "avatarURL", String.valueOf(user.avatarURL)));
    }

    private int unread(String me, String from) {
        int count = 0;
        for (Map<String, Object> message : messages) {
            if (message.get("toID").equals(me) && (from == null || message.get("fromID").equals(from))
                    && message.get("status").equals(DELIVERED)) {
                count++;
            }
        }
        return count;
    }

    /**
     * One row per opponent with unread messages for the user: the newest message either way and
     * how many of theirs are unread. A conversation read through is the phone's to keep.
     */
    private synchronized List<Map<String, Object>> rooms(String me) {
        Map<String, Map<String, Object>> rooms = new LinkedHashMap<>();
        for (Map<String, Object> message : messages) {
            String from = (String) message.get("fromID"), to = (String) message.get("toID");
            if (me != null && (me.equals(from) || me.equals(to))) {
                String opponent = me.equals(from) ? to : from;
                Accounts.User user = backend.accounts.byId(opponent);
                Map<String, Object> room = new LinkedHashMap<>();
                room.put("opponentID", opponent);
                room.put("username", user.username);
                room.put("avatarURL", String.valueOf(user.avatarURL));
                for (String key : new String[]{"id", "toID", "fromID", "type", "message", "attachmentID", "createdDate"}) {
                    room.put(key, message.get(key));
                }
                room.put("status", String.valueOf(message.get("status")));
                rooms.remove(opponent);
                rooms.put(opponent, room);
            }
        }
        for (Map<String, Object> room : rooms.values()) {
            room.put("unreadMessageCount", unread(me, (String) room.get("opponentID")));
        }
        rooms.values().removeIf(room -> (Integer) room.get("unreadMessageCount") == 0);
        List<Map<String, Object>> newestFirst = new ArrayList<>(rooms.values());
        java.util.Collections.reverse(newestFirst);
        return newestFirst;
    }

    /** The pushes waiting for the user's install, oldest first; delivering them is the push service's part. */
    public synchronized List<Push> pushesFor(String email) {
        String pushID = backend.accounts.byEmail(email).pushID;
        List<Push> found = new ArrayList<>();
        for (Push push : pushes) {
            if (push.pushID.equals(pushID)) {
                found.add(push);
            }
        }
        return found;
    }
}
