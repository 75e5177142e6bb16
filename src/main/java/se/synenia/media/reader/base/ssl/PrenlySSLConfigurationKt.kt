/*
 * Helpers for chain checks: one converts an Android SslCertificate to an X509Certificate from its
 * saved-state bundle, the other checks that an issuer signed a subject.
 */
package se.synenia.media.reader.base.ssl

import android.net.http.SslCertificate

import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

internal fun SslCertificate.toX509Certificate(): X509Certificate {
    val bundle = SslCertificate.saveState(this)
    val bytes = bundle.getByteArray("x509-certificate")

    val cf: CertificateFactory = CertificateFactory.getInstance("X.509")

    return cf.generateCertificate(bytes?.inputStream()) as X509Certificate
}


/**
 * Throws instead of returning false, on an expired or not-yet-valid issuer or a bad signature.
 */
internal fun validate(subject: Certificate, issuer: Certificate) {
    if (issuer is X509Certificate) {
        issuer.checkValidity()
    }
    subject.verify(issuer.publicKey)
}
