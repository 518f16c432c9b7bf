package nz.ixveno.kicktv

/** Reference to [Library.cycleQuality] for the quality button. */
internal fun qualityCycler(library: Library): () -> Unit = library::cycleQuality
