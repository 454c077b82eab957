package team.creative.ambientsounds;

import team.creative.ambientsounds.environment.AmbientEnvironment;

/** Stand-in for AmbientSounds' tick handler: holds the current environment. */
public class AmbientTickHandler {
    public AmbientEnvironment environment = new AmbientEnvironment();
}
