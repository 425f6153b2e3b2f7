package com.cynenix.hummingbird.utils

import com.cynenix.hummingbird.common.AppConfig
import com.cynenix.hummingbird.services.App
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x500.X500NameBuilder
import org.bouncycastle.asn1.x500.style.BCStyle
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.ExtendedKeyUsage
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.asn1.x509.KeyPurposeId
import org.bouncycastle.asn1.x509.KeyUsage
import org.bouncycastle.cert.X509v3CertificateBuilder
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import java.io.File
import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * The app's own CA, made once from AppConfig's names and kept in the given file, and the server
 * certificates it signs for each host that HTTPS capture shows an app.
 */
class CertificateUtil(file: File) {
    companion object {
        private const val CA_ALIAS = "ca"
        private val password = "hummingbird".toCharArray()

        val share: CertificateUtil by lazy {
            CertificateUtil(File(App.instance.filesDir, "ca.p12"))
        }
    }

    val caCertificate: X509Certificate
    private val caKey: PrivateKey
    private val contexts = ConcurrentHashMap<String, SSLContext>()

    init {
        val store = KeyStore.getInstance("PKCS12")
        if (file.exists()) {
            file.inputStream().use { store.load(it, password) }
        } else {
            store.load(null, null)
            val pair = newKeyPair()
            val name = X500NameBuilder(BCStyle.INSTANCE)
                .addRDN(BCStyle.CN, AppConfig.getCaCertCommonName())
                .addRDN(BCStyle.O, AppConfig.caCertOrganization)
                .addRDN(BCStyle.OU, AppConfig.caCertUnitName)
                .build()
            val builder = JcaX509v3CertificateBuilder(name, serial(), Date(), Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(3650)), name, pair.public)
                .addExtension(Extension.basicConstraints, true, BasicConstraints(true))
                .addExtension(Extension.keyUsage, true, KeyUsage(KeyUsage.keyCertSign or KeyUsage.cRLSign))
            store.setKeyEntry(CA_ALIAS, pair.private, password, arrayOf(sign(builder, pair.private)))
            file.outputStream().use { store.store(it, password) }
        }
        caKey = store.getKey(CA_ALIAS, password) as PrivateKey
        caCertificate = store.getCertificate(CA_ALIAS) as X509Certificate
    }

    /**
     * A server context whose certificate names host and chains to the CA.
     */
    fun serverContext(host: String): SSLContext = contexts.getOrPut(host) {
        val pair = newKeyPair()
        val isIp = host.matches(Regex("[0-9.]+|.*:.*"))
        val builder = JcaX509v3CertificateBuilder(
            caCertificate, serial(), Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)),
            Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(365)), X500Name("CN=$host"), pair.public
        )
            .addExtension(Extension.subjectAlternativeName, false, GeneralNames(GeneralName(if (isIp) GeneralName.iPAddress else GeneralName.dNSName, host)))
            .addExtension(Extension.extendedKeyUsage, false, ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth))
        val store = KeyStore.getInstance("PKCS12")
        store.load(null, null)
        store.setKeyEntry(host, pair.private, password, arrayOf(sign(builder, caKey), caCertificate))
        val keyManager = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keyManager.init(store, password)
        SSLContext.getInstance("TLS").apply { init(keyManager.keyManagers, null, null) }
    }

    private fun newKeyPair(): KeyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()

    private fun serial() = BigInteger(64, SecureRandom())

    private fun sign(builder: X509v3CertificateBuilder, key: PrivateKey): X509Certificate =
        JcaX509CertificateConverter().getCertificate(builder.build(JcaContentSignerBuilder("SHA256withRSA").build(key)))
}
