// Stand-in for the ad service's Ad type (stubs/, not the real SDK): no ad service is rebuilt here.
package com.facebook.ads;

public interface Ad {
}
