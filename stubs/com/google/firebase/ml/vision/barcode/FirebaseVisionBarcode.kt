/*
 * Stand-in for Firebase ML Kit's FirebaseVisionBarcode (firebase-ml-vision, not served): one bar
 * code or QR code found in an image.
 */
package com.google.firebase.ml.vision.barcode

class FirebaseVisionBarcode(val rawValue: String?, val displayValue: String?)
