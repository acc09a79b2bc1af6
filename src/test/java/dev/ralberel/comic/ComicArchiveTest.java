/*
 * Exercises the ComicArchive plugin end to end through the bridge, on a library copy imported
 * fresh before each test. Each test sends JSON options naming the copy's bookId and path, plus an
 * entry index for page calls. It then checks the data or error message that comes back, and the
 * files left in the ComicPages cache folder. The fixture zip holds two images, a text file and a
 * ComicInfo.xml, so entry indexes 0 to 3 cover a picture, a non-picture, the larger picture and
 * the metadata.
 */
package dev.ralberel.comic;

import static dev.ralberel.comic.ComicExample.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ComicArchiveTest {
  private JSONObject book;

  @Before
  public void launch() throws Exception {
    ComicExample.launch();
    // Entry order is page10.png, notes.txt, page2.png, ComicInfo.xml, at indexes 0 to 3. The Manga
    // value carries padding spaces around it.
    book = Books.imported(Books.zip("book.cbz", "page10.png", Books.png(300, 400), "notes.txt", "hi",
      "page2.png", Books.png(600, 800), "ComicInfo.xml", "<ComicInfo>\n<Manga> YesAndRightToLeft </Manga></ComicInfo>"));
  }

  private static JSONObject data(String method, JSONObject options) throws Exception {
    return call("ComicArchive", method, options.toString()).getJSONObject("data");
  }

  private static String error(String method, JSONObject options) throws Exception {
    return call("ComicArchive", method, options.toString()).getJSONObject("error").getString("message");
  }

  private JSONObject page(int entry) throws Exception {
    // Copies the shared book object before adding entry, so one call's page options never leak
    // into book itself.
    return new JSONObject(book.toString()).put("entry", entry);
  }

  private static File cache() {
    return new File(ComicExample.activity.getCacheDir(), "ComicPages");
  }

  @Test
  public void inspectListsTheEntriesAndReadsComicInfo() throws Exception {
    JSONObject zip = data("inspect", book);
    assertEquals("zip", zip.getString("format"));
    // YesAndRightToLeft, read despite the spaces around it, comes back as "rtl".
    assertEquals("rtl", zip.getString("manga"));
    assertEquals(4, zip.getJSONArray("entries").length());
    // Index 2 is page2.png; its size is compared with a freshly encoded 600 by 800 PNG, the same
    // bytes the fixture wrote.
    assertEquals("{\"index\":2,\"size\":" + Books.png(600, 800).length + ",\"isDirectory\":false,\"isSymlink\":false,\"name\":\"page2.png\"}",
      zip.getJSONArray("entries").getJSONObject(2).toString());
    // A plain zip answers no texts list; only the EPUB case below has one.
    assertFalse(zip.has("texts"));
    // A commented-out Manga element does not count.
    JSONObject plain = Books.imported(Books.zip("plain.cbz", "ComicInfo.xml", "<!--<Manga>Yes</Manga>-->"));
    assertFalse(data("inspect", plain).has("manga"));
  }

  @Test
  public void inspectReadsEpubDocumentsAndPdfPages() throws Exception {
    JSONObject epub = data("inspect", Books.imported(Books.zip("book.epub", "mimetype", "application/epub+zip",
      "OEBPS/p1.xhtml", "<img src=\"a.png\"/>", "OEBPS/a.png", Books.png(2, 2))));
    // Only the XHTML document at index 1 is listed with its markup, not the mimetype entry at
    // index 0 or the PNG. org.json writes the slash as "\/".
    assertEquals("[{\"index\":1,\"text\":\"<img src=\\\"a.png\\\"\\/>\"}]", epub.getJSONArray("texts").toString());
    JSONObject pdf = data("inspect", Books.imported(Books.pdf("book.pdf", 612, 792, 300, 200)));
    // Each PDF page gets a made-up name numbered from 000001.png and a size of 0, whatever the
    // page's dimensions.
    assertEquals("[{\"index\":0,\"name\":\"000001.png\",\"size\":0},{\"index\":1,\"name\":\"000002.png\",\"size\":0}]",
      pdf.getJSONArray("entries").toString());
  }

  @Test
  public void fingerprintHashesTheSizeHeadAndTail() throws Exception {
    byte[] bytes = Files.readAllBytes(new File(book.getString("path")).toPath());
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    // For a file this small the head and tail both span the whole copy, so the expected SHA-256
    // covers the length and a newline, then all the bytes twice.
    digest.update((bytes.length + "\n").getBytes());
    digest.update(bytes);
    digest.update(bytes);
    StringBuilder hex = new StringBuilder();
    for (byte item : digest.digest()) hex.append(String.format("%02x", item));
    assertEquals("{\"sha256\":\"" + hex + "\",\"size\":" + bytes.length + "}", data("fingerprint", book).toString());
  }

  @Test
  public void renderPageWritesACachedJpeg() throws Exception {
    // maxPixel 400 fits the 600 by 800 source into 300 by 400.
    JSONObject first = data("renderPage", page(2).put("maxPixel", 400).put("crop", false)
      .put("filters", new JSONObject().put("contrast", 100)));
    assertEquals(300, first.getInt("width"));
    assertEquals(400, first.getInt("height"));
    assertEquals(600, first.getInt("sourceWidth"));
    assertEquals(800, first.getInt("sourceHeight"));
    assertFalse(first.getBoolean("cached"));
    BitmapFactory.Options jpeg = new BitmapFactory.Options();
    jpeg.inJustDecodeBounds = true;
    // The answer's url is a file URI; decoding only the bounds confirms that a JPEG of the
    // reported size was written.
    BitmapFactory.decodeFile(Uri.parse(first.getString("url")).getPath(), jpeg);
    assertEquals("image/jpeg " + 300 + "x" + 400, jpeg.outMimeType + " " + jpeg.outWidth + "x" + jpeg.outHeight);
    // The same page and maxPixel, now with no crop or filters, finds the file the first call
    // cached.
    assertTrue(data("renderPage", page(2).put("maxPixel", 400)).getBoolean("cached"));
    JSONObject pdf = Books.imported(Books.pdf("book.pdf", 612, 792));
    JSONObject pdfPage = data("renderPage", new JSONObject(pdf.toString()).put("entry", 0).put("maxPixel", 1024));
    // A 612 by 792 point page at maxPixel 1024 scales by 1024/792, so its width is 612 × 1024 /
    // 792 ≈ 791.3, kept as 791.
    assertEquals(791, pdfPage.getInt("width"));
    assertEquals(1024, pdfPage.getInt("height"));
  }

  @Test
  public void renderPageRefusesCropFiltersAndMissingPages() throws Exception {
    // These four calls get the same refusal: crop set to true, an unknown filter, a maxPixel of 0,
    // and no entry at all.
    assertEquals("页面参数无效。", error("renderPage", page(2).put("crop", true)));
    assertEquals("页面参数无效。", error("renderPage", page(2).put("filters", new JSONObject().put("warmth", 10))));
    assertEquals("页面参数无效。", error("renderPage", page(2).put("maxPixel", 0)));
    assertEquals("页面参数无效。", error("renderPage", book));
    // Entry 4 is past the last index 3. Entry 1 exists but is notes.txt, which fails to decode as
    // an image.
    assertEquals("漫画页不存在。", error("renderPage", page(4)));
    assertEquals("图片已损坏或格式不受支持。", error("renderPage", page(1)));
  }

  @Test
  public void thumbnailFitsTheLongestSideIn400() throws Exception {
    // No maxPixel is given, yet the 600 by 800 page comes back as 300 by 400, its longest side at
    // 400.
    JSONObject thumbnail = data("thumbnail", page(2));
    assertEquals(300, thumbnail.getInt("width"));
    assertEquals(400, thumbnail.getInt("height"));
  }

  @Test
  public void clearCacheAndDisposeBookDeleteWhatTheyName() throws Exception {
    JSONObject other = Books.imported(Books.zip("other.cbz", "1.png", Books.png(8, 8)));
    data("thumbnail", page(2));
    data("thumbnail", new JSONObject(other.toString()).put("entry", 0));
    data("clearCache", book);
    // Clearing one book's cache leaves only the other book's thumbnail, which takes two files
    // here. Empty options then clear the whole folder.
    assertEquals(2, cache().list().length);
    data("clearCache", new JSONObject());
    assertEquals(0, cache().list().length);
    data("disposeBook", book);
    // Without deleteCopy, disposeBook keeps the library copy on disk.
    assertTrue(new File(book.getString("path")).exists());
    data("disposeBook", new JSONObject(book.toString()).put("deleteCopy", true));
    assertFalse(new File(book.getString("path")).exists());
  }

  @Test
  public void pathsOutsideTheLibraryAndDamagedArchivesAreRefused() throws Exception {
    // Same file name and bytes, but in the files folder rather than the library, so the path is
    // refused.
    File outside = new File(ComicExample.activity.getFilesDir(), new File(book.getString("path")).getName());
    Files.copy(new File(book.getString("path")).toPath(), outside.toPath());
    assertEquals("只能读取应用导入的漫画副本。", error("inspect", new JSONObject().put("path", outside.getPath())));
    File damaged = new File(ComicExample.activity.getFilesDir(), "damaged.cbz");
    Files.write(damaged.toPath(), new byte[100]);
    // Import copies the 100 zero bytes without checking them; inspect is where the archive is
    // found invalid.
    assertEquals("不是有效的 ZIP 文件。", error("inspect", Books.imported(damaged)));
  }

  @Test
  public void aNewPageTrimsTheOldestPagesOverTheLimit() throws Exception {
    // Two 300 MiB pages, sparse on disk, pass the 500 MiB limit once a new page is rendered.
    File old = new File(cache(), "old.jpg"), newer = new File(cache(), "newer.jpg");
    // setLength makes each file report 300 MiB without writing the bytes.
    for (File file : new File[] {old, newer}) {
      try (RandomAccessFile sparse = new RandomAccessFile(file, "rw")) {
        sparse.setLength(300L * 1024 * 1024);
      }
    }
    File meta = new File(cache(), "old.meta");
    meta.createNewFile();
    // The earlier modification time marks old.jpg as the first to trim.
    old.setLastModified(1_000_000_000_000L);
    newer.setLastModified(1_100_000_000_000L);
    // The thumbnail pushes the folder over the limit. old.jpg goes together with its .meta file,
    // and dropping its 300 MiB is enough to keep newer.jpg.
    data("thumbnail", page(2));
    assertFalse(old.exists());
    assertFalse(meta.exists());
    assertTrue(newer.exists());
    // newer.jpg plus the two files the thumbnail wrote.
    assertEquals(3, cache().list().length);
  }
}
