/*
 * Stand-in for React Native's bridge (its runtime needs a JavaScript engine and native libraries that
 * do not load on the JVM): only the types and members the app's modules, its start, the example and
 * the tests call. Maps and arrays keep their values so that what a promise settles with can be read.
 */
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import java.util.concurrent.CopyOnWriteArrayList

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?)

  fun reject(code: String, message: String?, throwable: Throwable?)
}

object Arguments {
  @JvmStatic fun createMap() = WritableMap()

  @JvmStatic fun createArray() = WritableArray()
}

private fun plain(value: Any?): Any? = when (value) {
  is WritableMap -> value.toHashMap()
  is ReadableArray -> value.toArrayList()
  else -> value
}

class WritableMap {
  private val values = LinkedHashMap<String, Any?>()

  fun putString(key: String, value: String?) { values[key] = value }

  fun putBoolean(key: String, value: Boolean) { values[key] = value }

  fun putDouble(key: String, value: Double) { values[key] = value }

  fun putInt(key: String, value: Int) { values[key] = value }

  fun putArray(key: String, value: ReadableArray?) { values[key] = value }

  /** The values, with nested maps and arrays as HashMap and ArrayList. */
  fun toHashMap(): HashMap<String, Any?> = values.mapValuesTo(HashMap()) { plain(it.value) }

  override fun toString() = values.toString()
}

open class ReadableArray {
  protected val values = ArrayList<Any?>()

  fun size() = values.size

  fun getString(index: Int) = values[index] as String?

  fun toArrayList(): ArrayList<Any?> = values.mapTo(ArrayList(), ::plain)

  override fun toString() = values.toString()
}

class WritableArray : ReadableArray() {
  fun pushMap(map: WritableMap?) { values.add(map) }

  fun pushString(value: String?) { values.add(value) }
}

open class BaseActivityEventListener {
  open fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) {}
}

interface NativeModule {
  fun getName(): String

  fun invalidate()
}

/** The React context over the application: the modules by name, the current activity and its results. */
class ReactApplicationContext(base: Context) : ContextWrapper(base) {
  var currentActivity: Activity? = null
  internal val modules = LinkedHashMap<String, NativeModule>()
  private val activityEventListeners = CopyOnWriteArrayList<BaseActivityEventListener>()

  fun getNativeModule(name: String) = modules[name]

  fun addActivityEventListener(listener: BaseActivityEventListener) { activityEventListeners.add(listener) }

  fun removeActivityEventListener(listener: BaseActivityEventListener) { activityEventListeners.remove(listener) }

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    activityEventListeners.forEach { it.onActivityResult(activity, requestCode, resultCode, data) }
  }
}

abstract class ReactContextBaseJavaModule(private val context: ReactApplicationContext) : NativeModule {
  val currentActivity: Activity? get() = context.currentActivity

  open fun getConstants(): MutableMap<String, Any?>? = null

  override fun invalidate() {}
}
