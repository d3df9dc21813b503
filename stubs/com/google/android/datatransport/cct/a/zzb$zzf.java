// Stand-in for a transport-backend-cct encoder that zzb registers for zzt and zzn: writes the object's class name.
package com.google.android.datatransport.cct.a;

import com.google.firebase.encoders.ObjectEncoder;

public final class zzb$zzf {
  public static final ObjectEncoder<Object> zza = (obj, ctx) -> ctx.add("type", obj.getClass().getName());

  private zzb$zzf() {}
}
