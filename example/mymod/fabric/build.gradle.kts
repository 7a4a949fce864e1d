plugins {
    id("dev.tocraft.modmaster.fabric")
}
