package com.lanlero.campaign

import androidx.lifecycle.Observer

/** Adapts a plain lambda to an Observer; equality follows the wrapped function. */
class ChangeObserver(val function: (value: Any?) -> Unit) : Observer<Any?> {

    override fun onChanged(value: Any?) {
        function.invoke(value)
    }

    /**
     * Wrappers around the same function compare equal, so a fresh wrapper matches one already
     * registered.
     */
    override fun equals(other: Any?): Boolean =
        other is ChangeObserver && function == other.function

    override fun hashCode(): Int = function.hashCode()

}
