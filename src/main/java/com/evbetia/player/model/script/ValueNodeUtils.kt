@file:JvmName("ValueNodeUtilsKt")

package com.evbetia.player.model.script

/**
 * Puts a value under key the way setJson does for JSON: a map becomes child nodes by its keys, a
 * list child nodes "0", "1"..., anything else the child's value.
 */
fun putRecursive(node: ValueNode, key: String, value: Any?) {
    val child = node.createChild(key)
    when (value) {
        is Map<*, *> -> {
            child.removeChildren()
            for ((k, v) in value) {
                putRecursive(child, k.toString(), v)
            }
            child.setValue(child.getChildren())
        }
        is List<*> -> {
            child.removeChildren()
            value.forEachIndexed { i, v -> putRecursive(child, i.toString(), v) }
            child.setValue(child.getChildren())
        }
        else -> {
            child.removeChildren()
            child.setValue(value)
        }
    }
}
