package com.example.zebrapoc

import keystore.AndroidKeyStoreProvider

/**
 * Robolectric starts this in place of CapeApp (its "Test" prefix convention): it plays the device
 * by providing the Android keystore first.
 */
class TestCapeApp : CapeApp() {
    override fun onCreate() {
        AndroidKeyStoreProvider.install()
        super.onCreate()
    }
}
