// Stand-in for the phone's native PDF renderer, which can't run here: a Robolectric shadow of
// android.graphics.pdf.PdfRenderer and its Page that hands the work to Apache PDFBox. Part of the
// test host; registered for every Robolectric run in robolectric.properties.
package host;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import java.awt.Color;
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

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
  @RealObject private PdfRenderer realRenderer;
  private PDDocument document;

  @Implementation
  protected void __constructor__(ParcelFileDescriptor input) throws IOException {
    open(input, "");
  }

  @Implementation(minSdk = 35)
  protected void __constructor__(ParcelFileDescriptor input, LoadParams params) throws IOException {
    open(input, params.getPassword());
  }

  /** Reads the whole document from the descriptor, which stays open for its owner to close. */
  private void open(ParcelFileDescriptor input, String password) throws IOException {
    // Android's PdfRenderer instead takes ownership of the descriptor and closes it when the
    // renderer is closed.
    byte[] bytes = new FileInputStream(input.getFileDescriptor()).readAllBytes();
    try {
      document = Loader.loadPDF(bytes, password == null ? "" : password);
    } catch (InvalidPasswordException e) {
      // The device's renderer reports a missing or wrong password this way.
      throw new SecurityException("Password required or incorrect password");
    }
  }

  @Implementation
  protected int getPageCount() {
    return document.getNumberOfPages();
  }

  @Implementation
  protected PdfRenderer.Page openPage(int index) {
    // Android's openPage throws when another page is still open or the index is out of range, but
    // this one checks neither.
    return Shadow.newInstance(
        PdfRenderer.Page.class,
        new Class<?>[] {PdfRenderer.class, int.class},
        new Object[] {realRenderer, index});
  }

  @Implementation
  protected void close() throws IOException {
    document.close();
  }

  @Implements(PdfRenderer.Page.class)
  public static class ShadowPage {
    private PDDocument document;
    private int index;
    private PDRectangle box;

    @Implementation
    protected void __constructor__(PdfRenderer renderer, int index) {
      ShadowPdfRenderer shadowRenderer = Shadow.extract(renderer);
      this.document = shadowRenderer.document;
      this.index = index;
      this.box = document.getPage(index).getCropBox();
    }

    /** The page's width in points, truncated as the device does. */
    @Implementation
    protected int getWidth() {
      return (int) box.getWidth();
    }

    @Implementation
    protected int getHeight() {
      return (int) box.getHeight();
    }

    /** Draws the page scaled to fill the bitmap; this stand-in takes no clip or transform. */
    @Implementation
    protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode)
        throws IOException {
      // renderMode is also ignored, whereas Android's render rejects any mode other than display
      // or print.
      int width = destination.getWidth();
      int height = destination.getHeight();
      BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
      Graphics2D graphics = image.createGraphics();
      graphics.setBackground(Color.WHITE);
      new PDFRenderer(document)
          .renderPageToGraphics(index, graphics, width / box.getWidth(), height / box.getHeight());
      graphics.dispose();
      int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
      destination.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    /**
     * This is empty, whereas Android's Page.close releases the page so that another one can be
     * opened.
     */
    @Implementation
    protected void close() {}
  }
}
