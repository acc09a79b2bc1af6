package dev.ralberel.comic;

import static dev.ralberel.comic.ComicExample.call;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.json.JSONObject;

/** Comic files made for the tests, and their import into the library through the app. */
final class Books {
  static byte[] png(int width, int height) {
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(0xff3366cc);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
    return bytes.toByteArray();
  }

  /** A zip of name and content pairs, contents given as byte[] or String. */
  static File zip(String name, Object... entries) throws IOException {
    File file = new File(ComicExample.activity.getFilesDir(), name);
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
      for (int index = 0; index < entries.length; index += 2) {
        out.putNextEntry(new ZipEntry((String) entries[index]));
        Object content = entries[index + 1];
        out.write(content instanceof String ? ((String) content).getBytes(StandardCharsets.UTF_8) : (byte[]) content);
      }
    }
    return file;
  }

  /** A PDF with one page of each width and height given, in points. */
  static File pdf(String name, float... sizes) throws IOException {
    File file = new File(ComicExample.activity.getFilesDir(), name);
    try (PDDocument document = new PDDocument()) {
      for (int index = 0; index < sizes.length; index += 2) document.addPage(new PDPage(new PDRectangle(sizes[index], sizes[index + 1])));
      document.save(file);
    }
    return file;
  }

  /** Picks and copies a file into the library; answers the bookId and path the web layer keeps. */
  static JSONObject imported(File file) throws Exception {
    JSONObject item = ComicExample.pick(file).getJSONObject("data").getJSONArray("items").getJSONObject(0);
    String book = UUID.randomUUID().toString();
    JSONObject copy = call("ComicImport", "copyToLibrary", new JSONObject().put("jobId", book)
      .put("bookId", book).put("item", item).toString());
    return new JSONObject().put("bookId", book).put("path", copy.getJSONObject("data").getString("path"));
  }
}
