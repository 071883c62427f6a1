// Plain stand-in for the Nokia UI API's DeviceControl: the vibra motor is a device, so this
// does nothing.
package com.nokia.mid.ui;

public class DeviceControl {

    /**
     * Negative values are not rejected here, unlike the Nokia method.
     */
    public static void startVibra(int frequency, long duration) {
    }
}
