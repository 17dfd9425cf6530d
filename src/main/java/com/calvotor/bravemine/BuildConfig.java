package com.calvotor.bravemine;

public final class BuildConfig
{
	public static final boolean DEBUG = false;
}
