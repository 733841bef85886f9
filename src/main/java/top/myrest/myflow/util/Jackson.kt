/*
 * One shared YAML mapper with the Kotlin module, plus a helper that writes any value as YAML.
 */
package top.myrest.myflow.util

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule

object Jackson {
    val yamlMapper: YAMLMapper = YAMLMapper().apply {
        registerKotlinModule()
        // Unknown keys are ignored, so YAML with extra fields still parses.
        configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
    }

    fun toYamlString(value: Any?): String = yamlMapper.writeValueAsString(value)
}
