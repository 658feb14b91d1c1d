/*
 * Stand-in for Cronet's implementation, which no registry reachable here serves (only its API,
 * org.chromium.net:cronet-api, comes from Maven Central). CronetEngine.Builder(Context) looks up a
 * provider under this class name; this one hands out engines that run requests over
 * java.net.HttpURLConnection (see UrlConnectionEngine and UrlConnectionRequest).
 */
package org.chromium.net.impl;

import android.content.Context;
import org.chromium.net.CronetEngine;
import org.chromium.net.CronetProvider;

public final class JavaCronetProvider extends CronetProvider {
  public JavaCronetProvider(Context context) {
    super(context);
  }

  @Override
  public CronetEngine.Builder createBuilder() {
    return new CronetEngine.Builder(new UrlConnectionEngine.Builder());
  }

  @Override
  public String getName() {
    return PROVIDER_NAME_FALLBACK;
  }

  @Override
  public String getVersion() {
    return "113.5672.61";
  }

  @Override
  public boolean isEnabled() {
    return true;
  }
}
