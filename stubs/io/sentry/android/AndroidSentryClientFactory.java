// Stand-in for sentry-android 1.x's AndroidSentryClientFactory (not served here), on top of the
// served io.sentry:sentry 1.7.30. Sentry's server is not rebuilt: events are written to standard
// output on this machine, so nothing is sent off it.
package io.sentry.android;

import android.content.Context;
import io.sentry.DefaultSentryClientFactory;
import io.sentry.connection.Connection;
import io.sentry.dsn.Dsn;

public class AndroidSentryClientFactory extends DefaultSentryClientFactory {
  public AndroidSentryClientFactory(Context context) {}

  @Override
  protected Connection createConnection(Dsn dsn) {
    return createStdOutConnection(dsn);
  }

  @Override
  protected boolean getCompressionEnabled(Dsn dsn) {
    return false;
  }
}
