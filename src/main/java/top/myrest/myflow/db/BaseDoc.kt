package top.myrest.myflow.db

import org.dizitart.no2.objects.Id

/**
 * 以 id 为主键的文档
 */
abstract class BaseDoc<ID : Comparable<ID>>(@field:Id val id: ID?)
