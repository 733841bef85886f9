package top.myrest.myflow.event

/**
 * 所有经由 [EventBus] 分发的事件
 */
interface AppEvent

/**
 * 由界面发起、需要统一执行流程处理的事件
 */
abstract class AspectAppEvent : AppEvent
