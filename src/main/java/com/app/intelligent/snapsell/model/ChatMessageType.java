/*
 * Maps numeric message kinds to constants. No constant uses 3, so a code of 3 resolves to UNKNOWN.
 */
package com.app.intelligent.snapsell.model;

public enum ChatMessageType {

    MESSAGE(0),
    IMAGE(1),
    VIDEO(2),
    PRODUCT(4),
    // custom
    UNKNOWN(-1);
    public final int id;

    ChatMessageType(int id) {
        this.id = id;
    }

    /**
     * Unmatched codes return UNKNOWN instead of null, so ChatMessage.toJson writes -1 for them.
     */
    public static ChatMessageType newInstance(int id) {
        for (int i = 0, count = ChatMessageType.values().length; i < count; i++) {
            ChatMessageType type = ChatMessageType.values()[i];
            if (type.id == id) {
                return type;
            }
        }

        return UNKNOWN;
    }
}
