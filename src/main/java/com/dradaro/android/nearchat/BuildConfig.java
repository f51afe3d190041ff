package com.dradaro.android.nearchat;

public final class BuildConfig {
	public static final boolean DEBUG = false;
}
