/*
 * Creates the app's view model, giving it a repository built on the application context.
 */
package br.com.zalranix.app.ui

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import br.com.zalranix.app.data.ZalranixRepository

class ZalranixViewModelFactory(private val context: Context) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // The view model gets the application context rather than the given one; every call builds
        // a new repository.
        val appContext = context.applicationContext!!
        val repository = ZalranixRepository(appContext)
        return ZalranixViewModel(repository, appContext) as T
    }
}
