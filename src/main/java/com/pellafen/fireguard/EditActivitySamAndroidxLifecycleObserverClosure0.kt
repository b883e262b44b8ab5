package com.pellafen.fireguard

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

// Adapts a Kotlin function to a LiveData Observer.
internal class EditActivitySamAndroidxLifecycleObserverClosure0<T>(private val function: (T) -> Unit) : Observer<T>, FunctionAdapter {

    /**
     * Forwards each change unchanged to the wrapped function.
     */
    override fun onChanged(value: T) {
        function(value)
    }

    override fun getFunctionDelegate(): Function<*> = function

    /**
     * Two adapters are equal when they wrap the same function, so removing an observer built from
     * the same function reference finds the registered one.
     */
    override fun equals(other: Any?): Boolean {
        if ((other is Observer<*>) && (other is FunctionAdapter)) {
            return functionDelegate == other.functionDelegate
        }
        return false
    }

    /**
     * Hashes the delegate to stay consistent with equals.
     */
    override fun hashCode(): Int {
        return functionDelegate.hashCode()
    }
}
