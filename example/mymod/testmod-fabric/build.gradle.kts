plugins {
    id("dev.tocraft.modmaster.testmod-fabric")
}
