package com.quavetia.glacier

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Build
import android.os.ParcelFileDescriptor
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import java.io.File
import java.io.FileOutputStream
import java.lang.reflect.InvocationTargetException

class PdfRendererModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String {
        // JavaScript looks up this module under this name.
        return "PdfRendererModule"
    }

    @ReactMethod
    fun renderPdfPages(pdfUriString: String, statementId: String, password: String?, promise: Promise) {
        // Declared outside the try so the finally block can close whichever of these was opened.
        var fileDescriptor: ParcelFileDescriptor? = null
        var renderer: PdfRenderer? = null
        try {
            val uri = Uri.parse(pdfUriString)
            fileDescriptor = if (pdfUriString.startsWith("content://")) {
                reactContext.contentResolver.openFileDescriptor(uri, "r")
            } else {
                val file = File(pdfUriString.removePrefix("file://"))
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
            }

            // openFileDescriptor can return null, whereas ParcelFileDescriptor.open throws, so
            // only the content path ends here.
            if (fileDescriptor == null) {
                promise.reject("ERR_OPEN_FILE", "Could not open file descriptor for PDF: $pdfUriString")
                return
            }

            // Password-protected documents need LoadParams, which is only available from API 35 via reflection
            renderer = if (Build.VERSION.SDK_INT >= 35 && !password.isNullOrEmpty()) {
                try {
                    // A Builder is created and given the password, then built into LoadParams,
                    // which goes to the two-argument PdfRenderer constructor.
                    val loadParamsBuilderClass = Class.forName("android.graphics.pdf.LoadParams\$Builder")
                    val loadParamsClass = Class.forName("android.graphics.pdf.LoadParams")
                    val builder = loadParamsBuilderClass.getDeclaredConstructor().newInstance()
                    val setPasswordMethod = loadParamsBuilderClass.getMethod("setPassword", String::class.java)
                    setPasswordMethod.invoke(builder, password)
                    val buildMethod = loadParamsBuilderClass.getMethod("build")
                    val loadParams = buildMethod.invoke(builder)
                    val rendererConstructor = PdfRenderer::class.java.getConstructor(ParcelFileDescriptor::class.java, loadParamsClass)
                    rendererConstructor.newInstance(fileDescriptor, loadParams)
                } catch (e: InvocationTargetException) {
                    // Reflection wraps errors thrown inside the called code; rethrowing the cause
                    // lets a wrong-password SecurityException reach the SecurityException handler
                    // below.
                    val cause = e.targetException
                    if (cause is Exception) throw cause else throw e
                }
            } else {
                // Without a password, or below API 35, an encrypted file fails in this constructor
                // and is classified by the catch blocks.
                PdfRenderer(fileDescriptor)
            }

            val pageCount = renderer.pageCount
            val pagesArray = WritableNativeArray()

            // clearCachedPages uses this same subfolder, so the two paths must match.
            val cacheDir = File(reactContext.cacheDir, "statement_pages")
            if (!cacheDir.exists()) {
                cacheDir.mkdirs()
            }

            // Pixels per PDF point, e.g. a 612x792 page becomes a 1224x1584 bitmap, with toInt
            // dropping any fraction.
            val scaleFactor = 2.0f

            for (i in 0 until pageCount) {
                val page = renderer.openPage(i)
                val width = (page.width * scaleFactor).toInt()
                val height = (page.height * scaleFactor).toInt()

                val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                // Fill with white background in case the page is transparent
                bitmap.eraseColor(Color.WHITE)

                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                // PdfRenderer allows one open page at a time, so each page is closed before the
                // next openPage.
                page.close()

                // Rendering the same id again overwrites the files for matching page indexes.
                val file = File(cacheDir, "page_${statementId}_${i}.png")
                FileOutputStream(file).use { out ->
                    bitmap.compress(Bitmap.CompressFormat.PNG, 95, out)
                }
                // A 1224x1584 ARGB_8888 bitmap holds about 7.8 MB, so its pixels are freed right
                // after saving instead of waiting for garbage collection.
                bitmap.recycle()

                val pageData = WritableNativeMap().apply {
                    putInt("pageIndex", i)
                    putString("filePath", "file://${file.absolutePath}")
                    // The reported size is the scaled bitmap's, not the page size in points.
                    putInt("width", width)
                    putInt("height", height)
                }
                pagesArray.pushMap(pageData)
            }

            val result = WritableNativeMap().apply {
                putInt("pageCount", pageCount)
                putArray("pages", pagesArray)
            }
            promise.resolve(result)

        } catch (e: SecurityException) {
            promise.reject("ERR_PDF_ENCRYPTED", e.message ?: "Password required or incorrect password", e)
        } catch (e: Exception) {
            // A reflection wrapper whose target is an Exception is judged by that target.
            val cause = if (e is InvocationTargetException && e.targetException is Exception) e.targetException as Exception else e
            val msg = cause.message ?: e.message ?: ""
            // Errors are classed as encryption failures by type or by a case-insensitive match in
            // the message, e.g. "File is encrypted" becomes ERR_PDF_ENCRYPTED.
            if (cause is SecurityException || msg.contains("password", ignoreCase = true) || 
                msg.contains("encrypted", ignoreCase = true) || msg.contains("security", ignoreCase = true)) {
                promise.reject("ERR_PDF_ENCRYPTED", if (msg.isBlank()) "Password required or incorrect password" else msg, cause)
            } else {
                promise.reject("ERR_RENDER_PDF", cause.message ?: e.message, cause)
            }
        } finally {
            // The renderer is closed before its descriptor, and errors while closing are ignored
            // so they cannot replace the result already sent.
            try {
                renderer?.close()
                fileDescriptor?.close()
            } catch (e: Exception) {
            }
        }
    }

    @ReactMethod
    fun clearCachedPages(statementId: String, promise: Promise) {
        try {
            val cacheDir = File(reactContext.cacheDir, "statement_pages")
            if (cacheDir.exists()) {
                // Removes only the pages named for this exact id, as renderPdfPages names them.
                val pageName = Regex("page_${Regex.escape(statementId)}_\\d+\\.png")
                cacheDir.listFiles()?.forEach { file ->
                    if (pageName.matches(file.name)) {
                        file.delete()
                    }
                }
            }
            // Resolves true even when the folder is missing or a delete fails; only an exception
            // gives false.
            promise.resolve(true)
        } catch (e: Exception) {
            promise.resolve(false)
        }
    }
}
