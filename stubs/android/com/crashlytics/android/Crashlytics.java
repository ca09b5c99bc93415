/*
 * Stand-in for the Crashlytics crash-reporting kit, which no registry here serves: the app only
 * creates it and hands it to Fabric.with. It reports nothing.
 */
package com.crashlytics.android;

/**
 * Empty: unlike the real kit, it reports no crashes.
 */
public class Crashlytics {
}
