package com.quanoren.aw.appserver.shared.resource;

import java.util.ArrayList;

/**
 * The links of a resource to other REST API entry-points.
 */
public class Links extends ArrayList<Link.LinkV100> {
}
