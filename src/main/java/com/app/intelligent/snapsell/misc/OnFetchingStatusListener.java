/*
 * Callbacks telling a listener that a data load began and whether it succeeded.
 */
package com.app.intelligent.snapsell.misc;

public interface OnFetchingStatusListener {
    public void OnFetchingStarted();

    public void OnFetchingCompleted(boolean success);

}
