/*
 * Runs the login screen, where the user signs in either by scanning a QR code or through an
 * external browser app. Both routes are gated on the agreement state. That state is read from
 * preferences on create, mirrored into the checkbox and into both buttons' activated flags, and
 * saved whenever it changes. A scanned code gives a token that is exchanged with the server, while
 * the browser returns a token in the intent's data URI, read on resume. Both paths end in
 * onLoginSuccess, which opens the packet index.
 */
package com.cynenix.hummingbird.views

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatCheckBox
import com.google.zxing.integration.android.IntentIntegrator
import com.cynenix.hummingbird.R
import com.cynenix.hummingbird.common.Api
import com.cynenix.hummingbird.common.PreferenceKey
import com.cynenix.hummingbird.model.UserItem
import com.cynenix.hummingbird.services.App
import com.cynenix.hummingbird.utils.json
import kotlin.text.substringAfter

class LoginActivity : BaseActivity() {

    companion object {
        /**
         * The package name is only used to check that the browser is installed; the deep link is
         * what launches it.
         */
        const val BROWSER_PACKAGE_NAME = "com.nosugartech.nsbox"
        const val BROWSER_DEEP_LINK = "nosugarbrowser://app?type=birdLogin"
    }

    private lateinit var loginBtn: AppCompatButton;
    private lateinit var browserLoginBtn: AppCompatButton;
    private lateinit var checkbox: AppCompatCheckBox;

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        setUpToolbar(getString(R.string.title_app))

        loginBtn = findViewById(R.id.login_btn);
        browserLoginBtn = findViewById(R.id.browser_login_btn);
        checkbox = findViewById(R.id.protocol_checkbox)

        // Defaults to false, so on first run both buttons start inactive and their clicks show the
        // agreement prompt.
        val state = App.instance.defaultPreference.getBoolean(PreferenceKey.AGREE_PROTOCOL.toString(), false)
        loginBtn.isActivated = state
        browserLoginBtn.isActivated = state
        checkbox.isChecked = state

        // 设置浏览器登录按钮点击事件
        browserLoginBtn.setOnClickListener { view ->
            if (view.isActivated) {
                // 检查浏览器是否安装
                if (checkCyneNixBrowserInstalled()) {
                    openCyneNixBrowser()
                } else {
                    Toast.makeText(this, getString(R.string.tip_browser_no_installed), Toast.LENGTH_SHORT).show()
                }
            }
            else {
                Toast.makeText(this, "请阅读并同意用户协议", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        
        // Runs on every resume, so while the activity's intent carries a data URI its token is
        // applied again each time.
        intent.data?.let {
            handlerAuthResult(it)
        }
    }

    /**
     * The empty body makes the back key do nothing on this screen.
     */
    override fun onBackPressed() {
    }

    private fun handlerAuthResult(uri: Uri) {
        Log.d("auth", "uri : ${uri}")
        // Takes the first of any repeated values, so ?token=a&token=b logs in with a; with no
        // token parameter nothing happens.
        val token = uri.getQueryParameters("token")
        if (token.isNotEmpty()) {
            onLoginSuccess(token.first())
        }
    }

    fun onScanBtnClick(view : View) {

        if (view.isActivated) {
            val integrator = IntentIntegrator(this)
            integrator.setBeepEnabled(false)
            integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE)
            integrator.setCaptureActivity(QRCodeScanActivity::class.java)
            integrator.setPrompt("扫描二维码")
            integrator.initiateScan()
        }
        else {
            Toast.makeText(this, "请阅读并同意用户协议", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // Returns null for request codes that are not the scanner's, and those fall through to
        // super below.
        val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        if (result != null) {
            // Null contents means the scan was cancelled, so there is nothing to exchange.
            if (result.contents == null) {
                return
            }

            // Keeps everything after the first token=, so token=ab&x=1 gives ab&x=1, and a code
            // without token= is sent whole.
            val token = result.contents
                .substringAfter("token=")

            if (token.isEmpty()) {
                return
            }

            val params = HashMap<String, String>()
            params["token"] = token

            Api.session.post(Api.exchangeToken, params).onResponse { _, response ->
                var success = false
                var tip = "登录失败"
                response.json(HashMap<String, Any>())?.let { result ->
                    if (result["code"] is Double) {
                        val resultCode = result["code"] as Double
                        if (resultCode.toInt() == 200) {
                            (result["data"] as? Map<String, Any?>)?.let { info ->
                                (info["token"] as? String)?.let { token ->
                                    success = true
                                    // Posted to the main looper so the activity start and Toast in
                                    // onLoginSuccess run on the main thread.
                                    Handler(Looper.getMainLooper()).post {
                                        onLoginSuccess(token)
                                    }
                                }
                            }

                        }

                        if (!success) {
                            // A server msg replaces the default tip only when the code was a
                            // Double but no token came back.
                            val errorMessage = result["msg"] as? String
                            if (errorMessage != null) {
                                tip = errorMessage
                            }
                        }
                    }
                }

                if (!success) {
                    Toast.makeText(this, tip, Toast.LENGTH_LONG).show()
                }
            }.onFailure { _, throwable ->
                Toast.makeText(this, "登录失败 ${throwable}", Toast.LENGTH_LONG).show()
            }.executeAsync()
        }
        else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    fun onAgreeProtocolClick(view: View) {
        val checkbox = view as AppCompatCheckBox
        handleCheckedResult(checkbox.isChecked)
    }

    /**
     * Keeps the checkbox, both buttons and the stored preference in step, so the next onCreate
     * restores the same state.
     */
    private fun handleCheckedResult(checked: Boolean) {

        checkbox.isChecked = checked
        loginBtn.isActivated = checked
        browserLoginBtn.isActivated = checked

        App.instance.defaultPreference.edit().let {
            it.putBoolean(PreferenceKey.AGREE_PROTOCOL.toString(), checked).commit()
            it.apply()
        }
    }

    fun onProtocolClicked(view: View) {
        ProtocolDialog(this).apply {
            // Accepting checks the agreement and declining clears it, each after dismissing the
            // dialog.
            positiveCallback = {
                it.dismiss()
                handleCheckedResult(true)
            }

            negativeCallback = {
                it.dismiss()
                handleCheckedResult(false)
            }
            show()
        }
    }

    /**
     * Hands the token to UserItem.share and finishes, so back cannot return to the login screen.
     */
    fun onLoginSuccess(token: String) {
        UserItem.share.loginSuccess(token)
        Toast.makeText(this, "登录成功", Toast.LENGTH_LONG).show()

        val intent = Intent(this, PacketIndexActivity::class.java)
        startActivity(intent)
        finish()
    }
    
    private fun checkCyneNixBrowserInstalled(): Boolean {
        return try {
            // Throws NameNotFoundException when the package is absent, which gives false.
            packageManager.getPackageInfo(BROWSER_PACKAGE_NAME, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
    
    private fun openCyneNixBrowser() {
        try {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse(BROWSER_DEEP_LINK)
            }
            startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(this, getString(R.string.tip_browser_open_failed), Toast.LENGTH_SHORT).show()
        }
    }
}
