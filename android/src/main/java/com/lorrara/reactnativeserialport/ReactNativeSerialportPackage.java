/*
 * Makes the serial port module available to React Native. getModule builds a new module instance
 * only when asked for its name, and the info provider describes it as a non-TurboModule that
 * exports constants and is not initialized eagerly.
 */
package com.lorrara.reactnativeserialport;

import com.facebook.react.TurboReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.module.model.ReactModuleInfoProvider;

import java.util.HashMap;
import java.util.Map;

public class ReactNativeSerialportPackage extends TurboReactPackage {
  @Override
  public NativeModule getModule(String name, ReactApplicationContext reactContext) {
    if (name.equals(ReactNativeSerialportModule.NAME)) {
      return new ReactNativeSerialportModule(reactContext);
    } else {
      // Any other module name returns null, so this package provides no other modules.
      return null;
    }
  }

  @Override
  public ReactModuleInfoProvider getReactModuleInfoProvider() {
    // The lambda builds a fresh map on each call, containing only this module's entry.
    return () -> {
      final Map<String, ReactModuleInfo> moduleInfos = new HashMap<>();
      moduleInfos.put(
          ReactNativeSerialportModule.NAME,
          new ReactModuleInfo(
              ReactNativeSerialportModule.NAME,
              ReactNativeSerialportModule.NAME,
              false, // canOverrideExistingModule
              false, // needsEagerInit
              true, // hasConstants
              false, // isCxxModule
              false // isTurboModule
          ));
      return moduleInfos;
    };
  }
}
