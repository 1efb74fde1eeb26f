// Stand-in for Zebra's WFW support service binder interface (com.zebra.wfwsupportlib.service, not
// served by any registry): the members the SDK calls. The service is bound in this process, so
// asInterface hands back the local object.
package com.zebra.wfwsupportlib.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import com.zebra.wfwsupportlib.manager.IWFWSupportManager;

public interface IWFWWifiService extends IInterface {
  IWFWSupportManager getWFWManager();

  /** JSON with a "License Status" entry. */
  String getLicenseInfo();

  abstract class Stub extends Binder implements IWFWWifiService {
    private static final String DESCRIPTOR = "com.zebra.wfwsupportlib.service.IWFWWifiService";

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    public static IWFWWifiService asInterface(IBinder obj) {
      return obj == null ? null : (IWFWWifiService) obj.queryLocalInterface(DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }
  }
}
