/*
 * Empty singleton object that holds no state and declares no members.
 */
package cn.valnetra.net.util

object JSON
