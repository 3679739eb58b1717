/*
 * Stand-in for usb-serial-for-android (com.github.mik3y), which only JitPack serves:
 * a driver for USB CDC ACM devices, written from the USB CDC specification. Each CDC data
 * interface is a port; its control requests go to the communication interface before it.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

public class CdcAcmSerialDriver implements UsbSerialDriver {
  private static final int REQUEST_TYPE_CLASS_INTERFACE_OUT = 0x21;
  private static final int SET_LINE_CODING = 0x20;
  private static final int SET_CONTROL_LINE_STATE = 0x22;
  private static final int CONTROL_DTR = 1;
  private static final int CONTROL_RTS = 2;
  private static final int CONTROL_TIMEOUT_MS = 5000;

  private final UsbDevice device;
  private final List<UsbSerialPort> ports = new ArrayList<>();

  public CdcAcmSerialDriver(UsbDevice device) {
    this.device = device;
    UsbInterface controlInterface = null;
    for (int i = 0; i < device.getInterfaceCount(); i++) {
      UsbInterface usbInterface = device.getInterface(i);
      if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
        controlInterface = usbInterface;
      } else if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
        ports.add(new CdcAcmSerialPort(ports.size(),
            controlInterface != null ? controlInterface : usbInterface, usbInterface));
      }
    }
  }

  @Override
  public UsbDevice getDevice() {
    return device;
  }

  @Override
  public List<UsbSerialPort> getPorts() {
    return ports;
  }

  private static class CdcAcmSerialPort implements UsbSerialPort {
    private final int portNumber;
    private final UsbInterface controlInterface;
    private final UsbInterface dataInterface;
    private UsbDeviceConnection connection;
    private UsbEndpoint readEndpoint;
    private UsbEndpoint writeEndpoint;
    private UsbRequest readRequest;
    private volatile boolean open;
    private int controlLines;

    CdcAcmSerialPort(int portNumber, UsbInterface controlInterface, UsbInterface dataInterface) {
      this.portNumber = portNumber;
      this.controlInterface = controlInterface;
      this.dataInterface = dataInterface;
    }

    @Override
    public int getPortNumber() {
      return portNumber;
    }

    @Override
    public boolean isOpen() {
      return open;
    }

    @Override
    public void open(UsbDeviceConnection connection) throws IOException {
      if (open) {
        throw new IOException("Port " + portNumber + " is already open");
      }
      if (!connection.claimInterface(controlInterface, true) || !connection.claimInterface(dataInterface, true)) {
        throw new IOException("Could not claim the interfaces of port " + portNumber);
      }
      for (int i = 0; i < dataInterface.getEndpointCount(); i++) {
        UsbEndpoint endpoint = dataInterface.getEndpoint(i);
        if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
          continue;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
          readEndpoint = endpoint;
        } else {
          writeEndpoint = endpoint;
        }
      }
      if (readEndpoint == null || writeEndpoint == null) {
        throw new IOException("No bulk IN and OUT endpoints on port " + portNumber);
      }
      readRequest = new UsbRequest();
      if (!readRequest.initialize(connection, readEndpoint)) {
        throw new IOException("Could not initialize the read request of port " + portNumber);
      }
      this.connection = connection;
      controlLines = 0;
      open = true;
    }

    @Override
    public void close() throws IOException {
      checkOpen();
      open = false;
      readRequest.close();
      connection.close();
    }

    @Override
    public UsbEndpoint getReadEndpoint() {
      return readEndpoint;
    }

    @Override
    public int read(byte[] dest, int timeout) throws IOException {
      checkOpen();
      ByteBuffer buffer = ByteBuffer.wrap(dest);
      if (!readRequest.queue(buffer)) {
        throw new IOException("Read request of port " + portNumber + " failed");
      }
      try {
        UsbRequest done = timeout > 0 ? connection.requestWait(timeout) : connection.requestWait();
        if (done != readRequest) {
          throw new IOException("Waiting for the read of port " + portNumber + " failed");
        }
      } catch (TimeoutException e) {
        readRequest.cancel();
        return 0;
      }
      return buffer.position();
    }

    @Override
    public void write(byte[] src, int timeout) throws IOException {
      checkOpen();
      // This stub sends the whole buffer in one bulk transfer and fails with a plain IOException.
      // The library's port writes in chunks and reports a timeout with SerialTimeoutException.
      if (connection.bulkTransfer(writeEndpoint, src, src.length, timeout) < 0) {
        throw new IOException("Write to port " + portNumber + " failed");
      }
    }

    @Override
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
      // This stub checks no argument: an unknown stop-bits value becomes code 0, and any baud
      // rate, data bits or parity is sent as given. The library's CDC ACM port throws
      // IllegalArgumentException for such values.
      byte stopBitsCode = (byte) (stopBits == STOPBITS_1_5 ? 1 : stopBits == STOPBITS_2 ? 2 : 0);
      byte[] lineCoding = {
          (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
          stopBitsCode, (byte) parity, (byte) dataBits};
      sendControl(SET_LINE_CODING, 0, lineCoding);
    }

    @Override
    public void setDTR(boolean value) throws IOException {
      setControlLine(CONTROL_DTR, value);
    }

    @Override
    public void setRTS(boolean value) throws IOException {
      setControlLine(CONTROL_RTS, value);
    }

    private void setControlLine(int line, boolean value) throws IOException {
      int lines = value ? controlLines | line : controlLines & ~line;
      sendControl(SET_CONTROL_LINE_STATE, lines, null);
      controlLines = lines;
    }

    private void sendControl(int request, int value, byte[] data) throws IOException {
      checkOpen();
      int length = data == null ? 0 : data.length;
      if (connection.controlTransfer(REQUEST_TYPE_CLASS_INTERFACE_OUT, request, value, controlInterface.getId(),
          data, length, CONTROL_TIMEOUT_MS) < 0) {
        throw new IOException("Control request " + request + " to port " + portNumber + " failed");
      }
    }

    private void checkOpen() throws IOException {
      if (!open) {
        throw new IOException("Port " + portNumber + " is not open");
      }
    }
  }
}
