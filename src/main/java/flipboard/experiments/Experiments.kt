/*
 * Keeps this device's experiment groups and gates devices by a hash of seed and udid.
 * runningExperiments lists the sorted map as "3:1,7:2". floorMod keeps negative hashes in range: a
 * hash of -7 with 1000 groups lands in bucket 994.
 */
package flipboard.experiments

object ExperimentRegistry {
    /** Experiment id to the group this device is in. */
    val running = sortedMapOf<Int, Int>()

    fun runningExperiments() = running.entries.joinToString(",") { "${it.key}:${it.value}" }
}

object SampleGate {
    /** Whether the udid's stable bucket, 1..groups, falls within low..high. */
    fun sample(seed: Int, udid: String, groups: Int, low: Int, high: Int) = Math.floorMod("$seed:$udid".hashCode(), groups) + 1 in low..high
}
