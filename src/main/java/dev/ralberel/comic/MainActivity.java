/*
 * Starts the Capacitor web app with the import, archive and reader plugins, registered before
 * super.onCreate builds the bridge.
 */
package dev.ralberel.comic;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(ComicImportPlugin.class);
    registerPlugin(ComicArchivePlugin.class);
    registerPlugin(ComicReaderPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
