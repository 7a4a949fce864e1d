rootProject.name = "mymod"

include("common", "fabric", "neoforge", "testmod-common", "testmod-fabric", "testmod-neoforge")
