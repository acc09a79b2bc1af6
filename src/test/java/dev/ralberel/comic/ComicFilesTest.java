/*
 * Unit tests for the ComicFiles helpers on the plain JVM. They cover natural name ordering, target
 * sizes for scaled pages, resolving a path to a library copy, and the stream copy used on import.
 * Each refusal is checked by the message of the IOException thrown.
 */
package dev.ralberel.comic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ComicFilesTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void naturalCompareOrdersDigitRunsByValue() {
    List<String> names = Arrays.asList("Page10.png", "page2.png", "page01.png", "page1.png",
      "page100000000000000000001.png", "page99999999999999999999.png", "page.png");
    // Digit runs compare by value, even past the range of a long, and letters ignore case. A name
    // with no digits sorts first, and page01 sorts ahead of page1 though both are worth 1.
    names.sort(ComicFiles::naturalCompare);
    assertEquals(Arrays.asList("page.png", "page01.png", "page1.png", "page2.png", "Page10.png",
      "page99999999999999999999.png", "page100000000000000000001.png"), names);
  }

  @Test
  public void dimensionsFitTheLimitAndAreaWithoutUpscaling() throws IOException {
    // The longest side, 4000, scales to 2048, so 3000 × 0.512 = 1536.
    assertArrayEquals(new int[] {1536, 2048}, ComicFiles.dimensions(3000, 4000, 2048));
    // The 8192 limit alone would leave 3000 by 4000 untouched, yet the answer is smaller. 1732 ×
    // 2309 is close to four million pixels, a third of the source area, so an area cap applies
    // too.
    assertArrayEquals(new int[] {1732, 2309}, ComicFiles.dimensions(3000, 4000, 8192));
    // A page already inside the limit is not enlarged.
    assertArrayEquals(new int[] {300, 400}, ComicFiles.dimensions(300, 400, 2048));
    // Half a pixel of width still gives a width of 1.
    assertArrayEquals(new int[] {1, 1000}, ComicFiles.dimensions(0.5, 1000, 2048));
    // Zero, negative, NaN and infinite widths are all refused as a damaged image.
    for (double bad : new double[] {0, -1, Double.NaN, Double.POSITIVE_INFINITY}) {
      assertEquals("图片已损坏或格式不受支持。",
        assertThrows(IOException.class, () -> ComicFiles.dimensions(bad, 10, 2048)).getMessage());
    }
  }

  @Test
  public void resolveKeepsToBookCopiesInTheLibrary() throws IOException {
    File library = folder.newFolder("ComicLibrary");
    String name = "0f8fad5b-d9cb-469f-a165-70867728950e.cbz";
    File copy = new File(library, name);
    Files.write(copy.toPath(), new byte[] {1});
    // The answer is the canonical file, not the path as given.
    assertEquals(copy.getCanonicalFile(), ComicFiles.resolve(library, copy.getPath()));
    File other = folder.newFolder("Other");
    String outside = "只能读取应用导入的漫画副本。";
    // A valid name outside the library, a bare relative name, a well-formed name with no file
    // behind it and a name without an extension all share one message. A non-UUID name, a wrong
    // extension and null each get their own.
    String[][] cases = {{new File(other, name).getPath(), outside}, {name, outside},
      {library + "/0f8fad5b-d9cb-469f-a165-70867728950f.cbz", outside}, {library + "/cbz", outside},
      {library + "/book.cbz", "漫画标识无效。"}, {library + "/" + name.replace("cbz", "txt"), "请选择 ZIP、CBZ、PDF 或 EPUB 文件。"},
      {null, "缺少文件路径。"}};
    for (String[] item : cases) {
      assertEquals(item[1], assertThrows(IOException.class, () -> ComicFiles.resolve(library, item[0])).getMessage());
    }
    File link = new File(library, "0f8fad5b-d9cb-469f-a165-70867728950f.zip");
    Files.createSymbolicLink(link.toPath(), copy.toPath());
    // A symbolic link inside the library with a valid name is refused, even though it points at a
    // real copy.
    assertThrows(IOException.class, () -> ComicFiles.resolve(library, link.getPath()));
  }

  @Test
  public void copyChecksCancelAndTheExpectedSize() throws IOException {
    byte[] data = new byte[200_000];
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    StringBuilder progress = new StringBuilder();
    assertEquals(200_000, ComicFiles.copy(new ByteArrayInputStream(data), out, 200_000, () -> false,
      copied -> progress.append(copied).append(' ')));
    // Progress comes after each 65536-byte block and once at the end: 65536, 131072, 196608, then
    // 200000.
    assertEquals("65536 131072 196608 200000 ", progress.toString());
    assertTrue(Arrays.equals(data, out.toByteArray()));
    // A stream one byte shorter or one byte longer than the expected total fails alike.
    String[][] cases = {{"199999", "文件在导入时发生变化，请重试。"}, {"200001", "文件在导入时发生变化，请重试。"}};
    for (String[] item : cases) {
      assertEquals(item[1], assertThrows(IOException.class, () -> ComicFiles.copy(new ByteArrayInputStream(data),
        new ByteArrayOutputStream(), Long.parseLong(item[0]), () -> false, copied -> {})).getMessage());
    }
    // An expected size of 0 is refused rather than copied.
    assertEquals("文件大小无效。", assertThrows(IOException.class, () -> ComicFiles.copy(
      new ByteArrayInputStream(new byte[0]), out, 0, () -> false, copied -> {})).getMessage());
    ByteArrayOutputStream cancelled = new ByteArrayOutputStream();
    // Cancel is checked before the size, so a total of 0 still answers with the cancel message,
    // and nothing reaches the output.
    assertEquals("已取消导入。", assertThrows(IOException.class, () -> ComicFiles.copy(
      new ByteArrayInputStream(data), cancelled, 0, () -> true, copied -> {})).getMessage());
    assertEquals(0, cancelled.size());
  }
}
