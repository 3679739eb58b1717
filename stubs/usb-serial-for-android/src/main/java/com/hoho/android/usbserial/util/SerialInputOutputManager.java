/*
 * Stand-in for usb-serial-for-android (com.github.mik3y), which only JitPack serves:
 * reads a serial port on a thread of its own and hands what comes, or the error that ends it, to a listener.
 */
package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.util.Arrays;

/**
 * Unlike the library class, this stub has no writeAsync.
 */
public class SerialInputOutputManager {
  public interface Listener {
    void onNewData(byte[] data);

    void onRunError(Exception e);
  }

  private final UsbSerialPort port;
  private final Listener listener;
  private volatile int readTimeout;
  private volatile boolean running;

  public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
    this.port = port;
    this.listener = listener;
  }

  public void setReadTimeout(int timeout) {
    readTimeout = timeout;
  }

  public int getReadBufferSize() {
    return port.getReadEndpoint().getMaxPacketSize();
  }

  public void start() {
    running = true;
    new Thread(this::runLoop, "SerialInputOutputManager").start();
  }

  public void stop() {
    running = false;
  }

  private void runLoop() {
    byte[] buffer = new byte[getReadBufferSize()];
    try {
      while (running) {
        int count = port.read(buffer, readTimeout);
        if (count > 0) {
          listener.onNewData(Arrays.copyOf(buffer, count));
        }
      }
    } catch (Exception e) {
      if (running && port.isOpen()) {
        listener.onRunError(e);
      }
    }
  }
}
