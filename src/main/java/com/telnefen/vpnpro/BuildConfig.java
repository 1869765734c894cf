package com.telnefen.vpnpro;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.persianvpn.app";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 894;
    public static final String VERSION_NAME = "3.2.59";
}
