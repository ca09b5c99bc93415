package com.app.intelligent.snapsell.misc;

import android.content.Context;

import com.app.intelligent.snapsell.R;
import com.app.intelligent.snapsell.SnapSellApplication;
import com.app.intelligent.snapsell.model.ChatMessagePeek;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;

/**
 * The chat-room map (opponent id to the room's latest message peek), kept in the same
 * ObjectSharedPreferences entry for MessagingFragment and ChatBoxFragment.
 */
public class ChatHelper {

    private static ObjectSharedPreferences preferences() {
        SnapSellApplication app = SnapSellApplication.instance();
        // The name and mode are the same on every call, so every caller shares one store.
        return ObjectSharedPreferences.getInstance(app, app.getPackageName(), Context.MODE_PRIVATE);
    }

    private static String key() {
        return SnapSellApplication.instance().getString(R.string.messaging_preference_name);
    }

    /** The stored rooms, or null when none were ever stored. */
    public static HashMap<String, ChatMessagePeek> getChatRoomList() {
        // The TypeToken keeps the map's generic types, so values come back as ChatMessagePeek.
        return preferences().getObject(key(), new TypeToken<HashMap<String, ChatMessagePeek>>(){});
    }

    /** Replaces the stored rooms; null removes them all. */
    public static void setChatRoomList(HashMap<String, ChatMessagePeek> rooms) {
        ObjectSharedPreferences preferences = preferences();
        if (rooms == null) {
            preferences.remove(key());
        } else {
            preferences.putObject(key(), rooms);
        }
        // Commit runs after either the remove or the put, so both are persisted.
        preferences.commit();
    }

    /** Adds the rooms to the stored ones, each replacing any room with the same opponent. */
    public static void addChatRoomList(List<ChatMessagePeek> rooms) {
        // If nothing was ever stored, the rooms start from an empty map.
        HashMap<String, ChatMessagePeek> stored = getChatRoomList();
        if (stored == null) {
            stored = new HashMap<String, ChatMessagePeek>();
        }
        // rooms must not be null. A later room with the same opponent id replaces an earlier one
        // in the same call.
        for (ChatMessagePeek room : rooms) {
            stored.put(room.opponentID, room);
        }
        setChatRoomList(stored);
    }
}
