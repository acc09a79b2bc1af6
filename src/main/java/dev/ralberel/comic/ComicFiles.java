/*
 * Helpers for imported comic copies that share no state and report every failure as an IOException
 * with a user-facing message. They check book ids, file formats and paths confined to the library,
 * with resolve reusing bookId and format on the file name. Other helpers stream copies with cancel
 * and size checks, hash a sample of a file, fit decode sizes within limits and order names
 * naturally.
 */
package dev.ralberel.comic;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.LongConsumer;

final class ComicFiles {
    /**
     * Accepts only the hyphenated 8-4-4-4-12 hex form in any case, and rejects null. The value is
     * returned through UUID.toString, so an uppercase id comes back lowercase.
     */
    static String bookId(String value) throws IOException {
        if (value == null || !value.matches("(?i)[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}")) {
            throw new IOException("漫画标识无效。");
        }
        return UUID.fromString(value).toString();
    }

    /**
     * Decides by extension alone, ignoring case; cbz and zip both map to zip. name must not be
     * null.
     */
    static String format(String name) throws IOException {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".cbz") || lower.endsWith(".zip")) return "zip";
        if (lower.endsWith(".pdf")) return "pdf";
        if (lower.endsWith(".epub")) return "epub";
        throw new IOException("请选择 ZIP、CBZ、PDF 或 EPUB 文件。");
    }

    // Only accepts "<uuid>.<format>" files directly inside a "ComicLibrary" folder, mapped into root.
    static File resolve(File root, String path) throws IOException {
        if (path == null) throw new IOException("缺少文件路径。");
        File supplied = new File(path);
        // Only the last name component of the caller's path is kept and joined to the canonical
        // root, so directory parts of path cannot move the result outside root.
        File file = new File(root.getCanonicalFile(), supplied.getName());
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        if (dot < 0) throw new IOException("只能读取应用导入的漫画副本。");
        // Everything before the last dot must be a book id, so a.b.cbz fails because a.b is not a
        // UUID.
        bookId(name.substring(0, dot));
        format(name);
        // The canonical and absolute comparison rejects an entry whose canonical form differs,
        // such as a symbolic link. isFile rejects directories and missing files.
        if (
            !supplied.isAbsolute()
                || !supplied.getParentFile().getName().equals("ComicLibrary")
                || !file.getCanonicalFile().equals(file.getAbsoluteFile())
                || !file.isFile()
        ) {
            throw new IOException("只能读取应用导入的漫画副本。");
        }
        return file;
    }

    static long copy(
        InputStream input,
        OutputStream output,
        long expectedSize,
        BooleanSupplier canceled,
        LongConsumer progress
    ) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        long copied = 0L;
        int read;
        while ((read = input.read(buffer)) != -1) {
            // Cancel is polled after each read, before the chunk is written.
            if (canceled.getAsBoolean()) throw new IOException("已取消导入。");
            copied += read;
            // The size check runs before write, so bytes past expectedSize are never written. An
            // expectedSize of zero or less disables both size checks.
            if (expectedSize > 0L && copied > expectedSize) {
                throw new IOException("文件在导入时发生变化，请重试。");
            }
            output.write(buffer, 0, read);
            // progress receives the running total, not the chunk length.
            progress.accept(copied);
        }
        // This last cancel check catches a cancel after the final chunk. After it, empty input is
        // rejected, and a short read against expectedSize counts as a changed file.
        if (canceled.getAsBoolean()) throw new IOException("已取消导入。");
        if (copied == 0L) throw new IOException("文件大小无效。");
        if (expectedSize > 0L && copied != expectedSize) {
            throw new IOException("文件在导入时发生变化，请重试。");
        }
        return copied;
    }

    // SHA-256 over the file size plus its first and last megabyte.
    static String fingerprint(File file) throws IOException {
        try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long size = input.length();
            if (size == 0L) throw new IOException("文件大小无效。");
            // Prefixing the size makes files with equal head and tail but different lengths hash
            // differently.
            digest.update((size + "\n").getBytes(StandardCharsets.UTF_8));
            // The sample length is min(size, 1 MiB). For a 300 KB file the seek goes to 0 and the
            // whole file is hashed twice; for a 5 MiB file the head and tail do not overlap.
            byte[] buffer = new byte[(int) Math.min(size, 1024 * 1024L)];
            input.readFully(buffer);
            digest.update(buffer);
            input.seek(size - buffer.length);
            input.readFully(buffer);
            digest.update(buffer);
            StringBuilder result = new StringBuilder(64);
            // Lowercase hex, two digits per byte, 64 characters. Masking with 255 stops negative
            // bytes from sign-extending.
            for (byte item : digest.digest()) {
                result.append(String.format(Locale.ROOT, "%02x", item & 255));
            }
            return result.toString();
        } catch (NoSuchAlgorithmException error) {
            throw new IOException(error);
        }
    }

    static int[] dimensions(double decodedWidth, double decodedHeight, int limit) throws IOException {
        // The !(x > 0.0) form also rejects NaN, which a plain x <= 0.0 test would let through.
        if (
            !(decodedWidth > 0.0)
                || !(decodedHeight > 0.0)
                || !Double.isFinite(decodedWidth)
                || !Double.isFinite(decodedHeight)
        ) {
            throw new IOException("图片已损坏或格式不受支持。");
        }
        // Scale is the smallest of 1, limit over the longer side, and the factor that caps the
        // area at 4 million pixels, so images never upscale. Example: 3000x4000 with limit 2048
        // gives 0.512 and 0.577, so 0.512 yields 1536x2048.
        double scale = Math.min(
            1.0,
            Math.min(limit / Math.max(decodedWidth, decodedHeight), Math.sqrt(4_000_000.0 / (decodedWidth * decodedHeight)))
        );
        // Flooring can reach zero for very thin images, so each side is clamped to at least 1.
        return new int[] {
            Math.max(1, (int) Math.floor(decodedWidth * scale)),
            Math.max(1, (int) Math.floor(decodedHeight * scale))
        };
    }

    /**
     * Digit runs compare by numeric value and other characters compare case-insensitively. For
     * example, page2 sorts before page10 because the runs have lengths 1 and 2.
     */
    static int naturalCompare(String first, String second) {
        int a = 0;
        int b = 0;
        while (a < first.length() && b < second.length()) {
            char left = first.charAt(a);
            char right = second.charAt(b);
            if (
                left >= '0'
                    && left <= '9'
                    && right >= '0'
                    && right <= '9'
            ) {
                int firstRun = a;
                int secondRun = b;
                while (a < first.length() && first.charAt(a) >= '0' && first.charAt(a) <= '9') a++;
                while (b < second.length() && second.charAt(b) >= '0' && second.charAt(b) <= '9') b++;
                while (firstRun < a - 1 && first.charAt(firstRun) == '0') firstRun++;
                while (secondRun < b - 1 && second.charAt(secondRun) == '0') secondRun++;
                // A longer zero-stripped run is always larger. Equal lengths compare digit by
                // digit as strings, so long numbers never need parsing and cannot overflow.
                if (a - firstRun != b - secondRun) return Integer.compare(a - firstRun, b - secondRun);
                int numeric = first.substring(firstRun, a).compareTo(second.substring(secondRun, b));
                if (numeric != 0) return numeric;
            } else {
                int comparison = Character.compare(Character.toLowerCase(left), Character.toLowerCase(right));
                if (comparison != 0) return comparison;
                a++;
                b++;
            }
        }
        // The string with characters left sorts after. A full tie such as a01 against a1 falls
        // back to compareTo, which puts a01 first, so only identical names return 0.
        int remaining = Integer.compare(first.length() - a, second.length() - b);
        return remaining == 0 ? first.compareTo(second) : remaining;
    }
}
