package com.zenvinix.dpdroidcore;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.zenvinix.federatedemployees";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "FederatedEmployees";
    public static final int VERSION_CODE = 240050020;
    public static final String VERSION_NAME = "5.0.20";
}
