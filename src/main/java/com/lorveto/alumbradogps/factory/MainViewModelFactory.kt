/*
 * Creates the app's view models from the Application, so they can be obtained through
 * ViewModelProvider without default constructors.
 */
package com.lorveto.alumbradogps.factory

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.lorveto.alumbradogps.viewmodel.MainViewModel
import unnamed.LoginViewModel
import unnamed.SessionPreferences

class MainViewModelFactory(private val application: Application) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom is true for the listed class or any of its supertypes, so the unchecked
        // cast to T holds. Any other requested class throws IllegalArgumentException.
        return when {
            modelClass.isAssignableFrom(MainViewModel::class.java) -> {
                MainViewModel(application) as T
            }
            modelClass.isAssignableFrom(LoginViewModel::class.java) -> {
                // Each creation builds a new SessionPreferences from the application.
                LoginViewModel(SessionPreferences(application)) as T
            }
            else -> throw IllegalArgumentException("Unknown ViewModel class")
        }
    }
}
