/*
 * Lets the web layer pick documents with the system file picker and copy them into the app's
 * library folder. pickFiles opens the picker; picked reads each returned content URI's name and
 * size off the UI thread, stores it in sources under a random token and returns only those tokens.
 * copyToLibrary takes a token and a book id, streams the document into a .part file with throttled
 * progress events, then renames it into place. jobs ties each running copy to a cancel flag that
 * cancel and activity teardown can set.
 */
package dev.ralberel.comic;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.OpenableColumns;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

@CapacitorPlugin(name = "ComicImport")
public class ComicImportPlugin extends Plugin {
  /**
   * Picked documents keyed by token; entries stay until releaseSources or teardown, so one token
   * can be copied more than once.
   */
  private final Map<String, Source> sources = new ConcurrentHashMap<>();
  /**
   * Cancel flag per running copy, keyed by jobId; its presence also marks that id as busy.
   */
  private final Map<String, AtomicBoolean> jobs = new ConcurrentHashMap<>();
  /**
   * Set while the picker is open so a second pickFiles is rejected; picked and a failed launch
   * clear it.
   */
  private volatile boolean picking;

  @PluginMethod
  public void pickFiles(PluginCall call) {
    if (picking) {
      call.reject("文件选择器已打开。");
      return;
    }
    picking = true;
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
      .setType("*/*")
      .addCategory(Intent.CATEGORY_OPENABLE)
      .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
      .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    // If the picker cannot be launched, picked never runs, so the flag must be cleared here.
    try {
      startActivityForResult(call, intent, "picked");
    } catch (RuntimeException exception) {
      picking = false;
      call.reject("文件选择器暂不可用。");
    }
  }

  @ActivityCallback
  private void picked(PluginCall call, ActivityResult result) {
    picking = false;
    if (call == null) return;
    if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
      call.resolve(new JSObject().put("items", new JSArray()));
      return;
    }
    Intent data = result.getData();
    // A linked set drops duplicate URIs and keeps picker order; multi-select results arrive in
    // ClipData, a single pick in getData.
    LinkedHashSet<Uri> uris = new LinkedHashSet<>();
    if (data.getClipData() != null) {
      for (int index = 0; index < data.getClipData().getItemCount(); index++) {
        uris.add(data.getClipData().getItemAt(index).getUri());
      }
    } else if (data.getData() != null) {
      uris.add(data.getData());
    }
    // Resolver queries run on the shared IO executor; one failing URI rejects the whole pick.
    ComicStore.IO.execute(() -> {
      List<Source> next = new ArrayList<>();
      try {
        for (Uri uri : uris) {
          if (!"content".equals(uri.getScheme())) {
            throw new IOException("文件选择授权已失效，请重新选择文件。");
          }
          String name = null;
          long size = 0L;
          try (Cursor cursor = getContext().getContentResolver().query(
            uri,
            new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE},
            null,
            null,
            null
          )) {
            if (cursor != null && cursor.moveToFirst()) {
              int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
              int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
              name = nameIndex >= 0 ? cursor.getString(nameIndex) : null;
              // A null size column becomes 0 and a negative one is clamped to 0.
              size = sizeIndex >= 0 && !cursor.isNull(sizeIndex)
                ? Math.max(0L, cursor.getLong(sizeIndex))
                : 0L;
            }
          }
          if (name == null) throw new IOException("文件选择授权已失效，请重新选择文件。");
          next.add(new Source(uri, name, size));
        }
        // Items are sorted by natural name comparison, not left in picker order.
        next.sort((first, second) -> ComicFiles.naturalCompare(first.name, second.name));
        JSArray items = new JSArray();
        for (Source source : next) {
          // Tokens are registered only after every URI succeeded, so a failed pick leaves none
          // behind.
          sources.put(source.token, source);
          items.put(source.json());
        }
        call.resolve(new JSObject().put("items", items));
      } catch (Exception exception) {
        call.reject("文件选择授权已失效，请重新选择文件。");
      }
    });
  }

  @PluginMethod
  public void copyToLibrary(PluginCall call) {
    String jobId = call.getString("jobId");
    if (jobId == null) {
      call.reject("漫画标识无效。");
      return;
    }
    AtomicBoolean cancelled = new AtomicBoolean();
    // putIfAbsent checks and registers in one atomic step, so two calls with the same jobId cannot
    // both start.
    if (jobs.putIfAbsent(jobId, cancelled) != null) {
      call.reject("这个文件正在导入。");
      return;
    }
    ComicStore.IO.execute(() -> {
      File temporary = null;
      try {
        ComicStore store = ComicStore.get(getContext());
        String bookId = ComicFiles.bookId(call.getString("bookId"));
        JSObject itemJson = call.getObject("item");
        // The item's uri field holds the token from pickFiles, not a real URI; unknown or released
        // tokens fail here.
        Source source = itemJson == null ? null : sources.get(itemJson.getString("uri"));
        if (source == null) throw new IOException("文件选择授权已失效，请重新选择文件。");
        String format = ComicFiles.format(source.name);
        File copy = new File(store.library, bookId + "." + format);
        // An existing copy in any of the three formats blocks the import, even one whose format
        // differs from this file's.
        for (String extension : new String[]{".zip", ".pdf", ".epub"}) {
          if (new File(store.library, bookId + extension).exists()) throw new IOException("漫画副本已经存在。");
        }
        File part = new File(store.library, bookId + ".part");
        // createNewFile is atomic, so an existing .part file for this book makes a concurrent
        // import fail rather than share it; only the call that created it deletes it.
        if (!part.createNewFile()) throw new IOException("这个文件正在导入。");
        temporary = part;
        long[] last = {0L};
        long total;
        try (
          InputStream input = getContext().getContentResolver().openInputStream(source.uri);
          FileOutputStream output = new FileOutputStream(temporary)
        ) {
          if (input == null) throw new IOException("文件选择授权已失效，请重新选择文件。");
          total = ComicFiles.copy(input, output, source.size, cancelled::get, copied -> {
            long now = SystemClock.elapsedRealtime();
            // With the last event sent at 1000 ms, callbacks at 1050 and 1120 ms send only the one
            // at 1120.
            if (now - last[0] >= 100) {
              last[0] = now;
              progress(jobId, copied, source.size);
            }
          });
          // Flushes the data to storage before the rename moves the file into the library.
          output.getFD().sync();
        }
        if (cancelled.get()) throw new IOException("已取消导入。");
        if (!temporary.renameTo(copy)) throw new IOException("页面缓存写入失败，请检查可用空间。");
        // The final event reports copied equal to total and is not throttled.
        progress(jobId, total, total);
        call.resolve(new JSObject().put("path", copy.getAbsolutePath()).put("size", total));
      } catch (SecurityException exception) {
        call.reject("文件选择授权已失效，请重新选择文件。");
      } catch (Exception exception) {
        call.reject(exception.getMessage() == null ? "文件选择授权已失效，请重新选择文件。" : exception.getMessage());
      } finally {
        // After a successful rename the .part path no longer exists, so this only removes
        // leftovers from failed or cancelled copies.
        if (temporary != null) temporary.delete();
        jobs.remove(jobId);
      }
    });
  }

  private void progress(String jobId, long copied, long total) {
    notifyListeners("progress", new JSObject()
      .put("jobId", jobId)
      .put("copied", copied)
      .put("total", total));
  }

  @PluginMethod
  public void cancel(PluginCall call) {
    String jobId = call.getString("jobId");
    AtomicBoolean job = jobId == null ? null : jobs.get(jobId);
    // Unknown or finished ids still resolve; a running copy sees the flag through its cancel
    // check.
    if (job != null) job.set(true);
    call.resolve();
  }

  @PluginMethod
  public void releaseSources(PluginCall call) {
    JSArray uris = call.getArray("uris", new JSArray());
    for (int index = 0; index < uris.length(); index++) sources.remove(uris.optString(index));
    call.resolve();
  }

  @PluginMethod
  public void removeCopy(PluginCall call) {
    ComicStore.IO.execute(() -> {
      try {
        ComicStore.get(getContext()).remove(call.getString("bookId"));
        call.resolve();
      } catch (IOException exception) {
        call.reject(exception.getMessage());
      }
    });
  }

  @PluginMethod
  public void linkToLibrary(PluginCall call) {
    call.unavailable("原位阅读尚未在安卓提供。");
  }

  @Override
  protected void handleOnDestroy() {
    // Running copies see their flags set and end with a cancel error; later copies with old tokens
    // fail.
    for (AtomicBoolean job : jobs.values()) job.set(true);
    sources.clear();
  }

  /**
   * A picked document held on the native side; the web layer sees only the token, name and size
   * from json.
   */
  private static final class Source {
    final String token;
    final Uri uri;
    final String name;
    final long size;

    Source(Uri uri, String name, long size) {
      this.uri = uri;
      this.name = name;
      this.size = size;
      token = "comic-source:" + UUID.randomUUID();
    }

    JSObject json() {
      return new JSObject()
        .put("uri", token)
        .put("name", name)
        .put("size", size)
        .put("isDirectory", false);
    }
  }
}
