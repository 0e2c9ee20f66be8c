/*
 * Checks that the plug-in's web app is replaced by a published release only if its manifest
 * verifies against the package's own signing certificate. Before each test, keytool makes a new
 * RSA key pair, and its certificate becomes the package signature in Robolectric's package
 * manager. The plug-in is then started against a local sync server that serves the releases
 * folder. publish writes a release zip and a signed manifest into that folder. checkThenOpen
 * restarts twice, once to run the update check and once to load what it stored, and returns the
 * index.html that is served.
 */
package se.selrilor.atak.plugin

import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.util.Base64
import android.webkit.WebView
import java.io.File
import java.nio.file.Files
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import se.selrilor.stubs.SyncServerStub

@RunWith(RobolectricTestRunner::class)
class WebAppUpdatesTest {
    private val releases: File = Files.createTempDirectory("releases").toFile()
    private val server = SyncServerStub(0, emptySet(), releases).apply { start() }
    private val host = PluginHost()
    private lateinit var packageKey: PrivateKey

    @Before
    fun signThePackage() {
        // The package's signing key and certificate, made here with the JDK's keytool.
        val store = File(releases.parentFile, "${releases.name}.p12")
        val keytool = ProcessBuilder("${System.getProperty("java.home")}/bin/keytool", "-genkeypair", "-keystore", store.path,
            "-storetype", "PKCS12", "-storepass", "changeit", "-alias", "apk", "-keyalg", "RSA", "-dname", "CN=Plugin")
            .redirectErrorStream(true).start()
        // A non-zero exit fails set-up, with keytool's combined output and error text as the
        // message.
        check(keytool.waitFor() == 0) { keytool.inputStream.readBytes().toString(Charsets.UTF_8) }
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "changeit".toCharArray()) } }
        packageKey = keys.getKey("apk", "changeit".toCharArray()) as PrivateKey
        val context = RuntimeEnvironment.getApplication()
        // Robolectric's package info gets a SigningInfo holding this certificate, so the plug-in
        // sees the test key as the package signer.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).signingInfo = SigningInfo().also {
            shadowOf(it).setSignatures(arrayOf(Signature((keys.getCertificate("apk") as X509Certificate).encoded)))
        }
        host.startAndShow()
        host.bridge().setServerUrl(server.url())
    }

    @After
    fun stop() {
        host.plugin.onStop()
        server.stop()
    }

    /** Publishes [release] with these entries; the manifest is signed with [key]. */
    private fun publish(release: Long, entries: Map<String, String>, key: PrivateKey = packageKey, hash: String? = null) {
        // The zip is named by the bare release number, and there is one manifest file, so a later
        // publish overwrites it.
        val zip = File(releases, "$release")
        ZipOutputStream(zip.outputStream()).use { out ->
            entries.forEach { (name, text) -> out.putNextEntry(ZipEntry(name)); out.write(text.toByteArray()) }
        }
        // hash overrides the real digest, so a manifest can name a SHA-256 that does not match the
        // zip; by default it is the lowercase hex digest of the zip bytes.
        val sha = hash ?: MessageDigest.getInstance("SHA-256").digest(zip.readBytes()).joinToString("") { "%02x".format(it) }
        val signature = java.security.Signature.getInstance("SHA256withRSA").apply {
            // The signed text is the release number, a newline and the hex digest, for example
            // 39100 followed by a newline and 64 hex digits.
            initSign(key); update("$release\n$sha".toByteArray())
        }.sign()
        // The manifest carries the release number, the digest and the signature as Base64 without
        // line breaks.
        File(releases, "manifest").writeText(JSONObject().put("release", release).put("packageSha256", sha)
            .put("manifestSignature", Base64.encodeToString(signature, Base64.NO_WRAP)).toString())
    }

    /** Restarts the plug-in, lets its update check finish, then restarts and opens the page: its index.html. */
    private fun checkThenOpen(): String {
        host.restart()
        // Opening the page before the check thread ends could show the web app as it was before
        // any update.
        waitFor { Thread.getAllStackTraces().keys.none { it.name == "fj-webapp-updates" } }
        // The most recently shown pane's view is taken as the page's WebView.
        val webView = host.restart().let { host.ui.shownPanes.last().view as WebView }
        // The page is read by asking the WebView client to intercept index.html, which gives the
        // bytes the plug-in actually serves.
        return shadowOf(webView).webViewClient.shouldInterceptRequest(webView, request("https://selrilor.appassets.androidplatform.net/index.html"))!!.data.readBytes().toString(Charsets.UTF_8)
    }

    /**
     * A complete release has both index.html and atak-overlay.js; the published index.html does
     * not mention atak-overlay.js, so a page that does is the old web app.
     */
    private val release = mapOf("index.html" to "<p>release 39100</p>", "atak-overlay.js" to "window.__fjOnNativeEvent = function () {};")

    @Test
    fun signedNewerReleaseIsUsedAtTheNextLaunch() {
        publish(39100, release)
        assertTrue(checkThenOpen().contains("release 39100"))
    }

    @Test
    fun refusedReleasesLeaveTheWebAppAsItWas() {
        val otherKey = KeyPairGenerator.getInstance("RSA").generateKeyPair().private
        // A manifest signed with an unrelated key is expected to be refused, leaving the old page
        // in use.
        publish(39100, release, key = otherKey)
        assertTrue(checkThenOpen().contains("atak-overlay.js"))
        // A digest of 64 zeros does not match the zip, so this release is expected to be refused.
        publish(39100, release, hash = "0".repeat(64))
        assertTrue(checkThenOpen().contains("atak-overlay.js"))
        // A zip without atak-overlay.js is expected to be refused even though its signature and
        // digest are correct.
        publish(39100, mapOf("index.html" to "<p>release 39100</p>"))
        assertTrue(checkThenOpen().contains("atak-overlay.js"))

        // The same release published correctly is then accepted, so the earlier refusals do not
        // block a later good release.
        publish(39100, release)
        assertTrue(checkThenOpen().contains("release 39100"))
        // Release 39050 is lower than the installed 39100, so it is expected to be ignored even
        // though it is correctly signed.
        publish(39050, release + ("index.html" to "<p>release 39050</p>"))
        assertTrue(checkThenOpen().contains("release 39100"))
    }
}
