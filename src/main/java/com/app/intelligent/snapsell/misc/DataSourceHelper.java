/*
 * Keeps a local table of chat messages and answers two reads from it: the newest message per
 * conversation and a dated page of one conversation. Each row stores the message's JSON next to
 * the columns the queries filter and sort on: the opponent's id, worked out from the message's
 * direction, and the creation time in milliseconds. One lazily built instance serves the app, and
 * every public method is synchronized on it, so work done through this class never interleaves.
 * Reads turn JSON back into ChatMessage objects and drop rows that fail to parse.
 */
package com.app.intelligent.snapsell.misc;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.app.intelligent.snapsell.SnapSellApplication;
import com.app.intelligent.snapsell.model.ChatMessage;
import com.app.intelligent.snapsell.model.ChatMessageUserType;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The device's own store of chat messages, one row per message id, each kept as the JSON that
 * ChatMessage.toJson writes.
 */
public class DataSourceHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "chat.db";
    private static final int DATABASE_VERSION = 1;
    private static final int PAGE_SIZE = 20;
    /**
     * message_id as primary key is what lets addChatMessage replace a stored message; created_date
     * holds epoch milliseconds so ORDER BY sorts by time.
     */
    private static final String SCHEMA = "CREATE TABLE chat_message ("
            + "message_id TEXT PRIMARY KEY, "
            + "opponent_id TEXT NOT NULL, "
            + "created_date INTEGER NOT NULL, "
            + "json TEXT NOT NULL)";

    private static DataSourceHelper instance;

    /**
     * Built on first call with the application object as context, so the helper outlives any
     * single screen; synchronized so two threads can't each create one.
     */
    public static synchronized DataSourceHelper getInstance() {
        if (instance == null) {
            instance = new DataSourceHelper(SnapSellApplication.instance());
        }
        return instance;
    }

    private DataSourceHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SCHEMA);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * A sent message's opponent is its recipient and any other message's is its sender, so both
     * directions of a conversation share one opponent_id.
     */
    private static String opponentOf(ChatMessage message) {
        return message.userType == ChatMessageUserType.SEND ? message.toID : message.fromID;
    }

    /** Stores the message, replacing the one with the same message id. */
    public synchronized void addChatMessage(ChatMessage message) {
        ContentValues values = new ContentValues();
        values.put("message_id", message.messageID);
        values.put("opponent_id", opponentOf(message));
        // A missing date is stored as 0 to satisfy NOT NULL, which makes such a message sort as
        // the oldest.
        values.put("created_date", message.createdDate == null ? 0L : message.createdDate.getTime());
        values.put("json", message.toJson().toString());
        getWritableDatabase().insertWithOnConflict("chat_message", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized void deleteChatMessageWithOpponentUserID(String opponentUserID) {
        getWritableDatabase().delete("chat_message", "opponent_id = ?", new String[]{opponentUserID});
    }

    /** The newest message with each opponent, keyed by the opponent's id. */
    public synchronized Map<String, ChatMessage> getLatestChatMessageItems() {
        Map<String, ChatMessage> latest = new HashMap<String, ChatMessage>();
        // Rows come oldest first, so each later put overwrites the opponent's entry and the one
        // left is the newest message that parsed.
        Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT opponent_id, json FROM chat_message ORDER BY created_date", null);
        try {
            while (cursor.moveToNext()) {
                ChatMessage message = parse(cursor.getString(1));
                if (message != null) {
                    latest.put(cursor.getString(0), message);
                }
            }
        } finally {
            cursor.close();
        }
        return latest;
    }

    /**
     * Page 0 holds the newest 20 messages with the opponent, page 1 the 20 before them, and so
     * on; the page comes grouped by day, oldest day and oldest message first.
     */
    public synchronized List<Map.Entry<Date, List<ChatMessage>>> getChatMessageGroupByDateWithOpponentUserID(
            String opponentUserID, int page) {
        List<ChatMessage> messages = new ArrayList<ChatMessage>();
        // LIMIT and OFFSET take the page from the newest end: page 2 skips 40 rows and takes rows
        // 41 to 60, newest first.
        Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT json FROM chat_message WHERE opponent_id = ? ORDER BY created_date DESC LIMIT ? OFFSET ?",
                new String[]{opponentUserID, String.valueOf(PAGE_SIZE), String.valueOf(page * PAGE_SIZE)});
        try {
            while (cursor.moveToNext()) {
                ChatMessage message = parse(cursor.getString(0));
                if (message != null) {
                    messages.add(message);
                }
            }
        } finally {
            cursor.close();
        }
        // Flips the page to oldest first, which the day grouping below relies on.
        Collections.reverse(messages);

        // The LinkedHashMap keeps days in the order their first message appears, so with messages
        // ascending the days come out ascending.
        LinkedHashMap<Date, List<ChatMessage>> days = new LinkedHashMap<Date, List<ChatMessage>>();
        for (ChatMessage message : messages) {
            Date day = startOfDay(message.createdDate);
            if (!days.containsKey(day)) {
                days.put(day, new ArrayList<ChatMessage>());
            }
            days.get(day).add(message);
        }
        List<Map.Entry<Date, List<ChatMessage>>> result = new ArrayList<Map.Entry<Date, List<ChatMessage>>>();
        for (Map.Entry<Date, List<ChatMessage>> entry : days.entrySet()) {
            result.add(new AbstractMap.SimpleEntry<Date, List<ChatMessage>>(entry.getKey(), entry.getValue()));
        }
        return result;
    }

    /**
     * Midnight in the device's time zone; a null date is grouped under the day that holds the
     * epoch in that zone.
     */
    private static Date startOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date == null ? new Date(0) : date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * Null for malformed JSON; both readers skip such rows instead of failing.
     */
    private static ChatMessage parse(String json) {
        try {
            return ChatMessage.parseJSONObject(new JSONObject(json), false);
        } catch (JSONException e) {
            return null;
        }
    }
}
