// Stand-in for the ad SDK's AdRequest (an outside ad service, not rebuilt): a request for a generic ad.
package com.google.ads;

/**
 * Empty here; the SDK's class also holds targeting and test settings.
 */
public class AdRequest {
}
