// Stand-in for Chaquopy's AndroidPlatform (see ../Python.java): nothing to set up on this host.
package com.chaquo.python.android;

import android.content.Context;

public class AndroidPlatform {
  public AndroidPlatform(Context context) {}
}
