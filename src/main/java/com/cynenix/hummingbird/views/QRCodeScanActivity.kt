package com.cynenix.hummingbird.views

import com.journeyapps.barcodescanner.CaptureActivity

/**
 * The login QR code scanner.
 */
class QRCodeScanActivity : CaptureActivity()
