package top.myrest.myflow.plugin

/**
 * 插件生命周期监听 (插件描述文件的 cycleListener)
 */
interface PluginCycleListener
