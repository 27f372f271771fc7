/*
 * The launcher Activity: hands its lifecycle to Bridge, which runs the narration, modules,
 * updater, community and cloud-save parts.
 */
package org.zaldeno.narration;

import android.app.Activity;
import android.os.Bundle;

public final class MainActivity extends Activity {
  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    Bridge.start(this);
  }

  @Override
  protected void onResume() {
    super.onResume();
    Bridge.resume();
  }

  @Override
  protected void onPause() {
    Bridge.pause();
    super.onPause();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
    Bridge.lowMemory();
  }
}
