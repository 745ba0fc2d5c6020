/*
 * Recorder queues callback outcomes as text, so tests can wait for results delivered on plugin
 * pool threads. The tests cover the following: registry lookup by plugin name, initialization, a
 * call running off the test thread, thrown errors, and a late result after an error being dropped.
 * They also check that a missing plugin is reported at once, that an async result reaches only its
 * method's callback and only once, that a throwing callback is turned into onError, and that
 * PluginThreadManager builds pools again after they are shut down.
 */
package com.velredor.flutterchannel.plugin

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** A callback that keeps what it is told. */
class Recorder : PluginCallback<Any> {
    /**
     * A blocking queue, because callbacks arrive on pool threads while the test thread waits.
     */
    val told = LinkedBlockingQueue<String>()
    /**
     * Thread of the latest success, used to show that calls leave the caller's thread.
     */
    var thread: Thread? = null
    override fun onSuccess(result: Any) { thread = Thread.currentThread(); told.add("success $result") }
    override fun onError(error: String) { told.add("error $error") }
    /**
     * Waits up to five seconds and gives null if nothing was told by then.
     */
    fun next() = told.poll(5, TimeUnit.SECONDS)
}

@RunWith(RobolectricTestRunner::class)
class PluginManagerTest {
    private val plugin = TestPlugin(RuntimeEnvironment.getApplication())

    @Test
    fun registeredPluginsAreInitializedAndCalledOnTheirPool() {
        PluginManager.registerPlugin(plugin)
        assertSame(plugin, PluginManager.getPlugin("test"))
        assertTrue(plugin in PluginManager.getAllPlugins())
        PluginManager.initializeAllPlugins()
        assertTrue(plugin.initialized)

        val recorder = Recorder()
        PluginManager.invokePluginMethod("test", "echo", recorder, "hi")
        // echo's return value, the JSON from createDataResult, is handed to onSuccess as it is.
        assertEquals("""success {"code":0,"data":"hi"}""", recorder.next())
        assertNotEquals(Thread.currentThread(), recorder.thread)
        PluginManager.invokePluginMethod("test", "store", recorder, 3, hashMapOf("a" to 1), null)
        // store returns nothing, so the success result is Unit; 3, the map and null were matched
        // to Int, Map and String?.
        assertEquals("success kotlin.Unit", recorder.next())
        assertEquals("3 {a=1} null", plugin.stored)
        PluginManager.invokePluginMethod("test", "fail", recorder, "x")
        // fail throws, and the error text begins with "Failed to invoke method".
        assertTrue(recorder.next().startsWith("error Failed to invoke method"))
        plugin.answer("fail", "late")
        // The error already used up fail's callback, so this late answer tells nothing more.
        assertTrue(recorder.told.isEmpty())
        PluginManager.invokePluginMethod("missing", "echo", recorder, "hi")
        // Read with poll and no wait, so an unknown plugin must be reported on the caller's thread
        // before invokePluginMethod returns.
        assertEquals("error Plugin not found: missing", recorder.told.poll())
    }

    @Test
    fun asyncResultReachesOnlyItsMethodsCallbackOnce() {
        val get = Recorder()
        val getAll = Recorder()
        plugin.registerCallback("get", get)
        plugin.registerCallback("getAll", getAll)
        plugin.answer("get", "v")
        plugin.answer("get", "again")
        // The first answer removes get's callback, so "again" is dropped and getAll hears nothing.
        assertEquals(listOf("success v"), get.told.toList())
        assertTrue(getAll.told.isEmpty())
        plugin.reject("getAll", "bad")
        assertEquals("error bad", getAll.told.poll())

        val throwing = object : PluginCallback<Any> {
            var error: String? = null
            override fun onSuccess(result: Any) = throw IllegalStateException("broken")
            override fun onError(error: String) { this.error = error }
        }
        plugin.registerCallback("put", throwing)
        plugin.answer("put", 1)
        // An exception thrown by onSuccess is caught and passed to the same callback's onError,
        // prefixed with "Callback execution failed: ".
        assertEquals("Callback execution failed: broken", throwing.error)
    }

    @Test
    fun threadManagerReportsFailuresAndRebuildsPoolsAfterShutdown() {
        val recorder = Recorder()
        PluginThreadManager.executeAsync("p", "m", { throw IllegalStateException("broken") }, recorder)
        // The message of an exception thrown by the task becomes the error text.
        assertEquals("error broken", recorder.next())
        PluginThreadManager.shutdownPluginExecutor("p")
        // After its pool has been shut down, "p" must still run work, so the pool is rebuilt on
        // demand; the same holds after shutdownAll.
        PluginThreadManager.executeAsync("p", "m", { 1 }, recorder)
        assertEquals("success 1", recorder.next())
        PluginThreadManager.shutdownAll()
        PluginThreadManager.executeAsync("p", "m", { 2 }, recorder)
        assertEquals("success 2", recorder.next())
        // Exactly one outcome was told for each task, nothing more.
        assertNull(recorder.told.poll())
    }
}
