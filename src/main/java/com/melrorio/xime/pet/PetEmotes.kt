package com.melrorio.xime.pet

import kotlin.random.Random

/** Emote bursts triggered by typing and pokes. */
class PetEmotes(private val poolSize: Int, private val random: Random = Random.Default) {
    data class Burst(val image: Int, val at: Long, val x: Float)

    private val bursts = mutableListOf<Burst>()
    private var nextTyping = 0L

    fun typing(now: Long) {
        if (poolSize <= 0 || now < nextTyping) return
        // Roughly one typing call in eight pokes; after that, typing cannot poke for 2000ms.
        if (random.nextInt(8) == 0) {
            poke(now)
            nextTyping = now + 2_000L
        }
    }

    fun poke(now: Long) {
        if (poolSize <= 0) return
        // Pruning expired bursts first keeps the cap of 12 counting only live ones.
        active(now)
        // The upper bound is exclusive, so this spawns 1 or 2 bursts.
        val n = random.nextInt(1, 3)
        repeat(n) { i ->
            if (bursts.size >= 12) bursts.removeAt(0)
            val image = random.nextInt(poolSize)
            // First burst starts near x=20, later ones near x=130.
            bursts.add(Burst(image, now, if (i == 0) 20f + random.nextInt(25) else 130f + random.nextInt(20)))
        }
    }

    /** Live bursts at this time — spawned less than 900ms ago. */
    fun active(now: Long): List<Burst> {
        // Prunes in place and returns the internal list itself.
        bursts.removeAll { now - it.at >= 900L }
        return bursts
    }
}
