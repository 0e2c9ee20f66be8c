package se.selrilor.atak.plugin

import android.util.Log
import java.io.File

/**
 * Privat fillagring för pluginets tillstånd, i en egen mapp under ATAK:s filkatalog.
 * En skrivning ersätter filen i sin helhet: texten skrivs först till en temporär fil som sedan
 * byter namn, så en krasch mitt i skrivningen lämnar den gamla texten kvar.
 */
class FileStore(dir: File) {

    val root: File = File(dir, "selrilor-fj")

    /** Filens text, eller null när filen saknas eller inte kan läsas. */
    @Synchronized
    fun read(name: String): String? = try {
        File(root, name).takeIf { it.isFile }?.readText()
    } catch (e: Exception) {
        Log.w(TAG, "kunde inte läsa $name", e)
        null
    }

    /** Ersätter filen med [text]; false när den inte kunde skrivas. */
    @Synchronized
    fun write(name: String, text: String): Boolean = try {
        check(root.isDirectory || root.mkdirs()) { "kan inte skapa $root" }
        val temporary = File(root, "$name.tmp")
        temporary.writeText(text)
        check(temporary.renameTo(File(root, name))) { "kan inte byta namn på $temporary" }
        true
    } catch (e: Exception) {
        Log.w(TAG, "kunde inte skriva $name", e)
        false
    }

    companion object {
        private const val TAG = "FjFileStore"
    }
}
