// Stand-in for the device's Zebra WFW support service (com.zebra.smartmu.wfwsupportservice), the
// binder a run hands to WfwService's bindService. It is a licence server and always refuses: not
// licensed, not active, activation fails, and licensed features answer with an error status.
// Listeners registered for events are kept, as the device service keeps them.
package com.zebra.wfwsupportlib.service;

import com.zebra.wfwsupportlib.event.ErrorCode;
import com.zebra.wfwsupportlib.event.IWFWEventListener;
import com.zebra.wfwsupportlib.event.Status;
import com.zebra.wfwsupportlib.manager.IWFWSupportManager;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WFWSupportService extends IWFWWifiService.Stub {
  /** Listeners registered for analysis reports. */
  public final List<IWFWEventListener> reportListeners = new CopyOnWriteArrayList<>();

  private final List<IWFWEventListener> statusListeners = new CopyOnWriteArrayList<>();

  private static Status notLicensed() {
    // 18: the error the SDK takes for "not licensed" (it stops retrying at once)
    return new Status(false, new ErrorCode(18, "Device is not licensed"));
  }

  private final IWFWSupportManager.AnalysisManager analysisManager =
      new IWFWSupportManager.AnalysisManager() {
        public Status WFWStartAnalysis(String command) { return notLicensed(); }

        public Status WFWStopAnalysis(String command) { return notLicensed(); }

        public boolean WFWAnalysisRunningStatus(int featureType) { return false; }

        public void WFWRegisterFeatureStatusEvents(int featureType, IWFWEventListener l) { statusListeners.add(l); }

        public void WFWRegisterReportEvents(int featureType, IWFWEventListener l) { reportListeners.add(l); }

        public void WFWUnRegisterFeatureStatusEvents(int featureType, IWFWEventListener l) { statusListeners.remove(l); }

        public void WFWUnRegisterReportEvents(int featureType, IWFWEventListener l) { reportListeners.remove(l); }
      };

  private final IWFWSupportManager.LoggingManager loggingManager =
      new IWFWSupportManager.LoggingManager() {
        public Status WFWLoggingStartFeature(String command) { return notLicensed(); }

        public Status WFWLoggingStopFeature() { return notLicensed(); }

        public boolean WFWLoggingRunningStatus() { return false; }

        public void WFWRegisterLoggingStatusEvents(IWFWEventListener l) { statusListeners.add(l); }
      };

  private final IWFWSupportManager manager =
      new IWFWSupportManager() {
        public String WFWSupportLibraryVersion() { return "2.3"; }

        public String WFWVersion() { return "2.3"; }

        public String WFWDeviceMacAddress() { return null; }

        public boolean WFWActiveStatus() { return false; }

        public Status WFWActivate() { return notLicensed(); }

        public void registerLicenseExpiryEvent(IWFWEventListener listener) { statusListeners.add(listener); }

        public FeatureClass WFWFeatureClass() {
          return new FeatureClass() {
            public AnalysisManager WFWAnalysisManager() { return analysisManager; }

            public LoggingManager WFWLoggingManager() { return loggingManager; }
          };
        }
      };

  @Override
  public IWFWSupportManager getWFWManager() {
    return manager;
  }

  @Override
  public String getLicenseInfo() {
    return "{\"License Status\": \"NOT_LICENSED\"}";
  }
}
