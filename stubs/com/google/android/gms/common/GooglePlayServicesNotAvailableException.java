// Stand-in for Google Play services' exception (the advertising-id service can't run here).
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
