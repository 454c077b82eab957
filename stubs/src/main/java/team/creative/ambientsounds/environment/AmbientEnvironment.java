package team.creative.ambientsounds.environment;

/** Stand-in for AmbientSounds' environment: holds the terrain around the player. */
public class AmbientEnvironment {
    public TerrainEnvironment terrain = new TerrainEnvironment();
}
