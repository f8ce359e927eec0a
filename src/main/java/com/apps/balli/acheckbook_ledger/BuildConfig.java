package com.apps.balli.acheckbook_ledger;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
