/*
 * Drives IndirActivity under Robolectric against a local DosyaSunucusu that serves a temporary
 * folder. Each test writes files and a manifest.txt there, then opens the activity through
 * Baslat.ac, which writes sunucu.txt and runs the main looper until VeldeliaActivity is started or
 * the retry button shows. The test then checks the server's recorded requests, the files under the
 * app's external files folder, the status text and the started activity. A fresh server is created
 * before every test and stopped after it.
 */
package com.veldelia.mobil;

import static com.veldelia.mobil.Baslat.bekle;
import static com.veldelia.mobil.Baslat.ekran;
import static com.veldelia.mobil.Baslat.kok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class IndirActivityTest {

@Rule public TemporaryFolder sunucuKlasoru = new TemporaryFolder();
private DosyaSunucusu s;

@Before
public void sunucuyuAc() throws Exception { s = new DosyaSunucusu(sunucuKlasoru.getRoot()); }

/**
 * Overwrites the proxy port that ekranVeSunucuYok points at this test's server, so that value does
 * not carry into later tests.
 */
@After
public void kapat() { s.kapat(); System.setProperty("http.proxyPort", "1"); }

/* Dosyayı sunucunun klasörüne yazar, manifest satırını verir */
private String dosya(String bayrak, String yol, String icerik) throws Exception
{
File f = new File(sunucuKlasoru.getRoot(), yol);
// Creates any subfolder the path names, such as "ses ğ".
f.getParentFile().mkdirs();
byte[] b = icerik.getBytes("UTF-8");
Files.write(f.toPath(), b);
// A manifest line is the MD5 as 32 hex digits, the UTF-8 byte count, the flag and the path; %032x
// restores the leading zeros that BigInteger drops. For example, "birinci" is 7 bytes, so its line
// ends in "7 n a.txt".
return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(b))) + " " + b.length + " " + bayrak + " " + yol + "\n";
}

private void manifest(String metin) throws Exception
{
Files.write(new File(sunucuKlasoru.getRoot(), "manifest.txt").toPath(), metin.getBytes("UTF-8"));
}

private static String oku(String yol) throws Exception
{
return new String(Files.readAllBytes(new File(kok(), yol).toPath()), "UTF-8");
}

private static String durum(IndirActivity a) { return ((TextView)ekran(a).getChildAt(1)).getText().toString(); }

private static void oyunAcildi(IndirActivity a)
{
assertEquals(VeldeliaActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
}

/* "Tekrar dene": iş parçacığı bitene dek tıklar, sonra işi bekler */
private static void tekrarDene(IndirActivity a) throws Exception
{
View d = ekran(a).getChildAt(4);
while (d.getVisibility() == View.VISIBLE) { Thread.sleep(20); d.performClick(); }
bekle(a);
}

@Test
public void ekranVeSunucuYok() throws Exception
{
/* sabit adresler şifresiz denenirse istekleri yer tutucu sunucuya gider */
System.setProperty("http.proxyPort", s.adres().substring(s.adres().lastIndexOf(':') + 1));
// Nothing listens on port 1, so the empty request list shows that no plain-HTTP request reached
// the stub through the proxy either.
IndirActivity a = Baslat.ac("http://127.0.0.1:1");
assertTrue(s.istekler.isEmpty());
ViewGroup e = ekran(a);
assertNotNull(((ImageView)e.getChildAt(0)).getDrawable());
assertFalse(((ProgressBar)e.getChildAt(2)).isIndeterminate());
assertEquals("Sunucuya ulaşılamadı", durum(a));
assertEquals("Tekrar dene", ((Button)e.getChildAt(4)).getText());
// With a mobile folder present, the retry is expected to open the game even though the server is
// still unreachable.
new File(kok(), "mobile").mkdir();
tekrarDene(a);
oyunAcildi(a);
}

@Test
public void ilkKurulumVeGuncelleme() throws Exception
{
// The comment line, the blank line, the short line and the "../x" entry are expected to be
// skipped: only the two valid entries are requested, in manifest order after manifest.txt.
manifest("# md5 boyut bayrak yol\n\nkısa satır\n" + dosya("n", "a.txt", "birinci") + "0 1 n ../x\n" + dosya("k", "ses ğ/b.txt", "ikinci"));
IndirActivity a = Baslat.ac(s.adres());
assertEquals(Arrays.asList("manifest.txt", "a.txt", "ses ğ/b.txt"), s.istekler);
assertEquals("birinci", oku("a.txt"));
assertEquals("ikinci", oku("ses ğ/b.txt"));
String kayit = oku(".indirme_durum");
assertTrue(kayit.contains(" a.txt\n") && kayit.contains(" ses ğ/b.txt\n"));
assertEquals("Oyun hazır!", durum(a));
assertEquals(View.GONE, ekran(a).getChildAt(4).getVisibility());
oyunAcildi(a);

/* ikinci açılış: değişen dosya yeniden iner, 'k' bayraklı var olan dosya inmez */
s.istekler.clear();
// a.txt changes and has flag n, so it must download again; b.txt has flag k and already exists, so
// its old content stays.
manifest(dosya("n", "a.txt", "değişti") + dosya("k", "ses ğ/b.txt", "o da değişti"));
oyunAcildi(Baslat.ac(s.adres()));
assertEquals(Arrays.asList("manifest.txt", "a.txt"), s.istekler);
assertEquals("değişti", oku("a.txt"));
assertEquals("ikinci", oku("ses ğ/b.txt"));
}

@Test
public void yarimKalanIndirmeSurer() throws Exception
{
manifest(dosya("n", "c.bin", "0123456789"));
// A 4-byte partial file should make the activity ask for "bytes=4-"; the stub answers 206 with the
// remaining 6 bytes, which completes "0123456789".
Files.write(new File(kok(), "c.bin.indiriliyor").toPath(), "0123".getBytes());
oyunAcildi(Baslat.ac(s.adres()));
assertEquals(Arrays.asList("manifest.txt", "c.bin bytes=4-"), s.istekler);
assertEquals("0123456789", oku("c.bin"));
}

@Test
public void bozukDosyaTekrarDenenir() throws Exception
{
manifest(dosya("n", "d.txt", "iyi"));
// Overwrites the served file with same-length content whose MD5 no longer matches the manifest;
// the returned line is ignored.
dosya("n", "d.txt", "kot");
IndirActivity a = Baslat.ac(s.adres());
assertEquals("İndirme başarısız", durum(a));
assertEquals("d.txt", ((TextView)ekran(a).getChildAt(3)).getText().toString());
dosya("n", "d.txt", "iyi");
tekrarDene(a);
assertEquals("iyi", oku("d.txt"));
oyunAcildi(a);
}
}
