/*
 * Tests ZipDirectory, which reads a zip's central directory into entries and extracts one entry
 * into a stream under a byte limit. Archives are built with ZipOutputStream, then patched at
 * offsets found by searching for ZIP header signatures. This covers the damaged, truncated and
 * encrypted cases.
 */
package dev.ralberel.comic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipDirectoryTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  /**
   * 1500 bytes of repeated text, which shrink when deflated and keep their size when stored.
   */
  private final byte[] page = "a page of bytes".repeat(100).getBytes(StandardCharsets.UTF_8);

  /** A zip holding a folder, a deflated page and a stored copy of it. */
  private byte[] zip() throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream out = new ZipOutputStream(bytes)) {
      out.putNextEntry(new ZipEntry("pages/"));
      out.putNextEntry(new ZipEntry("pages/1.png"));
      out.write(page);
      ZipEntry stored = new ZipEntry("pages/2.png");
      // A stored entry needs its size and CRC set before putNextEntry, since ZipOutputStream
      // writes them into the local header.
      stored.setMethod(ZipEntry.STORED);
      stored.setSize(page.length);
      CRC32 crc = new CRC32();
      crc.update(page);
      stored.setCrc(crc.getValue());
      out.putNextEntry(stored);
      out.write(page);
    }
    return bytes.toByteArray();
  }

  private ZipDirectory open(byte[] bytes) throws IOException {
    File file = folder.newFile();
    Files.write(file.toPath(), bytes);
    return new ZipDirectory(file);
  }

  /**
   * Returns the first offset at or after from whose four little-endian bytes equal signature, or
   * -1 if there is none.
   */
  private static int find(byte[] bytes, int signature, int from) {
    for (int index = from; index + 4 <= bytes.length; index++) {
      if ((bytes[index] & 255 | (bytes[index + 1] & 255) << 8 | (bytes[index + 2] & 255) << 16 | (bytes[index + 3] & 255) << 24) == signature) return index;
    }
    return -1;
  }

  private static byte[] extract(ZipDirectory directory, int index, long limit) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    directory.extract(directory.entries.get(index), out, limit);
    return out.toByteArray();
  }

  @Test
  public void readsTheCentralDirectoryAndExtractsStoredAndDeflatedEntries() throws IOException {
    ZipDirectory directory = open(zip());
    assertEquals(3, directory.entries.size());
    assertEquals("pages/1.png", new String(directory.entries.get(1).name, StandardCharsets.UTF_8));
    assertTrue(directory.entries.get(0).directory);
    assertFalse(directory.entries.get(1).directory);
    // Bit 11 of the flags, the ZIP flag for UTF-8 names, is set on the names written here.
    assertEquals(0x0800, directory.entries.get(1).flags & 0x0800);
    assertFalse(directory.encrypted());
    assertArrayEquals(page, extract(directory, 1, page.length));
    assertArrayEquals(page, extract(directory, 2, page.length));
    // A limit one byte under the entry's size fails the extraction, and so does extracting the
    // folder entry.
    assertThrows(IOException.class, () -> extract(directory, 1, page.length - 1));
    assertThrows(IOException.class, () -> extract(directory, 0, page.length));
  }

  @Test
  public void damagedOrTruncatedArchivesAreInvalid() throws IOException {
    byte[] zip = zip();
    // 21 bytes is one short of the 22-byte end-of-central-directory record. The other cases drop
    // the last byte, add a trailing byte, or cut the first 100 bytes so that the stored offsets no
    // longer match.
    for (byte[] bad : new byte[][] {new byte[21], Arrays.copyOf(zip, zip.length - 1), Arrays.copyOf(zip, zip.length + 1),
      Arrays.copyOfRange(zip, 100, zip.length)}) {
      assertEquals("不是有效的 ZIP 文件。", assertThrows(IOException.class, () -> open(bad)).getMessage());
    }
    // A changed byte of stored data fails the CRC check; a local name that differs is invalid.
    byte[] changed = zip.clone();
    // 0x04034b50 is the local file header signature. Searching past the first match found from
    // offset 40 lands on the header of pages/2.png.
    int stored = find(changed, 0x04034b50, find(changed, 0x04034b50, 40) + 1);
    // The fixed local header is 30 bytes and the name pages/2.png is 11, so stored + 41 is the
    // entry's first data byte.
    changed[stored + 30 + 11] ^= 1;
    assertEquals("图片校验失败，文件可能已损坏。", assertThrows(IOException.class, () -> extract(open(changed), 2, page.length)).getMessage());
    // Overwriting the first name byte makes the local name differ from the central one.
    changed[stored + 30] = 'X';
    assertEquals("不是有效的 ZIP 文件。", assertThrows(IOException.class, () -> extract(open(changed), 2, page.length)).getMessage());
  }

  @Test
  public void anEncryptedEntryMarksTheArchiveAndIsNotExtracted() throws IOException {
    byte[] zip = zip();
    // 0x02014b50 is the central directory header signature, and the second match is the record for
    // pages/1.png. Offset 8 holds its general purpose flags, whose bit 0 marks encryption.
    int central = find(zip, 0x02014b50, find(zip, 0x02014b50, 0) + 1);
    zip[central + 8] |= 1;
    ZipDirectory directory = open(zip);
    assertTrue(directory.encrypted());
    // The encrypted entry gets the invalid-archive message rather than being extracted.
    assertEquals("不是有效的 ZIP 文件。", assertThrows(IOException.class, () -> extract(directory, 1, page.length)).getMessage());
  }
}
