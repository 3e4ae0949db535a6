package com.veldelia.mobil;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

/* Başlatma: ev sahibinin (Robolectric'in) işini yapan en kısa koşu. Yer tutucu dosya sunucusunu
 * -Dklasor ile verilen klasörde başlatır, sunucu.txt'yi ona yöneltir, IndirActivity'yi açar ve
 * ekranın yazılarını basar; uygulama VeldeliaActivity'yi isteyince onu açar, sonda uygulamanın
 * klasöründeki dosyaları basar.  mvn -q test -Dtest=Baslat -Dklasor=<klasör> */
@RunWith(RobolectricTestRunner.class)
public class Baslat {

@Test
public void baslat() throws Exception
{
DosyaSunucusu s = new DosyaSunucusu(new File(System.getProperty("klasor")));
Intent i = shadowOf(ac(s.adres())).getNextStartedActivity();
s.kapat();
if (i != null) Robolectric.buildActivity(VeldeliaActivity.class, i).setup();
System.out.println(i != null ? "VeldeliaActivity açıldı" : "VeldeliaActivity açılmadı");
for (Object f : Files.walk(kok().toPath()).toArray()) System.out.println(f);
}

static File kok()
{
return RuntimeEnvironment.getApplication().getExternalFilesDir(null);
}

/* Ekranın kökü: ikon, durum, çubuk, ayrıntı, "Tekrar dene" */
static ViewGroup ekran(IndirActivity a)
{
return (ViewGroup)((ViewGroup)a.findViewById(android.R.id.content)).getChildAt(0);
}

/* sunucu.txt'yi yazar, IndirActivity'yi açar, ekranın ilk yazılarını ve sonrakileri gösterildikçe basar ve iş bitene dek (oyun açılır ya da düğme çıkar) ana döngüyü çalıştırır */
static IndirActivity ac(String adres) throws Exception
{
Files.write(new File(kok(), "sunucu.txt").toPath(), adres.getBytes());
ActivityController<IndirActivity> c = Robolectric.buildActivity(IndirActivity.class).create();
ViewGroup e = ekran(c.get());
final TextView durum = (TextView)e.getChildAt(1);
System.out.println(durum.getText() + " | " + ((TextView)e.getChildAt(3)).getText());
((TextView)e.getChildAt(3)).addTextChangedListener(new TextWatcher()
{
public void beforeTextChanged(CharSequence s, int b, int n, int e) { }
public void onTextChanged(CharSequence s, int b, int n, int e) { }
public void afterTextChanged(Editable ayrinti) { System.out.println(durum.getText() + " | " + ayrinti); }
});
bekle(c.start().postCreate(null).resume().visible().get());
return c.get();
}

static void bekle(IndirActivity a) throws Exception
{
ViewGroup e = ekran(a);
while (shadowOf(a).peekNextStartedActivity() == null && e.getChildAt(4).getVisibility() != View.VISIBLE)
{
Thread.sleep(20);
shadowOf(Looper.getMainLooper()).idle();
}
}
}
