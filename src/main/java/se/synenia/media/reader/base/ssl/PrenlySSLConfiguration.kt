/*
 * Pairs an SSL context with its trust manager and checks a certificate chain by walking the trust
 * manager's accepted issuers up to a self-issued root.
 */
package se.synenia.media.reader.base.ssl

import android.net.http.SslCertificate

import java.security.cert.X509Certificate

import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager

import timber.log.Timber

data class PrenlySSLConfiguration(
    val sslContext: SSLContext,
    val trustManager: X509TrustManager
) {

    fun validateSslCertificateChain(sslCertificate: SslCertificate): Boolean {
        try {
            Timber.d("Find issuer certificate of ${sslCertificate.issuedBy.cName}...")

            // Takes the first accepted issuer whose subject common name equals this certificate's
            // issuer common name.
            val issuerCert = trustManager.acceptedIssuers.find {
                SslCertificate(it).issuedTo.cName == sslCertificate.issuedBy.cName
            }

            issuerCert?.let {
                validate(sslCertificate.toX509Certificate(), it)
                // An issuer that is not self-issued is checked one level higher; a self-issued one
                // ends the walk with true.
                return if (it.issuerDN.name != it.subjectDN.name) {
                    Timber.d("Root not found yet!")
                    validateSslCertificateChain(SslCertificate(it))
                } else {
                    Timber.d("Cert was successfully verified");
                    true
                }
            }
        } catch (t: Throwable) {
            Timber.e(t, "Can't verify chain of ${sslCertificate.issuedBy.cName}");
        }
        // Reached when no issuer matched or any check threw.
        return false;
    }

}
