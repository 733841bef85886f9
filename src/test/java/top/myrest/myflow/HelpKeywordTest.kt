package top.myrest.myflow

import kotlin.test.Test
import kotlin.test.assertEquals

class HelpKeywordTest {
    @Test
    fun helpAloneOpensTheGuide() {
        assertEquals(listOf("Open RunFlow documentation"), TestApp.type("help"))
    }
}
