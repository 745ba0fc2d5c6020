/*
 * Gives ReflectionUtil an overloaded method, an inherited one and a static one to resolve from
 * "class.method" paths. Example: "<Calculator>.pick" with 3 picks pick(Int), with "a" picks
 * pick(String), and with 1.5 matches neither overload. Calls with a null target build the instance
 * themselves; for TestPlugin, whose constructor takes a Context, that needs the context set first.
 */
package com.velredor.flutterchannel.plugin

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

open class Base {
    fun inherited(text: String) = "base $text"
}

class Calculator : Base() {
    fun pick(text: String) = "string $text"
    fun pick(number: Int) = "int $number"

    companion object {
        @JvmStatic
        fun twice(number: Int) = number * 2
    }
}

@RunWith(RobolectricTestRunner::class)
class ReflectionUtilTest {
    private val calculator = Calculator::class.java.name

    @Test
    fun invokeMethodMatchesArgumentsAndCreatesTheTarget() {
        // Needed later in this test for building a TestPlugin, whose constructor takes a Context.
        ReflectionUtil.setApplicationContext(RuntimeEnvironment.getApplication())
        // The boxed 3 must match pick's primitive int parameter, and the /extra suffix after the
        // method name still reaches pick.
        assertEquals("int 3", ReflectionUtil.invokeMethod("$calculator.pick/extra", null, 3))
        assertEquals("string a", ReflectionUtil.invokeMethod("$calculator.pick", null, "a"))
        // Methods inherited from Base are found as well.
        assertEquals("base b", ReflectionUtil.invokeMethod("$calculator.inherited", null, "b"))
        // A static method runs without any instance: 4 × 2 gives 8.
        assertEquals(8, ReflectionUtil.invokeMethod("$calculator.twice", null, 4))
        assertEquals("""{"code":0,"data":"c"}""", ReflectionUtil.invokeMethod("${TestPlugin::class.java.name}.echo", null, "c"))
    }

    @Test
    fun invokeMethodRejectsBadPathOrArguments() {
        // A path without a dot is rejected before any lookup.
        assertThrows(IllegalArgumentException::class.java) { ReflectionUtil.invokeMethod("pick", null, 1) }
        // A Double fits neither pick(String) nor pick(Int).
        assertThrows(NoSuchMethodException::class.java) { ReflectionUtil.invokeMethod("$calculator.pick", null, 1.5) }
    }

    @Test
    fun findMethodAndInvokeMethodSimple() {
        assertEquals(Int::class.java, ReflectionUtil.findMethod("$calculator.pick", arrayOf(3))!!.parameterTypes.single())
        // findMethod gives null where invokeMethod would throw.
        assertNull(ReflectionUtil.findMethod("$calculator.pick", arrayOf(1.5)))
        assertNull(ReflectionUtil.findMethod("pick", null))

        val answers = mutableListOf<String?>()
        // Results arrive as strings through the callback: twice(5) gives "10", pick runs on the
        // given instance, and a missing method gives null instead of throwing.
        ReflectionUtil.invokeMethodSimple("$calculator.twice", null, { answers.add(it) }, 5)
        ReflectionUtil.invokeMethodSimple("$calculator.pick", Calculator(), { answers.add(it) }, "z")
        ReflectionUtil.invokeMethodSimple("$calculator.missing", null, { answers.add(it) })
        assertEquals(listOf("10", "string z", null), answers)
    }
}
