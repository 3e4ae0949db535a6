package com.veldelia.mobil;

import android.app.NativeActivity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

public class VeldeliaActivity extends NativeActivity {

private ClipboardManager pano;

@Override
protected void onCreate(Bundle st)
{
super.onCreate(st);
/* Oyun açıkken ekran açık kalsın */
getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
pano = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
gizle();
}

@Override
public void onWindowFocusChanged(boolean odak)
{
super.onWindowFocusChanged(odak);
if (odak) gizle();
}

/* Gezinme ve durum çubuğunu gizle (er geç geri gelirler, tekrar gizle) */
private void gizle()
{
View v = getWindow().getDecorView();
v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
}

/* Metin native tarafa yollanır: KEYCODE_UNKNOWN + ACTION_MULTIPLE → getCharacters();
 * ACTION_DOWN → getUnicodeChar(). Olay ayrıca her durumda yukarı iletilir (çoklu metin olayı hariç). */
@Override
public boolean dispatchKeyEvent(KeyEvent e)
{
if (e.getAction() == KeyEvent.ACTION_MULTIPLE && e.getKeyCode() == KeyEvent.KEYCODE_UNKNOWN)
{
/* getCharacters() null dönebilir */
String metin = e.getCharacters();
if (metin != null) nativeOnText(metin);
return true;
}
if (e.getAction() == KeyEvent.ACTION_DOWN)
{
int ch = e.getUnicodeChar(e.getMetaState());
if (ch >= 32) nativeOnText(new String(Character.toChars(ch)));
}
return super.dispatchKeyEvent(e);
}

private static native void nativeOnText(String s);

/* Donanım tuş kodunu aygıtın tuş haritasına göre karaktere çevirir (karakter değilse ya da hata olursa 0) */
public int keyToChar(int aygit, int tusKodu, int birlesik)
{
try { return KeyCharacterMap.load(aygit).get(tusKodu, birlesik); }
catch (Exception e) { return 0; }
}

/* ms süresince tek seferlik titreşim */
public void vibrate(int ms)
{
Vibrator v = (Vibrator)getSystemService(VIBRATOR_SERVICE);
if (v == null || !v.hasVibrator()) return;
v.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE));
}

public void openUrl(final String adres)
{
runOnUiThread(new Runnable()
{
public void run()
{
try
{
startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(adres)));
}
catch (Exception e) { /* tarayıcı yoksa sessiz geç */ }
}
});
}

public void showKeyboard(boolean ac)
{
runOnUiThread(new Runnable()
{
public void run()
{
InputMethodManager im = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
View v = getWindow().getDecorView();
if (im == null) return;
if (ac) im.showSoftInput(v, InputMethodManager.SHOW_FORCED);
else im.hideSoftInputFromWindow(v.getWindowToken(), 0);
}
});
}

/* Panoya yaz */
public void setClipboard(final String s)
{
runOnUiThread(new Runnable()
{
public void run()
{
if (pano != null) pano.setPrimaryClip(ClipData.newPlainText("veldelia", s));
}
});
}

/* Panodaki metni al (yoksa boş) */
public String getClipboard()
{
if (pano == null || !pano.hasPrimaryClip()) return "";
ClipData c = pano.getPrimaryClip();
if (c == null || c.getItemCount() == 0) return "";
CharSequence t = c.getItemAt(0).coerceToText(this);
return t != null ? t.toString() : "";
}

/* Cihaz kimliği (ANDROID_ID); alınamazsa boş */
public String getVeldeliaDeviceId()
{
String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
return (id != null) ? id : "";
}

/* Kısa bilgi mesajı; baslik boşsa sadece gövde gösterilir */
public void showMessage(final String baslik, final String govde)
{
runOnUiThread(new Runnable()
{
public void run()
{
Toast.makeText(VeldeliaActivity.this, baslik.isEmpty() ? govde : (baslik + ": " + govde), Toast.LENGTH_LONG).show();
}
});
}

static
{
System.loadLibrary("keyfolarmobil");
}
}
