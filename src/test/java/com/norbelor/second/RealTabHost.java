package com.norbelor.second;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets TabHost run its own code in the tests: Robolectric's default ShadowTabHost keeps the tabs
 * out of the tab strip, so a FragmentTabHost screen shows its tab labels over its content and
 * they can't be tapped. Registered in robolectric.properties.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    /** Its tab specs, likewise. */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
