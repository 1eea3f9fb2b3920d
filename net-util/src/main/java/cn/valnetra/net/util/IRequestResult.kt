/*
 * Empty marker interface; it declares no members to implement.
 */
package cn.valnetra.net.util

interface IRequestResult
