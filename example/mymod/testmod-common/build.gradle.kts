plugins {
    id("dev.tocraft.modmaster.testmod-common")
}
