/*
 * Checks VeldeliaActivity's platform hooks under Robolectric, on a freshly set-up activity in each
 * test. The hooks covered are window flags, typed text written to standard output,
 * key-to-character mapping, clipboard, device id, toast messages, URL intents, vibration and the
 * soft keyboard. Results are read back through Robolectric shadows or a captured System.out.
 */
package com.veldelia.mobil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
public class VeldeliaActivityTest {

private VeldeliaActivity a;

@Before
public void ac() { a = Robolectric.buildActivity(VeldeliaActivity.class).setup().get(); }

@Test
public void ekranAcikVeTamEkran()
{
// The screen must be kept on while the activity runs.
assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
View d = a.getWindow().getDecorView();
int tam = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
assertEquals(tam, d.getSystemUiVisibility() & tam);
// Clearing the flags and then regaining focus must restore full-screen immersive mode.
d.setSystemUiVisibility(0);
a.onWindowFocusChanged(true);
assertEquals(tam, d.getSystemUiVisibility() & tam);
}

@Test
public void yazilanMetinMotoraGider() throws Exception
{
ByteArrayOutputStream motor = new ByteArrayOutputStream();
PrintStream eski = System.out;
// Standard output is swapped for a UTF-8 stream with autoflush so each line the activity writes is
// captured; the finally block restores it even if dispatch throws.
System.setOut(new PrintStream(motor, true, "UTF-8"));
try
{
// This constructor builds an ACTION_MULTIPLE event carrying the whole string; dispatch must report
// it as handled.
assertTrue(a.dispatchKeyEvent(new KeyEvent(0, "çalış", KeyCharacterMap.VIRTUAL_KEYBOARD, 0)));
a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
}
finally { System.setOut(eski); }
// Carriage returns are stripped so the expected text matches whatever line separator the platform
// uses.
assertEquals("çalış\na\n", motor.toString("UTF-8").replace("\r", ""));
}

@Test
public void tusKarakterOlur()
{
assertEquals('b', a.keyToChar(KeyCharacterMap.VIRTUAL_KEYBOARD, KeyEvent.KEYCODE_B, 0));
// The shift meta state must give the upper-case letter.
assertEquals('B', a.keyToChar(KeyCharacterMap.VIRTUAL_KEYBOARD, KeyEvent.KEYCODE_B, KeyEvent.META_SHIFT_ON));
}

@Test
public void pano()
{
// An empty clipboard must read as an empty string, not null.
assertEquals("", a.getClipboard());
a.setClipboard("kopya");
assertEquals("kopya", a.getClipboard());
}

@Test
public void cihazKimligi()
{
Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ANDROID_ID, null);
// A missing ANDROID_ID must give an empty string.
assertEquals("", a.getVeldeliaDeviceId());
Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
assertEquals("a1b2", a.getVeldeliaDeviceId());
}

@Test
public void mesaj()
{
a.showMessage("Başlık", "gövde");
assertEquals("Başlık: gövde", ShadowToast.getTextOfLatestToast());
a.showMessage("", "gövde");
// Title and body are joined with ": "; an empty title leaves only the body.
assertEquals("gövde", ShadowToast.getTextOfLatestToast());
}

@Test
public void adresAcilir()
{
a.openUrl("https://veldelia.example/yardim");
Intent i = shadowOf(a).getNextStartedActivity();
assertEquals(Intent.ACTION_VIEW, i.getAction());
assertEquals("https://veldelia.example/yardim", i.getDataString());
}

@Test
public void titresim()
{
Vibrator v = (Vibrator)a.getSystemService(Context.VIBRATOR_SERVICE);
// The shadow vibrator is marked as present before the call; the recorded duration must equal the
// 120 ms passed in.
shadowOf(v).setHasVibrator(true);
a.vibrate(120);
assertEquals(120, shadowOf(v).getMilliseconds());
}

@Test
public void klavye()
{
InputMethodManager im = (InputMethodManager)a.getSystemService(Context.INPUT_METHOD_SERVICE);
a.showKeyboard(true);
assertTrue(shadowOf(im).isSoftInputVisible());
a.showKeyboard(false);
assertFalse(shadowOf(im).isSoftInputVisible());
}
}
