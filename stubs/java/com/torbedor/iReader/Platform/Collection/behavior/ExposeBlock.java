package com.torbedor.iReader.Platform.Collection.behavior;

import java.util.List;

/**
 * Stand-in for one block of the host's statistics event (the host app can't be had here).
 */
public class ExposeBlock {
	public String id;
	public String type;
	public String name;
	public String pos;
	public List<Object> res;
}
