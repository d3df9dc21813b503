// Stand-in for a transport-backend-cct model class that zzb registers; no served version of that library holds it.
package com.google.android.datatransport.cct.a;

public final class zzr {}
