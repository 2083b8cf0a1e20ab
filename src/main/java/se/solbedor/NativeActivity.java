/*
 * The engine's native activity, which Activity starts with the game's extras.
 * The engine (the native library that android.app.NativeActivity loads) is not
 * part of this source: this class only declares the activity.
 */
package se.solbedor;

public class NativeActivity extends android.app.NativeActivity {
}
