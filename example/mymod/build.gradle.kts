plugins {
    id("dev.tocraft.modmaster.root")
}
