package com.lorrara.reactnativeserialport;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

/**
 * Base class for the serial port native module.
 */
abstract class ReactNativeSerialportSpec extends ReactContextBaseJavaModule {
  /**
   * Hands the context to ReactContextBaseJavaModule, which keeps it for subclasses.
   */
  ReactNativeSerialportSpec(ReactApplicationContext context) {
    super(context);
  }
}
