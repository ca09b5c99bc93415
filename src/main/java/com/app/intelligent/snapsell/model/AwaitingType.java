/*
 * Fixed set of five awaiting categories, with ALL beside the four specific ones.
 */
package com.app.intelligent.snapsell.model;

public enum AwaitingType {
    PAYMENT,
    SHIPPING,
    RECEIVE,
    REVIEW,
    ALL
}
