plugins {
    id("dev.tocraft.modmaster.common")
}
