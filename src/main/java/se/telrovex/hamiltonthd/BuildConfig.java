package se.telrovex.hamiltonthd;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
