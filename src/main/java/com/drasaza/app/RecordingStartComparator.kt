/*
 * Sorts recording schedules by ascending startMs, so the earliest start comes first and equal
 * starts compare as zero.
 */
package com.drasaza.app

import com.drasaza.app.recording.RecordingSchedule
import java.util.Comparator

internal class RecordingStartComparator : Comparator<RecordingSchedule> {
    override fun compare(first: RecordingSchedule, second: RecordingSchedule): Int {
        return compareValues(first.startMs, second.startMs)
    }
}
