/*
 * Resolves a method from a path such as "com.example.ClassName.methodName/extra" and calls it by
 * reflection, either returning its result directly or handing a result to a stored callback. The
 * text after "/" is dropped, the part before the last dot is loaded with Class.forName, and
 * overloads are matched by arity and by the runtime types of the arguments. Instance methods run
 * on the given target or on an object built by createInstance, which needs setApplicationContext
 * to have been called first. In the async path the callback waits in pendingCallbacks until
 * handleAsyncResult is called with the same class and method name.
 */
package com.velredor.flutterchannel.plugin

import android.content.Context
import android.util.Log
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.util.concurrent.atomic.AtomicLong
import kotlin.reflect.full.primaryConstructor

object ReflectionUtil {
    private const val TAG = "ReflectionUtil"
    /**
     * Read only by createInstance, so it stays null until setApplicationContext runs, and any
     * instance method called without a target fails until then.
     */
    private var applicationContext: Context? = null
    /**
     * Keys have the form "className.methodName.<millis>.<sequence>", and handleAsyncResult looks
     * them up by their "className.methodName." prefix.
     */
    private val pendingCallbacks = mutableMapOf<String, (Any?) -> Unit>()
    /**
     * Adds a counter to each key so two calls in the same millisecond still get different keys.
     */
    private val callbackSequence = AtomicLong()

    fun setApplicationContext(context: Context) {
        applicationContext = context.applicationContext
    }

    /**
     * The invoked method's return value is thrown away; the callback gets a value only when
     * handleAsyncResult is later called for the same class and method name, or null at once if any
     * step here throws.
     */
    fun invokeMethodAsync(methodPath: String, targetObject: Any? = null, callback: (Any?) -> Unit, vararg methodArgs: Any?) {
        // Declared outside the try so the catch block can remove a callback that was registered
        // just before invoke threw.
        var callbackKey: String? = null
        try {
            // Parse method path like "com.example.ClassName.methodName/extra"
            val basePath = methodPath.substringBefore("/")
            // Splits at the last dot, so "com.example.Foo.bar/x" becomes basePath
            // "com.example.Foo.bar", class "com.example.Foo" and method "bar"; a path with no dot
            // is rejected.
            val lastDotIndex = basePath.lastIndexOf('.')
            if (lastDotIndex == -1) {
                throw IllegalArgumentException("Invalid method path format. Expected format: 'com.example.ClassName.methodName' or 'com.example.ClassName.methodName/extra'")
            }
            
            val className = basePath.substring(0, lastDotIndex)
            val methodName = basePath.substring(lastDotIndex + 1)
            val clazz = Class.forName(className)
            val method = findBestMatchingMethod(clazz, methodName, methodArgs)
                ?: throw NoSuchMethodException("Method $methodName not found in $className with parameters: ${methodArgs.contentToString()}")
            
            // Allows private and otherwise inaccessible methods to be called.
            method.isAccessible = true
            val target = if (isStatic(method)) {
                null
            } else {
                // For an instance method with no target, a new object is built on every call, so
                // any state it holds is not kept between calls.
                targetObject ?: createInstance(clazz)
            }
            
            // Store the callback to be called when handleAsyncResult is invoked
            callbackKey = "$className.$methodName.${System.currentTimeMillis()}.${callbackSequence.incrementAndGet()}"
            // Registered before invoke so the method can call handleAsyncResult synchronously and
            // still find its callback.
            pendingCallbacks[callbackKey] = callback
            // An exception thrown by the method itself comes back wrapped in
            // InvocationTargetException and is handled by the catch below.
            method.invoke(target, *methodArgs)
        } catch (e: Exception) {
            Log.e(TAG, "Error invoking method: $methodPath", e)
            // Removes the pending entry so handleAsyncResult can no longer call a callback that
            // has already received null.
            callbackKey?.let { pendingCallbacks.remove(it) }
            callback(null)
        }
    }

    /**
     * Resolves the method the same way as invokeMethodAsync but returns its result, and passes
     * every exception on to the caller.
     */
    @Throws(ReflectiveOperationException::class)
    fun invokeMethod(methodPath: String, targetObject: Any? = null, vararg methodArgs: Any?): Any? {
        // Parse method path like "com.example.ClassName.methodName/extra"
        val basePath = methodPath.substringBefore("/")
        val lastDotIndex = basePath.lastIndexOf('.')
        if (lastDotIndex == -1) {
            throw IllegalArgumentException("Invalid method path format. Expected format: 'com.example.ClassName.methodName' or 'com.example.ClassName.methodName/extra'")
        }
        
        val className = basePath.substring(0, lastDotIndex)
        val methodName = basePath.substring(lastDotIndex + 1)
        val clazz = Class.forName(className)
        val method = findBestMatchingMethod(clazz, methodName, methodArgs)
            ?: throw NoSuchMethodException("Method $methodName not found in $className with parameters: ${methodArgs.contentToString()}")
        
        method.isAccessible = true
        val target = if (isStatic(method)) {
            null
        } else {
            targetObject ?: createInstance(clazz)
        }
        
        return method.invoke(target, *methodArgs)
    }

    /**
     * Calls at most one callback: the result is dropped if no key matches, and if several calls to
     * the same method are pending, only one of them is resolved.
     */
    fun handleAsyncResult(className: String, methodName: String, result: Any?) {
        // The trailing dot keeps method "bar" from matching keys of a method named "barX".
        val methodPath = "$className.$methodName."
        val matchingCallbacks = pendingCallbacks.filterKeys { it.startsWith(methodPath) }
        if (matchingCallbacks.isNotEmpty()) {
            // mutableMapOf is insertion-ordered and filterKeys keeps that order, so the oldest
            // pending call for this method is the one resolved.
            val (callbackKey, callback) = matchingCallbacks.entries.first()
            callback(result)
            pendingCallbacks.remove(callbackKey)
        }
    }

    /**
     * Returns the first declared method, in declaredMethods order, whose arity and arguments all
     * fit, and searches superclasses only when this class has no match; the search ends with null
     * after Object.
     */
    private fun findBestMatchingMethod(clazz: Class<*>, methodName: String, args: Array<out Any?>): Method? {
        Log.d(TAG, "Finding method: $methodName in class: ${clazz.name}")
        Log.d(TAG, "Arguments: ${args.contentToString()}")
        
        // Candidates declared in this class with the requested name
        val methods = clazz.declaredMethods.filter { it.name == methodName }
        Log.d(TAG, "Found ${methods.size} methods with name: $methodName")
        
        methods.forEach { method ->
            val paramTypes = method.parameterTypes
            Log.d(TAG, "Checking method: ${method.name}(${paramTypes.joinToString { it.simpleName }})")
            
            // Check if parameter count matches
            if (paramTypes.size != args.size) {
                // A Java varargs parameter counts as a single array parameter here, so the
                // arguments must already be packed into an array.
                Log.d(TAG, "Parameter count mismatch: expected ${paramTypes.size}, got ${args.size}")
                return@forEach
            }
            
            // Check if parameter types match
            var allParamsMatch = true
            for (i in paramTypes.indices) {
                val paramType = paramTypes[i]
                val argument = args[i]
                
                // Handle null arguments
                if (argument == null) {
                    // A null argument fits any reference parameter but cannot fill a primitive
                    // one, which rejects this candidate.
                    if (paramType.isPrimitive) {
                        allParamsMatch = false
                    break
                    }
                    continue
                }
                
                // Check for primitive type wrappers
                when {
                    // Int::class.java and the like are the primitive classes, and
                    // isAssignableFrom(Integer) is false for int, so these checks let boxed
                    // arguments fill primitive parameters; for example 5 passed to an int
                    // parameter matches here. No widening happens, so an Int does not fit a long
                    // parameter.
                    paramType == String::class.java && argument is String -> continue
                    paramType == Int::class.java && argument is Int -> continue
                    paramType == Long::class.java && argument is Long -> continue
                    paramType == Boolean::class.java && argument is Boolean -> continue
                    paramType == Float::class.java && argument is Float -> continue
                    paramType == Double::class.java && argument is Double -> continue
                    // Covers exact types, subclasses, interface implementations and boxed
                    // parameter types such as Integer.
                    paramType.isAssignableFrom(argument.javaClass) -> continue
                    else -> {
                        Log.d(TAG, "Parameter type mismatch at index $i: expected ${paramType.simpleName}, got ${argument.javaClass.simpleName}")
                        allParamsMatch = false
                        break
                    }
                }
            }
            
            if (allParamsMatch) {
                Log.d(TAG, "Found matching method: ${method.name}(${paramTypes.joinToString { it.simpleName }})")
                return method
            }
        }
        
        // If no match found, try the superclass
        return clazz.superclass?.let { superClass ->
            findBestMatchingMethod(superClass, methodName, args)
        }
    }

    /**
     * Looks up exact parameter types with getDeclaredMethod and walks up the superclass chain each
     * time NoSuchMethodException is thrown, returning null after Object.
     */
    private fun findMethodByTypes(clazz: Class<*>, methodName: String, vararg paramTypes: Class<*>): Method? {
        return try {
            clazz.getDeclaredMethod(methodName, *paramTypes)
        } catch (e: NoSuchMethodException) {
            clazz.superclass?.let { superClass ->
                findMethodByTypes(superClass, methodName, *paramTypes)
            }
        }
    }

    private fun isStatic(method: Method): Boolean {
        return Modifier.isStatic(method.modifiers)
    }

    /**
     * Tries a constructor taking only a Context, then the Kotlin primary constructor with no
     * arguments, then the no-arg constructor; any failure becomes an IllegalStateException. The
     * context check comes first, so even classes without a Context constructor need it to be set.
     */
    private fun createInstance(clazz: Class<*>): Any {
        val context = applicationContext ?: throw IllegalStateException("Application context not set. Call setApplicationContext() first.")
        
        return try {
            // Try a constructor that takes Context as its only parameter
            try {
                clazz.getDeclaredConstructor(Context::class.java).newInstance(context)
            } catch (e: NoSuchMethodException) {
                // If not found, call the Kotlin primary constructor without arguments, or the no-arg constructor
                val primaryConstructor = clazz.kotlin.primaryConstructor
                if (primaryConstructor != null) {
                    // KFunction.call requires a value for every parameter, so a primary
                    // constructor with parameters fails here, even if they have defaults, and the
                    // no-arg constructor is tried instead.
                    runCatching { primaryConstructor.call() }.getOrElse { clazz.getDeclaredConstructor().newInstance() }
                } else {
                    clazz.getDeclaredConstructor().newInstance()
                }
            }
        } catch (e: Exception) {
            throw IllegalStateException("Failed to create instance of ${clazz.name}. Does it have a constructor with Context parameter or a no-arg constructor?", e)
        }
    }

    /**
     * Finds and returns a method based on the method name and optional arguments.
     * @param methodName The fully qualified method name (e.g., "com.example.ClassName.methodName")
     * @param arguments Optional arguments to match against method parameters
     * @return The found method or null if not found
     */
    fun findMethod(methodName: String, arguments: Array<out Any?>?): Method? {
        // Unlike findBestMatchingMethod, this searches only the named class and not its
        // superclasses, does not strip a "/" suffix, and turns every error, including an unknown
        // class, into null.
        return try {
            // The method name follows the last dot; everything before it is the class name
            val lastDotIndex = methodName.lastIndexOf('.')
            if (lastDotIndex == -1) {
                Log.e(TAG, "Invalid method name format: $methodName")
                return null
            }

            val className = methodName.substring(0, lastDotIndex)
            val simpleMethodName = methodName.substring(lastDotIndex + 1)
            
            val clazz = Class.forName(className)
            Log.d(TAG, "Found class: ${clazz.name}")
            
            // Get all methods (both public and private)
            val allMethods = clazz.declaredMethods
            Log.d(TAG, "Available methods in ${clazz.name}:")
            allMethods.forEach { m ->
                Log.d(TAG, "  - ${m.name}(${m.parameterTypes.joinToString { it.simpleName }})")
            }
            
            // Find the first method with matching name and parameter types
            val matchingMethod = allMethods.find { method ->
                method.name == simpleMethodName && isParameterTypesMatch(method.parameterTypes, arguments)
            }
            
            if (matchingMethod != null) {
                Log.d(TAG, "Found matching method: ${matchingMethod.name}(${matchingMethod.parameterTypes.joinToString { it.simpleName }})")
                matchingMethod
            } else {
                null
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error finding method: $methodName", e)
            null
        }
    }

    /**
     * A null arguments array means the call has no arguments, so only zero-parameter methods
     * match.
     */
    internal fun isParameterTypesMatch(paramTypes: Array<Class<*>>, arguments: Array<out Any?>?): Boolean {
        if (arguments == null) {
            return paramTypes.isEmpty()
        }

        if (paramTypes.size != arguments.size) {
            return false
        }

        // Uses the same rules as the loop in findBestMatchingMethod: a null arg fails the type
        // checks above and falls through to the null case.
        return paramTypes.zip(arguments).all { (paramType, arg) ->
            when {
                // Handle primitive type wrappers
                paramType == String::class.java && arg is String -> true
                paramType == Int::class.java && arg is Int -> true
                paramType == Long::class.java && arg is Long -> true
                paramType == Boolean::class.java && arg is Boolean -> true
                paramType == Float::class.java && arg is Float -> true
                paramType == Double::class.java && arg is Double -> true
                // A null argument fits any non-primitive parameter
                arg == null -> !paramType.isPrimitive
                // Handle other types
                else -> paramType.isAssignableFrom(arg.javaClass)
            }
        }
    }

    /**
     * Invokes the method found by [findMethod] and passes the string form of its result to the callback.
     * @param methodName The fully qualified method name
     * @param instance The instance to invoke the method on (null for static methods)
     * @param callback Callback to handle the result
     * @param arguments Optional arguments to match against method parameters
     */
    fun invokeMethodSimple(
        methodName: String,
        instance: Any?,
        callback: (String?) -> Unit,
        vararg arguments: Any?
    ) {
        // The instance is used as given and no object is created, so a non-static method with a
        // null instance throws inside invoke, and the callback gets null.
        try {
            val targetMethod = findMethod(methodName, arguments)
            if (targetMethod != null) {
                targetMethod.isAccessible = true
                val result = targetMethod.invoke(instance, *arguments)
                // Void methods and methods returning null also give null, just like a lookup or
                // invoke failure.
                callback(result?.toString())
            } else {
                Log.e(TAG, "Method not found: $methodName")
                callback(null)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error invoking method: $methodName", e)
            callback(null)
        }
    }
}
