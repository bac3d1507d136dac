/* Stand-in for Google Play services' Task: a finished call's result or its failure. */
package com.google.android.gms.tasks

class Task<T>(private val result: T?, private val exception: Exception?) {
  /** The result, or the failure thrown as it is when it is of the given type. */
  @Suppress("UNCHECKED_CAST")
  fun <X : Throwable> getResult(exceptionType: Class<X>): T {
    exception?.let { throw if (exceptionType.isInstance(it)) it else IllegalStateException(it) }
    return result as T
  }
}
