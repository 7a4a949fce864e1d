plugins {
    id("dev.tocraft.modmaster.testmod-neoforge")
}
