/*
 * Stand-in for usb-serial-for-android (com.github.mik3y), which only JitPack serves:
 * finds the attached devices that a driver of this stand-in supports (CDC ACM alone).
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class UsbSerialProber {
  public static UsbSerialProber getDefaultProber() {
    return new UsbSerialProber();
  }

  public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
    List<UsbSerialDriver> drivers = new ArrayList<>();
    for (UsbDevice device : usbManager.getDeviceList().values()) {
      // This stub tries only CDC ACM; the library probes many chip drivers.
      CdcAcmSerialDriver driver = new CdcAcmSerialDriver(device);
      if (!driver.getPorts().isEmpty()) {
        drivers.add(driver);
      }
    }
    return drivers;
  }
}
