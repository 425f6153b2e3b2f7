package com.cynenix.hummingbird.views

import android.os.Bundle
import android.security.KeyChain
import android.widget.Button
import com.cynenix.hummingbird.R
import com.cynenix.hummingbird.common.AppConfig
import com.cynenix.hummingbird.utils.CertificateUtil

/**
 * The usage steps, and the installer of the app's CA certificate that HTTPS capture needs.
 */
class InstructionActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_instruction)
        setUpToolbar("使用说明", true)

        findViewById<Button>(R.id.instruction_install_cert_btn).setOnClickListener {
            val intent = KeyChain.createInstallIntent()
            intent.putExtra(KeyChain.EXTRA_CERTIFICATE, CertificateUtil.share.caCertificate.encoded)
            intent.putExtra(KeyChain.EXTRA_NAME, AppConfig.caCertName)
            startActivity(intent)
        }
    }
}
