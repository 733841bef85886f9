/*
 * Dispatches AppEvents synchronously to registered listeners. emit picks every listener whose type
 * accepts the event, subtypes included, orders them by priority, and calls each one with a single
 * shared EventExtraDetail stamped at emit time. Listeners add and remove themselves through listen
 * and unlisten.
 */
package top.myrest.myflow.event

import java.util.concurrent.CopyOnWriteArrayList
import org.slf4j.LoggerFactory

/**
 * 随事件一起交给监听器的附加信息
 */
class EventExtraDetail(val emittedAt: Long = System.currentTimeMillis())

/**
 * 监听某类事件，[priority] 小的先执行
 */
abstract class BaseEventListener<T : AppEvent>(val type: Class<T>) {

    abstract fun onEvent(detail: EventExtraDetail, event: T)

    open fun priority(): Int = 100

    fun listen() = EventBus.register(this)

    fun unlisten() = EventBus.remove(this)
}

/**
 * 在发出事件的线程上依次调用监听器，一个监听器出错不影响其它监听器
 */
object EventBus {
    private val log = LoggerFactory.getLogger(EventBus::class.java)
    /**
     * Copy-on-write lets a listener register or unregister during emit without disturbing the
     * iteration already under way.
     */
    private val listeners = CopyOnWriteArrayList<BaseEventListener<*>>()

    fun register(listener: BaseEventListener<*>) {
        // Registering the same listener twice keeps only one entry, so it is called once per
        // event.
        listeners.addIfAbsent(listener)
    }

    fun remove(listener: BaseEventListener<*>) {
        listeners.remove(listener)
    }

    @Suppress("UNCHECKED_CAST")
    fun emit(event: AppEvent) {
        val detail = EventExtraDetail()
        // sortedBy is stable, so listeners with equal priority (default 100) run in registration
        // order.
        listeners.filter { it.type.isInstance(event) }.sortedBy { it.priority() }.forEach {
            try {
                (it as BaseEventListener<AppEvent>).onEvent(detail, event)
            } catch (e: Exception) {
                // Only Exception is caught; an Error thrown by a listener still propagates to the
                // code that emitted the event.
                log.error("event listener failed: {}", event.javaClass.name, e)
            }
        }
    }
}
