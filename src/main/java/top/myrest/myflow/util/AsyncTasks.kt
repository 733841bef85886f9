/*
 * Runs tasks on a shared pool of daemon threads named myflow-async, and logs a task's exception
 * instead of letting it reach the worker thread.
 */
package top.myrest.myflow.util

import java.util.concurrent.Executors
import org.slf4j.LoggerFactory

/**
 * 在界面线程之外执行任务
 */
object AsyncTasks {
    private val log = LoggerFactory.getLogger(AsyncTasks::class.java)
    /**
     * A cached pool reuses idle threads and starts new ones when all are busy, with no fixed
     * limit. Daemon threads do not keep the JVM alive at exit.
     */
    private val executor = Executors.newCachedThreadPool { Thread(it, "myflow-async").apply { isDaemon = true } }

    fun execute(task: () -> Unit) {
        executor.execute {
            try {
                task()
            } catch (e: Exception) {
                log.error("async task failed", e)
            }
        }
    }
}
