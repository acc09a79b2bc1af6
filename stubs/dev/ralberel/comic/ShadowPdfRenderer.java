/*
 * Stand-in for the device's PDF engine, which Robolectric lacks: shadows of PdfRenderer and its
 * Page that open and draw pages with Apache PDFBox. Page sizes are in points, as on a device, and
 * a page is drawn over the bitmap's pixels, scaled to fill it. Registered in robolectric.properties.
 */
package dev.ralberel.comic;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Loads the whole file into a PDFBox document that openPage shares with each page's shadow for
 * sizing and drawing.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
  @RealObject private PdfRenderer real;
  private PDDocument document;

  @Implementation
  protected void __constructor__(ParcelFileDescriptor input) throws IOException {
    // The descriptor stays open; its owner closes it.
    byte[] bytes = new FileInputStream(input.getFileDescriptor()).readAllBytes();
    try {
      document = Loader.loadPDF(bytes);
    } catch (InvalidPasswordException e) {
      throw new SecurityException("password required or incorrect password");
    } catch (IOException e) {
      throw new IOException("file not in PDF format or corrupted");
    }
  }

  @Implementation
  protected int getPageCount() {
    return document.getNumberOfPages();
  }

  @Implementation
  protected PdfRenderer.Page openPage(int index) {
    // Unlike the platform class, which throws IllegalStateException while another page is still
    // open, this stub has no such check.
    if (index < 0 || index >= getPageCount()) throw new IllegalArgumentException("Invalid page index");
    PdfRenderer.Page page = ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
      ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
    ShadowPage shadow = Shadow.extract(page);
    shadow.document = document;
    shadow.index = index;
    return page;
  }

  @Implementation
  protected void close() throws IOException {
    document.close();
  }

  @Implements(PdfRenderer.Page.class)
  public static class ShadowPage {
    private PDDocument document;
    private int index;

    @Implementation
    protected void __constructor__(PdfRenderer renderer, int index) {}

    private PDRectangle box() {
      return document.getPage(index).getCropBox();
    }

    @Implementation
    protected int getWidth() {
      return (int) box().getWidth();
    }

    @Implementation
    protected int getHeight() {
      return (int) box().getHeight();
    }

    @Implementation
    protected void render(Bitmap bitmap, Rect clip, Matrix transform, int mode) throws IOException {
      int width = bitmap.getWidth(), height = bitmap.getHeight();
      int[] pixels = new int[width * height];
      bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
      BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
      image.setRGB(0, 0, width, height, pixels, 0, width);
      Graphics2D graphics = image.createGraphics();
      graphics.scale(width / box().getWidth(), height / box().getHeight());
      new PDFRenderer(document).renderPageToGraphics(index, graphics);
      graphics.dispose();
      image.getRGB(0, 0, width, height, pixels, 0, width);
      bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    @Implementation
    protected void close() {}
  }
}
