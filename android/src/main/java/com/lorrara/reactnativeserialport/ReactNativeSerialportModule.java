/*
 * Bridges USB serial devices to React Native JavaScript: it lists devices that have a matching
 * serial driver, asks the user for USB permission, opens ports, streams received bytes to JS as
 * events, writes bytes and sets line parameters. A broadcast receiver registered in the
 * constructor handles attach and detach, which refresh the driver cache and emit events (detach
 * also closes that device's open ports), and permission results, which settle the promise stored
 * by requestPermissionForDevice. Three concurrent maps hold the shared state: cached drivers by
 * device id, open ports by "deviceId:portNumber" key, and pending permission promises by device
 * id. Most JS-facing methods refresh the driver cache before looking anything up. The expected
 * call order is list devices, request permission, connect, then set parameters and write, and
 * finally close.
 */
package com.lorrara.reactnativeserialport;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.hoho.android.usbserial.util.SerialInputOutputManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ReactNativeSerialportModule extends ReactNativeSerialportSpec {
  public static final String NAME = "ReactNativeSerialport";
  /**
   * These strings are exported through getConstants, so JS subscribes with exactly the names
   * passed to emitEvent.
   */
  public static final String ON_DATA_EVENT = "onNewData";
  public static final String ON_ERROR_EVENT = "onRunError";
  public static final String ON_DISCONNECT_EVENT = "onDeviceDisconnected";
  public static final String ON_CONNECT_EVENT = "onDeviceConnected";
  public static final String ON_DETACH_EVENT = "onDeviceDetached";
  public static final String ON_ATTACH_EVENT = "onDeviceAttached";
  /**
   * The same action string is put into the permission PendingIntent and into the receiver's
   * filter; if the two differ, permission results are never delivered and permission promises stay
   * pending.
   */
  private static final String ACTION_USB_PERMISSION = "com.lorrara.reactnativeserialport.USB_PERMISSION";
  public static final String EXTRA_DEVICE_PORT_NUMBER = "com.lorrara.reactnativeserialport.port_number";
  public static final int READ_TIMEOUT_MS = 1000;
  public static final int WRITE_TIMEOUT_MS = 1000;

  public final ReactApplicationContext mReactContext;
  private final UsbManager usbManager;
  /**
   * Registered without a handler, so onReceive runs on the app's main thread; all three branches
   * read the UsbDevice from the intent's EXTRA_DEVICE extra.
   */
  private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      switch (intent.getAction()) {
        case UsbManager.ACTION_USB_DEVICE_ATTACHED: // handle attached event
          UsbDevice attachedDevice = intent.getExtras().getParcelable(UsbManager.EXTRA_DEVICE);
          Log.d(NAME, "USB device attached " + attachedDevice.getDeviceId());
          handleAttachedDevice(attachedDevice);
          break;
        case UsbManager.ACTION_USB_DEVICE_DETACHED: // handle detached event
          UsbDevice detachedDevice = intent.getExtras().getParcelable(UsbManager.EXTRA_DEVICE);
          Log.d(NAME, "USB device detached " + detachedDevice.getDeviceId());
          handleDetachedDevice(detachedDevice);
          break;
        // Permission result for a dialog opened by requestPermissionForDevice; the promise is
        // looked up by the device id carried in the intent, and when no promise is stored for that
        // id the result is only logged.
        case ACTION_USB_PERMISSION:
          UsbDevice device = intent.getExtras().getParcelable(UsbManager.EXTRA_DEVICE);
          int deviceId = device.getDeviceId();
          boolean granted = intent.getExtras().getBoolean(UsbManager.EXTRA_PERMISSION_GRANTED);
          Log.d(NAME, "custom usb permission intent " + deviceId + " " + granted);
          Promise promise = pendingPermissionsRequests.get(deviceId);
          if (promise != null) {
            if (granted) {
              promise.resolve(true);
            } else {
              promise.reject("permission denied");
            }
            // Removing the entry after settling lets a later request for the same device store a
            // fresh promise.
            pendingPermissionsRequests.remove(deviceId);
          }
          break;
        default:
          Log.d(NAME, "Received unexpected intent " + intent.toString());
          break;
      }
    }
  };

  /**
   * Java runs the field initializers before this body, so the receiver and the three maps already
   * exist when the receiver is registered.
   */
  ReactNativeSerialportModule(ReactApplicationContext context) {
    super(context);
    mReactContext = context;
    usbManager = (UsbManager) mReactContext.getSystemService(Context.USB_SERVICE);
    Log.d(NAME, "ReactNativeSerialportModule created");
    IntentFilter filter = new IntentFilter();
    filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
    filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
    filter.addAction(ACTION_USB_PERMISSION);
    // The exported/not-exported flag overload exists only from API 33 (TIRAMISU); older releases
    // use the two-argument overload.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      context.registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      context.registerReceiver(usbReceiver, filter);
    }
  }

  /**
   * Driver cache keyed by UsbDevice id; populateFoundDrivers only adds entries, and an entry is
   * removed only by handleDetachedDevice.
   */
  private Map<Integer, UsbSerialDriver> drivers = new ConcurrentHashMap<>();

  /**
   * Key format comes from getPortKey, and closeAllDevicePorts parses it back by splitting on ':'.
   * Each value pairs the running IO manager with its opened port.
   */
  private Map<String, Pair<SerialInputOutputManager, UsbSerialPort>> openPorts = new ConcurrentHashMap<>();

  /**
   * At most one promise per device id; put replaces any earlier promise stored for the same
   * device.
   */
  private Map<Integer, Promise> pendingPermissionsRequests = new ConcurrentHashMap<>();

  /**
   * Exposes the event names and the library's data-bits, stop-bits and parity values, so JS passes
   * the same ints that setDevicePortParameters later compares against.
   */
  @Override
  public Map<String, Object> getConstants() {
    final Map<String, Object> constants = new HashMap<>();
    constants.put("ON_DATA_EVENT", ON_DATA_EVENT);
    constants.put("ON_ERROR_EVENT", ON_ERROR_EVENT);
    constants.put("ON_DISCONNECT_EVENT", ON_DISCONNECT_EVENT);
    constants.put("ON_CONNECT_EVENT", ON_CONNECT_EVENT);
    constants.put("ON_DETACH_EVENT", ON_DETACH_EVENT);
    constants.put("ON_ATTACH_EVENT", ON_ATTACH_EVENT);
    constants.put("DATABITS_5", UsbSerialPort.DATABITS_5);
    constants.put("DATABITS_6", UsbSerialPort.DATABITS_6);
    constants.put("DATABITS_7", UsbSerialPort.DATABITS_7);
    constants.put("DATABITS_8", UsbSerialPort.DATABITS_8);
    constants.put("STOPBITS_1", UsbSerialPort.STOPBITS_1);
    constants.put("STOPBITS_1_5", UsbSerialPort.STOPBITS_1_5);
    constants.put("STOPBITS_2", UsbSerialPort.STOPBITS_2);
    constants.put("PARITY_NONE", UsbSerialPort.PARITY_NONE);
    constants.put("PARITY_ODD", UsbSerialPort.PARITY_ODD);
    constants.put("PARITY_EVEN", UsbSerialPort.PARITY_EVEN);
    constants.put("PARITY_MARK", UsbSerialPort.PARITY_MARK);
    constants.put("PARITY_SPACE", UsbSerialPort.PARITY_SPACE);
    return constants;
  }

  /**
   * Emits an event to JS
   * 
   * @param eventName Event to emit
   * @param params    Params to send
   */
  private void emitEvent(String eventName, Object params) {
    // Sends through RCTDeviceEventEmitter, the channel that JS NativeEventEmitter subscriptions
    // listen on.
    mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
  }

  /**
   * For example, device 1002 and port 1 give the key "1002:1".
   */
  private String getPortKey(int deviceId, int portNumber) {
    return deviceId + ":" + portNumber;
  }

  /**
   * Tears down a port in a fixed order: stop the IO manager, close the port under its own lock,
   * emit the disconnect event, then drop the map entry. Returns silently when nothing is open
   * under the key, and an IOException from close is only logged, so the event and removal still
   * happen.
   */
  private void closePort(int deviceId, int portNumber) {
    String portKey = getPortKey(deviceId, portNumber);
    Pair<SerialInputOutputManager, UsbSerialPort> port = openPorts.get(portKey);
    if (port == null) {
      // port not open
      return;
    }
    UsbSerialPort serialPort = port.getSecond();
    // Proceeds only when the stored port reports the same number as the argument; otherwise the
    // entry is left in place and no event is sent.
    if (serialPort.getPortNumber() == portNumber) {
      port.getFirst().stop();
      try {
        if (serialPort.isOpen()) {
          // Locks on the port object, the same lock that write, parameter and control-line calls
          // take, so close does not run in the middle of one of them.
          synchronized (serialPort) {
            serialPort.close();
          }
        }
      } catch (IOException e) {
        Log.e(NAME, "Error closing port", e);
      }
      WritableMap openPortInstance = Arguments.createMap();
      openPortInstance.putInt("deviceId", deviceId);
      openPortInstance.putInt("portNumber", portNumber);
      emitEvent(ON_DISCONNECT_EVENT, openPortInstance);
      openPorts.remove(portKey);
    }
  }

  /**
   * For example, key "1002:1" splits into ["1002", "1"] and leads to closePort(1002, 1) when
   * deviceId is 1002; keys that do not split into exactly two parts are skipped.
   */
  private void closeAllDevicePorts(int deviceId) {
    // iterate over a copy, closePort removes entries from openPorts
    for (String key : new ArrayList<>(openPorts.keySet())) {
      String[] parts = key.split(":");
      if (parts.length != 2) {
        continue;
      }
      if (Integer.parseInt(parts[0]) != deviceId) {
        continue;
      }
      closePort(deviceId, Integer.parseInt(parts[1]));
    }
  }

  /**
   * Ports are closed first, then the cached driver is dropped before the refresh, so the cache
   * does not keep a driver for the unplugged device. The event fields come from the intent's
   * UsbDevice, since the driver is no longer cached.
   */
  private void handleDetachedDevice(UsbDevice device) {
    int deviceId = device.getDeviceId();
    closeAllDevicePorts(deviceId);
    drivers.remove(deviceId);
    populateFoundDrivers();
    WritableMap params = Arguments.createMap();
    params.putInt("id", device.getDeviceId());
    params.putString("path", device.getDeviceName());
    params.putInt("vendorId", device.getVendorId());
    params.putInt("productId", device.getProductId());
    emitEvent(ON_DETACH_EVENT, params);
  }

  /**
   * Caches a driver if the prober recognizes the new device; the attach event is emitted even when
   * no driver matches.
   */
  private void handleAttachedDevice(UsbDevice device) {
    populateFoundDrivers();
    WritableMap params = Arguments.createMap();
    params.putInt("id", device.getDeviceId());
    params.putString("path", device.getDeviceName());
    params.putInt("vendorId", device.getVendorId());
    params.putInt("productId", device.getProductId());
    emitEvent(ON_ATTACH_EVENT, params);
  }

  /**
   * Registers and starts a freshly opened port. An existing entry under the same key is closed
   * first, which emits a disconnect event before the new connect event.
   */
  private void handleConnectedPort(UsbDevice device, UsbSerialPort port, SerialInputOutputManager ioManager) {
    int deviceId = device.getDeviceId();
    int portNumber = port.getPortNumber();
    String portKey = getPortKey(deviceId, portNumber);
    if (openPorts.containsKey(portKey)) {
      closePort(deviceId, portNumber);
    }
    Pair<SerialInputOutputManager, UsbSerialPort> newPort = new Pair<>(ioManager, port);
    openPorts.put(portKey, newPort);
    ioManager.setReadTimeout(0);
    Log.d(NAME, "Starting ioManager for " + portKey + " with buffer size " + ioManager.getReadBufferSize());
    // Starting the manager begins delivering received data to the listener built in
    // connectToDevicePort.
    ioManager.start();

    WritableMap params = Arguments.createMap();
    params.putInt("deviceId", deviceId);
    params.putInt("portNumber", portNumber);
    emitEvent(ON_CONNECT_EVENT, params);
  }

  /**
   * Asks the default prober for every attached device it has a driver for and adds only device ids
   * not already cached. An existing entry keeps its original driver object, and ids the prober no
   * longer reports are not removed here. The local list shadows the field, so this.drivers names
   * the cache.
   */
  private void populateFoundDrivers() {
    UsbSerialProber prober = UsbSerialProber.getDefaultProber();
    List<UsbSerialDriver> drivers = prober.findAllDrivers(usbManager);
    for (UsbSerialDriver driver : drivers) {
      UsbDevice device = driver.getDevice();
      int deviceId = device.getDeviceId();
      if (this.drivers.containsKey(deviceId)) {
        continue;
      }
      this.drivers.put(device.getDeviceId(), driver);
    }
  }

  /**
   * Resolves an array of {id, path, vendorId, productId}, one per cached driver, which can include
   * devices cached earlier that the prober no longer reports.
   */
  @ReactMethod
  public void listDevicesWithSupportedDrivers(Promise promise) {
    populateFoundDrivers();
    WritableArray results = Arguments.createArray();
    for (UsbSerialDriver driver : this.drivers.values()) {
      WritableMap deviceInstance = Arguments.createMap();
      UsbDevice device = driver.getDevice();
      deviceInstance.putInt("id", device.getDeviceId());
      deviceInstance.putString("path", device.getDeviceName());
      deviceInstance.putInt("vendorId", device.getVendorId());
      deviceInstance.putInt("productId", device.getProductId());

      results.pushMap(deviceInstance);
    }
    promise.resolve(results);
  }

  /**
   * Resolves [{portNumber}, ...] for the device's driver, or rejects with "no_driver" when the
   * device is not cached even after a refresh.
   */
  @ReactMethod
  public void listDevicePorts(int deviceId, Promise promise) {
    populateFoundDrivers();
    UsbSerialDriver driver = this.drivers.get(deviceId);
    if (driver == null) {
      promise.reject("no_driver", "No driver found for device " + deviceId);
      return;
    }
    List<UsbSerialPort> ports = driver.getPorts();
    WritableArray portArray = Arguments.createArray();
    for (UsbSerialPort port : ports) {
      WritableMap portInstance = Arguments.createMap();
      portInstance.putInt("portNumber", port.getPortNumber());
      portArray.pushMap(portInstance);
    }
    promise.resolve(portArray);
  }

  /**
   * Resolves true right away when permission is already held. Otherwise it starts the system
   * permission dialog and stores the promise, which the receiver settles later with true or a
   * rejection.
   */
  @ReactMethod
  public void requestPermissionForDevice(int deviceId, Promise promise) {
    populateFoundDrivers();
    UsbSerialDriver driver = this.drivers.get(deviceId);
    if (driver == null) {
      promise.reject("no_driver", "No driver found for device " + deviceId);
      return;
    }
    UsbDevice device = driver.getDevice();
    if (usbManager.hasPermission(device)) {
      promise.resolve(true);
      return;
    }
    // setPackage keeps the broadcast inside this app, and FLAG_MUTABLE lets the system add the
    // device and granted extras that the receiver reads.
    PendingIntent usbPermissionIntent = PendingIntent.getBroadcast(mReactContext, 0,
        new Intent(ACTION_USB_PERMISSION).setPackage(mReactContext.getPackageName()), PendingIntent.FLAG_MUTABLE);
    usbManager.requestPermission(device, usbPermissionIntent);

    pendingPermissionsRequests.put(deviceId, promise);
  }

  /**
   * Prefers the port object already stored in openPorts. Otherwise portNumber is used as an index
   * into the driver's port list, so with two ports, portNumber 2 or -1 returns null.
   */
  private UsbSerialPort getPort(int deviceId, int portNumber) {
    String portKey = getPortKey(deviceId, portNumber);
    if (openPorts.containsKey(portKey)) {
      // use connected port
      return openPorts.get(portKey).getSecond();
    }
    populateFoundDrivers();
    UsbSerialDriver driver = this.drivers.get(deviceId);
    if (driver == null) {
      return null;
    }
    List<UsbSerialPort> ports = driver.getPorts();
    if (portNumber < 0 || portNumber >= ports.size()) {
      return null;
    }
    return ports.get(portNumber);
  }

  /**
   * A port that cannot be found counts as not open; isOpen is read under the port's lock.
   */
  private boolean isPortOpen(int deviceId, int portNumber) {
    populateFoundDrivers();
    UsbSerialPort port = getPort(deviceId, portNumber);
    if (port == null) {
      Log.d(NAME, "Port could not be found: " + deviceId + ":" + portNumber);
      return false;
    }
    synchronized (port) {
      return port.isOpen();
    }
  }

  @ReactMethod
  public void isDevicePortOpen(int deviceId, Integer portNumber, Promise promise) {
    // A null port number from JS means port 0.
    if (portNumber == null) {
      portNumber = 0;
    }
    boolean isOpen = isPortOpen(deviceId, portNumber);
    promise.resolve(isOpen);
  }

  /**
   * Can pull DTR and RTS low before closing; a failure there is only logged and closing goes
   * ahead. Resolves true even when the port was not open, because closePort then returns without
   * doing anything.
   */
  @ReactMethod
  public void closeDevicePort(int deviceId, int portNumber, boolean controlLineDeinit, Promise promise) {
    UsbSerialPort port = getPort(deviceId, portNumber);
    if (port == null) {
      promise.reject("no_port", "No port " + portNumber + " for device " + deviceId);
      return;
    }
    if (controlLineDeinit) {
      try {
        synchronized (port) {
          port.setDTR(false);
          port.setRTS(false);
        }
      } catch (IOException e) {
        Log.e(NAME, "closeDevicePort (controlLineDeinit): " + e.getMessage());
      }
    }
    closePort(deviceId, portNumber);
    promise.resolve(true);
  }

  /**
   * Checks in order that the port exists, is not already open, has a cached driver and holds
   * permission, then opens a connection. After that it opens the port, builds the IO manager,
   * registers and starts it, and optionally raises DTR and RTS. It resolves {deviceId,
   * portNumber}, and any exception after the permission check rejects with "open_failed".
   */
  @ReactMethod
  public void connectToDevicePort(int deviceId, int portNumber, boolean controlLineInit, Promise promise) {
    populateFoundDrivers();
    Log.d(NAME, "connectToDevicePort " + deviceId + ":" + portNumber);
    UsbSerialPort port = getPort(deviceId, portNumber);
    if (port == null) {
      promise.reject("no_port", "No port " + portNumber + " for device " + deviceId);
      return;
    }
    if (port.isOpen()) {
      promise.reject("port_open", "Port " + portNumber + " for device " + deviceId + " is already open");
      return;
    }
    UsbSerialDriver driver = this.drivers.get(deviceId);
    if (driver == null) {
      promise.reject("no_driver", "No driver found for device " + deviceId);
      return;
    }
    UsbDevice device = driver.getDevice();
    if (!this.usbManager.hasPermission(device)) {
      promise.reject("permission_denied", "Permission denied for device " + deviceId);
      return;
    }
    try {
      // openDevice returns null when the device cannot be opened, which is rejected separately
      // from thrown exceptions.
      UsbDeviceConnection connection = this.usbManager.openDevice(driver.getDevice());
      if (connection == null) {
        promise.reject("open_failed", "Failed to open device " + deviceId);
        return;
      }
      port.open(connection);

      SerialInputOutputManager ioManager = new SerialInputOutputManager(port, new
      SerialInputOutputManager.Listener() {
        // Called on the IO manager's own thread, so each chunk becomes an event carrying the
        // deviceId and portNumber captured from the method arguments.
        @Override
        public void onNewData(byte[] data) {
          Log.d(NAME, "onNewData " + data.length);
          try {
            WritableMap eventData = Arguments.createMap();
            eventData.putInt("deviceId", deviceId);
            eventData.putInt("portNumber", portNumber);
            WritableArray array = Arguments.createArray();
            for (int i = 0; i < data.length; i++) {
              // Java bytes are signed, so masking maps them to 0–255; for example (byte) 0xF0 is
              // -16 and becomes 240.
              array.pushInt(data[i] & 0xFF);
            }
            Log.d(NAME, "Read " + array.size() + " bytes from port " + portNumber + " of device " + deviceId);
            eventData.putArray("data", array);
            emitEvent(ON_DATA_EVENT, eventData);
          } catch (Exception e) {
            Log.e(NAME, "Failed to read data from port " + portNumber + " of device " + deviceId + ": " + e.getMessage());
          }
        }

        @Override
        public void onRunError(Exception e) {
          try {
            Log.e(NAME, "Serial port error on device " + deviceId + " port " + portNumber + ": " + e
                .getMessage());
            WritableMap eventData = Arguments.createMap();
            eventData.putInt("deviceId", deviceId);
            eventData.putInt("portNumber", portNumber);
            eventData.putString("error", e.getMessage());
            emitEvent(ON_ERROR_EVENT, eventData);
          } catch (Exception ex) {
            Log.e(NAME, "Failed to emit error event: " + ex.getMessage());
          }
        }
      });

      handleConnectedPort(device, port, ioManager);

      // Control lines are raised only after the IO manager is running; a failure here is logged
      // and the connect still resolves.
      if (controlLineInit) {
        try {
          synchronized (port) {
            port.setDTR(true);
            port.setRTS(true);
          }
        } catch (IOException e) {
          Log.e(NAME, "connectToDevicePort (controlLineInit): " + e.getMessage());
        }
      }

      WritableMap portInstance = Arguments.createMap();
      portInstance.putInt("deviceId", deviceId);
      portInstance.putInt("portNumber", portNumber);
      promise.resolve(portInstance);
    } catch (Exception e) {
      Log.e(NAME, "Failed to open device " + deviceId + ": " + e.getMessage());
      promise.reject("open_failed", "Failed to open device " + deviceId, e);
    }
  }

  /**
   * Rejects unless the port exists and is open. Each JS number is truncated to its low byte before
   * writing, so 256 becomes 0, 300 becomes 44 and -1 becomes 255. timeoutParam is passed straight
   * to write, and the promise resolves with the byte count.
   */
  @ReactMethod
  public void writeToDevicePort(int deviceId, int portNumber, ReadableArray dataArray, int timeoutParam,
      Promise promise) {
    Log.d(NAME, "writeToDevicePort " + deviceId + ":" + portNumber + " " + dataArray.size() + " bytes");
    UsbSerialPort port = getPort(deviceId, portNumber);
    if (port == null || !port.isOpen()) {
      Log.d(NAME, "Port " + portNumber + " for device " + deviceId + " is not open");
      promise.reject("port_not_open", "Port " + portNumber + " for device " + deviceId + " is not open");
      return;
    }
    try {
      byte[] data = new byte[dataArray.size()];
      for (int i = 0; i < dataArray.size(); i++) {
        data[i] = (byte) (dataArray.getInt(i) & 0xFF);
      }
      // Holding the port's lock keeps this write from interleaving with other writes, parameter
      // changes or close.
      synchronized (port) {
        port.write(data, timeoutParam);
      }
      Log.d(NAME, "writeToDevicePort wrote " + dataArray.size() + " bytes");
      promise.resolve(dataArray.size());
    } catch (IOException e) {
      Log.e(NAME, "Failed to write to device " + deviceId + ": " + e.getMessage());
      promise.reject("write_failed", "Failed to write to device " + deviceId, e);
    }

  }

  /**
   * Data bits, stop bits and parity must equal one of the library constants exported in
   * getConstants; the baud rate is passed through without checks. A port that cannot be found is
   * rejected with "port_not_open".
   */
  @ReactMethod
  public void setDevicePortParameters(int deviceId, int portNumber, int baudRate, int dataBits, int stopBits, int parity,
      Promise promise) {
    UsbSerialPort port = getPort(deviceId, portNumber);
    if (port == null) {
      promise.reject("port_not_open", "Port " + portNumber + " for device " + deviceId + " is not open");
      return;
    }
    if (dataBits != UsbSerialPort.DATABITS_5 && dataBits != UsbSerialPort.DATABITS_6 && dataBits != UsbSerialPort.DATABITS_7 && dataBits != UsbSerialPort.DATABITS_8) {
      promise.reject("invalid_data_bits", "Invalid data bits: " + dataBits);
      return;
    }
    if (stopBits != UsbSerialPort.STOPBITS_1 && stopBits != UsbSerialPort.STOPBITS_1_5 && stopBits != UsbSerialPort.STOPBITS_2) {
      promise.reject("invalid_stop_bits", "Invalid stop bits: " + stopBits);
      return;
    }
    if (parity != UsbSerialPort.PARITY_NONE && parity != UsbSerialPort.PARITY_ODD && parity != UsbSerialPort.PARITY_EVEN && parity != UsbSerialPort.PARITY_MARK && parity != UsbSerialPort.PARITY_SPACE) {
      promise.reject("invalid_parity", "Invalid parity: " + parity);
      return;
    }
    try {
      synchronized (port) {
        port.setParameters(baudRate, dataBits, stopBits, parity);
      }
      promise.resolve(true);
    } catch (IOException e) {
      // The exception message is used as the rejection message.
      promise.reject("set_parameters_failed", e.getMessage());
    }
  }

  @Override
  public String getName() {
    return NAME;
  }

  /**
   * Unregisters the receiver registered in the constructor once React tears the module down.
   */
  @Override
  public void invalidate() {
    super.invalidate();
    mReactContext.unregisterReceiver(usbReceiver);
  }

  /**
   * NativeEventEmitter on the JS side calls addListener and removeListeners; events are emitted
   * whether or not any listener is registered.
   */
  @ReactMethod
  public void addListener(String eventName) {
  }

  @ReactMethod
  public void removeListeners(Integer count) {
  }
}
