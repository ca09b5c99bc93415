/*
 * Maps the numeric sender direction 0 or 1 to SEND or RECEIVE, with UNKNOWN at -1.
 */
package com.app.intelligent.snapsell.model;

public enum ChatMessageUserType {

    SEND(0),
    RECEIVE(1),
    UNKNOWN(-1);

    public final int id;

    ChatMessageUserType(int id) {
        this.id = id;
    }

    /**
     * Any other number, for example 2, returns UNKNOWN. An input of -1 matches UNKNOWN directly.
     */
    public static ChatMessageUserType newInstance(int id) {
        for (int i = 0, count = ChatMessageUserType.values().length; i < count; i++) {
            ChatMessageUserType type = ChatMessageUserType.values()[i];
            if (type.id == id) {
                return type;
            }
        }

        return UNKNOWN;
    }
}
