// Stand-in for Zebra's WFW support library manager interface (com.zebra.wfwsupportlib.manager,
// not served by any registry): the members the SDK calls. Zebra's device service implements it;
// here stubs/com/zebra/wfwsupportlib/service/WFWSupportService.java does.
package com.zebra.wfwsupportlib.manager;

import com.zebra.wfwsupportlib.event.IWFWEventListener;
import com.zebra.wfwsupportlib.event.Status;

/**
 * Declares the WFW calls the SDK makes: the top level covers versions, MAC address, activation and
 * licence expiry, and FeatureClass leads to the analysis and logging managers.
 */
public interface IWFWSupportManager {
  String WFWSupportLibraryVersion();

  String WFWVersion();

  String WFWDeviceMacAddress();

  boolean WFWActiveStatus();

  Status WFWActivate();

  void registerLicenseExpiryEvent(IWFWEventListener listener);

  FeatureClass WFWFeatureClass();

  interface FeatureClass {
    AnalysisManager WFWAnalysisManager();

    LoggingManager WFWLoggingManager();
  }

  interface AnalysisManager {
    Status WFWStartAnalysis(String command);

    Status WFWStopAnalysis(String command);

    boolean WFWAnalysisRunningStatus(int featureType);

    void WFWRegisterFeatureStatusEvents(int featureType, IWFWEventListener listener);

    void WFWRegisterReportEvents(int featureType, IWFWEventListener listener);

    void WFWUnRegisterFeatureStatusEvents(int featureType, IWFWEventListener listener);

    void WFWUnRegisterReportEvents(int featureType, IWFWEventListener listener);
  }

  interface LoggingManager {
    Status WFWLoggingStartFeature(String command);

    Status WFWLoggingStopFeature();

    boolean WFWLoggingRunningStatus();

    void WFWRegisterLoggingStatusEvents(IWFWEventListener listener);
  }
}
