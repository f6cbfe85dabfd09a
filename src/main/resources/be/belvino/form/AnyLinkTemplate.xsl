<?xml version="1.0" encoding="UTF-8"?>
<!-- Rendering of a link field (AnyLink, Link, SubLink, CategoryLink, MediaCategoryLink, external
     link) as the anchors of the rich text: type URL with href, type XML with idc and idd, type CAT
     with idc. AnyLinkComponent takes the template and gives it its mode. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:template match="*">
		<xsl:choose>
			<xsl:when test="@href">
				<a type="URL" id="{@href}" href="{@href}"><xsl:value-of select="@name"/></a>
			</xsl:when>
			<xsl:when test="sub/@atoms_idd">
				<a type="XML" id="{@idc}:{sub/@atoms_idd}" idc="{@idc}" idd="{sub/@atoms_idd}"><xsl:value-of select="@name"/> - <xsl:value-of select="sub/@name"/></a>
			</xsl:when>
			<xsl:when test="@atoms_idd">
				<a type="XML" id="{@idc}:{@atoms_idd}" idc="{@idc}" idd="{@atoms_idd}"><xsl:value-of select="@name"/></a>
			</xsl:when>
			<xsl:when test="@atoms_idc">
				<a type="CAT" id="{@atoms_idc}" idc="{@atoms_idc}"><xsl:value-of select="@name"/></a>
			</xsl:when>
			<xsl:otherwise>
				<xsl:value-of select="@name"/>
			</xsl:otherwise>
		</xsl:choose>
	</xsl:template>
</xsl:stylesheet>
