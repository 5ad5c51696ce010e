/*
 * Plain data holder for one media entry's descriptive fields, which MediaBase copies from or fills
 * from JSON.
 */
package lib.player;

import java.util.Date;
import java.util.List;

public class Item
{
	public String title;
	public String type;
	public List<String> tags;
	public String thumbnail;
	public String id;
	public Date date;
	public String description;
	public int duration;
}
