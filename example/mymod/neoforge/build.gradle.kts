plugins {
    id("dev.tocraft.modmaster.neoforge")
}
