package com.jaltatia.clientservices;

public final class BuildConfig {
    public static final boolean RELEASE_BUILD = true;
    public static final boolean DESIGNER_BUILD = false;
    public static final String BUILD_TYPE = "release";
    public static final String BUILD_ID = "CPCORE-CSDK6-ACL.1178";
    public static final String BUILD_VERSION = "576.1.10";
    public static final String BUILD_DATE = "2025-10-29";

    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.jaltatia.clientservices";
}
