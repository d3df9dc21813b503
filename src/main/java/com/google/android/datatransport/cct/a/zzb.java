/*
 * Fills a Firebase EncoderConfig with six encoders for twelve classes, each encoder serving two
 * classes. The private constructor means that zza_3 is the only instance handed out.
 */
package com.google.android.datatransport.cct.a;

import com.google.firebase.encoders.config.Configurator;
import com.google.firebase.encoders.config.EncoderConfig;

public final class zzb implements Configurator {
  public static final Configurator zza_3 = new zzb();

  private zzb() {}

  public void configure(EncoderConfig<?> encoderConfig) {
    // Registrations come in pairs that share one encoder, so changing an encoder affects both of
    // the classes in its pair.
    encoderConfig.registerEncoder(zzo.class, zzb$zzb.zza);
    encoderConfig.registerEncoder(zze.class, zzb$zzb.zza);
    encoderConfig.registerEncoder(zzr.class, zzb$zze.zza);
    encoderConfig.registerEncoder(zzk.class, zzb$zze.zza);
    encoderConfig.registerEncoder(zzp.class, zzb$zzc.zza);
    encoderConfig.registerEncoder(zzg.class, zzb$zzc.zza);
    encoderConfig.registerEncoder(zza.class, zzb$zza.zza);
    encoderConfig.registerEncoder(zzd.class, zzb$zza.zza);
    encoderConfig.registerEncoder(zzq.class, zzb$zzd.zza);
    encoderConfig.registerEncoder(zzi.class, zzb$zzd.zza);
    encoderConfig.registerEncoder(zzt.class, zzb$zzf.zza);
    encoderConfig.registerEncoder(zzn.class, zzb$zzf.zza);
  }
}
