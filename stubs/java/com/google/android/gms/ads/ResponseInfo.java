// Stand-in for Google Mobile Ads (play-services-ads): ResponseInfo (type only; no ad ever answers).
package com.google.android.gms.ads;

public class ResponseInfo {
}
