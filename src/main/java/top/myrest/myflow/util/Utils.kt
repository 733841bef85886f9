/*
 * General helpers: a year length, class names, creating instances by class name, a null-aware
 * collection check, one-element lists, paths as files and a class loader identity string.
 */
package top.myrest.myflow.util

import java.io.File

/**
 * A flat 365 days; leap days are not counted.
 */
const val oneYearMillis = 365L * 24 * 60 * 60 * 1000

fun Any.getJavaClassName(): String = this.javaClass.name

/**
 * 以无参构造创建类实例, Kotlin object 则返回其单例
 */
@Suppress("UNCHECKED_CAST")
fun <T> initClass(className: String, classLoader: ClassLoader): T {
    val clazz = Class.forName(className, true, classLoader)
    // A Kotlin object has an objectInstance, so its single instance is returned. Otherwise the
    // no-argument constructor is used. The cast is unchecked, so a wrong type fails only where the
    // value is used.
    return (clazz.kotlin.objectInstance ?: clazz.getDeclaredConstructor().newInstance()) as T
}

/**
 * A null collection counts as empty.
 */
fun <T> Collection<T>?.isNotEmpty(): Boolean = !this.isNullOrEmpty()

fun <T> singleList(item: T): List<T> = listOf(item)

fun String.toFile() = File(this)

/**
 * The identity hash tells apart two loaders of the same class.
 */
fun ClassLoader.unionName(): String = "${javaClass.name}@${Integer.toHexString(System.identityHashCode(this))}"
