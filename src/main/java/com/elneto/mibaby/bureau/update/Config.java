/*
 * Holds the shared, changeable local and server version numbers and the fixed path where the
 * downloaded APK is saved.
 */
package com.elneto.mibaby.bureau.update;

public class Config {
    public static int localVersion = 0;
    public static int serverVersion = 0;

    public static final String savePath = "/sdcard/MibabyDown/";
    public static final String saveFileName = savePath + "Mibaby.apk";
}
