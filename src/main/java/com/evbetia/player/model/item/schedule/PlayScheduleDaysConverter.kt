/*
 * Turns a day-of-week bit mask into millisecond start and stop times. The mask is unpacked into a
 * 0/1 list, rotated so the given day index comes first, and collapsed into runs of consecutive
 * selected days. Each run becomes a pair of times offset in whole days from
 * localTimeProvider.currentDayTimeInSeconds.
 */
package com.evbetia.player.model.item.schedule

import com.evbetia.player.util.time.LocalTimeProvider

import org.apache.commons.lang3.tuple.MutablePair
import org.koin.java.KoinJavaComponent.inject

class PlayScheduleDaysConverter {

    private val localTimeProvider: LocalTimeProvider by inject(LocalTimeProvider::class.java)

    fun convertToStartStopIntervals(
        currentDayIndex: Int,
        daysOfWeek: Int
    ): List<MutablePair<Long, Long>> {
        val isSelectedArray = daysOfWeekMaskToArray(daysOfWeek)
        val shiftedArray = shiftArrayToDay(currentDayIndex, isSelectedArray)
        val ranges = convertToRanges(shiftedArray)
        val daySeconds = 24 * 60 * 60
        val times: MutableList<MutablePair<Long, Long>> = ArrayList()
        for (item in ranges) {
            // A run (left, right) starts left days after the current day time and ends right + 1
            // days after it; run (0, 1) gives T and T + 172800 seconds, then times 1000.
            val startTime: Long =
                (localTimeProvider.currentDayTimeInSeconds + item.left * daySeconds).secToMillis()
            val endTime: Long =
                (localTimeProvider.currentDayTimeInSeconds + ((item.right) + 1) * daySeconds).secToMillis()
            times.add(MutablePair<Long, Long>(startTime, endTime))
        }
        return times
    }

    // Bit 0 of the mask ends up as the last element, bit 6 as the first.
    fun daysOfWeekMaskToArray(daysOfWeek: Int): List<Int> {
        val isSelectedDays: MutableList<Int> = ArrayList()
        for (i in 0 .. 6) {
            // Only bits 0 to 6 are read; mask 3 gives [0,0,0,0,0,1,1] after the reversal.
            isSelectedDays.add(i, if (daysOfWeek and (1 shl i) == (1 shl i)) 1 else 0)
        }
        return isSelectedDays.reversed()
    }

    /**
     * Rotates left so the element at currentDayIndex comes first; index 2 turns [a,b,c,d,e,f,g]
     * into [c,d,e,f,g,a,b].
     */
    fun shiftArrayToDay(currentDayIndex: Int, array: List<Int>): List<Int> {
        val shiftedArray: MutableList<Int> = ArrayList()
        for (i in currentDayIndex .. array.size - 1) {
            shiftedArray.add(array[i])
        }
        for (i in 0 .. currentDayIndex - 1) {
            shiftedArray.add(array[i])
        }
        return shiftedArray
    }

    /**
     * Collapses runs of 1 into inclusive index pairs, with -1 meaning no open run; [1,1,0,1]
     * yields (0,1) and (3,3), and runs at both ends are not joined.
     */
    fun convertToRanges(array: List<Int>): List<MutablePair<Int, Int>> {
        var currentRange = MutablePair<Int, Int>(-1, -1)
        val convertedRanges: MutableList<MutablePair<Int, Int>> = ArrayList()
        for ((index, isSelected) in array.withIndex()) {
            if (isSelected == 1) {
                if (currentRange.left == -1) {
                    currentRange.setLeft(index)
                }
                currentRange.setRight(index)
            } else {
                if (currentRange.left != -1) convertedRanges.add(currentRange)
                currentRange = MutablePair(-1, -1)
            }
        }
        // A run reaching the last element is never closed by a 0, so it is added here.
        if (currentRange.left != -1) {
            convertedRanges.add(currentRange)
        }
        return convertedRanges
    }

}

private fun Long.secToMillis(): Long = this * 1000
