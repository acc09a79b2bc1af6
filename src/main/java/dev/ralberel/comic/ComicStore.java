/*
 * Keeps imported comic books in a library folder and turns their pages into JPEG previews cached
 * on disk. A single shared instance is created lazily by get. inspect lists a book's entries and
 * reads ComicInfo and EPUB text. render produces one page image, keyed by book, page, size limit
 * and source length. clear, remove and trim delete cached pages and book copies. Parsed zip
 * directories are kept in an access-ordered map of at most four, which inspect, render and clear
 * all use; the map has no locking of its own.
 */
package dev.ralberel.comic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.pdf.PdfRenderer;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class ComicStore {
    /**
     * Tasks submitted to this executor run one at a time, in the order they were submitted.
     */
    static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * 500 × 1024 × 1024 = 524,288,000 bytes: the total size of cached .jpg pages that trim allows
     * to remain.
     */
    private static final long CACHE_LIMIT = 500L * 1024 * 1024;
    private static ComicStore instance;
    final File library;
    final File cache;
    /**
     * The true flag makes the map access-ordered, so each get moves its key to the end and the
     * least recently used directory comes first when iterating.
     */
    private final LinkedHashMap<String, ZipDirectory> directories
            = new LinkedHashMap<>(8, 0.75f, true);

    /**
     * Creates both folders, or fails if either cannot be made. It then deletes any .part files,
     * which are left over from writes that were interrupted before their rename.
     */
    private ComicStore(Context context) throws IOException {
        library = new File(context.getNoBackupFilesDir(), "ComicLibrary");
        cache = new File(context.getCacheDir(), "ComicPages");
        if ((!library.isDirectory() && !library.mkdirs())
                || (!cache.isDirectory() && !cache.mkdirs()))
            throw new IOException("页面缓存写入失败，请检查可用空间。");
        // listFiles returns null on an I/O error, hence the null checks.
        File[] partials = library.listFiles((d, n) -> n.endsWith(".part"));
        if (partials != null) for (File p : partials) p.delete();
        File[] temporary = cache.listFiles((d, n) -> n.endsWith(".part"));
        if (temporary != null) for (File p : temporary) p.delete();
    }

    /**
     * Synchronized so that concurrent first calls build only one instance. It stores the
     * application context, not the caller's context.
     */
    static synchronized ComicStore get(Context context) throws IOException {
        if (instance == null) instance = new ComicStore(context.getApplicationContext());
        return instance;
    }

    /**
     * Every book file lookup in this class goes through this resolution against the library
     * folder.
     */
    File source(String file) throws IOException {
        return ComicFiles.resolve(library, file);
    }

    /**
     * On a miss, parses a new ZipDirectory and inserts it. Once the map holds more than four
     * entries, the first key is evicted. Example: open A, B, C, D, then touch A; opening E evicts
     * B.
     */
    private ZipDirectory zip(File file) throws IOException {
        String key = file.getAbsolutePath();
        ZipDirectory directory = directories.get(key);
        if (directory == null) {
            directory = new ZipDirectory(file);
            directories.put(key, directory);
            if (directories.size() > 4) directories.remove(directories.keySet().iterator().next());
        }
        return directory;
    }

    JSObject inspect(String file) throws IOException {
        File source = source(file);
        String format = ComicFiles.format(source.getName());
        JSArray entries = new JSArray();
        JSObject result = new JSObject().put("format", format)
                .put("encrypted", false).put("entries", entries);
        // PDFs have no archive entries, so each page gets a made-up name and size 0. Page index 0
        // becomes "000001.png".
        if (format.equals("pdf")) {
            try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(source,
                    ParcelFileDescriptor.MODE_READ_ONLY);
                 PdfRenderer renderer = new PdfRenderer(fd)) {
                for (int index = 0; index < renderer.getPageCount(); index++)
                    entries.put(new JSObject().put("index", index)
                            .put("name", String.format(Locale.ROOT, "%06d.png", index + 1))
                            .put("size", 0));
                return result;
            } catch (SecurityException e) {
                throw new IOException("暂不支持需要密码的 PDF，请选择未加密的自有文件。");
            } catch (IllegalArgumentException e) {
                throw new IOException("PDF 已损坏或格式不受支持。");
            }
        }
        ZipDirectory directory = zip(source);
        boolean encrypted = directory.encrypted();
        result.put("encrypted", encrypted);
        JSArray texts = new JSArray();
        long textBytes = 0;
        // Every entry is listed, including directories and symlinks, and its position is the index
        // that render expects.
        for (ZipDirectory.Entry entry : directory.entries) {
            JSObject value = new JSObject().put("index", entry.index)
                    .put("size", entry.size).put("isDirectory", entry.directory)
                    .put("isSymlink", entry.symlink);
            String name = null;
            // Only names flagged as UTF-8 are decoded; others are passed on as raw bytes.
            if ((entry.flags & 0x0800) != 0) {
                // A malformed UTF-8 name leaves name null, so the entry falls back to rawName
                // holding its bytes in Base64.
                try {
                    name = StandardCharsets.UTF_8.newDecoder()
                            .decode(ByteBuffer.wrap(entry.name)).toString();
                } catch (CharacterCodingException ignored) {
                }
            }
            if (name != null) value.put("name", name);
            else value.put("rawName", Base64.encodeToString(entry.name, Base64.NO_WRAP));
            entries.put(value);
            // Text is read only from regular entries in archives that are not encrypted.
            if (!encrypted && !entry.directory && !entry.symlink) {
                // Decoded leniently here just for matching: bytes that are not valid UTF-8 turn
                // into replacement characters and simply fail to match.
                String lower = new String(entry.name, StandardCharsets.UTF_8)
                        .toLowerCase(Locale.ROOT);
                // Only an entry named exactly comicinfo.xml at the archive root counts; a path
                // containing a folder does not.
                boolean info = lower.equals("comicinfo.xml");
                boolean document = format.equals("epub")
                        && lower.matches(".*\\.(xml|opf|xhtml|html|htm|svg)$");
                if (info || document) {
                    // Each entry may be at most 1 MiB, and all read entries together at most 16
                    // MiB. Because of short-circuiting, an oversized entry throws before its size
                    // is added. Example: seventeen 1,000,000-byte documents reach 17,000,000 >
                    // 16,777,216 and fail on the seventeenth.
                    if (entry.size > 1048576 || (textBytes += entry.size) > 16777216)
                        throw new IOException("EPUB 文档大小异常。");
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    directory.extract(entry, bytes, 1048576);
                    String xml = bytes.toString(StandardCharsets.UTF_8.name());
                    if (document) texts.put(new JSObject().put("index", entry.index)
                            .put("text", xml));
                    // Comments are stripped first, so a commented-out Manga element is ignored.
                    // The match is case-insensitive and spans lines, and both Yes and
                    // YesAndRightToLeft mark right-to-left reading.
                    if (info && xml.replaceAll("(?s)<!--.*?-->", "")
                            .matches("(?is).*<Manga>\\s*(YesAndRightToLeft|Yes)" 
                                    + "\\s*</Manga>.*"))
                        result.put("manga", "rtl");
                }
            }
        }
        // The texts array is attached only for EPUB, even though it is built for every format.
        if (format.equals("epub")) result.put("texts", texts);
        return result;
    }

    JSObject render(String book, String file, int index, int max) throws IOException {
        String id = ComicFiles.bookId(book);
        File source = source(file);
        // max bounds the longest side of the output and must lie in 1..8192.
        if (index < 0 || max < 1 || max > 8192)
            throw new IOException("页面参数无效。");
        // Including the source length gives a replaced file of a different size a new key.
        // Example: id "abc", page 3, max 2048, 5,000,000 bytes gives "abc-3-2048-5000000".
        String key = id + "-" + index + "-" + max + "-" + source.length();
        File output = new File(cache, key + ".jpg");
        File meta = new File(cache, key + ".meta");
        // A hit needs both files; meta holds output width, height, source width and source height
        // as four ints. Touching the timestamp makes trim treat the page as recently used. Any
        // read failure discards both files and renders again.
        if (output.isFile() && meta.isFile()) {
            try (DataInputStream in = new DataInputStream(new FileInputStream(meta))) {
                int width = in.readInt(), height = in.readInt();
                int sourceWidth = in.readInt(), sourceHeight = in.readInt();
                output.setLastModified(System.currentTimeMillis());
                return rendered(output, width, height, sourceWidth, sourceHeight, true);
            } catch (IOException ignored) {
                output.delete();
                meta.delete();
            }
        }
        Bitmap bitmap = null;
        // The JPEG is written to a .part file and renamed, so output never appears half-written.
        File partial = new File(cache, key + ".part");
        File sourceTemp = null;
        try {
            int rawWidth, rawHeight;
            if (ComicFiles.format(source.getName()).equals("pdf")) {
                try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(source,
                        ParcelFileDescriptor.MODE_READ_ONLY);
                     PdfRenderer renderer = new PdfRenderer(fd)) {
                    if (index >= renderer.getPageCount())
                        throw new IOException("漫画页不存在。");
                    try (PdfRenderer.Page page = renderer.openPage(index)) {
                        rawWidth = page.getWidth();
                        rawHeight = page.getHeight();
                        // Scales the longest side to max. Example: 612×792 with max 1024 gives
                        // scale ≈ 1.293, so about 791×1024 goes to dimensions.
                        double scale = (double) max / Math.max(rawWidth, rawHeight);
                        int[] size = ComicFiles.dimensions(rawWidth * scale, rawHeight * scale, max);
                        bitmap = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888);
                        // The page is drawn over the bitmap's existing pixels, so a white fill
                        // gives blank areas a white background.
                        bitmap.eraseColor(Color.WHITE);
                        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    }
                } catch (SecurityException e) {
                    throw new IOException("暂不支持需要密码的 PDF，请选择未加密的自有文件。");
                } catch (IllegalArgumentException e) {
                    throw new IOException("图片已损坏或格式不受支持。");
                }
            } else {
                ZipDirectory directory = zip(source);
                // The index counts all zip entries, not only images.
                if (index >= directory.entries.size()) throw new IOException("漫画页不存在。");
                ZipDirectory.Entry entry = directory.entries.get(index);
                if (entry.size > ZipDirectory.MAX_IMAGE)
                    throw new IOException("单张图片超过 256 MB，暂不支持。");
                // Extracted to a temp file because both decodeFile and ExifInterface read from a
                // path; the finally block deletes it.
                sourceTemp = File.createTempFile("decode-", ".part", cache);
                try (OutputStream out = new FileOutputStream(sourceTemp)) {
                    directory.extract(entry, out, ZipDirectory.MAX_IMAGE);
                }
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                // Reads only the image size, without allocating pixels.
                BitmapFactory.decodeFile(sourceTemp.getPath(), bounds);
                int orientation = ExifInterface.ORIENTATION_NORMAL;
                try {
                    orientation = new ExifInterface(sourceTemp.getPath()).getAttributeInt(
                            ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                } catch (IOException ignored) {}
                // Orientations 5 to 8 (transpose, rotate 90, transverse, rotate 270) swap width
                // and height.
                boolean quarter = orientation >= ExifInterface.ORIENTATION_TRANSPOSE
                        && orientation <= ExifInterface.ORIENTATION_ROTATE_270;
                rawWidth = quarter ? bounds.outHeight : bounds.outWidth;
                rawHeight = quarter ? bounds.outWidth : bounds.outHeight;
                int[] size = ComicFiles.dimensions(rawWidth, rawHeight, max);
                int sample = 1;
                // Double the sample size until the decode fits the pixel budget and
                // a further halving would fall below the target size.
                while (true) {
                    // Example: 6000×4000 with target 2000×1333. At sample 1 there are 24 M pixels,
                    // over 8 M, so sample becomes 2. At 2 there are 6 M, and 6000/4 = 1500 < 2000,
                    // so the loop stops at 2.
                    long decodedWidth = (long) Math.ceil((double) rawWidth / sample);
                    long decodedHeight = (long) Math.ceil((double) rawHeight / sample);
                    if (decodedWidth * decodedHeight <= 8_000_000L && (sample > 32_768
                            || rawWidth / (sample * 2) < size[0]
                            || rawHeight / (sample * 2) < size[1])) break;
                    sample *= 2;
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = sample;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                bitmap = BitmapFactory.decodeFile(sourceTemp.getPath(), options);
                if (bitmap == null) throw new IOException("图片已损坏或格式不受支持。");
                // Normal or unknown orientation values leave the matrix as identity, which skips
                // the copy below.
                Matrix transform = new Matrix();
                switch (orientation) {
                    case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                        transform.setScale(-1f, 1f); break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        transform.setRotate(180); break;
                    case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                        transform.setScale(1f, -1f); break;
                    case ExifInterface.ORIENTATION_TRANSPOSE:
                        transform.setRotate(90); transform.postScale(-1f, 1f); break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        transform.setRotate(90); break;
                    case ExifInterface.ORIENTATION_TRANSVERSE:
                        transform.setRotate(270); transform.postScale(-1f, 1f); break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        transform.setRotate(270); break;
                }
                if (!transform.isIdentity()) {
                    Bitmap oriented = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                            bitmap.getHeight(), transform, true);
                    // createBitmap can return the same instance, so the old bitmap is recycled
                    // only when a new one was made.
                    if (oriented != bitmap) { bitmap.recycle(); bitmap = oriented; }
                }
                // Scales the decoded image to the exact size that dimensions produced.
                Bitmap resized = Bitmap.createScaledBitmap(bitmap, size[0], size[1], true);
                if (resized != bitmap) { bitmap.recycle(); bitmap = resized; }
            }
            // JPEG stores no alpha, so transparent pixels are composited onto white first.
            if (bitmap.hasAlpha()) {
                Bitmap opaque = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                        Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(opaque);
                canvas.drawColor(Color.WHITE);
                canvas.drawBitmap(bitmap, 0, 0, null);
                bitmap.recycle();
                bitmap = opaque;
            }
            try (FileOutputStream out = new FileOutputStream(partial)) {
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out))
                    throw new IOException("无法生成漫画预览。");
            }
            // meta is written after the rename. If that write fails, the next call sees output
            // without meta, misses the cache and renders again.
            if (!partial.renameTo(output)) throw new IOException("页面缓存写入失败，请检查可用空间。");
            try (DataOutputStream out = new DataOutputStream(new FileOutputStream(meta))) {
                out.writeInt(bitmap.getWidth());
                out.writeInt(bitmap.getHeight());
                out.writeInt(rawWidth);
                out.writeInt(rawHeight);
            }
            // Runs after every fresh render and protects the page just written.
            trim(output);
            return rendered(output, bitmap.getWidth(), bitmap.getHeight(), rawWidth, rawHeight, false);
        } catch (OutOfMemoryError e) {
            throw new IOException("无法生成漫画预览。");
        } catch (IllegalArgumentException e) {
            throw new IOException("图片已损坏或格式不受支持。");
        } finally {
            if (bitmap != null) bitmap.recycle();
            if (sourceTemp != null) sourceTemp.delete();
            partial.delete();
        }
    }

    private JSObject rendered(File output, int width, int height, int sourceWidth,
            int sourceHeight, boolean cached) {
        return new JSObject().put("url", Uri.fromFile(output).toString())
                .put("width", width).put("height", height)
                .put("sourceWidth", sourceWidth).put("sourceHeight", sourceHeight)
                .put("cached", cached);
    }

    /**
     * A null book gives the prefix "", which deletes every cached file. The zip directory map is
     * emptied in every case.
     */
    void clear(String book) throws IOException {
        String prefix = book == null ? "" : ComicFiles.bookId(book) + "-";
        File[] files = cache.listFiles((directory, name) -> name.startsWith(prefix));
        if (files != null) for (File file : files) {
            // The first file that cannot be deleted aborts the loop, leaving the rest in place.
            if (file.isFile() && !file.delete())
                throw new IOException("清理参数无效。");
        }
        directories.clear();
    }

    void remove(String book) throws IOException {
        String id = ComicFiles.bookId(book);
        clear(id);
        // Deletes the book's copy under each known extension; extensions with no file are skipped.
        for (String extension : new String[] {".zip", ".pdf", ".epub", ".part"}) {
            File file = new File(library, id + extension);
            if (file.exists() && !file.delete())
                throw new IOException("只能删除应用内的漫画副本。");
        }
    }

    /**
     * Sums the sizes of all cached JPEGs and deletes files oldest-modified first until the total
     * is at or below the limit. Example: a total of 520 MiB with an oldest page of 30 MiB stops at
     * 490 MiB after one deletion.
     */
    private void trim(File keep) {
        File[] files = cache.listFiles((directory, name) -> name.endsWith(".jpg"));
        if (files == null) return;
        long total = 0;
        for (File file : files) total += file.length();
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        for (File file : files) {
            if (total <= CACHE_LIMIT) break;
            // The page just rendered survives even if it is the oldest.
            if (file.equals(keep)) continue;
            long length = file.length();
            // The total drops only when the delete succeeds, and the page's .meta file is removed
            // alongside it.
            if (file.delete()) {
                total -= length;
                new File(cache, file.getName().replace(".jpg", ".meta")).delete();
            }
        }
    }
}
