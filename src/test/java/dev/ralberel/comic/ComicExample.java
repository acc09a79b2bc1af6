/*
 * The start command: launches MainActivity under Robolectric, then does the web layer's part and
 * no more. Each call goes by plugin name, method name and JSON options through the bridge that
 * MainActivity built, the way Capacitor's bridge script posts it, and each answer and "progress"
 * event is printed. The files come from -Dcomics=a.cbz,b.pdf,... (see README.md).
 */
package dev.ralberel.comic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.getcapacitor.PluginHandle;

import java.io.File;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ComicExample {
  static ActivityController<MainActivity> controller;
  static MainActivity activity;
  /** Answers by callbackId, and every "progress" event in arrival order. */
  static final Map<String, JSONObject> answers = new HashMap<>();
  static final List<JSONObject> events = new ArrayList<>();
  static boolean print;
  private static int callbacks;
  private static String lastScript;

  /** Starts MainActivity as Android would and listens for ComicImport's "progress" events. */
  static MainActivity launch() throws Exception {
    answers.clear();
    events.clear();
    // The host device's WebView, which Capacitor checks for a recent version.
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    // Each test gets its own app folders, but a process keeps these two for its first.
    ReflectionHelpers.setStaticField(ComicStore.class, "instance", null);
    ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    send("ComicImport", "addListener", "{eventName:'progress'}");
    return activity;
  }

  /** Posts a call to the bridge as window.androidBridge.postMessage does and returns its id. */
  static String send(String plugin, String method, String options) throws Exception {
    String id = String.valueOf(++callbacks);
    WebView webView = activity.getBridge().getWebView();
    Object bridge = shadowOf(webView).getJavascriptInterface("androidBridge");
    bridge.getClass().getMethod("postMessage", String.class).invoke(bridge, new JSONObject()
      .put("type", "message").put("callbackId", id).put("pluginId", plugin)
      .put("methodName", method).put("options", new JSONObject(options)).toString());
    return id;
  }

  /** Sends a call and waits for its answer, the object handed to window.Capacitor.fromNative. */
  static JSONObject call(String plugin, String method, String options) throws Exception {
    return answer(send(plugin, method, options));
  }

  static JSONObject answer(String id) throws Exception {
    for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; ) {
      JSONObject answer = answers.remove(id);
      if (answer != null) return answer;
      // The plugins answer from their own threads; the answer reaches the page on the UI thread.
      if (!shadowOf(Looper.getMainLooper()).isIdle()) shadowOf(Looper.getMainLooper()).runOneTask();
      else Thread.sleep(5);
      String script = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
      if (script == null || script == lastScript) continue;
      lastScript = script;
      // Other scripts, such as the page's pause and resume events, are not answers.
      String prefix = "window.Capacitor.fromNative(";
      if (!script.startsWith(prefix)) continue;
      JSONObject message = new JSONObject(script.substring(prefix.length(), script.length() - 1));
      boolean event = message.getString("methodName").equals("addListener");
      if (print) System.out.println(message.getString("pluginId") + (event ? " progress" : "." + message.getString("methodName"))
        + " -> " + (message.has("error") ? message.get("error") : message.opt("data")));
      if (event) events.add(message.getJSONObject("data"));
      else answers.put(message.getString("callbackId"), message);
    }
    throw new AssertionError("no answer to call " + id);
  }

  /** Picks files as the system picker would hand them back: content URIs of the app's FileProvider. */
  static JSONObject pick(File... files) throws Exception {
    String id = send("ComicImport", "pickFiles", "{}");
    while (shadowOf(activity).peekNextStartedActivityForResult() == null) shadowOf(Looper.getMainLooper()).runOneTask();
    Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
    Intent data = new Intent();
    for (File file : files) {
      File picked = new File(activity.getCacheDir(), file.getName());
      Files.copy(file.toPath(), picked.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
      Uri uri = FileProvider.getUriForFile(activity, "dev.ralberel.comic.fileprovider", picked);
      if (data.getClipData() == null) data.setClipData(ClipData.newRawUri(null, uri));
      else data.getClipData().addItem(new ClipData.Item(uri));
    }
    shadowOf(activity).receiveResult(picker, files.length > 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
    return answer(id);
  }

  @Test
  public void run() throws Exception {
    print = true;
    launch();
    for (String name : new String[] {"ComicImport", "ComicArchive", "ComicReader"}) {
      PluginHandle handle = activity.getBridge().getPlugin(name);
      System.out.println(name + ": " + handle.getInstance().getClass().getName());
    }
    List<File> files = new ArrayList<>();
    for (String name : System.getProperty("comics", "").split(",")) if (!name.isEmpty()) files.add(new File(name));
    JSONArray items = pick(files.toArray(new File[0])).getJSONObject("data").getJSONArray("items");
    for (int item = 0; item < items.length(); item++) {
      String book = UUID.randomUUID().toString(), job = "job-" + item;
      JSONObject copy = call("ComicImport", "copyToLibrary", new JSONObject().put("jobId", job)
        .put("bookId", book).put("item", items.getJSONObject(item)).toString());
      if (!copy.getBoolean("success")) continue;
      String path = copy.getJSONObject("data").getString("path");
      String file = new JSONObject().put("bookId", book).put("path", path).toString();
      call("ComicArchive", "fingerprint", file);
      JSONArray entries = call("ComicArchive", "inspect", file).getJSONObject("data").getJSONArray("entries");
      // The reader shows image entries as pages, in natural name order; names not flagged as
      // UTF-8 come as raw bytes.
      List<JSONObject> pages = new ArrayList<>();
      for (int index = 0; index < entries.length(); index++) {
        JSONObject entry = entries.getJSONObject(index);
        if (!entry.has("name")) entry.put("name", new String(Base64.getDecoder().decode(entry.getString("rawName")), StandardCharsets.UTF_8));
        if (entry.getString("name").toLowerCase().matches(".*\\.(jpe?g|png|gif|webp|bmp)")) pages.add(entry);
      }
      pages.sort((a, b) -> ComicFiles.naturalCompare(a.optString("name"), b.optString("name")));
      if (!pages.isEmpty()) {
        String page = new JSONObject(file).put("entry", pages.get(0).getInt("index")).put("maxPixel", 1024).toString();
        call("ComicArchive", "renderPage", page);
        call("ComicArchive", "renderPage", page);
        call("ComicArchive", "thumbnail", page);
      }
      call("ComicArchive", "clearCache", file);
      call("ComicArchive", "disposeBook", file);
      call("ComicImport", "removeCopy", file);
    }
    call("ComicArchive", "clearCache", "{}");
    JSONArray uris = new JSONArray();
    for (int item = 0; item < items.length(); item++) uris.put(items.getJSONObject(item).getString("uri"));
    call("ComicImport", "releaseSources", new JSONObject().put("uris", uris).toString());
    call("ComicImport", "cancel", "{jobId:'job-0'}");
    call("ComicImport", "linkToLibrary", "{}");
    call("ComicReader", "getDisplayState", "{}");
    call("ComicReader", "setFullscreen", "{enabled:true}");
    call("ComicReader", "setKeepAwake", "{enabled:true}");
    call("ComicReader", "getDisplayState", "{}");
  }
}
