/*
 * Declares an empty public class with no fields or methods.
 */
package com.app.intelligent.snapsell.misc;

public class PicassoTrustAll {}
