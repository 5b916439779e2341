// Stand-in for the ad service's AdError (stubs/, not the real SDK): carries nothing.
package com.facebook.ads;

public class AdError {
}
