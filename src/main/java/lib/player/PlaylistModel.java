package lib.player;

/**
 * The fields a playlist is described by; Gson fills it from the server's slim playlists.
 */
public class PlaylistModel {

	public String id;
	public String title;
	public String thumbnail;
	public String description;
	public int mediaCount;
}
