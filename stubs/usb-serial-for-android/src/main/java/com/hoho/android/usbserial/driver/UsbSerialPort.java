/*
 * Stand-in for usb-serial-for-android (com.github.mik3y), which only JitPack serves:
 * a serial port of a USB device, with the members the module calls.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.io.IOException;

/**
 * The library interface declares more members, such as getDriver and getSerial.
 */
public interface UsbSerialPort {
  int DATABITS_5 = 5;
  int DATABITS_6 = 6;
  int DATABITS_7 = 7;
  int DATABITS_8 = 8;

  int STOPBITS_1 = 1;
  int STOPBITS_1_5 = 3;
  int STOPBITS_2 = 2;

  int PARITY_NONE = 0;
  int PARITY_ODD = 1;
  int PARITY_EVEN = 2;
  int PARITY_MARK = 3;
  int PARITY_SPACE = 4;

  int getPortNumber();

  boolean isOpen();

  void open(UsbDeviceConnection connection) throws IOException;

  void close() throws IOException;

  /** The bulk IN endpoint of an open port. */
  UsbEndpoint getReadEndpoint();

  /** Reads what the device sent; timeout 0 waits until data comes. Returns the count read. */
  int read(byte[] dest, int timeout) throws IOException;

  void write(byte[] src, int timeout) throws IOException;

  void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

  void setDTR(boolean value) throws IOException;

  void setRTS(boolean value) throws IOException;
}
