package com.veldelia.mobil;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/* Yer tutucu: Robolectric altında platformun NativeActivity yapıştırıcısı yerine. Asıl onCreate
 * pencereyi dalvik'in sınıf yükleyicisiyle native motora verir; JVM'de o yok.
 * Burada onCreate yalnızca Activity.onCreate'i çalıştırır. */
@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {

@Implementation
protected void onCreate(Bundle st)
{
Shadow.directlyOn(realActivity, Activity.class, "onCreate", ClassParameter.from(Bundle.class, st));
}
}
