/*
 * Drives the ComicImport plugin through the bridge. It covers picking documents from the
 * FileProvider, copying a picked item into ComicLibrary under the no-backup files folder,
 * cancelling, releasing picks and removing copies. Each test relaunches MainActivity and writes a
 * one-page zip. A pick must come before copyToLibrary, since the copy takes the picked item's
 * JSON, uri included, and fails once that uri is released. Progress events collected by
 * ComicExample show how far a copy got.
 */
package dev.ralberel.comic;

import static dev.ralberel.comic.ComicExample.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ComicImportTest {
  private File book;

  @Before
  public void launch() throws Exception {
    ComicExample.launch();
    book = Books.zip("book.cbz", "1.png", Books.png(4, 4));
  }

  private static String error(JSONObject answer) throws Exception {
    return answer.getJSONObject("error").getString("message");
  }

  /**
   * Builds copyToLibrary options: jobId is what cancel targets and what progress events carry,
   * while bookId names the copy.
   */
  private static JSONObject copy(String job, String book, JSONObject item) throws Exception {
    return new JSONObject().put("jobId", job).put("bookId", book).put("item", item);
  }

  private static File library() {
    return new File(ComicExample.activity.getNoBackupFilesDir(), "ComicLibrary");
  }

  @Test
  public void pickFilesAnswersThePickedDocumentsInNaturalOrder() throws Exception {
    File second = Books.zip("book10.cbz", "1.png", Books.png(4, 4));
    File first = Books.zip("book2.cbz", "1.png", Books.png(4, 4));
    // Picked in the order book10, book2, yet answered with book2 first by natural name order, each
    // item with its byte size.
    JSONArray items = ComicExample.pick(second, first).getJSONObject("data").getJSONArray("items");
    assertEquals("book2.cbz", items.getJSONObject(0).getString("name"));
    assertEquals(first.length(), items.getJSONObject(0).getLong("size"));
    assertEquals("book10.cbz", items.getJSONObject(1).getString("name"));
    // A cancelled pick answers no items; a pick while the picker is open is refused.
    assertEquals("[]", ComicExample.pick().getJSONObject("data").getJSONArray("items").toString());
    // Sent without waiting for an answer, so the picker is still open when the next pickFiles
    // arrives.
    ComicExample.send("ComicImport", "pickFiles", "{}");
    assertEquals("文件选择器已打开。", error(call("ComicImport", "pickFiles", "{}")));
  }

  @Test
  public void copyToLibraryCopiesThroughAPartFileWithProgress() throws Exception {
    JSONObject item = ComicExample.pick(book).getJSONObject("data").getJSONArray("items").getJSONObject(0);
    String id = "0f8fad5b-d9cb-469f-a165-70867728950e";
    // The upper-case id still yields a lower-case file name, and the .cbz source is stored with
    // the .zip extension.
    JSONObject answer = call("ComicImport", "copyToLibrary", copy("job", id.toUpperCase(), item).toString());
    File copy = new File(library(), id + ".zip");
    assertEquals(copy.getPath(), answer.getJSONObject("data").getString("path"));
    assertArrayEquals(Files.readAllBytes(book.toPath()), Files.readAllBytes(copy.toPath()));
    JSONObject last = ComicExample.events.get(ComicExample.events.size() - 1);
    // The last progress event reports the whole length copied out of the whole length.
    assertEquals("{\"jobId\":\"job\",\"copied\":" + book.length() + ",\"total\":" + book.length() + "}", last.toString());
    // The .part file written during the copy is gone once the copy finishes.
    assertFalse(new File(library(), id + ".part").exists());
    // A second copy for the same id is refused while the first copy stands.
    assertEquals("漫画副本已经存在。", error(call("ComicImport", "copyToLibrary", copy("again", id, item).toString())));
    // A second job for a book whose .part file another job is writing is refused and leaves it.
    File part = new File(library(), "6ba7b810-9dad-11d1-80b4-00c04fd430c8.part");
    part.createNewFile();
    // The first 36 characters of the part file's name are its UUID, so this job targets the book
    // whose .part file already exists.
    assertEquals("这个文件正在导入。", error(call("ComicImport", "copyToLibrary", copy("other", part.getName().substring(0, 36), item).toString())));
    assertTrue(part.exists());
    // Empty options and a bookId of "1" both fail the id check.
    assertEquals("漫画标识无效。", error(call("ComicImport", "copyToLibrary", "{}")));
    assertEquals("漫画标识无效。", error(call("ComicImport", "copyToLibrary", copy("job", "1", item).toString())));
  }

  @Test
  public void cancelStopsARunningCopyAndLeavesNoPartFile() throws Exception {
    JSONObject item = ComicExample.pick(book).getJSONObject("data").getJSONArray("items").getJSONObject(0);
    String id = "0f8fad5b-d9cb-469f-a165-70867728950e";
    // Holds the IO thread so that the copy is still running when cancel arrives.
    CountDownLatch busy = new CountDownLatch(1);
    // Queued on ComicStore.IO ahead of the copy, this task blocks until the latch is released.
    ComicStore.IO.execute(() -> {
      try {
        busy.await();
      } catch (InterruptedException ignored) {}
    });
    String running = ComicExample.send("ComicImport", "copyToLibrary", copy("job", id, item).toString());
    // The first job is still only queued, yet a second job for the same book is already refused.
    assertEquals("这个文件正在导入。", error(call("ComicImport", "copyToLibrary", copy("job", id, item).toString())));
    call("ComicImport", "cancel", "{jobId:'job'}");
    // The latch is released only after cancel, so the queued copy answers with the cancel message.
    busy.countDown();
    assertEquals("已取消导入。", error(ComicExample.answer(running)));
    // Neither a .part file nor a copy remains in the library.
    assertEquals(0, library().list().length);
  }

  @Test
  public void releaseSourcesForgetsPicksAndRemoveCopyDeletesTheCopy() throws Exception {
    JSONObject imported = Books.imported(book);
    JSONObject item = ComicExample.pick(book).getJSONObject("data").getJSONArray("items").getJSONObject(0);
    // Releasing the picked uri makes a later copy of that item fail, even with a new book id.
    call("ComicImport", "releaseSources", new JSONObject().put("uris", new JSONArray().put(item.getString("uri"))).toString());
    String id = "0f8fad5b-d9cb-469f-a165-70867728950e";
    assertEquals("文件选择授权已失效，请重新选择文件。", error(call("ComicImport", "copyToLibrary", copy("job", id, item).toString())));
    // removeCopy takes the same bookId and path pair that imported returned.
    call("ComicImport", "removeCopy", imported.toString());
    assertFalse(new File(imported.getString("path")).exists());
    assertEquals("漫画标识无效。", error(call("ComicImport", "removeCopy", "{}")));
    JSONObject link = call("ComicImport", "linkToLibrary", "{}");
    // linkToLibrary answers an UNAVAILABLE error here.
    assertEquals("{\"message\":\"原位阅读尚未在安卓提供。\",\"code\":\"UNAVAILABLE\"}", link.get("error").toString());
  }
}
