/*
 * Checks the chat store singleton through one scenario: adding messages, paging one conversation
 * by day, replacing a message under its id, and deleting a conversation. The store keeps data
 * between tests, so the test first deletes every conversation already in it.
 */
package com.app.intelligent.snapsell.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.app.intelligent.snapsell.model.ChatMessage;
import com.app.intelligent.snapsell.model.ChatMessageStatusType;
import com.app.intelligent.snapsell.model.ChatMessageType;
import com.app.intelligent.snapsell.model.ChatMessageUserType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

/** The device's chat store: upserts, the latest message per opponent, and day-grouped pages. */
@RunWith(RobolectricTestRunner.class)
public class DataSourceHelperTest {

    /**
     * Builds a text message whose id and messageID match, with both timestamps at the given date
     * and empty avatar and attachment fields.
     */
    private static ChatMessage message(String id, String from, String to, ChatMessageUserType userType, Date date) {
        ChatMessage m = new ChatMessage();
        m.id = id;
        m.messageID = id;
        m.createdDate = date;
        m.updatedTimestamp = date;
        m.fromID = from;
        m.toID = to;
        m.type = ChatMessageType.MESSAGE;
        m.message = "text " + id;
        m.attachmentID = "";
        m.status = ChatMessageStatusType.DELIVERED;
        m.userType = userType;
        m.avatarURL = "";
        m.attachmentURL = "";
        return m;
    }

    /**
     * Returns a fixed time on the given day at 10 hours and the given minute, with milliseconds
     * zeroed so equal inputs give equal dates.
     */
    private static Date at(int day, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(2026, Calendar.MARCH, day, 10, minute, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    @Test
    public void pagesHoldTwentyNewestFirstGroupedByDay() {
        DataSourceHelper store = DataSourceHelper.getInstance();
        // The store outlives each test's app, so chats earlier tests left are cleared first.
        for (String opponent : store.getLatestChatMessageItems().keySet()) {
            store.deleteChatMessageWithOpponentUserID(opponent);
        }
        // 25 messages with user 2: 10 on 1 March, 15 on 2 March, in both directions
        for (int i = 0; i < 25; i++) {
            // Even i are sent from user 1 to 2, odd i received from 2. Messages with i below 10
            // fall on day 1, the rest on day 2, and minute i keeps them in order.
            boolean sent = i % 2 == 0;
            store.addChatMessage(message("m" + i, sent ? "1" : "2", sent ? "2" : "1",
                    sent ? ChatMessageUserType.SEND : ChatMessageUserType.RECEIVE, at(i < 10 ? 1 : 2, i)));
        }
        // A message from user 3 checks that paging and deleting keep to a single opponent.
        store.addChatMessage(message("other", "3", "1", ChatMessageUserType.RECEIVE, at(3, 0)));

        // Page 0 holds the 20 newest of 25, m5 to m24. Day 1 keeps m5 to m9, 5 messages, and day 2
        // all 15. Groups run oldest day first, and each group oldest message first.
        List<Map.Entry<Date, List<ChatMessage>>> newest = store.getChatMessageGroupByDateWithOpponentUserID("2", 0);
        assertEquals(2, newest.size());
        assertEquals(5, newest.get(0).getValue().size());
        assertEquals("m5", newest.get(0).getValue().get(0).messageID);
        assertEquals(15, newest.get(1).getValue().size());
        assertEquals("m24", newest.get(1).getValue().get(14).messageID);
        assertTrue(newest.get(0).getKey().before(newest.get(1).getKey()));

        // Page 1 holds the remaining 5, m0 to m4, all on day 1, keyed by the same day as page 0's
        // first group.
        List<Map.Entry<Date, List<ChatMessage>>> older = store.getChatMessageGroupByDateWithOpponentUserID("2", 1);
        assertEquals(1, older.size());
        assertEquals(newest.get(0).getKey(), older.get(0).getKey());
        assertEquals("m0", older.get(0).getValue().get(0).messageID);

        // a status change comes back under the same message id and replaces the row
        ChatMessage read = message("m24", "1", "2", ChatMessageUserType.SEND, at(2, 24));
        read.status = ChatMessageStatusType.READ;
        // Re-adding m24 with READ status replaces its row. The latest message for opponent 2 turns
        // READ, and the map still has two opponents.
        store.addChatMessage(read);
        Map<String, ChatMessage> latest = store.getLatestChatMessageItems();
        assertEquals(2, latest.size());
        assertEquals(ChatMessageStatusType.READ, latest.get("2").status);
        assertEquals("other", latest.get("3").messageID);

        // Deleting opponent 2's chat empties its pages and leaves only opponent 3 in the latest
        // map.
        store.deleteChatMessageWithOpponentUserID("2");
        assertEquals(0, store.getChatMessageGroupByDateWithOpponentUserID("2", 0).size());
        assertEquals(1, store.getLatestChatMessageItems().size());
    }
}
