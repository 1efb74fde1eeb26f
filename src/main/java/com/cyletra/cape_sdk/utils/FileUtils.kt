/*
 * Keeps a per-name text file of analysis JSON in the app's external files directory. Saves append,
 * reads return the raw text, and clearing empties the file, so the next save starts a new array.
 */
package com.cyletra.cape_sdk.utils

import android.content.Context
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.PrintWriter
import timber.log.Timber

object FileUtils {

    private const val ANALYSIS_DIR_NAME = "Cape-Analysis"

    @Throws(IOException::class)
    fun saveAnalysisJsonToFile(context: Context, data: String, fileName: String) {
        val dir = getStorageDir(context)
        val file = File(dir, fileName)

        // If the storage directory is null, the file resolves as a bare relative name.
        if (!file.exists()) file.createNewFile()
        if (file.exists()) {
            // The first write opens with "[", and later writes add a comma. No closing "]" is ever
            // added, so saving "a" and then "b" leaves "[a,b".
            if (file.length() == 0L) {
                file.appendText("[")
            } else {
                file.appendText(",")
            }
            file.appendText(data)
        } else {
            Timber.e("File is empty")
        }
    }

    @Throws(IOException::class)
    fun getAnalysisJsonDataString(context: Context, fileName: String): String? {
        val dir = getStorageDir(context)
        val file = File(dir, fileName)
        if (file.exists()) {
            return file.readText()
        }

        // A missing file gives null instead of an empty string.
        return null
    }

    @Throws(FileNotFoundException::class)
    fun clearAnalysisData(context: Context, fileName: String) {
        val dir = getStorageDir(context)
        val file = File(dir, fileName)

        if (file.exists()) {
            // Opening a PrintWriter truncates the file to zero length. The file is kept, so a
            // later save sees it as empty and writes "[" again.
            val writer = PrintWriter(file)
            writer.print("")
            writer.close()
        }
    }

    private fun getStorageDir(context: Context): File? {
        return context.getExternalFilesDir(ANALYSIS_DIR_NAME)
    }
}
