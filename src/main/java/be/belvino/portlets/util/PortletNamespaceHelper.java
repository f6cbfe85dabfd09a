/*
 * Holds the shared XML namespace, with prefix p, and the zone and zoneReplace tag names for
 * portlet markup, built once as JDOM constants; the class cannot be instantiated.
 */
package be.belvino.portlets.util;

import org.jdom.Namespace;

/**
 * centralizes Portlet tags namespace
 *
 */
public final class PortletNamespaceHelper
{
	public static final String NAMESPACE_URI = "http://www.portal-vendor.example/portlets";
	public static final String NAMESPACE_PREFIX = "p";
	public static final Namespace NAMESPACE = Namespace.getNamespace(NAMESPACE_PREFIX, NAMESPACE_URI);

	public static final String ZONE = "zone";
	public static final String ZONE_REPLACE = "zoneReplace";

	// Prevent instantiation
	private PortletNamespaceHelper()
	{
	}
}
