/*
 * Prepares the game files in the app's storage before the game starts. A worker thread fetches a
 * manifest from the first base address that answers and checks every listed file by size and MD5.
 * Hashes are cached in the kayit map, which is loaded from and saved to a state file. Stale files
 * are downloaded, resuming partial copies and retrying each one several times, and then the game
 * activity is opened. The UI is changed only through Runnables posted to the main-thread handler,
 * and calisiyor stops a second worker from starting while one is still running.
 */
package com.veldelia.mobil;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/* Açılış indirici.
 *
 * Oyunun dosyalarını tabletin dış depolamasına indirir,
 * MD5'leri sunucuyla karşılaştırır, yalnızca değişenleri çeker ve sonra VeldeliaActivity'yi açar.
 */

public class IndirActivity extends Activity {

/**
 * Base addresses tried in this order, after any address saved in sunucu.txt.
 */
private static final String[] TABANLAR = { "https://files.example", "https://203.0.113.10" };

private final Handler ui = new Handler(Looper.getMainLooper());
private TextView durumYazi, ayrintiYazi;
private ProgressBar cubuk;
private Button tekrarBtn;
private File kok;
/**
 * Volatile because the worker thread clears it while baslat reads it on the main thread.
 */
private volatile boolean calisiyor;
/* Yerel kayıt: göreli yol -> [md5, boyut, zaman] (MD5'yi her açılışta yeniden hesaplamamak için) */
private final Map<String, Kayit> kayit = new HashMap<String, Kayit>();

/**
 * Cached hash of a local file, valid only while the file's current length and lastModified still
 * equal boyut and zaman.
 */
private static class Kayit { String md5; long boyut; long zaman; }

/**
 * One manifest line: expected MD5, expected size, the first character of the third field as a
 * flag, and a relative path under kok.
 */
private static class Girdi { String md5; long boyut; char bayrak; String yol; }

@Override
protected void onCreate(Bundle st)
{
super.onCreate(st);
getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
// getExternalFilesDir returns null when external storage is unavailable, so internal storage is
// used instead.
kok = getExternalFilesDir(null);
if (kok == null) kok = getFilesDir();

float dp = getResources().getDisplayMetrics().density;
LinearLayout root = new LinearLayout(this);
root.setOrientation(LinearLayout.VERTICAL);
root.setGravity(Gravity.CENTER);
root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0xFF1A120A, 0xFF070503 }));
int p = (int)(24 * dp);
root.setPadding(p, p, p, p);

ImageView ikon = new ImageView(this);
ikon.setImageResource(getResources().getIdentifier("ic_launcher", "mipmap", getPackageName()));
root.addView(ikon, new LinearLayout.LayoutParams((int)(96 * dp), (int)(96 * dp)));

durumYazi = new TextView(this);
durumYazi.setTextColor(0xFFE8C882);
durumYazi.setTextSize(18);
durumYazi.setTypeface(Typeface.DEFAULT_BOLD);
durumYazi.setGravity(Gravity.CENTER);
durumYazi.setText("Hazırlanıyor...");
LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
lp.topMargin = (int)(14 * dp);
root.addView(durumYazi, lp);

cubuk = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
// A maximum of 1000 lets durum map a 0..1 ratio to per-mille, e.g. 0.4567 becomes 456.
cubuk.setMax(1000);
LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams((int)(420 * dp), (int)(14 * dp));
clp.topMargin = (int)(12 * dp);
root.addView(cubuk, clp);

ayrintiYazi = new TextView(this);
ayrintiYazi.setTextColor(0xFFB4A587);
ayrintiYazi.setTextSize(13);
ayrintiYazi.setGravity(Gravity.CENTER);
ayrintiYazi.setSingleLine(true);
LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
alp.topMargin = (int)(8 * dp);
root.addView(ayrintiYazi, alp);

tekrarBtn = new Button(this);
tekrarBtn.setText("Tekrar dene");
tekrarBtn.setVisibility(Button.GONE);
tekrarBtn.setOnClickListener(new View.OnClickListener()
{
public void onClick(View v) { baslat(); }
});
LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
tlp.topMargin = (int)(14 * dp);
root.addView(tekrarBtn, tlp);

setContentView(root);

/* Tam ekran (gezinme çubuğu gizli) */
root.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

// The first run starts here; the retry button calls baslat again after a failure.
baslat();
}

private void baslat()
{
// Both callers run on the main thread, so this check-and-set cannot race with itself.
if (calisiyor) return;
calisiyor = true;
tekrarBtn.setVisibility(Button.GONE);
new Thread(new Runnable()
{
public void run()
{
try { calis(); }
catch (final Throwable t) { hata("Beklenmeyen hata", String.valueOf(t)); }
// Cleared after both success and error, so the retry button shown by hata can start a new run.
calisiyor = false;
}
}).start();
}

private void durum(final String baslik, final String ayrinti, final double oran)
{
ui.post(new Runnable()
{
public void run()
{
durumYazi.setTextColor(0xFFE8C882);
durumYazi.setText(baslik);
ayrintiYazi.setText(ayrinti);
// A negative ratio leaves the bar unchanged; other values are clamped, so 1.3 becomes 1000.
if (oran >= 0) cubuk.setProgress((int)(Math.max(0, Math.min(1.0, oran)) * 1000));
}
});
}

private void hata(final String baslik, final String ayrinti)
{
ui.post(new Runnable()
{
public void run()
{
durumYazi.setTextColor(0xFFEB7864);
durumYazi.setText(baslik);
ayrintiYazi.setText(ayrinti);
tekrarBtn.setVisibility(Button.VISIBLE);
}
});
}

private void oyunuAc()
{
ui.post(new Runnable()
{
public void run()
{
Intent i = new Intent(IndirActivity.this, VeldeliaActivity.class);
// CLEAR_TASK with NEW_TASK leaves the game as the only activity in its task, so Back does not
// return to this screen.
i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
startActivity(i);
finish();
}
});
}

private static String boyutYazi(long b)
{
// Uses GB from 1 GiB upward and MB otherwise, e.g. 1572864 bytes gives "1.5 MB". The default
// locale picks the decimal separator.
if (b >= 1024L * 1024 * 1024) return String.format("%.2f GB", b / (1024.0 * 1024 * 1024));
return String.format("%.1f MB", b / (1024.0 * 1024));
}

/* Sıradaki tabanlar: önce varsa sunucu.txt (saklanan adres), sonra sabit liste */
private List<String> tabanlar()
{
List<String> l = new ArrayList<String>();
File sa = new File(kok, "sunucu.txt");
if (sa.exists())
{
try
{
BufferedReader r = new BufferedReader(new FileReader(sa));
String s = r.readLine();
r.close();
if (s != null && s.trim().startsWith("http")) l.add(s.trim().replaceAll("/+$", ""));
}
catch (Exception x) { }
}
for (String t : TABANLAR) l.add(t);
return l;
}

private HttpURLConnection ac(String adres, long baslangic) throws Exception
{
HttpURLConnection c = (HttpURLConnection)new URL(adres).openConnection();
c.setConnectTimeout(15000);
c.setReadTimeout(30000);
c.setRequestProperty("Cache-Control", "no-cache");
// Without compression, the bytes received equal the file bytes, which the length check and the
// Range offset both rely on.
c.setRequestProperty("Accept-Encoding", "identity");
// Asks only for the bytes from offset baslangic onward; 0 requests the whole file.
if (baslangic > 0) c.setRequestProperty("Range", "bytes=" + baslangic + "-");
return c;
}

/* Yolu parça parça kodla (Türkçe karakterler için) */
private static String kodla(String yol) throws Exception
{
StringBuilder sb = new StringBuilder();
for (String par : yol.split("/"))
{
if (sb.length() > 0) sb.append('/');
// Each segment is encoded on its own so the slashes stay separators. URLEncoder turns a space into
// "+", which is swapped for "%20", e.g. "a b/ç.png" becomes "a%20b/%C3%A7.png".
sb.append(URLEncoder.encode(par, "UTF-8").replace("+", "%20"));
}
return sb.toString();
}

private static String md5(File f)
{
try
{
MessageDigest md = MessageDigest.getInstance("MD5");
InputStream is = new FileInputStream(f);
byte[] b = new byte[1 << 20];
int n;
while ((n = is.read(b)) > 0) md.update(b, 0, n);
is.close();
StringBuilder sb = new StringBuilder();
// Lowercase hex, two digits per byte, giving 32 characters.
for (byte x : md.digest()) sb.append(String.format("%02x", x & 0xFF));
return sb.toString();
}
catch (Exception e) { return ""; }
}

private void kayitOku()
{
kayit.clear();
File f = new File(kok, ".indirme_durum");
if (!f.exists()) return;
try
{
BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
String l;
while ((l = r.readLine()) != null)
{
// A limit of 4 keeps spaces inside the path, which is the last field. The line format is md5,
// size, mtime, path.
String[] p = l.split(" ", 4);
if (p.length < 4) continue;
Kayit k = new Kayit();
k.md5 = p[0];
// A non-numeric field throws and ends reading, keeping only the entries read so far.
k.boyut = Long.parseLong(p[1]);
k.zaman = Long.parseLong(p[2]);
kayit.put(p[3], k);
}
r.close();
}
catch (Exception x) { }
}

private void kayitYaz()
{
try
{
// Written to a side file and then renamed, so an interrupted write leaves the previous state file
// in place.
File f = new File(kok, ".indirme_durum.yeni");
Writer w = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
for (Map.Entry<String, Kayit> e : kayit.entrySet())
w.write(e.getValue().md5 + " " + e.getValue().boyut + " " + e.getValue().zaman + " " + e.getKey() + "\n");
w.close();
f.renameTo(new File(kok, ".indirme_durum"));
}
catch (Exception x) { }
}

/* Dosya güncel mi? (boyut tuttu mu, mümkünse MD5 de) */
private boolean guncel(Girdi g)
{
File f = new File(kok, g.yol);
if (!f.isFile()) return false;
// Files flagged 'k' only need to exist; their size and hash are not checked.
if (g.bayrak == 'k') return true;
if (f.length() != g.boyut) return false;
Kayit k = kayit.get(g.yol);
// A cache hit skips rehashing large files at every launch.
if (k != null && k.boyut == f.length() && k.zaman == f.lastModified() && k.md5.equals(g.md5)) return true;
String m = md5(f);
if (m.equals(g.md5))
{
Kayit n = new Kayit();
n.md5 = m;
n.boyut = f.length();
n.zaman = f.lastModified();
// Saved so the next check of this file can use the cache.
kayit.put(g.yol, n);
return true;
}
return false;
}

private void calis() throws Exception
{
kok.mkdirs();
// The cache must be loaded before guncel runs.
kayitOku();

durum("Sunucuya bağlanılıyor...", "", 0);

/* 1) Manifest al (sıradaki ilk çalışan tabandan) */
List<Girdi> liste = null;
String taban = null;
// The first base that returns 200 with at least one usable entry wins; any exception moves on to
// the next base.
for (String t : tabanlar())
{
try
{
HttpURLConnection c = ac(t + "/indir/mobil/manifest.txt", 0);
if (c.getResponseCode() != 200) { c.disconnect(); continue; }
BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
List<Girdi> l = new ArrayList<Girdi>();
String s;
try
{
while ((s = r.readLine()) != null)
{
if (s.isEmpty() || s.startsWith("#")) continue;
String[] p = s.split(" ", 4);
if (p.length < 4) continue;
// Rejects paths that could climb above kok or point outside it.
if (p[3].contains("..") || p[3].startsWith("/")) continue; /* güvenlik */
Girdi g = new Girdi();
g.md5 = p[0];
// A non-numeric size throws, and that whole base is abandoned.
g.boyut = Long.parseLong(p[1]);
g.bayrak = p[2].charAt(0);
g.yol = p[3];
l.add(g);
}
}
finally
{
r.close();
c.disconnect();
}
// An empty manifest is treated like a failed base.
if (l.isEmpty()) continue;
liste = l;
taban = t;
break;
}
catch (Exception x) { /* sıradaki taban */ }
}

if (taban == null)
{
/* Sunucuya erişilemedi: oyun dosyaları zaten kurulu mu? varsa onunla aç */
File oyunKlasoru = new File(kok, "mobile");
// Without a server, an existing "mobile" folder is taken as an installed game.
if (oyunKlasoru.isDirectory())
{
durum("Sunucuya ulaşılamadı", "Oyun mevcut dosyalarla açılıyor", 1);
Thread.sleep(1200);
oyunuAc();
} else hata("Sunucuya ulaşılamadı", "İnternet bağlantını kontrol edip tekrar dene");
return;
}

/* 2) Günceli olmayanları belirle */
long toplam = 0;
// The total drives the progress bar during checking. dolan grows only after each check, so with
// sizes 100 and 300 the bar shows 0.25 while the second file is being checked.
for (Girdi g : liste) toplam += g.boyut;
List<Girdi> indirilecek = new ArrayList<Girdi>();
long dolan = 0, indirilecekBoyut = 0;
for (int i = 0; i < liste.size(); i++)
{
Girdi g = liste.get(i);
durum("Dosyalar kontrol ediliyor...", (i + 1) + " / " + liste.size(), toplam > 0 ? (double)dolan / toplam : 0);
if (!guncel(g)) { indirilecek.add(g); indirilecekBoyut += g.boyut; }
dolan += g.boyut;
}
// Persists hashes computed during checking, even if downloads fail later.
kayitYaz();

/* 3) İndir */
long indirilenGlobal = 0;
// sonZaman starts at 0 so the first chunk updates the UI at once.
long baslama = System.currentTimeMillis(), sonZaman = 0;
byte[] b = new byte[65536];
for (int i = 0; i < indirilecek.size(); i++)
{
Girdi g = indirilecek.get(i);
File dst = new File(kok, g.yol);
// The partial file survives failed attempts and later launches, and its length becomes the resume
// offset.
File tmp = new File(kok, g.yol + ".indiriliyor");
dst.getParentFile().mkdirs();
boolean ok = false;
// Up to four attempts. After each failed attempt the loop waits 1, 2, 3, then 4 seconds.
for (int deneme = 0; deneme < 4 && !ok; deneme++)
{
try
{
long baslangic = tmp.isFile() ? tmp.length() : 0;
// A partial file longer than the expected size cannot be a prefix of it, so it is discarded.
if (baslangic > g.boyut) { tmp.delete(); baslangic = 0; }
HttpURLConnection c = ac(taban + "/indir/mobil/" + kodla(g.yol), baslangic);
int kod = c.getResponseCode();
if (kod == 200 || kod == 206)
{
// A 200 carries the full body, so the file is rewritten from the start.
if (kod == 200) baslangic = 0; /* Range tanınmadı, baştan */
InputStream is = c.getInputStream();
// Appends only when resuming.
FileOutputStream fo = new FileOutputStream(tmp, baslangic > 0);
long gidilen = baslangic;
int n;
try
{
while ((n = is.read(b)) > 0)
{
fo.write(b, 0, n);
gidilen += n;
long simdi = System.currentTimeMillis();
// Updates the UI at most about every 150 ms.
if (simdi - sonZaman > 150)
{
sonZaman = simdi;
long genel = indirilenGlobal + gidilen;
long gecen = simdi - baslama;
// Speed is shown only after 500 ms. For example, 5 MB in 2000 ms gives 2.5 MB per second.
double bsn = gecen > 500 ? genel * 1000.0 / gecen : 0;
durum("Oyun dosyaları indiriliyor...", boyutYazi(genel) + " / " + boyutYazi(indirilecekBoyut) + "   (" + boyutYazi((long)bsn) + "/sn)",
indirilecekBoyut > 0 ? (double)genel / indirilecekBoyut : 1);
}
}
}
finally
{
fo.close();
is.close();
c.disconnect();
}
/* bütünlük kontrolü */
if (tmp.length() == g.boyut && md5(tmp).equals(g.md5))
{
/* yerine konamazsa yeniden denemeden vazgeç */
if (dst.exists() && !dst.delete()) break;
// A failed replace breaks out with ok false, and the file is reported as failed.
if (!tmp.renameTo(dst)) break;
Kayit k = new Kayit();
k.md5 = g.md5;
k.boyut = dst.length();
k.zaman = dst.lastModified();
kayit.put(g.yol, k);
ok = true;
}
else
{
/* bozuk indirme: beklemeden baştan dene */
tmp.delete();
// continue skips the back-off sleep below.
continue;
}
}
else c.disconnect();
}
catch (Exception x)
{
/* bir sonraki denemede yeniden bağlan */
}
// Runs after exceptions and non-200/206 replies.
if (!ok) Thread.sleep(1000L * (deneme + 1));
}
if (!ok)
{
// Saves the hashes gathered so far before reporting the failure.
kayitYaz();
hata("İndirme başarısız", g.yol);
return;
}
indirilenGlobal += g.boyut;
// Saves every eighth file (i = 0, 8, 16...) to limit rewrites.
if ((i & 7) == 0) kayitYaz();
}
kayitYaz();
durum("Oyun hazır!", "Açılıyor...", 1);
Thread.sleep(500);
oyunuAc();
}
}
