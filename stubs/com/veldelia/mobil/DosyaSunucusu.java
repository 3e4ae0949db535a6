package com.veldelia.mobil;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/* Yer tutucu: oyunun dosya sunucusu yerine (burada yok). Bir klasörün dosyalarını 127.0.0.1 üzerinde
 * /indir/mobil/ altında sunar (manifest.txt de o klasörün bir dosyasıdır); "Range: bytes=N-" isteğine
 * 206 ve dosyanın kalanıyla, olmayan dosyaya 404 ile yanıt verir. Gelen istekleri sırayla kaydeder. */
public class DosyaSunucusu {

/* istenen yol, Range varsa ardından bir boşluk ve Range */
public final List<String> istekler = Collections.synchronizedList(new ArrayList<String>());
private final HttpServer sunucu;

public DosyaSunucusu(final File klasor) throws IOException
{
sunucu = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
sunucu.createContext("/indir/mobil/", new HttpHandler()
{
public void handle(HttpExchange x) throws IOException
{
String yol = x.getRequestURI().getPath().substring("/indir/mobil/".length());
String aralik = x.getRequestHeaders().getFirst("Range");
istekler.add(aralik == null ? yol : yol + " " + aralik);
File f = new File(klasor, yol);
if (yol.contains("..") || !f.isFile())
{
x.sendResponseHeaders(404, -1);
x.close();
return;
}
byte[] b = Files.readAllBytes(f.toPath());
int bas = aralik == null ? 0 : Math.min(b.length, Integer.parseInt(aralik.replaceAll("\\D", "")));
if (aralik != null) x.getResponseHeaders().set("Content-Range", "bytes " + bas + "-" + (b.length - 1) + "/" + b.length);
x.sendResponseHeaders(aralik == null ? 200 : 206, b.length - bas);
OutputStream o = x.getResponseBody();
o.write(b, bas, b.length - bas);
o.close();
}
});
sunucu.start();
}

public String adres()
{
return "http://127.0.0.1:" + sunucu.getAddress().getPort();
}

public void kapat()
{
sunucu.stop(0);
}
}
