/*
 * Downloads, checks and installs webapp bundles, and picks the bundle to open at launch.
 * checkForUpdate runs on a single background thread: it fetches a manifest, checks its RSA
 * signature, downloads the package, compares its SHA-256 hash with the signed one, then renames
 * the file to "<release>.zip" and stores the version and manifest JSON in preferences.
 * selectForLaunch reads those two preference values, checks the stored manifest's signature again
 * and opens the matching zip. The executor's shutdown state acts as the cancel flag that both
 * methods and download poll, and the install step and stop share the instance lock.
 */
package se.selrilor.atak.plugin

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Base64
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.DigestOutputStream
import java.security.MessageDigest
import java.security.PublicKey
import java.security.Signature
import java.security.cert.CertificateFactory
import java.util.concurrent.Executors
import java.util.zip.ZipFile
import org.json.JSONObject

// Verifies and installs webapp releases from the configured server. A package
// is accepted only when its manifest is signed by the key of this APK's signing
// certificate and its release is newer than the installed one.
class WebAppUpdates(context: Context, private val serverUrl: () -> String) {
    /**
     * Holds only the installed "<release>.zip" plus a temporary download while one is in progress,
     * because checkForUpdate deletes every other file first.
     */
    private val directory = File(context.filesDir, "selrilor-webapp-updates")
    private val preferences = context.getSharedPreferences("selrilor-webapp-updates", Context.MODE_PRIVATE)
    private val executor = Executors.newSingleThreadExecutor { runnable -> Thread(runnable, "fj-webapp-updates").apply { isDaemon = true } }
    /**
     * Lazy, so the package manager is first queried inside verifyManifest, on whichever thread
     * calls it first.
     */
    private val publicKey by lazy { loadPublicKey(context) }

    /**
     * The executor shuts down after one check, so a later start call has its task rejected by
     * execute.
     */
    fun start() { executor.execute { try { checkForUpdate() } finally { executor.shutdown() } } }
    /**
     * Shares the lock with the install block in checkForUpdate, so once stop returns, that block
     * sees isShutdown and installs nothing.
     */
    @Synchronized fun stop() { executor.shutdownNow() }

    // Returns the installed OTA bundle, or null when the APK assets should be used.
    @Synchronized fun selectForLaunch(): ZipFile? {
        val release = preferences.getLong("version", 0)
        // Releases at or below the bundled WEBAPP_VERSION always use the APK assets; checkForUpdate
        // applies the same floor.
        if (release <= BuildConfig.WEBAPP_VERSION) return null
        return try {
            // Any parse or signature failure, or a stored manifest whose release differs from the
            // stored version, falls back to the APK assets.
            val manifest = verifyManifest(preferences.getString("manifest", "")!!)
            check(manifest.release == release)
            ZipFile(File(directory, "$release.zip"))
        } catch (error: Exception) {
            Log.w(TAG, "Cannot select OTA bundle; using APK assets", error)
            null
        }
    }

    private fun loadPublicKey(context: Context): PublicKey {
        // Android 9 (API 28) and later use SigningInfo; older versions use GET_SIGNATURES.
        // checkNotNull throws if no signer array comes back.
        val signature = checkNotNull(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) context.packageManager.getPackageInfo(BuildConfig.APPLICATION_ID, PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong()))
            else @Suppress("DEPRECATION") context.packageManager.getPackageInfo(BuildConfig.APPLICATION_ID, PackageManager.GET_SIGNING_CERTIFICATES)
            info.signingInfo?.apkContentsSigners
        } else @Suppress("DEPRECATION") context.packageManager.getPackageInfo(BuildConfig.APPLICATION_ID, PackageManager.GET_SIGNATURES).signatures)
        // Exactly one signer is expected.
        val certificate = CertificateFactory.getInstance("X.509")
            .generateCertificate(signature.single().toByteArray().inputStream())
        return certificate.publicKey
    }

    private data class Manifest(val release: Long, val packageSha256: String)

    private fun verifyManifest(json: String): Manifest {
        val fields = JSONObject(json)
        val packageSha256 = fields.getString("packageSha256")
        val manifest = Manifest(fields.getLong("release"), packageSha256)
        /**
         * The hash must be exactly 64 lowercase hex characters, the same format download returns,
         * so the string comparison in checkForUpdate can match.
         */
        val hasReleaseHash = manifest.release > 0 && packageSha256.matches(Regex("[a-f0-9]{64}"))
        check(hasReleaseHash) { "Invalid release metadata" }
        val signature = Base64.decode(fields.getString("manifestSignature"), Base64.DEFAULT)
        val verifier = Signature.getInstance("SHA256withRSA")
        /**
         * The signed bytes are the release number in decimal, a newline, then the hash. For
         * release 42 that is "42\n" followed by the 64 hex characters.
         */
        verifier.initVerify(publicKey); verifier.update("${manifest.release}\n$packageSha256".toByteArray())
        check(verifier.verify(signature)) { "Invalid release signature" }
        return manifest
    }

    private fun checkForUpdate() {
        var temporary: File? = null
        try {
            if (executor.isShutdown) return
            val installed = preferences.getLong("version", 0)
            // Remove everything except the installed release, including
            // failed-download leftovers.
            directory.listFiles()?.filterNot { it.name == "$installed.zip" }?.forEach { it.delete() }
            check(directory.isDirectory || directory.mkdirs()) { "Cannot create update directory" }
            val base = URL("${serverUrl().trimEnd('/')}/api/v1/webappupdates/")
            // The configured server URL must not carry credentials, a query or a fragment.
            check(base.userInfo == null && base.query == null && base.ref == null)
            check(base.protocol == "https" || (BuildConfig.DEBUG && base.protocol == "http" && base.host in listOf("127.0.0.1", "localhost", "[::1]"))) { "OTA requires HTTPS" }
            val manifestJson = ByteArrayOutputStream().use { output ->
                download(URL(base, "manifest"), output, MAX_MANIFEST_BYTES) ?: return
                output.toString("UTF-8")
            }
            val manifest = verifyManifest(manifestJson)
            // With a bundled version of 5 and installed release 7, manifest release 7 is skipped
            // and release 8 is downloaded.
            if (manifest.release <= maxOf(BuildConfig.WEBAPP_VERSION, installed)) return
            val download = File.createTempFile("download-", ".tmp", directory).also { temporary = it }
            val actual = FileOutputStream(download).use { download(URL(base, manifest.release.toString()), it, MAX_PACKAGE_BYTES) } ?: return
            check(actual == manifest.packageSha256) { "Package hash does not match signed manifest" }
            // Both entries must be non-directory files with a positive size. An entry whose size
            // is unknown reports -1 and fails the check.
            ZipFile(download).use { zip -> check(listOf("index.html", "atak-overlay.js").all { name -> zip.getEntry(name)?.let { !it.isDirectory && it.size > 0 } == true }) { "Package is missing the webapp or ATAK overlay" } }
            synchronized(this) {
                if (executor.isShutdown) return
                check(download.renameTo(File(directory, "${manifest.release}.zip"))) { "Cannot install verified package" }
                // If the rename succeeds and this commit fails, the zip is not the installed
                // release, so the next check deletes it.
                check(preferences.edit().putLong("version", manifest.release).putString("manifest", manifestJson).commit()) { "Cannot persist installed release" }
            }
            Log.i(TAG, "Web release ${manifest.release} installed for next webapp startup")
        } catch (error: Exception) { if (!executor.isShutdown) Log.w(TAG, "Web update check failed; keeping current bundle", error) }
        finally { temporary?.delete() }
    }

    /**
     * Returns the lowercase hex SHA-256 of the bytes written to target, or null on HTTP 404.
     */
    private fun download(url: URL, target: OutputStream, limit: Long): String? {
        check(!executor.isShutdown)
        val connection = (url.openConnection() as HttpURLConnection).apply {
            // Redirects are not followed, so a 3xx response fails the HTTP_OK check below.
            connectTimeout = 15_000; readTimeout = 30_000; instanceFollowRedirects = false; useCaches = false
            setRequestProperty("X-Api-Key", BuildConfig.WEBAPP_UPDATES_KEY)
        }
        try {
            val status = connection.responseCode
            if (status == HttpURLConnection.HTTP_NOT_FOUND) return null
            check(status == HttpURLConnection.HTTP_OK) { "Update endpoint returned HTTP $status" }
            // This only rejects early. The byte count in the loop still enforces the limit when
            // the header is missing or wrong.
            connection.getHeaderField("Content-Length")?.toLongOrNull()?.let { check(it <= limit) { "Download exceeds size limit" } }
            val digest = MessageDigest.getInstance("SHA-256")
            connection.inputStream.use { input ->
                val output = DigestOutputStream(target, digest)
                val bytes = ByteArray(8192); var total = 0L
                while (true) {
                    // Checked before each read of up to 8 KiB, so stop ends a download between
                    // reads.
                    check(!executor.isShutdown) { "Update cancelled" }
                    val read = input.read(bytes); if (read < 0) break
                    total += read; check(total <= limit) { "Update exceeds size limit" }; output.write(bytes, 0, read)
                }
            }
            // Each byte is masked to 0..255 and written as two hex digits, giving 64 characters.
            return digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
        } finally { connection.disconnect() }
    }

    companion object {
        private const val TAG = "FjWebAppUpdates"
        /**
         * 64 KiB for the manifest and 32 MiB for the package.
         */
        private const val MAX_MANIFEST_BYTES = 64L * 1024
        private const val MAX_PACKAGE_BYTES = 32L * 1024 * 1024
    }
}
