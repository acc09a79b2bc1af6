/*
 * Reads a ZIP archive's central directory, including its ZIP64 variant, into a list of entries
 * when the object is built, then streams single entries out with bound, size and CRC checks. The
 * constructor finds the end-of-central-directory record in the file's tail, follows the ZIP64
 * locator when fields are saturated, and walks each 46-byte central header, turning every
 * structural problem into the same IOException. extract reopens the file on each call, matches the
 * local header against the central entry, and copies stored or deflated bytes to the caller's
 * stream. directoryOffset bounds every local read, so entry data must lie before the central
 * directory.
 */
package dev.ralberel.comic;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

final class ZipDirectory {
    static final long MAX_IMAGE = 256L * 1024 * 1024;
    final File file;
    final long directoryOffset;
    final List<Entry> entries = new ArrayList<>();

    ZipDirectory(File file) throws IOException {
        this.file = file;
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            long length = in.length();
            if (length < 22) throw invalid();
            // The end-of-central-directory record sits in the last 22 bytes plus up to 65535 bytes of comment.
            byte[] tail = read(in, Math.max(0, length - 65557), (int) (length - Math.max(0, length - 65557)));
            int eocd = -1;
            // Scans backward and accepts a signature only if its comment length reaches exactly to
            // the end of the file; for a 100-byte file with no comment, i starts at 78 and matches
            // when the u16 at 98 is 0.
            for (int i = tail.length - 22; i >= 0; i--)
                if (u32(tail, i) == 0x06054b50 && i + 22 + u16(tail, i + 20) == tail.length) { eocd = i; break; }
            // Rejects multi-disk archives: both disk numbers must be 0 and the entry count on this
            // disk must equal the total.
            if (eocd < 0 || u16(tail, eocd + 4) != 0 || u16(tail, eocd + 6) != 0
                    || u16(tail, eocd + 8) != u16(tail, eocd + 10)) throw invalid();

            // directoryEnd is the absolute offset of the record, and the central directory must
            // end at or before it.
            long baseOffset = Math.max(0, length - 65557), directoryEnd = baseOffset + eocd;
            long count = u16(tail, eocd + 10), size = u32(tail, eocd + 12), offset = u32(tail, eocd + 16);
            // Saturated fields mean the real values are in the ZIP64 end-of-central-directory record.
            if (count == 0xffff || size == 0xffff_ffffL || offset == 0xffff_ffffL) {
                if (directoryEnd < 20) throw invalid();
                byte[] locator = read(in, directoryEnd - 20, 20);
                // The 20-byte locator must sit directly before the record and name disk 0 of
                // exactly one disk.
                if (u32(locator, 0) != 0x07064b50 || u32(locator, 4) != 0 || u32(locator, 16) != 1) throw invalid();
                long eocd64 = u64(locator, 8);
                // 76 is the 56-byte ZIP64 record plus the 20-byte locator, so the record must fit
                // before the locator.
                if (eocd64 > directoryEnd - 76) throw invalid();
                byte[] z = read(in, eocd64, 56);
                // The size field counts bytes after the first 12, so 12 + size + 20 must not pass
                // directoryEnd, which gives the subtraction of 32.
                if (u32(z, 0) != 0x06064b50 || u64(z, 4) < 44 || u64(z, 4) > directoryEnd - eocd64 - 32
                        || u32(z, 16) != 0 || u32(z, 20) != 0 || u64(z, 24) != u64(z, 32)) throw invalid();
                count = u64(z, 32); size = u64(z, 40); offset = u64(z, 48); directoryEnd = eocd64;
            }
            // Every central header is at least 46 bytes, so a 460-byte directory can hold at most
            // 10 entries; a larger count cannot be honest.
            if (count > 100_000 || offset > directoryEnd || size > directoryEnd - offset || count > size / 46) throw invalid();

            long cursor = offset, names = 0;
            long end = cursor + size;
            for (int i = 0; i < count; i++) {
                if (cursor > end - 46) throw invalid();
                byte[] h = read(in, cursor, 46);
                int nameLength = u16(h, 28), extra = u16(h, 30), comment = u16(h, 32);
                int recordLength = 46 + nameLength + extra + comment;
                // The running total of name bytes across all entries is capped at 16 MiB, which
                // limits memory however many names there are.
                names += nameLength;
                // Offset 34 is the entry's starting disk number, which must be 0 in a single-disk
                // archive.
                if (u32(h, 0) != 0x02014b50 || recordLength > end - cursor || names > 16 * 1024 * 1024 || u16(h, 34) != 0)
                    throw invalid();
                Entry e = new Entry();
                e.index = i;
                e.name = read(in, cursor + 46, nameLength);
                e.flags = u16(h, 8);
                e.method = u16(h, 10);
                e.crc = u32(h, 16);
                e.compressed = u32(h, 20);
                e.size = u32(h, 24);
                e.offset = u32(h, 42);
                if (e.size == 0xffff_ffffL || e.compressed == 0xffff_ffffL || e.offset == 0xffff_ffffL) {
                    // Look up the ZIP64 extended information extra field (header id 1).
                    byte[] x = read(in, cursor + 46 + nameLength, extra);
                    boolean found = false;
                    for (int p = 0; p + 4 <= x.length; ) {
                        int fieldLength = u16(x, p + 2);
                        // Each extra field's declared length must fit in the remaining bytes, or
                        // the walk would read past the array.
                        if (fieldLength > x.length - p - 4) throw invalid();
                        if (u16(x, p) == 1) {
                            // ZIP64 values appear in a fixed order, and only for the saturated
                            // fields, so if only the offset is saturated it occupies the first 8
                            // bytes.
                            int q = p + 4, fieldEnd = q + fieldLength;
                            if (e.size == 0xffff_ffffL) { if (q + 8 > fieldEnd) throw invalid(); e.size = u64(x, q); q += 8; }
                            if (e.compressed == 0xffff_ffffL) { if (q + 8 > fieldEnd) throw invalid(); e.compressed = u64(x, q); q += 8; }
                            if (e.offset == 0xffff_ffffL) { if (q + 8 > fieldEnd) throw invalid(); e.offset = u64(x, q); }
                            found = true;
                            break;
                        }
                        p += 4 + fieldLength;
                    }
                    if (!found) throw invalid();
                }
                // The host system is the high byte of "version made by".
                int host = u16(h, 4) >> 8;
                // The upper 16 bits of the external attributes hold the Unix mode.
                long attrs = u32(h, 38) >> 16;
                // Host systems 3 (Unix) and 19 (OS X) store Unix mode bits in the external attributes.
                boolean unixKnown = host == 3 || host == 19;
                // && binds tighter than ||, so a trailing slash marks a directory on any host.
                e.directory = nameLength > 0 && e.name[nameLength - 1] == '/' || unixKnown && (attrs & 0xf000) == 0x4000;
                e.symlink = unixKnown && (attrs & 0xf000) == 0xa000;
                // A local header must start before the central directory.
                if (e.offset >= offset) throw invalid();
                entries.add(e);
                cursor += recordLength;
            }
            // Assigned after the loop; extract uses this start offset as the upper bound for all
            // entry data.
            this.directoryOffset = offset;
        }
    }

    boolean encrypted() {
        // Bit 0: encrypted, bit 6: strong encryption.
        for (Entry e : entries) if ((e.flags & 0x41) != 0) return true;
        return false;
    }

    void extract(Entry entry, OutputStream output, long limit) throws IOException {
        // Only stored (0) and deflated (8) entries are accepted, and the declared size must
        // already fit within limit.
        if (entry.directory || entry.symlink || (entry.flags & 0x41) != 0 || entry.size > limit
                || entry.method != 0 && entry.method != 8) throw invalid();
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            if (entry.offset > directoryOffset - 30) throw invalid();
            byte[] local = read(in, entry.offset, 30);
            if (u32(local, 0) != 0x04034b50 || u16(local, 8) != entry.method
                    || (u16(local, 6) & 0x41) != 0 || u16(local, 26) != entry.name.length) throw invalid();
            if (!Arrays.equals(read(in, entry.offset + 30, entry.name.length), entry.name)) throw invalid();
            // The local extra length can differ from the central one, so the data start is taken
            // from the local header.
            long dataOffset = entry.offset + 30 + u16(local, 26) + u16(local, 28);
            if (dataOffset > directoryOffset || entry.compressed > directoryOffset - dataOffset) throw invalid();
            in.seek(dataOffset);

            // Ends at exactly entry.compressed bytes so inflation cannot run into the next record,
            // and turns a premature end of file into EOFException.
            InputStream compressed = new InputStream() {
                long remaining = entry.compressed;

                @Override
                public int read() throws IOException {
                    if (remaining == 0) return -1;
                    int value = in.read();
                    if (value < 0) throw new EOFException();
                    remaining--;
                    return value;
                }

                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    if (len == 0) return 0;
                    if (remaining == 0) return -1;
                    int n = in.read(b, off, (int) Math.min(len, remaining));
                    if (n < 0) throw new EOFException();
                    remaining -= n;
                    return n;
                }
            };
            // nowrap is true because ZIP stores raw deflate data without a zlib header or trailer;
            // the Inflater is supplied here, so the finally block ends it.
            Inflater inflater = new Inflater(true);
            try (InputStream data = entry.method == 8
                    ? new InflaterInputStream(compressed, inflater) : compressed) {
                CRC32 crc = new CRC32();
                byte[] buffer = new byte[65536];
                long total = 0;
                for (int n; (n = data.read(buffer)) != -1; ) {
                    total += n;
                    // Checked before writing, so a chunk that would pass the declared size or the
                    // limit is never written.
                    if (total > entry.size || total > limit) throw invalid();
                    output.write(buffer, 0, n);
                    crc.update(buffer, 0, n);
                }
                // Short output or a CRC mismatch gets a different message from the structural
                // errors.
                if (total != entry.size || crc.getValue() != entry.crc)
                    throw new IOException("图片校验失败，文件可能已损坏。");
            } finally {
                inflater.end();
            }
        }
    }

    private static IOException invalid() {
        return new IOException("不是有效的 ZIP 文件。");
    }

    private static byte[] read(RandomAccessFile in, long offset, int length) throws IOException {
        // Bounds are checked against the file length before allocating, so a huge length from a
        // header cannot allocate past the file.
        if (offset < 0 || offset > in.length() || length > in.length() - offset) throw invalid();
        byte[] result = new byte[length];
        in.seek(offset);
        in.readFully(result);
        return result;
    }

    /**
     * Little-endian unsigned 16-bit value.
     */
    private static int u16(byte[] b, int p) { return (b[p] & 255) | (b[p + 1] & 255) << 8; }

    private static long u32(byte[] b, int p) { return (long) u16(b, p) | ((long) u16(b, p + 2)) << 16; }

    private static long u64(byte[] b, int p) throws IOException {
        long high = u32(b, p + 4);
        // A high word above Integer.MAX_VALUE would make the long negative, so it is rejected.
        if (high > Integer.MAX_VALUE) throw invalid();
        return u32(b, p) | high << 32;
    }

    /**
     * Filled by the constructor; index is the entry's position in the central directory.
     */
    static final class Entry {
        int index;
        byte[] name;
        int flags, method;
        long crc, compressed, size, offset;
        boolean directory, symlink;
    }
}
