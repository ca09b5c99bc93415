/*
 * Maps numeric delivery states to constants, each with a display string resource. SENDING uses -1
 * and UNKNOWN uses -100, both outside the 0 to 2 range of the other states.
 */
package com.app.intelligent.snapsell.model;

import com.app.intelligent.snapsell.R;

public enum ChatMessageStatusType {

    NOT_DELIVERED(0, R.string.message_not_delivered),
    DELIVERED(1, R.string.message_delivered),
    READ(2, R.string.message_read),
    SENDING(-1, R.string.message_sending),
    // custom
    UNKNOWN(-100, R.string.message_unknown);

    public final int id;
    public final int stringResId;

    ChatMessageStatusType(int id, int stringResId) {
        this.id = id;
        this.stringResId = stringResId;
    }

    /**
     * The scan includes UNKNOWN, so -100 matches it directly. Any other unmatched number, such as
     * 3, also returns UNKNOWN.
     */
    public static ChatMessageStatusType newInstance(int id) {
        for (int i = 0, count = ChatMessageStatusType.values().length; i < count; i++) {
            ChatMessageStatusType type = ChatMessageStatusType.values()[i];
            if (type.id == id) {
                return type;
            }
        }

        return UNKNOWN;
    }
}
