/*
 * Wraps a numeric gender code and derives a readable label from it.
 */
package com.evbetia.player.app.event.camera.sony

data class Person(
  val gender: Int // 1=male, 2=female, otherwise unknown
) {
  val genderString: String
    get() =
      when (gender) {
        1 -> "male"
        2 -> "female"
        else -> "unknown"
      }
}
