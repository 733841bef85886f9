package top.myrest.myflow.action

/**
 * 回调扩展项，实现此接口可以动态添加其他回调
 */
interface ActionResultCallbackExtension {
    /**
     * 查询当前的结果是否支持添加更多的回调
     *
     * @param sourceResult 触发回调扩展时的原始结果，如果是 [ActionStaticResult],则 source 为其自身，
     * 如果是 [ActionDynamicResult]，则 source 为在其内部执行 [ActionDynamicResult.block] 时，
     * 手动添加内容至最终结果，且有回调扩展的那个
     * @param finalResult 最终的 [ActionResult]
     * @return 是否支持添加回调
     */
    fun isSupport(sourceResult: Any, finalResult: Any): Boolean

    /**
     * 获取扩展的回调
     *
     * @param sourceResult 触发回调扩展时的原始结果，如果是 [ActionStaticResult],则 source 为其自身，
     * 如果是 [ActionDynamicResult]，则 source 为在其内部执行 [ActionDynamicResult.block] 时，
     * 手动添加内容至最终结果，且有回调扩展的那个
     * @param finalResult 最终的 [ActionResult]
     * @return 需要添加的回调
     */
    fun getExtendedCallbacks(sourceResult: Any, finalResult: Any): List<ActionResultCallback>
}
