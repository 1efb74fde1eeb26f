/*
 * Creates any requested ViewModel by reflectively calling its constructor that takes a single
 * Application. A class without such a constructor fails with NoSuchMethodException.
 */
package com.example.zebrapoc.viewModel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class ViewModelFactoryProvider(private val application: Application) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return modelClass.getConstructor(Application::class.java).newInstance(application)
    }
}
