/*
 * Exposes comic archive operations to the Capacitor web layer under the name ComicArchive. Each
 * plugin method reads its call arguments and passes a lambda to perform. perform runs the lambda
 * through ComicStore.IO against the store for the app context, then resolves the call with the
 * returned object or rejects it with the exception message.
 */
package dev.ralberel.comic;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.IOException;

@CapacitorPlugin(name = "ComicArchive")
public class ComicArchivePlugin extends Plugin {
    /**
     * Work to run against the store. Any exception it throws becomes a rejection of the call.
     */
    private interface Operation {
        JSObject run(ComicStore store) throws Exception;
    }

    /**
     * Every plugin method goes through here. A null exception message falls back to a fixed text,
     * so reject always gets a string.
     */
    private void perform(PluginCall call, Operation operation) {
        ComicStore.IO.execute(() -> {
            try {
                call.resolve(operation.run(ComicStore.get(getContext())));
            } catch (Exception error) {
                String message = error.getMessage();
                call.reject(message == null ? "无法生成漫画预览。" : message);
            }
        });
    }

    @PluginMethod
    public void inspect(PluginCall call) {
        perform(call, store -> store.inspect(call.getString("path")));
    }

    @PluginMethod
    public void fingerprint(PluginCall call) {
        perform(call, store -> {
            File source = store.source(call.getString("path"));
            return new JSObject()
                    .put("sha256", ComicFiles.fingerprint(source))
                    .put("size", source.length());
        });
    }

    @PluginMethod
    public void renderPage(PluginCall call) {
        perform(
            call,
            store -> {
                // Cropping and non-default filters are refused rather than ignored. A filters
                // object that omits those keys or holds only the defaults (contrast 100, sharpness
                // 0, warmth 0) passes.
                if (Boolean.TRUE.equals(call.getBoolean("crop", false))) {
                    throw new IOException("页面参数无效。");
                }
                JSObject filters = call.getObject("filters");
                if (filters != null
                        && (filters.getInteger("contrast", 100) != 100
                                || filters.getInteger("sharpness", 0) != 0
                                || filters.getInteger("warmth", 0) != 0)) {
                    throw new IOException("页面参数无效。");
                }
                // A missing entry defaults to -1 and a missing maxPixel to 2048. thumbnail uses
                // this same render call with the limit fixed at 400.
                return store.render(
                    call.getString("bookId"),
                    call.getString("path"),
                    call.getInt("entry", -1),
                    call.getInt("maxPixel", 2048)
                );
            }
        );
    }

    @PluginMethod
    public void thumbnail(PluginCall call) {
        perform(
            call,
            store -> store.render(
                call.getString("bookId"),
                call.getString("path"),
                call.getInt("entry", -1),
                400
            )
        );
    }

    @PluginMethod
    public void clearCache(PluginCall call) {
        perform(
            call,
            store -> {
                store.clear(call.getString("bookId"));
                return new JSObject();
            }
        );
    }

    @PluginMethod
    public void disposeBook(PluginCall call) {
        perform(
            call,
            store -> {
                // The id is validated and lowercased before anything touches the store, so an
                // invalid id rejects with no side effect.
                String bookId = ComicFiles.bookId(call.getString("bookId"));
                // Only an explicit true removes the book; an absent or false deleteCopy just
                // clears it.
                if (Boolean.TRUE.equals(call.getBoolean("deleteCopy", false))) {
                    store.remove(bookId);
                } else {
                    store.clear(bookId);
                }
                return new JSObject();
            }
        );
    }
}
