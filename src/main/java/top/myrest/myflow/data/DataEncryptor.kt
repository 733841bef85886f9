package top.myrest.myflow.data

/**
 * 插件提供的数据加密器 (插件描述文件的 dataEncryptors)
 */
interface DataEncryptor
