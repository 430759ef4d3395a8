package com.torbedor.iReader.Platform.Collection.behavior;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host's statistics event (the host app can't be had here).
 */
public class EventMapData {
	public String page_type;
	public String page_key;
	public String page_name;
	public String cli_res_type;
	public List<ExposeBlock> blocks;
	public Map<String, String> ext;
}
