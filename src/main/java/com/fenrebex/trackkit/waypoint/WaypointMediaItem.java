package com.fenrebex.trackkit.waypoint;

/**
 * One media entry of a waypoint: a stored image (image_<waypointId>_<id>.jpg in the waypoint's
 * directory), an image at a URL, or a YouTube video id. It travels in the track JSON through Gson.
 * equals is left as identity: ids restart in every waypoint, and the owner of an item is found with
 * contains.
 */
public class WaypointMediaItem
{
	public enum WAYPOINT_MEDIA_ITEM_TYPE
	{
		IMAGE, URL_IMAGE, YOUTUBE
	}

	private int id = 0;
	private String md5 = null;
	private WAYPOINT_MEDIA_ITEM_TYPE type = WAYPOINT_MEDIA_ITEM_TYPE.IMAGE;
	/**
	 * The remote address of a URL_IMAGE, the video id of a YOUTUBE item, or the server download URL
	 * of an IMAGE.
	 */
	private String url = null;
	private String title = null;

	/**
	 * Constructs a stored image item.
	 *
	 * @param id  the item's ID inside its waypoint.
	 * @param md5 the MD5 of the image file, or null.
	 */
	public WaypointMediaItem(int id, String md5)
	{
		this(id, md5, WAYPOINT_MEDIA_ITEM_TYPE.IMAGE, null, null);
	}

	public WaypointMediaItem(int id, String md5, WAYPOINT_MEDIA_ITEM_TYPE type)
	{
		this(id, md5, type, null, null);
	}

	public WaypointMediaItem(int id, String md5, WAYPOINT_MEDIA_ITEM_TYPE type, String title)
	{
		this(id, md5, type, null, title);
	}

	public WaypointMediaItem(int id, String md5, WAYPOINT_MEDIA_ITEM_TYPE type, String url, String title)
	{
		this.id = id;
		this.md5 = md5;
		this.type = type;
		this.url = url;
		this.title = title;
	}

	public int getId()
	{
		return id;
	}

	public WAYPOINT_MEDIA_ITEM_TYPE getType()
	{
		return type;
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getMd5()
	{
		return md5;
	}

	public void setMd5(String md5)
	{
		this.md5 = md5;
	}
}
