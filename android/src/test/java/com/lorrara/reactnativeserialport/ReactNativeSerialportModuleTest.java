/*
 * Checks each method and event of the module as JavaScript would meet it. The module comes from
 * the package inside SerialportExample's Host, and a two-port CDC device and a mouse are attached
 * through Robolectric's USB shadows. Each call hands in a JsPromise, and the test compares its
 * value or rejection code, often as printed by SerialportExample.js. Events are found by polling
 * the host's list with awaitEvent. ShadowStallingConnection takes the place of Robolectric's
 * connection shadow, so that a test can make the device stop taking data and let a write run into
 * its timeout.
 */
package com.lorrara.reactnativeserialport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.module.model.ReactModuleInfo;
import com.lorrara.reactnativeserialport.SerialportExample.Host;
import com.lorrara.reactnativeserialport.SerialportExample.JsPromise;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.Arrays;

/** Each job of the module, through the package as React Native loads it, as JavaScript sees it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SerialportExample.ShadowArguments.class, SerialportExample.ShadowUsbHost.class,
    SerialportExample.ShadowUsbDeviceId.class, ReactNativeSerialportModuleTest.ShadowStallingConnection.class})
public class ReactNativeSerialportModuleTest {
  /** Robolectric's connection, whose device may stall: it takes no data, and a write waits out its timeout, or forever. */
  @Implements(UsbDeviceConnection.class)
  public static class ShadowStallingConnection extends ShadowUsbDeviceConnection {
    /**
     * The test thread sets this and the writer thread it starts reads it, hence volatile; while it
     * is false every transfer goes to Robolectric's pipe as usual.
     */
    volatile boolean stalled;

    @Override
    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
      if (!stalled) {
        return super.bulkTransfer(endpoint, buffer, length, timeout);
      }
      try {
        // A positive timeout sleeps that many milliseconds, so 100 returns after about 100 ms; a
        // timeout of 0 or less sleeps Long.MAX_VALUE ms, which never ends in practice.
        Thread.sleep(timeout > 0 ? timeout : Long.MAX_VALUE);
      } catch (InterruptedException e) {
        // Restores the interrupt flag that catching the exception cleared, so the caller can still
        // see it.
        Thread.currentThread().interrupt();
      }
      // The driver stub turns a negative bulkTransfer result into an IOException, and the test
      // expects JavaScript to see that as write_failed.
      return -1;
    }
  }

  // ShadowUsbDeviceId computes this from the path /dev/bus/usb/001/002: bus 1 * 1000 + device 2 =
  // 1002.
  private static final int ID = 1002;

  // JUnit makes a new instance for each test, so each test gets its own host, module and event
  // list.
  private final Host host = new Host();
  private final ReactNativeSerialportModule module = host.module;
  // With two ports, numbers 0 and 1 exist and 2 rejects with no_port.
  private final UsbDevice device = SerialportExample.cdcDevice("/dev/bus/usb/001/002", 2);

  private JsPromise connect(int portNumber) {
    // The promise is returned as soon as the module method returns, so a value or code is only
    // there if the module settled it during the call.
    return host.call(p -> module.connectToDevicePort(ID, portNumber, true, p));
  }

  private Object isOpen(Integer portNumber) {
    return host.call(p -> module.isDevicePortOpen(ID, portNumber, p)).value;
  }

  private static void assertDevice(ReadableMap map) {
    // Keys come out sorted, and 9025 and 67 are the 0x2341 and 0x0043 that cdcDevice passes as
    // vendor and product id.
    assertEquals("{id: 1002, path: '/dev/bus/usb/001/002', productId: 67, vendorId: 9025}", SerialportExample.js(map));
  }

  private static void assertPort(ReadableMap map, int portNumber) {
    assertEquals("{deviceId: 1002, portNumber: " + portNumber + "}", SerialportExample.js(map));
  }

  @Test
  public void packageRegistersTheModule() {
    ReactNativeSerialportPackage reactPackage = new ReactNativeSerialportPackage();
    // The package answers only to the name ReactNativeSerialport and gives null for any other
    // name.
    assertTrue(reactPackage.getModule("ReactNativeSerialport", host.context) instanceof ReactNativeSerialportModule);
    assertNull(reactPackage.getModule("Other", host.context));
    ReactModuleInfo info = reactPackage.getReactModuleInfoProvider().getReactModuleInfos().get("ReactNativeSerialport");
    assertEquals("ReactNativeSerialport", info.name());
    assertTrue(info.hasConstants());
    assertFalse(info.isTurboModule());
  }

  @Test
  public void constantsGiveEventNamesAndLineSettings() {
    // The line settings match the UsbSerialPort constants, so STOPBITS_1_5 is code 3, not 1.5.
    assertEquals("{DATABITS_5: 5, DATABITS_6: 6, DATABITS_7: 7, DATABITS_8: 8, ON_ATTACH_EVENT: 'onDeviceAttached', "
        + "ON_CONNECT_EVENT: 'onDeviceConnected', ON_DATA_EVENT: 'onNewData', ON_DETACH_EVENT: 'onDeviceDetached', "
        + "ON_DISCONNECT_EVENT: 'onDeviceDisconnected', ON_ERROR_EVENT: 'onRunError', PARITY_EVEN: 2, PARITY_MARK: 3, "
        + "PARITY_NONE: 0, PARITY_ODD: 1, PARITY_SPACE: 4, STOPBITS_1: 1, STOPBITS_1_5: 3, STOPBITS_2: 2}",
        SerialportExample.js(module.getConstants()));
  }

  @Test
  public void listsOnlyDevicesWithADriver() {
    // The mouse has only a HID interface, so even with permission it is left out of the list.
    host.attach(SerialportExample.mouse("/dev/bus/usb/001/003"), true);
    host.attach(device, false);
    ReadableArray devices = (ReadableArray) host.call(module::listDevicesWithSupportedDrivers).value;
    assertEquals(1, devices.size());
    assertDevice(devices.getMap(0));
  }

  @Test
  public void listsThePortsOfADevice() {
    host.attach(device, false);
    assertEquals("[{portNumber: 0}, {portNumber: 1}]",
        SerialportExample.js(host.call(p -> module.listDevicePorts(ID, p)).value));
    // 7 is an id that no attached device has.
    assertEquals("no_driver", host.call(p -> module.listDevicePorts(7, p)).code);
  }

  @Test
  public void permissionIsAskedAndAnswered() {
    host.attach(device, false);
    // The promise stays pending until the permission broadcast arrives; a denial then rejects it.
    JsPromise denied = host.call(p -> module.requestPermissionForDevice(ID, p));
    assertFalse(denied.rejected);
    host.answerPermission(device, false);
    assertTrue(denied.rejected);

    JsPromise granted = host.call(p -> module.requestPermissionForDevice(ID, p));
    // Still null here, because the module has not resolved it before the answer.
    assertNull(granted.value);
    host.answerPermission(device, true);
    assertEquals(true, granted.value);
    // Once permission is held, a new request resolves true during the call, with no broadcast
    // needed.
    assertEquals(true, host.call(p -> module.requestPermissionForDevice(ID, p)).value);
    assertEquals("no_driver", host.call(p -> module.requestPermissionForDevice(7, p)).code);
  }

  @Test
  public void connectsAPortWithPermissionOnly() throws Exception {
    host.attach(device, false);
    // The device was attached without permission, so connecting rejects before any port is opened.
    assertEquals("permission_denied", connect(0).code);
    host.answerPermission(device, true);
    assertPort((ReadableMap) connect(0).value, 0);
    assertPort(host.awaitEvent("onDeviceConnected"), 0);
    // A second connect to the same port rejects with port_open, and port 2 lies beyond the
    // device's two ports.
    assertEquals("port_open", connect(0).code);
    assertEquals("no_port", connect(2).code);
  }

  @Test
  public void tellsWhetherAPortIsOpen() {
    host.attach(device, true);
    // With a null port number the answer follows port 0 here: false before connecting it and true
    // after, while port 1 stays closed.
    assertEquals(false, isOpen(null));
    connect(0);
    assertEquals(true, isOpen(null));
    assertEquals(false, isOpen(1));
  }

  @Test
  public void setsLineParametersOfAnOpenPortOnly() {
    host.attach(device, true);
    // Before any connect, an existing port rejects with set_parameters_failed, whereas the missing
    // port 2 below gives port_not_open.
    assertEquals("set_parameters_failed", host.call(p -> module.setDevicePortParameters(ID, 0, 9600, 8, 1, 0, p)).code);
    connect(0);
    // 115200 baud, 7 data bits, STOPBITS_1_5 (3) and PARITY_EVEN (2) are all accepted.
    assertEquals(true, host.call(p -> module.setDevicePortParameters(ID, 0, 115200, 7, 3, 2, p)).value);
    // Data bits 9, stop bits 0 and parity 5 each lie outside the constants, and each has its own
    // code.
    assertEquals("invalid_data_bits", host.call(p -> module.setDevicePortParameters(ID, 0, 9600, 9, 1, 0, p)).code);
    assertEquals("invalid_stop_bits", host.call(p -> module.setDevicePortParameters(ID, 0, 9600, 8, 0, 0, p)).code);
    assertEquals("invalid_parity", host.call(p -> module.setDevicePortParameters(ID, 0, 9600, 8, 1, 5, p)).code);
    assertEquals("port_not_open", host.call(p -> module.setDevicePortParameters(ID, 2, 9600, 8, 1, 0, p)).code);
  }

  @Test
  public void writesBytesToTheDevice() throws Exception {
    host.attach(device, true);
    connect(1);
    // Each number keeps its low byte: 255 is sent as byte 0xFF, and 0x100 + 66 = 322 becomes 66;
    // the promise resolves with the count 3.
    JsPromise written = host.call(p -> module.writeToDevicePort(ID, 1, JavaOnlyArray.of(65, 255, 0x100 + 66), 1000, p));
    byte[] received = new byte[3];
    // Reads what the module put on the OUT pipe of the connection it opened last.
    host.deviceEnd().readOutgoingData(received);
    assertArrayEquals(new byte[] {65, (byte) 255, 66}, received);
    assertEquals(3, written.value);

    ((ShadowStallingConnection) host.deviceEnd()).stalled = true;
    // The stalled write sleeps its 100 ms timeout and then fails. It runs on a daemon thread, and
    // join waits at most 5 s, so a hang cannot block the run or keep the JVM alive.
    JsPromise timedOut = new JsPromise();
    Thread writer = new Thread(() -> module.writeToDevicePort(ID, 1, JavaOnlyArray.of(65), 100, timedOut));
    writer.setDaemon(true);
    writer.start();
    writer.join(5000);
    assertEquals("write_failed", timedOut.code);

    // Closing the port makes the next write to it reject with port_not_open.
    host.call(p -> module.closeDevicePort(ID, 1, false, p));
    assertEquals("port_not_open", host.call(p -> module.writeToDevicePort(ID, 1, JavaOnlyArray.of(65), 1000, p)).code);
  }

  @Test
  public void dataFromTheDeviceArrivesAsBytes() throws Exception {
    host.attach(device, true);
    connect(1);
    // Bytes 128 to 255 are negative as Java bytes, yet the event carries them as 128 to 255.
    host.deviceEnd().writeIncomingData(new byte[] {0, 1, 65, 127, (byte) 128, (byte) 200, (byte) 254, (byte) 255});
    assertEquals("{data: [0, 1, 65, 127, 128, 200, 254, 255], deviceId: 1002, portNumber: 1}",
        SerialportExample.js(host.awaitEvent("onNewData")));
  }

  @Test
  public void aFailingReadIsReportedAsARunError() throws Exception {
    host.attach(device, true);
    connect(0);
    // the thread that feeds the device's end ends, so that the next read finds the pipe broken
    Thread feeder = new Thread(() -> host.deviceEnd().writeIncomingData(new byte[SerialportExample.PACKET_SIZE]));
    feeder.start();
    feeder.join();
    // The error text is the read-failure message of the driver stub for port 0, carried into the
    // event.
    assertEquals("{deviceId: 1002, error: 'Read request of port 0 failed', portNumber: 0}",
        SerialportExample.js(host.awaitEvent("onRunError")));
  }

  @Test
  public void closingAPortEndsItQuietly() throws Exception {
    host.attach(device, true);
    connect(0);
    assertEquals(true, host.call(p -> module.closeDevicePort(ID, 0, true, p)).value);
    assertPort(host.awaitEvent("onDeviceDisconnected"), 0);
    assertEquals(false, isOpen(0));
    Thread.sleep(1500); // the reader meets the closed port within a second
    // The reader's failing read on a port closed on purpose must not show up as a run error.
    assertFalse(host.eventNames().contains("onRunError"));
    assertEquals("no_port", host.call(p -> module.closeDevicePort(ID, 2, false, p)).code);
  }

  @Test
  public void attachAndDetachAreReported() throws Exception {
    host.attach(device, true);
    assertDevice(host.awaitEvent("onDeviceAttached"));
    connect(0);
    host.detach(device);
    // Detaching closes the open port first, so onDeviceDisconnected comes before onDeviceDetached.
    assertEquals(Arrays.asList("onDeviceAttached", "onDeviceConnected", "onDeviceDisconnected", "onDeviceDetached"),
        host.eventNames());
    assertDevice(host.awaitEvent("onDeviceDetached"));
    // After the detach, no device is listed any more.
    assertEquals("[]", SerialportExample.js(host.call(module::listDevicesWithSupportedDrivers).value));
  }
}
