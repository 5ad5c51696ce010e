/*
 * Playback options per playlist: repeat, resume and continuous on, shuffle off.
 */
package lib.player;

public class PlaylistSettings {

    public boolean Shuffle;
    public boolean Repeat = true;
    public boolean ResumePosition = true;
    public boolean Continuous = true;
}
