/*
 * Plays React Native and a USB serial device under Robolectric, and prints one session of module
 * calls with the events each causes. Host builds the module through the package, with a context
 * whose getJSModule returns the Host itself, so every emitted event lands in its list. attach,
 * detach and answerPermission update the shadow USB manager, broadcast the matching intent and
 * then idle the main looper, so receivers have run by the time they return. The shadows make
 * Arguments build Java-only maps, record each connection opened, derive device ids from paths, and
 * check permission intents. ReactNativeSerialportModuleTest reuses Host, JsPromise, the device
 * builders and js.
 */
package com.lorrara.reactnativeserialport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Looper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.hoho.android.usbserial.driver.UsbSerialPort;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * The start: one session of what JavaScript sees of the module, printed. React Native, the host that
 * loads this package, is played by the pieces below under Robolectric, the Android host, and a USB CDC
 * serial device with two ports by Robolectric's USB shadows. The tests reuse these host pieces.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SerialportExample.ShadowArguments.class, SerialportExample.ShadowUsbHost.class,
    SerialportExample.ShadowUsbDeviceId.class})
public class SerialportExample {
  // answerPermission broadcasts the system's reply to a permission request with this action.
  static final String ACTION_USB_PERMISSION = "com.lorrara.reactnativeserialport.USB_PERMISSION";
  // The max packet size of both bulk endpoints; a test feeds exactly one packet of this size.
  static final int PACKET_SIZE = 8;

  /** React Native's Arguments builds JNI-backed maps; on the JVM they are its Java-only ones. */
  @Implements(Arguments.class)
  public static class ShadowArguments {
    @Implementation
    protected static WritableMap createMap() {
      // JavaOnlyMap and JavaOnlyArray are React Native's plain Java collections, which js can
      // print through toHashMap and toArrayList.
      return new JavaOnlyMap();
    }

    @Implementation
    protected static WritableArray createArray() {
      return new JavaOnlyArray();
    }
  }

  /** Robolectric's USB host, keeping the connections it opens so that a test can be the device's end. */
  @Implements(UsbManager.class)
  public static class ShadowUsbHost extends ShadowUsbManager {
    /**
     * A copy-on-write list, so deviceEnd can read it while connections are being added, without
     * locking.
     */
    final List<UsbDeviceConnection> opened = new CopyOnWriteArrayList<>();

    @Override
    @Implementation
    protected UsbDeviceConnection openDevice(UsbDevice device) {
      // Connections are appended in the order they are opened, so the last entry is the newest.
      UsbDeviceConnection connection = super.openDevice(device);
      opened.add(connection);
      return connection;
    }

    /** As on Android 14 and later, a mutable pending intent must name the app that gets it. */
    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) {
      Intent intent = shadowOf(pendingIntent).getSavedIntent();
      // Only an intent that is both mutable and implicit is refused. Nothing is broadcast here:
      // the reply comes only when a test calls answerPermission, so the promise stays pending
      // until then.
      if (!shadowOf(pendingIntent).isImmutable() && intent.getPackage() == null && intent.getComponent() == null) {
        throw new IllegalArgumentException("A mutable PendingIntent with an implicit Intent is refused");
      }
    }
  }

  /** Android's device id, bus * 1000 + device from /dev/bus/usb/BBB/DDD, where Robolectric's native lookup gives 0. */
  @Implements(UsbDevice.class)
  public static class ShadowUsbDeviceId {
    @Implementation
    protected static int native_get_device_id(String name) {
      // "/dev/bus/usb/001/002" splits into "", "dev", "bus", "usb", "001", "002", because of the
      // leading slash; parts[4] and parts[5] therefore give 1 * 1000 + 2 = 1002.
      String[] parts = name.split("/");
      return Integer.parseInt(parts[4]) * 1000 + Integer.parseInt(parts[5]);
    }
  }

  /** React Native's part: the context, the event emitter of JavaScript and the module as the package gives it. */
  static class Host implements DeviceEventManagerModule.RCTDeviceEventEmitter {
    final Application app = RuntimeEnvironment.getApplication();
    { // an app of today, whose receivers must say whether other apps may reach them
      // Initializers run in textual order, so this target is set before the context and the module
      // below are created.
      app.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.VANILLA_ICE_CREAM;
    }
    final UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
    /**
     * Each entry is {event name, payload}. The list is copy-on-write because other threads may
     * emit while a test polls it.
     */
    final List<Object[]> events = new CopyOnWriteArrayList<>();
    final ReactApplicationContext context = new ReactApplicationContext(app) {
      @Override
      public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        // Every requested JavaScript module is cast to the Host. Only RCTDeviceEventEmitter is
        // implemented, so asking for any other interface throws ClassCastException.
        return jsInterface.cast(Host.this);
      }
    };
    /**
     * The module is fetched through the package by name, as React Native would load it.
     */
    final ReactNativeSerialportModule module = (ReactNativeSerialportModule) new ReactNativeSerialportPackage()
        .getModule(ReactNativeSerialportModule.NAME, context);

    @Override
    public void emit(String eventName, Object data) {
      events.add(new Object[] {eventName, data});
    }

    /** The first payload of the event, waiting for it five seconds at most; null if none came. */
    ReadableMap awaitEvent(String eventName) throws InterruptedException {
      // 50 rounds of 100 ms make the five seconds; events are searched in order, so the earliest
      // event with the name wins.
      for (int i = 0; i < 50; i++) {
        for (Object[] event : events) {
          if (event[0].equals(eventName)) {
            return (ReadableMap) event[1];
          }
        }
        Thread.sleep(100);
      }
      return null;
    }

    JsPromise call(Consumer<Promise> method) {
      JsPromise promise = new JsPromise();
      // The method runs on the calling thread, and the promise is returned whether or not it has
      // been settled.
      method.accept(promise);
      return promise;
    }

    List<String> eventNames() {
      return events.stream().map(event -> (String) event[0]).collect(Collectors.toList());
    }

    void attach(UsbDevice device, boolean hasPermission) {
      // The shadow manager is updated before the broadcast, so receivers already find the device
      // listed.
      shadowOf(usbManager).addOrUpdateUsbDevice(device, hasPermission);
      broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    void detach(UsbDevice device) {
      shadowOf(usbManager).removeUsbDevice(device);
      broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /** The system's answer once the user has answered the permission dialog. */
    void answerPermission(UsbDevice device, boolean granted) {
      if (granted) {
        usbManager.grantPermission(device);
      }
      // A denial only broadcasts; a grant also records the permission, so later requests and
      // connects see it.
      broadcast(new Intent(ACTION_USB_PERMISSION).putExtra(UsbManager.EXTRA_DEVICE, device)
          .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
    }

    void broadcast(Intent intent) {
      app.sendBroadcast(intent);
      // Runs the queued receivers on the main looper before returning.
      shadowOf(Looper.getMainLooper()).idle();
    }

    /** The device's end of the last connection the module opened. */
    ShadowUsbDeviceConnection deviceEnd() {
      List<UsbDeviceConnection> opened = ((ShadowUsbHost) Shadow.extract(usbManager)).opened;
      // The last connection opened; this throws IndexOutOfBoundsException if the module has opened
      // none yet.
      return shadowOf(opened.get(opened.size() - 1));
    }
  }

  /** What a promise of JavaScript gets: the value it resolves to, or the code it rejects with. */
  static class JsPromise implements Promise {
    /**
     * value and code stay null and rejected stays false until the promise is settled, so a pending
     * promise looks like one that resolved to null unless a test checks both.
     */
    Object value;
    String code;
    boolean rejected;

    @Override
    public void resolve(Object value) {
      this.value = value;
    }

    private void fail(String code) {
      this.code = code;
      rejected = true;
    }

    @Override public void reject(String code, String message) { fail(code); }
    @Override public void reject(String code, Throwable throwable) { fail(code); }
    @Override public void reject(String code, String message, Throwable throwable) { fail(code); }
    /**
     * Rejections that carry no code record null as the code.
     */
    @Override public void reject(Throwable throwable) { fail(null); }
    @Override public void reject(Throwable throwable, WritableMap userInfo) { fail(null); }
    @Override public void reject(String code, WritableMap userInfo) { fail(code); }
    @Override public void reject(String code, Throwable throwable, WritableMap userInfo) { fail(code); }
    @Override public void reject(String code, String message, WritableMap userInfo) { fail(code); }
    @Override public void reject(String code, String message, Throwable throwable, WritableMap userInfo) { fail(code); }
    @Override public void reject(String message) { fail(null); }

    @Override
    public String toString() {
      // show prints promises through this, as "resolves" with the value or "rejects" with the
      // code.
      return rejected ? "rejects " + code : "resolves " + js(value);
    }
  }

  /** A USB CDC ACM device: per port a communication interface, then a data interface with bulk IN and OUT. */
  static UsbDevice cdcDevice(String name, int portCount) {
    // Each port takes two interfaces, so two ports give four, with ids 0 to 3.
    UsbInterface[] interfaces = new UsbInterface[2 * portCount];
    for (int port = 0; port < portCount; port++) {
      // Each port uses three endpoint numbers: port 0 gets 1, 2 and 3, and port 1 gets 4, 5 and 6.
      int address = 3 * port + 1;
      // The communication interface holds only an interrupt IN endpoint, with max packet 8 and
      // interval 16.
      interfaces[2 * port] = usbInterface(2 * port, UsbConstants.USB_CLASS_COMM,
          new UsbEndpoint(UsbConstants.USB_DIR_IN | address, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 16));
      // The bulk IN endpoint carries the USB_DIR_IN bit; the OUT endpoint has no direction bit,
      // because OUT is 0.
      interfaces[2 * port + 1] = usbInterface(2 * port + 1, UsbConstants.USB_CLASS_CDC_DATA,
          new UsbEndpoint(UsbConstants.USB_DIR_IN | (address + 1), UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET_SIZE, 0),
          new UsbEndpoint(address + 2, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET_SIZE, 0));
    }
    // 0x2341 is 9025 and 0x0043 is 67, the ids the tests expect.
    return device(name, 0x2341, 0x0043, interfaces);
  }

  /** A USB mouse: a HID interface alone. */
  static UsbDevice mouse(String name) {
    return device(name, 0x046d, 0xc077, usbInterface(0, UsbConstants.USB_CLASS_HID,
        new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_INT, 4, 10)));
  }

  private static UsbInterface usbInterface(int id, int usbClass, UsbEndpoint... endpoints) {
    // The arguments are id, alternate setting, name, class, subclass and protocol.
    UsbInterface usbInterface = new UsbInterface(id, 0, null, usbClass, 0, 0);
    usbInterface.setEndpoints(endpoints);
    return usbInterface;
  }

  private static UsbDevice device(String name, int vendorId, int productId, UsbInterface... interfaces) {
    UsbConfiguration configuration = new UsbConfiguration(1, "default", 0x80, 50);
    configuration.setInterfaces(interfaces);
    return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "maker", "product", "1.0",
        new UsbConfiguration[] {configuration}, "0001", false, false, false, false, false)
        .build(new IUsbSerialReader.Default());
  }

  /** A value as JavaScript prints it. */
  static String js(Object value) {
    if (value instanceof ReadableMap) {
      // Bridge maps and arrays are first turned into Java maps and lists, then printed recursively
      // below.
      value = ((ReadableMap) value).toHashMap();
    }
    if (value instanceof ReadableArray) {
      value = ((ReadableArray) value).toArrayList();
    }
    if (value instanceof Map) {
      // Entries are sorted as whole "key: value" strings, which orders them by key and keeps the
      // output stable.
      return ((Map<?, ?>) value).entrySet().stream().map(entry -> entry.getKey() + ": " + js(entry.getValue()))
          .sorted().collect(Collectors.joining(", ", "{", "}"));
    }
    if (value instanceof List) {
      return ((List<?>) value).stream().map(SerialportExample::js).collect(Collectors.joining(", ", "[", "]"));
    }
    // A whole double prints without a fraction: 1002.0 prints as 1002, while 1.5 stays 1.5.
    if (value instanceof Double && (Double) value == Math.rint((Double) value)) {
      return String.valueOf(((Double) value).longValue());
    }
    // Strings are single-quoted as in JavaScript, and null prints as null.
    return value instanceof String ? "'" + value + "'" : String.valueOf(value);
  }

  // The index of the next event to print. It is static, so it is shared by every Host in the JVM.
  private static int printed;

  private static void show(Host host, String call, Object result) {
    System.out.println(call + " " + result);
    // Prints every event emitted since the last call, right under the call that caused them.
    for (; printed < host.events.size(); printed++) {
      System.out.println("  event " + host.events.get(printed)[0] + " " + js(host.events.get(printed)[1]));
    }
  }

  @Test
  public void session() throws Exception {
    Host host = new Host();
    ReactNativeSerialportModule module = host.module;
    UsbDevice device = cdcDevice("/dev/bus/usb/001/002", 2);
    host.attach(device, false);
    show(host, "a device is plugged in", "");
    show(host, "getConstants()", js(module.getConstants()));
    // 1002 for this path.
    int id = device.getDeviceId();
    show(host, "listDevicesWithSupportedDrivers()", host.call(module::listDevicesWithSupportedDrivers));
    show(host, "listDevicePorts(" + id + ")", host.call(p -> module.listDevicePorts(id, p)));
    // The request is made before the answer, and the settled promise is printed after it.
    JsPromise permission = host.call(p -> module.requestPermissionForDevice(id, p));
    host.answerPermission(device, true);
    show(host, "requestPermissionForDevice(" + id + "), the user allows:", permission);
    show(host, "connectToDevicePort(" + id + ", 0, true)", host.call(p -> module.connectToDevicePort(id, 0, true, p)));
    show(host, "setDevicePortParameters(" + id + ", 0, 115200, 8, 1, 0)", host.call(p -> module.setDevicePortParameters(
        id, 0, 115200, UsbSerialPort.DATABITS_8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE, p)));
    // The ASCII codes of "hello".
    JavaOnlyArray hello = JavaOnlyArray.of(104, 101, 108, 108, 111);
    show(host, "writeToDevicePort(" + id + ", 0, " + js(hello) + ", 1000)",
        host.call(p -> module.writeToDevicePort(id, 0, hello, 1000, p)));
    byte[] received = new byte[hello.size()];
    // Reads the five bytes the module wrote to the OUT pipe.
    host.deviceEnd().readOutgoingData(received);
    System.out.println("  the device received '" + new String(received, StandardCharsets.US_ASCII) + "'");
    host.deviceEnd().writeIncomingData("hi there".getBytes(StandardCharsets.US_ASCII));
    // Waits until the data event is in the list, so the next show prints it.
    host.awaitEvent(ReactNativeSerialportModule.ON_DATA_EVENT);
    show(host, "the device sends 'hi there'", "");
    show(host, "closeDevicePort(" + id + ", 0, true)", host.call(p -> module.closeDevicePort(id, 0, true, p)));
    // Unplugging with port 0 already closed.
    host.detach(device);
    show(host, "the device is unplugged", "");
  }
}
