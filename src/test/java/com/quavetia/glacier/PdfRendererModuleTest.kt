/*
 * Exercises the app's PdfRendererModule end to end: PDFBox writes real statements into a temporary
 * folder, renderPdfPages draws them through its JavaScript-facing call, and each TestPromise is
 * awaited before the resolved map and the PNG files it names are inspected. The Statements
 * provider lets the same files be reached by content URI, and the module is fetched from the
 * started app on every use.
 */
package com.quavetia.glacier

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import com.facebook.react.bridge.WritableNativeMap
import java.io.File
import javax.imageio.ImageIO
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.encryption.AccessPermission
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PdfRendererModuleTest {
    /**
     * The rule gives each test a fresh folder and deletes it afterwards.
     */
    @get:Rule val folder = TemporaryFolder()

    /** Stands for the phone's provider of shared files: content://statements/<path>. */
    class Statements : ContentProvider() {
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? =
            File(uri.path!!).takeIf { it.exists() }?.let { ParcelFileDescriptor.open(it, ParcelFileDescriptor.MODE_READ_ONLY) }
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    private val pdfRenderer: PdfRendererModule
        get() = module("PdfRendererModule")

    /** A4 pages, each with a black 100-point square in the lower left corner. */
    private fun statement(pages: Int = 2, password: String? = null): File {
        val file = folder.newFile()
        PDDocument().use { document ->
            repeat(pages) {
                val page = PDPage(PDRectangle.A4)
                document.addPage(page)
                // PDF coordinates start at the lower left, so the square covers the page's
                // lower-left corner.
                PDPageContentStream(document, page).use { it.addRect(0f, 0f, 100f, 100f); it.fill() }
            }
            // The given password is the user password, so opening the file needs it; with none,
            // the file is written unprotected.
            if (password != null) document.protect(StandardProtectionPolicy("owner", password, AccessPermission()))
            document.save(file)
        }
        return file
    }

    private fun render(uri: String, id: String = "stmt", password: String? = null) =
        TestPromise().also { pdfRenderer.renderPdfPages(uri, id, password, it) }.await()

    private fun assertRendered(promise: TestPromise, pages: Int) {
        val result = promise.value as WritableNativeMap
        assertEquals(pages, result.getInt("pageCount"))
        val list = result.getArray("pages")!!
        for (i in 0 until pages) {
            val page = list.getMap(i)!!
            assertEquals(i, page.getInt("pageIndex"))
            // A4 is 595 x 841 points on a device, drawn at twice that.
            assertEquals(1190, page.getInt("width"))
            assertEquals(1682, page.getInt("height"))
            val file = File(page.getString("filePath")!!.removePrefix("file://"))
            assertEquals(File(app.cacheDir, "statement_pages"), file.parentFile)
            val image = ImageIO.read(file)
            assertEquals(1190, image.width)
            // The square is 100 points, so 200 pixels, from the bottom-left, which puts (50,
            // 1632), 50 pixels above the 1682-pixel bottom, inside it; (600, 600) checks that the
            // rest of the page is painted white.
            assertEquals(0xFF000000.toInt(), image.getRGB(50, 1632))
            assertEquals(0xFFFFFFFF.toInt(), image.getRGB(600, 600))
        }
    }

    @Test
    fun rendersEveryPageFromAFileOrAContentUri() {
        // Registers the provider under the statements authority so the content URIs below resolve
        // to it.
        Robolectric.setupContentProvider(Statements::class.java, "statements")
        val file = statement()
        // A file URI, a bare path and a content URI must all render the same two pages.
        for (uri in listOf("file://${file.path}", file.path, "content://statements${file.path}")) {
            assertRendered(render(uri), 2)
        }
    }

    @Test
    fun rendersAProtectedStatementWithItsPassword() {
        assertRendered(render(statement(pages = 1, password = "secret").path, password = "secret"), 1)
    }

    @Test
    fun errors() {
        val locked = statement(pages = 1, password = "secret").path
        assertEquals("ERR_PDF_ENCRYPTED", render(locked).code)
        // A missing and a wrong password give the same code.
        assertEquals("ERR_PDF_ENCRYPTED", render(locked, password = "wrong").code)

        Robolectric.setupContentProvider(Statements::class.java, "statements")
        assertEquals("ERR_OPEN_FILE", render("content://statements/missing.pdf").code)

        // A missing plain path reports ERR_RENDER_PDF, not ERR_OPEN_FILE, which only the content
        // URI case gives.
        assertEquals("ERR_RENDER_PDF", render(File(folder.root, "missing.pdf").path).code)
        val broken = folder.newFile().apply { writeText("not a pdf") }
        assertEquals("ERR_RENDER_PDF", render(broken.path).code)
    }

    @Test
    fun clearCachedPagesKeepsOtherStatements() {
        val file = statement()
        // Two renders of the same file under different ids leave separate page files named by id
        // and page index.
        render(file.path, id = "jan")
        render(file.path, id = "feb")
        val cleared = TestPromise().also { pdfRenderer.clearCachedPages("jan", it) }.await()
        assertEquals(true, cleared.value)
        val left = File(app.cacheDir, "statement_pages").list()!!.sorted()
        // Clearing jan resolves true and removes only jan's pages.
        assertEquals(listOf("page_feb_0.png", "page_feb_1.png"), left)
    }
}
